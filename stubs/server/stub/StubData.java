package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The stub server's data, read from stubs/data/ on every request. A congress is a folder
 * stubs/data/DBNAME/ with congress.json (its list entry: id, title, startDate, endDate,
 * properties, custom; optional updated) and *.sql files of rows for its database; keywords.txt
 * (one per line) makes it reachable by keyword. Dates are "yyyy-MM-dd HH:mm:ss" or relative to the
 * current day, "today+N HH:mm:ss" / "today-N HH:mm:ss", so the lists stay current.
 */
public class StubData {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern RELATIVE = Pattern.compile("today([+-]\\d+)?(.*)");

    private final Path root;

    StubData(Path root) {
        this.root = root;
    }

    public Path dir() {
        return root.resolve("stubs/data");
    }

    /** A file under stubs/data/. */
    public Path file(String relative) {
        return dir().resolve(relative);
    }

    /** All congresses' list entries (with "name" = folder name), by id. */
    public List<JsonObject> congresses() throws IOException {
        List<JsonObject> all = new ArrayList<>();
        try (Stream<Path> dirs = Files.list(dir())) {
            for (Path dir : dirs.sorted().collect(Collectors.toList()))
                if (Files.isRegularFile(dir.resolve("congress.json")))
                    all.add(entry(dir));
        }
        all.sort(Comparator.comparingInt(c -> c.get("id").getAsInt()));
        return all;
    }

    public JsonObject congress(int id) throws IOException {
        for (JsonObject c : congresses())
            if (c.get("id").getAsInt() == id)
                return c;
        return null;
    }

    public JsonObject congress(String dbName) throws IOException {
        for (JsonObject c : congresses())
            if (c.get("name").getAsString().equals(dbName))
                return c;
        return null;
    }

    /** The keywords that open a congress (its keywords.txt). */
    public List<String> keywords(String dbName) throws IOException {
        Path file = dir().resolve(dbName).resolve("keywords.txt");
        if (!Files.isRegularFile(file))
            return new ArrayList<>();
        return Files.readAllLines(file, StandardCharsets.UTF_8).stream()
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /** A date field of an entry in Unix seconds. */
    public static long seconds(JsonObject congress, String field) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(congress.get(field).getAsString()).getTime() / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(congress + " " + field, e);
        }
    }

    /**
     * Builds a congress's database: the schema src/main/assets/congress.sql, then the rows of
     * stubs/data/DBNAME/*.sql in file name order. Returns the SQLite file's bytes.
     */
    public byte[] buildDatabase(String dbName) throws IOException {
        Path db = Files.createTempFile("stub-" + dbName, ".db");
        try {
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
                 Statement statement = connection.createStatement()) {
                execute(statement, root.resolve("src/main/assets/congress.sql"));
                List<Path> files;
                try (Stream<Path> list = Files.list(dir().resolve(dbName))) {
                    files = list.filter(p -> p.toString().endsWith(".sql")).sorted().collect(Collectors.toList());
                }
                for (Path file : files)
                    execute(statement, file);
            } catch (SQLException e) {
                throw new IOException("building " + dbName + ": " + e.getMessage(), e);
            }
            return Files.readAllBytes(db);
        } finally {
            Files.deleteIfExists(db);
        }
    }

    private JsonObject entry(Path dir) throws IOException {
        JsonObject c = JsonParser.parseString(Files.readString(dir.resolve("congress.json"))).getAsJsonObject();
        c.addProperty("name", dir.getFileName().toString());
        for (String field : new String[]{"startDate", "endDate", "updated"})
            if (c.has(field))
                c.addProperty(field, resolveDate(c.get(field).getAsString()));
        if (!c.has("updated")) {
            long newest = 0;
            try (Stream<Path> files = Files.list(dir)) {
                for (Path file : files.collect(Collectors.toList()))
                    newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
            }
            c.addProperty("updated", new SimpleDateFormat(DATE_FORMAT).format(new Date(newest)));
        }
        return c;
    }

    private static String resolveDate(String value) {
        Matcher m = RELATIVE.matcher(value.trim());
        if (!m.matches())
            return value;
        Calendar day = Calendar.getInstance();
        if (m.group(1) != null)
            day.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(1)));
        String time = m.group(2).trim();
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + (time.isEmpty() ? "00:00:00" : time);
    }

    private static void execute(Statement statement, Path script) throws IOException, SQLException {
        for (String sql : split(Files.readString(script)))
            statement.executeUpdate(sql);
    }

    /** Splits a script at the ";" outside quotes, dropping "--" comment lines. */
    static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (String line : script.split("\n")) {
            if (!quoted && line.trim().startsWith("--"))
                continue;
            for (char ch : (line + "\n").toCharArray()) {
                if (ch == '\'')
                    quoted = !quoted;
                if (ch == ';' && !quoted) {
                    if (!current.toString().trim().isEmpty())
                        statements.add(current.toString());
                    current.setLength(0);
                } else {
                    current.append(ch);
                }
            }
        }
        if (!current.toString().trim().isEmpty())
            statements.add(current.toString());
        return statements;
    }

    /** The list JSON of some entries. */
    public static String toJson(List<JsonObject> entries) {
        JsonArray array = new JsonArray();
        for (JsonElement e : entries)
            array.add(e);
        return array.toString();
    }
}
