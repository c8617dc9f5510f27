/*
 * Immutable holder for one stand's details, which StandLoader.load assembles from four queries.
 */
package stands;

import java.util.List;

import details.AdditionalInfo;
import details.ContactInfo;
import people.PersonInfo;

/** One stand with all its details, as the stand description shows it. */
public class Stand {

    private final String name;
    private final String prefix;
    private final String description;
    /**
     * The identifier stored in stand.logo; no image is loaded here.
     */
    private final String logoId;
    /**
     * Null, not empty, when the stand has no info rows. The same holds for persons, and
     * contactInfo is null when stand_contact has no row.
     */
    private final List<AdditionalInfo> additionalInfo;
    private final List<PersonInfo> persons;
    private final ContactInfo contactInfo;

    public Stand(String name, String prefix, String description, String logoId, List<AdditionalInfo> additionalInfo,
                 List<PersonInfo> persons, ContactInfo contactInfo) {
        this.name = name;
        this.prefix = prefix;
        this.description = description;
        this.logoId = logoId;
        this.additionalInfo = additionalInfo;
        this.persons = persons;
        this.contactInfo = contactInfo;
    }

    public String getName() {
        return name;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDescription() {
        return description;
    }

    public String getLogoId() {
        return logoId;
    }

    public List<AdditionalInfo> getAdditionalInfo() {
        return additionalInfo;
    }

    public List<PersonInfo> getPersons() {
        return persons;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }
}
