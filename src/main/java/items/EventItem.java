package items;

/** A planner event of the user's agenda: a session row with its event id and title. */
public class EventItem extends SessionItem {
    private final int eventId;
    private final String title;

    public EventItem(int eventId, String title, String subject, String startTime, String endTime,
                     String rawStartTime, String rawEndTime, String place) {
        // The event id is passed on as the session id, so getId and getEventId always return the
        // same value.
        super(eventId, subject, startTime, endTime, rawStartTime, rawEndTime, place);
        this.eventId = eventId;
        this.title = title;
    }

    public int getEventId() {
        return eventId;
    }

    public String getTitle() {
        return title;
    }
}
