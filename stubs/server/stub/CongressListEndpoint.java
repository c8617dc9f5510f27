package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The congress lists (CongressManager, CongressesSearch), times in Unix seconds:
 * date/FROM/TO/ the congresses running at some time in [FROM, TO], newest first;
 * dates-asc/FROM/TO/ those starting in [FROM, TO], soonest first;
 * pname/TEXT/ those whose title or name contains TEXT (any case), newest first.
 */
public class CongressListEndpoint implements StubEndpoint {

    public static final String PATH = "/availableCon2/resources/entities.tcongresses/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] args = request.tail(PATH);
        List<JsonObject> found = new ArrayList<>();
        Comparator<JsonObject> newestFirst = Comparator.comparingLong(c -> -StubData.seconds(c, "startDate"));
        if (args.length == 3 && (args[0].equals("date") || args[0].equals("dates-asc"))) {
            long from = Long.parseLong(args[1]), to = Long.parseLong(args[2]);
            for (JsonObject c : server.data().congresses()) {
                long start = StubData.seconds(c, "startDate"), end = StubData.seconds(c, "endDate");
                if (args[0].equals("date") ? start <= to && end >= from : start >= from && start <= to)
                    found.add(c);
            }
            found.sort(args[0].equals("date") ? newestFirst : newestFirst.reversed());
        } else if (args.length == 2 && args[0].equals("pname")) {
            String text = args[1].toLowerCase(Locale.ROOT);
            for (JsonObject c : server.data().congresses())
                if (c.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text)
                        || c.get("name").getAsString().toLowerCase(Locale.ROOT).contains(text))
                    found.add(c);
            found.sort(newestFirst);
        } else {
            StubServer.replyNotFound(exchange);
            return;
        }
        StubServer.replyJson(exchange, StubData.toJson(found));
    }
}
