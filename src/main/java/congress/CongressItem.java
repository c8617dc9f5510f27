package congress;

/** A congress row of a congress database: its id and name. */
public class CongressItem {
    /**
     * Immutable; id is the row id, by which the list is sorted.
     */
    private final int id;
    private final String name;

    public CongressItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
