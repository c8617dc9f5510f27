package xb;

import java.util.ArrayList;

import zc.ContactInfo;

/**
 * A conference (sub-event) of a congress as ConferenceDescriptionView shows it. Dates are stored
 * as "yyyy-MM-dd HH:mm:ss"; the description is HTML; the logo is an image file name.
 */
public class ConferenceInfo {

    private final String longName;
    private final String description;
    private final String logo;
    private final String startDate;
    private final String endDate;
    private final ArrayList<ContactInfo> contacts;

    /**
     * Dates are kept as the stored strings rather than parsed, so formatting happens where they
     * are shown. The contacts list is kept by reference, not copied.
     */
    public ConferenceInfo(String longName, String description, String logo, String startDate,
                          String endDate, ArrayList<ContactInfo> contacts) {
        this.longName = longName;
        this.description = description;
        this.logo = logo;
        this.startDate = startDate;
        this.endDate = endDate;
        this.contacts = contacts;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns the very list the constructor received, so changes made through it are seen by every
     * holder.
     */
    public ArrayList<ContactInfo> getContacts() {
        return contacts;
    }
}
