package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A user's B2Match meetings (calendar.CalendarSyncTask): meetings/ID/USER/ answers the meetings of
 * congress ID in stubs/data/DBNAME/b2match-meetings.json (a list; each meeting's "users" names
 * the user ids taking part, "*" everyone), without the "users" field; [] when there are none.
 */
public class B2MatchMeetingsEndpoint implements StubEndpoint {

    public static final String PATH = "/b2match/resources/meetings/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] tail = request.tail(PATH);
        JsonObject congress = tail.length == 2 ? server.data().congress(Integer.parseInt(tail[0])) : null;
        if (congress == null) {
            StubServer.replyNotFound(exchange);
            return;
        }
        Path file = server.data().file(congress.get("name").getAsString() + "/b2match-meetings.json");
        JsonArray meetings = new JsonArray();
        if (Files.isRegularFile(file))
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                JsonObject meeting = element.getAsJsonObject().deepCopy();
                JsonArray users = meeting.remove("users").getAsJsonArray();
                for (JsonElement user : users)
                    if (user.getAsString().equals("*") || user.getAsString().equals(tail[1])) {
                        meetings.add(meeting);
                        break;
                    }
            }
        StubServer.replyJson(exchange, meetings.toString());
    }
}
