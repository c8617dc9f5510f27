package zc;

/**
 * A contact person of a congress or of one of its conferences (a row of congress_contact).
 * contactDetails is HTML (address, phone, e-mail), "" when missing.
 */
public class ContactInfo {

    private final String firstName;
    private final String lastName;
    private final String position;
    private final String organization;
    private final String contactDetails;

    public ContactInfo(String firstName, String lastName, String position, String organization,
                       String contactDetails) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.position = position;
        this.organization = organization;
        // Null details become "" so views can set the text without a null check; the other fields
        // may still be null.
        this.contactDetails = contactDetails == null ? "" : contactDetails;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPosition() {
        return position;
    }

    public String getOrganization() {
        return organization;
    }

    /**
     * Never null because of the constructor; an empty string means no details were stored.
     */
    public String getContactDetails() {
        return contactDetails;
    }
}
