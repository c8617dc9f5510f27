package people;

/** A person named in a session, event or stand: id and name. */
public class PersonInfo {

    private final int id;
    private final String firstName;
    private final String lastName;

    public PersonInfo(int id, String firstName, String lastName) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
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
}
