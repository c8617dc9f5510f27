/*
 * Holds one session row as EventRepository reads it, with local and UTC start and end times.
 */
package schedule;

/**
 * One session of the congress (table session). Times are "yyyy-MM-dd HH:mm:ss" in the congress's
 * time zone; the UTC ones come from table tsession and are null when the congress has none.
 */
public class Session {

    private final int id;
    private final String title;
    private final String location;
    private final String startTime;
    private final String endTime;
    /**
     * Null when tsession has no row for this session, because the repository reads it through a
     * left join; the same holds for endTimeUtc.
     */
    private final String startTimeUtc;
    private final String endTimeUtc;
    /**
     * The abstract and the description are the only fields that can change after construction,
     * through their setters; all other fields are final.
     */
    private String abstractText;
    private String description;

    /**
     * The parameters follow the column order of EventRepository's session queries: id, title,
     * location, local times, UTC times, abstract, description.
     */
    public Session(int id, String title, String location, String startTime, String endTime,
            String startTimeUtc, String endTimeUtc, String abstractText, String description) {
        this.id = id;
        this.title = title;
        this.location = location;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startTimeUtc = startTimeUtc;
        this.endTimeUtc = endTimeUtc;
        this.abstractText = abstractText;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    public String getAbstract() {
        return abstractText;
    }

    public void setAbstract(String abstractText) {
        this.abstractText = abstractText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
