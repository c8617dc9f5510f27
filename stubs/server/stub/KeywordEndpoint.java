package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/** Keyword look-up: keyword/KEYWORD/ gives the entry of the congress whose keywords.txt lists it, else 404. */
public class KeywordEndpoint implements StubEndpoint {

    public static final String PATH = CongressListEndpoint.PATH + "keyword/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] args = request.tail(PATH);
        if (args.length == 1)
            for (JsonObject c : server.data().congresses())
                if (server.data().keywords(c.get("name").getAsString()).contains(args[0])) {
                    StubServer.replyJson(exchange, c.toString());
                    return;
                }
        StubServer.replyNotFound(exchange);
    }
}
