package items;

/** A session track: its id, name and colour ("#rrggbb", may be null). */
public class Track {
    private final int id;
    private final String name;
    /**
     * May be null, so callers need a fallback before parsing it as a colour.
     */
    private final String color;

    public Track(int id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
