package player;

/** How a session stream is shown: NATIVE in the app's player, EXTERNAL by another app. */
public enum StreamType {
    /**
     * Only NATIVE streams get an in-app player from PlayerFactory.
     */
    NATIVE,
    EXTERNAL
}
