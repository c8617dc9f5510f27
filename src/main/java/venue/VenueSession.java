package venue;

/**
 * A hall of the venue where sessions are held (a row of venue_session), drawn on one of the
 * venue's floor plans.
 */
public class VenueSession {

    private final int id;
    private final String name;
    private final int floorplanId;

    /**
     * floorplanId names one of the venue's floor plans and is stored as read, without a check.
     */
    public VenueSession(int id, String name, int floorplanId) {
        this.id = id;
        this.name = name;
        this.floorplanId = floorplanId;
    }
}
