package pl.bramevex.myconf.gson.model.notes;

/**
 * A user's note on a session or an event (type "session" / "event", id of the item). The label
 * (the item's title) is filled when the note is shown, not stored. Notes sort newest first.
 */
public class Note implements Comparable<Note> {

    private String type;
    private int id;
    private String content;
    private long timestamp;
    /**
     * transient, so Gson neither writes nor reads it. After loading it is null until setLabel is
     * called.
     */
    private transient String label;

    public Note(String type, int id, String content) {
        this.type = type;
        this.id = id;
        this.content = content;
        // Creation counts as the last change, for sorting.
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /** Changing the content also marks the note as changed now. */
    public void setContent(String content) {
        this.content = content;
        this.timestamp = System.currentTimeMillis();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(Note other) {
        // Arguments are reversed, so the larger timestamp (newer note) comes first.
        return Long.compare(other.timestamp, timestamp);
    }
}
