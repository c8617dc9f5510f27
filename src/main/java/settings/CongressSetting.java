package settings;

/** One setting of a congress as the server lists it (a property of its congress entry). */
public class CongressSetting {

    private final String name;
    private final String value;

    /**
     * The value stays a string whatever it holds; any parsing is left to the caller.
     */
    public CongressSetting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
