/*
 * Immutable holder of one presentation and its people: every field is set once in the constructor
 * and read through getters, and the only derived value is whether a stream URL is present.
 */
package schedule;

import java.util.List;

import people.PersonInfo;

/**
 * One event (presentation) with its people: the detail the session list, the person screen, the
 * notes and the event screen show.
 */
public class Event {

    private final int id;
    private final int sessionId;
    private final String title;
    private final String startTime;
    private final String endTime;
    /**
     * abstract is a Java keyword, so the field cannot take that name; getAbstract exposes it.
     */
    private final String abstractText;
    private final String streamUrl;
    /**
     * The lists are stored as passed, not copied, so later changes by whoever holds them show
     * through the getters.
     */
    private final List<PersonInfo> authors;
    private final List<PersonInfo> speakers;

    public Event(int id, int sessionId, String title, String startTime, String endTime,
            String abstractText, String streamUrl, List<PersonInfo> authors, List<PersonInfo> speakers) {
        this.id = id;
        this.sessionId = sessionId;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.abstractText = abstractText;
        this.streamUrl = streamUrl;
        this.authors = authors;
        this.speakers = speakers;
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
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

    public String getAbstract() {
        return abstractText;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    /**
     * Example: null or "" gives false, while " " gives true, since blanks are not trimmed.
     */
    public boolean isStreamAvailable() {
        return streamUrl != null && streamUrl.length() > 0;
    }

    public List<PersonInfo> getAuthors() {
        return authors;
    }

    public List<PersonInfo> getSpeakers() {
        return speakers;
    }
}
