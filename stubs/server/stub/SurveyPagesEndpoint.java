package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A congress's surveys (SurveyProxy, data surveys.json) or social meetings (SocialProxy, data
 * socials.json), entries {id, active, notify_s, title, questions}:
 * KEY/config the config list the app stores (id, active, notify_s);
 * KEY the list page of the active ones, whose hide(id) hides one;
 * KEY/ID the form page, whose setSalt(salt) fills the hidden salt field and which is submitted to
 * KEY/ID/done, the page that confirms the answers (they are in the recorded request).
 */
public class SurveyPagesEndpoint implements StubEndpoint {

    private final String path;
    private final String file;
    private final String heading;

    public SurveyPagesEndpoint(String path, String file, String heading) {
        this.path = path;
        this.file = file;
        this.heading = heading;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException {
        String[] args = request.tail(path);
        JsonArray entries = args.length == 0 ? null : NewsData.congressList(server, args[0], file);
        if (entries == null) {
            StubServer.replyNotFound(exchange);
            return;
        }
        String key = args[0];
        if (args.length == 2 && args[1].equals("config")) {
            JsonArray config = new JsonArray();
            for (JsonElement e : entries) {
                JsonObject o = e.getAsJsonObject(), c = new JsonObject();
                c.add("id", o.get("id"));
                c.add("active", o.get("active"));
                c.add("notify_s", o.get("notify_s"));
                config.add(c);
            }
            StubServer.replyJson(exchange, config.toString());
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(heading).append("</title><script>");
        if (args.length == 1) {
            html.append("function hide(id){var e=document.getElementById('entry-'+id);if(e){e.style.display='none';}}</script></head><body><h1>")
                    .append(heading).append("</h1><ul>");
            for (JsonElement e : entries) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("active").getAsInt() != 0)
                    html.append("<li id=\"entry-").append(o.get("id").getAsInt()).append("\"><a href=\"").append(path).append(key)
                            .append('/').append(o.get("id").getAsInt()).append("\">").append(NewsData.escape(o.get("title").getAsString())).append("</a></li>");
            }
            html.append("</ul>");
        } else {
            JsonObject entry = find(entries, args[1]);
            if (entry == null || args.length > 3 || (args.length == 3 && !args[2].equals("done"))) {
                StubServer.replyNotFound(exchange);
                return;
            }
            if (args.length == 3) {
                html.append("</script></head><body><h1>").append(NewsData.escape(entry.get("title").getAsString()))
                        .append("</h1><p>Thank you, your answers were sent.</p>");
            } else {
                html.append("function setSalt(s){document.getElementById('salt').value=s;}</script></head><body><h1>")
                        .append(NewsData.escape(entry.get("title").getAsString())).append("</h1><form method=\"post\" action=\"")
                        .append(path).append(key).append('/').append(args[1]).append("/done\"><input type=\"hidden\" id=\"salt\" name=\"salt\">");
                int n = 0;
                for (JsonElement q : entry.getAsJsonArray("questions"))
                    html.append("<p><label>").append(NewsData.escape(q.getAsString())).append("<br><input type=\"text\" name=\"q")
                            .append(++n).append("\"></label></p>");
                html.append("<input type=\"submit\" value=\"Send\"></form>");
            }
        }
        html.append("</body></html>");
        StubServer.reply(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject find(JsonArray entries, String id) {
        for (JsonElement e : entries)
            if (e.getAsJsonObject().get("id").getAsString().equals(id))
                return e.getAsJsonObject();
        return null;
    }
}
