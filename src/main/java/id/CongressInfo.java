package id;

import fc.CongressEntry;

/**
 * The congress the app has open (or last opened), as CongressPrefs stores it. The key is -1 when
 * none is chosen. getCongressId, getCongressKey and getKey are one value; so are getCongress,
 * getCongressEntry, getEntry and getDatabaseConfig; and isDedicated, isCustom, isCustomApp and
 * hasCustomMenu.
 */
public class CongressInfo {

    /**
     * -1 means no congress is chosen; CongressPrefs.getCongressInfo returns this default on first
     * run.
     */
    private int congressId = -1;
    private CongressEntry congress;
    private boolean dedicated;
    private boolean downloaded;
    private boolean statsSent;

    /**
     * Gson creates instances through this constructor, so a field absent from the stored JSON
     * keeps its initial value (-1 or false).
     */
    public CongressInfo() {
    }

    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }

    public void setCongressKey(int congressKey) {
        this.congressId = congressKey;
    }

    public int getCongressId() {
        return congressId;
    }

    public int getCongressKey() {
        return congressId;
    }

    public int getKey() {
        return congressId;
    }

    public void setCongress(CongressEntry congress) {
        this.congress = congress;
    }

    public void setEntry(CongressEntry entry) {
        this.congress = entry;
    }

    public CongressEntry getCongress() {
        return congress;
    }

    public CongressEntry getCongressEntry() {
        return congress;
    }

    /** Fails early when no congress is chosen. */
    public void init() {
        // Only the entry is checked; the id is not.
        if (congress == null)
            throw new IllegalStateException("No congress chosen");
    }

    public CongressEntry getEntry() {
        return congress;
    }

    public CongressEntry getDatabaseConfig() {
        return congress;
    }

    /** getConference and getSettings: getCongress under the names the base fragments' users call. */
    public CongressEntry getConference() {
        return congress;
    }

    public CongressEntry getSettings() {
        return congress;
    }

    public void setDedicated(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicated() {
        return dedicated;
    }

    public boolean isCustom() {
        return dedicated;
    }

    public boolean isCustomApp() {
        return dedicated;
    }

    public boolean hasCustomMenu() {
        return dedicated;
    }

    /** True once the congress's database is installed on the device. */
    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isStatsSent() {
        return statsSent;
    }

    public void setStatsSent(boolean statsSent) {
        this.statsSent = statsSent;
    }

    /** The source of the congress list a congress database holds: the congress entry. */
    public CongressEntry getCongressSource() {
        return congress;
    }

    /** When the server last built the congress's database, in seconds (0 if unknown). */
    public int getTimestamp() {
        // Converts milliseconds to seconds, e.g. 1663459200000 becomes 1663459200. The int cast
        // overflows past 2^31-1 seconds.
        return congress == null || congress.getUpdated() == null ? 0 : (int) (congress.getUpdated().getTime() / 1000);
    }
}
