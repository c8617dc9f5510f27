package stands;

import java.util.List;

/** A group of exhibition stands (e.g. a hall) with its stands. */
public class StandGroup {

    private final int key;
    private final String title;
    private final List<Stand2> stands;

    public StandGroup(int key, String title, List<Stand2> stands) {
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

    public List<Stand2> getStands() {
        return stands;
    }
}
