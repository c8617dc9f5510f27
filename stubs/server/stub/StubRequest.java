package stub;

import java.nio.charset.StandardCharsets;

/** A request the app sent to the stub server, as recorded. */
public class StubRequest {

    public final String method;
    /** The decoded path, e.g. /availableCon2/resources/entities.tcongresses/pname/Inter/ */
    public final String path;
    /** The raw query string, or null. */
    public final String query;
    public final byte[] body;

    StubRequest(String method, String path, String query, byte[] body) {
        this.method = method;
        this.path = path;
        this.query = query;
        this.body = body;
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The path's segments after a prefix: tail("/a/b/", "/a/") is ["b"]. */
    public String[] tail(String prefix) {
        String rest = path.substring(Math.min(prefix.length(), path.length()));
        return rest.isEmpty() ? new String[0] : rest.replaceAll("^/+|/+$", "").split("/+");
    }

    @Override
    public String toString() {
        return method + " " + path + (query == null ? "" : "?" + query);
    }
}
