package model;

/**
 * The congress venue (a row of the venue table): its title, HTML description and the URL of its
 * map on the web (null when it has none).
 */
public class VenueInfo {

    private final int id;
    private final String title;
    /**
     * Holds HTML, so it has to be rendered as HTML, not shown as plain text.
     */
    private final String description;
    /**
     * Null when the venue has no map, so check before opening it.
     */
    private final String mapsUrl;

    public VenueInfo(int id, String title, String description, String mapsUrl) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.mapsUrl = mapsUrl;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getMapsUrl() {
        return mapsUrl;
    }
}
