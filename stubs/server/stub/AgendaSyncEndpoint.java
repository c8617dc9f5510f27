package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * The user's agenda sync (app.sync.SyncManager): a POST to agenda/ID/ carries the user's planned
 * sessions, presentations and stands of congress ID (recorded like every request); the reply is
 * the agenda the server now keeps for that user, i.e. what was sent.
 */
public class AgendaSyncEndpoint implements StubEndpoint {

    public static final String PATH = "/sync/resources/agenda/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] tail = request.tail(PATH);
        if (!request.method.equals("POST") || tail.length != 1 || server.data().congress(Integer.parseInt(tail[0])) == null) {
            StubServer.replyNotFound(exchange);
            return;
        }
        JsonObject agenda = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        StubServer.replyJson(exchange, agenda.toString());
    }
}
