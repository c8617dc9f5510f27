package update;

/**
 * The automatic database download could not be started.
 */
public class ServerException extends Exception {
    /**
     * Keeps the underlying failure as its cause so callers can log or inspect it.
     */
    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
