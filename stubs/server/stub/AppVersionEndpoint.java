package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** App-version check on the master servers: the newest app version, from stubs/data/app-version.txt. */
public class AppVersionEndpoint implements StubEndpoint {

    public static final String PATH = "/availableCon2/resources/appversion/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String version = Files.readString(server.data().file("app-version.txt")).trim();
        StubServer.reply(exchange, 200, "text/plain; charset=utf-8", version.getBytes(StandardCharsets.UTF_8));
    }
}
