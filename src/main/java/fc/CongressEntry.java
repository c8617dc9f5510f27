package fc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One congress as the server lists it (Gson model of the congress lists). Its id is the congress
 * key everywhere: the key of the stored congress map, the keyword owner and the id of the congress
 * row inside its own database. Its short name names its database and the database's lock.
 */
public class CongressEntry {

    /**
     * Dates are parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone. A date in any
     * other form fails the whole entry.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    /**
     * Gson fills the fields by name, so they must match the JSON keys; a renamed field stays at
     * its default.
     */
    private int id;
    private String name;
    private String title;
    private Date startDate;
    private Date endDate;
    private Date updated;
    private Map<String, String> properties;
    /**
     * False when the JSON has no custom member.
     */
    private boolean custom;

    public static Gson gson() {
        return GSON;
    }

    public static CongressEntry fromJson(String json) {
        return GSON.fromJson(json, CongressEntry.class);
    }

    public static List<CongressEntry> listFromJson(String json) {
        return GSON.fromJson(json, new TypeToken<List<CongressEntry>>() {
        }.getType());
    }

    public int getId() {
        return id;
    }

    /**
     * getId, getCongressId, getKey, getLocalId and getVenueKey all return the same id.
     */
    public int getCongressId() {
        return id;
    }

    public int getKey() {
        return id;
    }

    public int getLocalId() {
        return id;
    }

    public int getVenueKey() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * getName, getDbName, getDatabaseName, getFileName and getConferenceId all return the short
     * name.
     */
    public String getDbName() {
        return name;
    }

    public String getDatabaseName() {
        return name;
    }

    public String getFileName() {
        return name;
    }

    public String getConferenceId() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** When the server last built this congress's database. */
    public Date getUpdated() {
        return updated;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getExtras() {
        return properties;
    }

    /** The congress's properties as settings (the planner checks session registrations against them). */
    public java.util.ArrayList<settings.CongressSetting> getSettings() {
        // No properties gives an empty list; the order follows the map's iteration order.
        java.util.ArrayList<settings.CongressSetting> settings = new java.util.ArrayList<>();
        if (properties != null)
            for (Map.Entry<String, String> p : properties.entrySet())
                settings.add(new settings.CongressSetting(p.getKey(), p.getValue()));
        return settings;
    }

    /** An entry read from a list without properties gets an empty map. */
    public void ensureLoaded() {
        // Only fills in a missing map; existing properties are kept.
        if (properties == null)
            properties = new java.util.HashMap<>();
    }

    public boolean isCustom() {
        return custom;
    }
}
