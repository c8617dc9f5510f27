package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * One endpoint of the stub server. Each part adds its endpoints as classes implementing this and
 * registers each with one line in Endpoints.
 */
public interface StubEndpoint {

    /** The path prefix it answers (the longest registered prefix wins). */
    String path();

    /** Answers a request (already recorded) with StubServer.reply. */
    void handle(StubServer server, StubRequest request, HttpExchange exchange) throws IOException;
}
