package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Chat (sessions part): the app opens /chat/KEY/TYPE/ID?nick=NICK in a browser for the chat of a
 * congress item (e.g. a session). Recorded like every request; answered with a page naming the
 * chat and the nickname it was opened with.
 */
public class ChatEndpoint implements StubEndpoint {

    public static final String PATH = "/chat/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] item = request.tail(PATH);
        if (item.length != 3) {
            StubServer.replyNotFound(exchange);
            return;
        }
        String nick = request.query != null && request.query.startsWith("nick=") ? request.query.substring(5) : "";
        String page = "<html><body><h1>Chat of " + item[1] + " " + item[2] + " (congress " + item[0] + ")</h1><p>"
                + nick.replace("<", "&lt;") + " joined.</p></body></html>";
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
