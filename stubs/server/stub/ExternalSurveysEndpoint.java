package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A congress's external surveys (datasync.DataSyncTask): externalsurvey/ID answers the JSON list
 * in stubs/data/DBNAME/external-surveys.json of congress ID, or [] when it has none.
 */
public class ExternalSurveysEndpoint implements StubEndpoint {

    public static final String PATH = "/SurveyProxy/resources/externalsurvey/";

    @Override
    public String path() {
        return PATH;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] tail = request.tail(PATH);
        JsonObject congress = tail.length == 1 ? server.data().congress(Integer.parseInt(tail[0])) : null;
        if (congress == null) {
            StubServer.replyNotFound(exchange);
            return;
        }
        Path file = server.data().file(congress.get("name").getAsString() + "/external-surveys.json");
        StubServer.replyJson(exchange, Files.isRegularFile(file) ? Files.readString(file) : "[]");
    }
}
