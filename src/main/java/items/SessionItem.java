/*
 * Holds one session of the user's agenda. Its identity, subject, times and place are final and set
 * by the constructor. Tracks and chairs stay open to change through setters. B2MatchItem and
 * EventItem extend it: a B2Match meeting passes a null subject and reuses its start and end times
 * as the raw times.
 */
package items;

import java.util.ArrayList;
import java.util.List;

import people.PersonInfo;

/**
 * A session of the user's agenda. Start and end are "yyyy-MM-dd HH:mm:ss" in congress time; the
 * raw times are the same instants in UTC.
 */
public class SessionItem {
    private final int id;
    private final String subject;
    private final String startTime;
    private final String endTime;
    private final String rawStartTime;
    private final String rawEndTime;
    private final String place;
    /**
     * Starts empty, so getTracks returns null only after setTracks(null). Chairs has no default
     * and reads as null until setChairs is called.
     */
    private List<Track> tracks = new ArrayList<Track>();
    private ArrayList<PersonInfo> chairs;

    public SessionItem(int id, String subject, String startTime, String endTime,
                       String rawStartTime, String rawEndTime, String place) {
        this.id = id;
        this.subject = subject;
        this.startTime = startTime;
        this.endTime = endTime;
        this.rawStartTime = rawStartTime;
        this.rawEndTime = rawEndTime;
        this.place = place;
    }

    public int getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getRawStartTime() {
        return rawStartTime;
    }

    public String getRawEndTime() {
        return rawEndTime;
    }

    public String getPlace() {
        return place;
    }

    /**
     * Returns the stored list itself, so callers can add tracks in place.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes by the caller show through
     * getTracks.
     */
    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public ArrayList<PersonInfo> getChairs() {
        return chairs;
    }

    public void setChairs(ArrayList<PersonInfo> chairs) {
        this.chairs = chairs;
    }
}
