package items;

import pl.bramevex.myconf.gson.model.b2match.Meeting;

/** A B2Match meeting of the user's agenda, shown with the congress title it belongs to. */
public class B2MatchItem extends SessionItem {
    private final String title;
    private final Meeting meeting;

    public B2MatchItem(int id, String title, Meeting meeting, String startTime, String endTime) {
        // The parent gets a null title and the same times for both time pairs. meeting must not be
        // null, since the location is read from it.
        super(id, null, startTime, endTime, startTime, endTime, meeting.getLocation());
        this.title = title;
        this.meeting = meeting;
    }

    public String getTitle() {
        return title;
    }

    public Meeting getMeeting() {
        return meeting;
    }
}
