package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** Congress download: database/ID/ gives the SQLite database built for that congress (StubData.buildDatabase). */
public class CongressDatabaseEndpoint implements StubEndpoint {

    public static final String PATH = CongressListEndpoint.PATH + "database/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] args = request.tail(PATH);
        JsonObject congress = args.length == 1 ? server.data().congress(Integer.parseInt(args[0])) : null;
        if (congress == null) {
            StubServer.replyNotFound(exchange);
            return;
        }
        StubServer.reply(exchange, 200, "application/octet-stream",
                server.data().buildDatabase(congress.get("name").getAsString()));
    }
}
