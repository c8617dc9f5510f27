package events;

/**
 * Posted on the bus when the user asks to reload the congress lists.
 */
public class RefreshCongressesEvent {

    /**
     * Carries no data; subscribers react to the type alone.
     */
    public RefreshCongressesEvent() {
    }
}
