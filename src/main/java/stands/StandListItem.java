package stands;

/** A stand as the stands list shows it, with whether it is in the user's agenda. */
public class StandListItem {

    private final int id;
    private final String number;
    private final String name;
    private final String logo;
    /**
     * Not final: setAdded changes the agenda mark in place. StandLoader sets it from the agenda's
     * stand ids at load time.
     */
    private boolean added;

    public StandListItem(int id, String number, String name, String logo, boolean added) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.logo = logo;
        this.added = added;
    }

    public int getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
