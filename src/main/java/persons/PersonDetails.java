/*
 * Holds one person's record for the person screen: id, names, email, HTML social links, a link and
 * two photo references. Every field is final and set once by the constructor. Each field has a
 * plain getter with no checks, so any string is null when the caller passed null.
 */
package persons;

/** Everything the person screen shows of one person (table person). */
public class PersonDetails {

    private final int id;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String socialLinks;
    private final String link;
    private final String photoName;
    private final String photoUrl;

    /**
     * Six of the eight parameters are Strings. Swapping socialLinks and link, or photoName and
     * photoUrl, still compiles and puts the values into the wrong fields.
     */
    public PersonDetails(int id, String firstName, String lastName, String email, String socialLinks,
            String link, String photoName, String photoUrl) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.socialLinks = socialLinks;
        this.link = link;
        this.photoName = photoName;
        this.photoUrl = photoUrl;
    }

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    /** HTML, e.g. "Twitter: @name<br/>Skype: name". */
    public String getSocialLinks() {
        return socialLinks;
    }

    public String getLink() {
        return link;
    }

    /** The name of a photo bundled in the app's assets. */
    public String getPhotoName() {
        return photoName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
