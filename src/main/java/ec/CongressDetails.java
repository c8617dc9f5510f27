package ec;

import java.util.ArrayList;

import zc.ContactInfo;

/**
 * A congress as CongressDescriptionListView shows it: the congress row of its database, its
 * contact person (null when it has none) and its partners. Dates are "yyyy-MM-dd HH:mm:ss".
 */
public class CongressDetails {

    private final String name;
    private final String startDate;
    private final String endDate;
    private final String logo;
    /**
     * Null when the congress has no contact.
     */
    private final ContactInfo contactPerson;
    /**
     * CongressRepository passes null rather than an empty list when there are no partners, so
     * check for null.
     */
    private final ArrayList<CongressPartner> partners;

    public CongressDetails(String name, String startDate, String endDate, String logo,
                           ContactInfo contactPerson, ArrayList<CongressPartner> partners) {
        this.name = name;
        // Dates stay the stored strings, unparsed.
        this.startDate = startDate;
        this.endDate = endDate;
        this.logo = logo;
        this.contactPerson = contactPerson;
        this.partners = partners;
    }

    public String getName() {
        return name;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLogo() {
        return logo;
    }

    public ContactInfo getContactPerson() {
        return contactPerson;
    }

    public ArrayList<CongressPartner> getPartners() {
        return partners;
    }
}
