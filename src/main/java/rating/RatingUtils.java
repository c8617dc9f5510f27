package rating;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import id.CongressInfo;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

/**
 * The user's ratings: which items the user rated and the statistics the server returned for
 * them, kept in the app's "ratings" preferences per congress key. RatingSubmitTask records a
 * rating with {@link #saveRating} once the server accepted it.
 */
public class RatingUtils {

    /** Ratings are offered in the session screen. */
    public static boolean ratingsEnabled = true;

    /** The type under which sessions are rated. */
    public static String sessionRatingType = "session";

    /**
     * One file for all congresses. Keys are "rated_<congressKey>_<type>_<id>" and
     * "stat_<congressKey>_<id>", e.g. congress 7, session 12: "rated_7_session_12", "stat_7_12".
     * The stat key has no type, so two types with the same id share statistics.
     */
    private static final String PREFS = "ratings";

    /** Records a rating the server accepted, with the statistics it returned (may be null). */
    public static void saveRating(Context context, int congressKey, int id, String type, RateStatModel stat) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean("rated_" + congressKey + "_" + type + "_" + id, true);
        if (stat != null)
            editor.putString("stat_" + congressKey + "_" + id, new Gson().toJson(stat));
        // commit writes synchronously on the calling thread, so the data is on disk before the
        // caller goes on.
        editor.commit();
    }

    /**
     * True only after saveRating for the same congress key, type and id.
     */
    public static boolean hasRated(Context context, int congressKey, int id, String type) {
        return prefs(context).getBoolean("rated_" + congressKey + "_" + type + "_" + id, false);
    }

    /** The statistics of a rated item, or null when none came back. */
    public static RateStatModel getRatingStat(Context context, int congressKey, int id) {
        String json = prefs(context).getString("stat_" + congressKey + "_" + id, null);
        return json == null ? null : new Gson().fromJson(json, RateStatModel.class);
    }

    /**
     * True when the congress shows voters only that their vote counted, not the statistics (its
     * property "rating_results" is "hidden").
     */
    public static boolean hasVoted(Context context, CongressInfo congress) {
        // A missing entry or missing properties gives false.
        return congress.getCongressEntry() != null && congress.getCongressEntry().getProperties() != null
                && "hidden".equals(congress.getCongressEntry().getProperties().get("rating_results"));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
