package stub;

import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Lists the news part reads as JSON, each from a file under stubs/data/:
 * /TwitterProxy/resources/timeline/NAME a Twitter account's tweets (twitter/NAME.json), and
 * /TwitterProxy/media/FILE the pictures they link (twitter/media/FILE);
 * /PushProxy/resources/messages/USER the push messages sent to a user (push/USER.json, else the
 * ones sent to everyone, push/all.json);
 * /SurveyProxy/resources/external/KEY a congress's external surveys (its external-surveys.json).
 */
public class NewsFeedEndpoint implements StubEndpoint {

    private final String path;

    public NewsFeedEndpoint(String path) {
        this.path = path;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] args = request.tail(path);
        if (args.length != 1 || args[0].contains("..")) {
            StubServer.replyNotFound(exchange);
            return;
        }
        Path data = server.data().dir();
        JsonArray list;
        switch (path) {
            case "/TwitterProxy/media/":
                Path picture = data.resolve("twitter/media").resolve(args[0]);
                if (Files.exists(picture))
                    StubServer.reply(exchange, 200, "image/png", Files.readAllBytes(picture));
                else
                    StubServer.replyNotFound(exchange);
                return;
            case "/TwitterProxy/resources/timeline/":
                list = NewsData.list(server, data.resolve("twitter").resolve(args[0] + ".json"));
                break;
            case "/PushProxy/resources/messages/":
                list = NewsData.list(server, data.resolve("push").resolve(args[0] + ".json"));
                if (list == null)
                    list = NewsData.list(server, data.resolve("push").resolve("all.json"));
                break;
            default:
                list = NewsData.congressList(server, args[0], "external-surveys.json");
        }
        if (list == null)
            StubServer.replyNotFound(exchange);
        else
            StubServer.replyJson(exchange, list.toString());
    }
}
