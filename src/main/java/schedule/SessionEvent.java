/*
 * Immutable value for one programme row, filled by EventRepository.getSessionEvents with local and
 * UTC times and a rating.
 */
package schedule;

/**
 * One row of a session's programme (table presentation): a talk, or a block such as a break when
 * its rating is above 1.
 */
public class SessionEvent {

    private final int id;
    private final String title;
    private final String startTime;
    private final String endTime;
    /**
     * The UTC times are null when the event table has no row for this presentation, since they are
     * read through a left join.
     */
    private final String startTimeUtc;
    private final String endTimeUtc;
    /**
     * Kept exactly as read from presentation.rating; this class checks no range.
     */
    private final int rating;

    public SessionEvent(int id, String title, String startTime, String endTime, String startTimeUtc,
            String endTimeUtc, int rating) {
        this.id = id;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.startTimeUtc = startTimeUtc;
        this.endTimeUtc = endTimeUtc;
        this.rating = rating;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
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

    public int getRating() {
        return rating;
    }
}
