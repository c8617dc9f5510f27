package events;

/** A session as a link: its id and title (the person screen's session buttons, note labels). */
public class SessionLink {

    private final int id;
    private final String title;

    /**
     * Immutable: both values are fixed at construction.
     */
    public SessionLink(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
