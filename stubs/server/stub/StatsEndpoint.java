package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stats upload: POSTs under /availableCon2/resources/stats/ (e.g. a download's DownloadStatsEntry
 * JSON) are recorded like every request (StubServer.requests(PATH)); the reply counts the uploads
 * received so far.
 */
public class StatsEndpoint implements StubEndpoint {

    public static final String PATH = "/availableCon2/resources/stats/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        if (!request.method.equals("POST")) {
            StubServer.reply(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        int received = server.requests(PATH).size();
        StubServer.reply(exchange, 200, "application/json; charset=utf-8",
                ("{\"received\":" + received + "}").getBytes(StandardCharsets.UTF_8));
    }
}
