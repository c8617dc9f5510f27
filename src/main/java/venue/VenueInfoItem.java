package venue;

/**
 * One entry of the congress's venue information of a given type (a row of venue_info): name, HTML
 * description, a web link and a map URL, each possibly null.
 */
public class VenueInfoItem {

    private final String name;
    private final String description;
    private final String link;
    private final String mapUrl;

    /**
     * Stores each value as given without a null check, so callers must handle null in every field.
     */
    public VenueInfoItem(String name, String description, String link, String mapUrl) {
        this.name = name;
        this.description = description;
        this.link = link;
        this.mapUrl = mapUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
