package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data of the news part's endpoints (surveys, socials, external surveys, tweets, push messages):
 * JSON files under stubs/data/. A date "today", "today+N" or "today-N" is resolved to yyyy-MM-dd
 * and "{base}" to the server's base URL when read.
 */
class NewsData {
    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?");

    /** A congress's JSON list (file in its folder), or null when the congress or file is unknown. */
    static JsonArray congressList(StubServer server, String congressKey, String file) throws IOException {
        JsonObject congress;
        try {
            congress = server.data().congress(Integer.parseInt(congressKey));
        } catch (NumberFormatException e) {
            return null;
        }
        if (congress == null)
            return null;
        return list(server, server.data().dir().resolve(congress.get("name").getAsString()).resolve(file));
    }

    /** A JSON list file with dates and {base} resolved; null when it does not exist. */
    static JsonArray list(StubServer server, Path file) throws IOException {
        if (!Files.exists(file))
            return null;
        JsonArray array = JsonParser.parseString(Files.readString(file).replace("{base}", server.baseUrl())).getAsJsonArray();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("notify_s"))
                o.addProperty("notify_s", resolve(o.get("notify_s").getAsString()));
        }
        return array;
    }

    static String resolve(String value) {
        Matcher m = RELATIVE.matcher(value.trim());
        if (!m.matches())
            return value;
        return LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1))).toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
