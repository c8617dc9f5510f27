package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * The update mirrors' version check (app.update.VersionCheck): version/ID/ answers the list entry
 * of congress ID, whose "updated" is the date of the newest database the stub builds for it
 * (StubData); 404 for an unknown congress.
 */
public class VersionEndpoint implements StubEndpoint {

    public static final String PATH = "/delta3/resources/version/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] tail = request.tail(PATH);
        JsonObject congress = tail.length == 1 && tail[0].matches("\\d+")
                ? server.data().congress(Integer.parseInt(tail[0])) : null;
        if (congress == null)
            StubServer.replyNotFound(exchange);
        else
            StubServer.replyJson(exchange, congress.toString());
    }
}
