package update;

/**
 * The automatic update check could not be started.
 */
public class UpdateException extends Exception {
    /**
     * Wraps the failure that stopped the check, such as having no network.
     */
    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
