package update;

/**
 * What the automatic update check reports: success means the server has a newer congress
 * database than the one installed.
 */
public class ConfigUpdater {

    public interface Listener {
        void onResult(Result result);
    }

    /**
     * Immutable outcome of one update check; the flag cannot change after construction.
     */
    public static class Result {
        private final boolean success;

        public Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
