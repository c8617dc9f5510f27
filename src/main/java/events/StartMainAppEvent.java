package events;

/**
 * Posted on the bus when a congress opens in the main app, so the start screens finish.
 */
public class StartMainAppEvent {

    /**
     * Carries no data; subscribers react to the type alone.
     */
    public StartMainAppEvent() {
    }
}
