package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stub server: a small HTTP server on 127.0.0.1 that replaces the app's congress server for
 * tests and local runs. It answers from the data files in stubs/data/ (each congress: a folder
 * named by its database name, with congress.json for the lists and *.sql rows for its database,
 * which it builds from src/main/assets/congress.sql) and records every request the app sends.
 *
 * Standalone (README): mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stub.StubServer [-Dstub.port=PORT]   (default port 8085, the app's default
 *   server_base_url), run in the project folder; or java -cp ... stub.StubServer [PORT].
 *
 * Tests: StubSupport.start(context) starts it on a free port and points the app's setting
 * (server_base_url in the default SharedPreferences) at it; StubSupport.install(context, server,
 * dbName) gets a congress downloaded and installed through the app's CongressDownloader;
 * requests(prefix) gives what the app sent; stop() ends it.
 *
 * Endpoints are StubEndpoint classes registered in Endpoints, one line each.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8085;

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path root;
    private final StubData data;
    private final List<StubRequest> requests = new ArrayList<>();

    private StubServer(int port, Path root) throws IOException {
        this.root = root;
        this.data = new StubData(root);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (StubEndpoint endpoint : Endpoints.all())
            http.createContext(endpoint.path(), exchange -> serve(endpoint, exchange));
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
    }

    /** Starts the server on a port (0: a free one), answering from the project folder root. */
    public static StubServer start(int port, Path root) throws IOException {
        StubServer server = new StubServer(port, root);
        server.http.start();
        return server;
    }

    /** Starts it on a port, answering from the current folder (the project folder under Maven). */
    public static StubServer start(int port) throws IOException {
        return start(port, Paths.get("").toAbsolutePath());
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", DEFAULT_PORT));
        System.out.println("stub server on " + server.baseUrl() + ", data from " + server.data.dir());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Path root() {
        return root;
    }

    public StubData data() {
        return data;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Every request received so far, in order. */
    public List<StubRequest> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests received so far whose path starts with the prefix. */
    public List<StubRequest> requests(String pathPrefix) {
        List<StubRequest> found = new ArrayList<>();
        for (StubRequest request : requests())
            if (request.path.startsWith(pathPrefix))
                found.add(request);
        return found;
    }

    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
    }

    public static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static void replyNotFound(HttpExchange exchange) throws IOException {
        reply(exchange, 404, "text/plain", new byte[0]);
    }

    private void serve(StubEndpoint endpoint, HttpExchange exchange) throws IOException {
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
            StubRequest request = new StubRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body);
            synchronized (requests) {
                requests.add(request);
            }
            endpoint.handle(this, request, exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
