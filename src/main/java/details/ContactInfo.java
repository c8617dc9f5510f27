package details;

/**
 * The contact person of an exhibition stand. Title, email and phone are "" when missing. (The
 * congress contact, zc.ContactInfo, is a different thing with other fields.)
 */
public class ContactInfo {

    private final String firstName;
    private final String lastName;
    private final String title;
    private final String email;
    private final String phone;

    public ContactInfo(String firstName, String lastName, String title, String email, String phone) {
        // The first and last names are kept as given and may be null. Only title, email and phone
        // default to "".
        this.firstName = firstName;
        this.lastName = lastName;
        this.title = title == null ? "" : title;
        this.email = email == null ? "" : email;
        this.phone = phone == null ? "" : phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTitle() {
        return title;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
