package kc;

import android.content.Context;

import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;

/**
 * The congress the user has set up (the stored current congress). A congress whose properties
 * say "keyword" = "true" is private: it is the active congress, whose keyword the start asks for.
 */
public class CongressSession {

    /**
     * Created once, up front; it keeps no state, and every answer is read from CongressPrefs on
     * each call.
     */
    private static final CongressSession instance = new CongressSession();

    public static CongressSession getInstance() {
        return instance;
    }

    /** True once a congress has been chosen (the stored current congress has an id). */
    public boolean hasSetup(Context context) {
        // A stored id of -1 means no congress has been chosen.
        return CongressPrefs.getCongressInfo(context).getCongressId() != -1;
    }

    /** The current congress when it is a private one (needs a keyword), else null. */
    public CongressEntry getActiveCongress(Context context) {
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        CongressEntry entry = info.getCongressEntry();
        if (info.getCongressId() == -1 || entry == null || entry.getProperties() == null)
            return null;
        // Only the exact string "true" marks a private congress; a missing key or any other value
        // gives null.
        return "true".equals(entry.getProperties().get("keyword")) ? entry : null;
    }
}
