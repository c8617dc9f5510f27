package app.update;

/**
 * The version check could not be started: no network, or no congress to check.
 */
public class UpdateCheckException extends Exception {
    /**
     * UpdateClient.autoUpdate passes this message on inside an UpdateException.
     */
    public UpdateCheckException(String message) {
        super(message);
    }
}
