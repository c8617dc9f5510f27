package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Ratings (venue part): the app POSTs one rating as JSON ({congressKey, type, id, rate 1-5,
 * comment of at most 300 characters, userId}) to /availableCon2/resources/ratings/. It is recorded
 * like every request; a valid one is answered with the statistics of all valid ratings received
 * for the same item ({"nov": count, "avg": mean rate}), an invalid one with 400.
 */
public class RatingEndpoint implements StubEndpoint {

    public static final String PATH = "/availableCon2/resources/ratings/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        JsonObject rating = request.method.equals("POST") ? parse(request) : null;
        if (rating == null) {
            StubServer.reply(exchange, 400, "text/plain", "invalid rating".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int count = 0;
        double sum = 0;
        for (StubRequest earlier : server.requests(PATH)) {
            JsonObject other = earlier.method.equals("POST") ? parse(earlier) : null;
            if (other != null && other.get("congressKey").equals(rating.get("congressKey"))
                    && other.get("type").equals(rating.get("type")) && other.get("id").equals(rating.get("id"))) {
                count++;
                sum += other.get("rate").getAsInt();
            }
        }
        StubServer.replyJson(exchange, "{\"nov\":" + count + ",\"avg\":" + (sum / count) + "}");
    }

    /** The rating a request carries, or null when it is not a valid rating. */
    private static JsonObject parse(StubRequest request) {
        try {
            JsonObject rating = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            int rate = rating.get("rate").getAsInt();
            String comment = rating.has("comment") ? rating.get("comment").getAsString() : "";
            boolean valid = rating.has("congressKey") && rating.has("type") && rating.has("id")
                    && rate >= 1 && rate <= 5 && comment.length() <= 300;
            return valid ? rating : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
