package stands;

import java.util.List;

/** A group of exhibition stands (e.g. a hall) with its stands. */
public class StandGroup {

    private final int key;
    private final String title;
    /**
     * Kept as given; StandLoader adds stands to this list after construction.
     */
    private final List<StandListItem> stands;

    public StandGroup(int key, String title, List<StandListItem> stands) {
        this.key = key;
        this.title = title;
        this.stands = stands;
    }

    public int getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<StandListItem> getStands() {
        return stands;
    }
}
