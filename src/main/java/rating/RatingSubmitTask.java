package rating;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import id.CongressPrefs;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;

/**
 * Sends one rating (1-5, with an optional comment) of a congress item to the server. When the
 * server accepts it, the rating and the statistics it returns are stored (RatingUtils) and the
 * handler gets message 1111; when it fails it gets message 1112.
 */
public class RatingSubmitTask extends Thread {

    /** The server path ratings are POSTed to (JSON); the reply is the item's RateStatModel. */
    public static final String PATH = "/availableCon2/resources/ratings/";
    public static final int RATING_SUBMITTED = 1111;
    public static final int RATING_FAILED = 1112;

    private final Context context;
    private final int id;
    private final int congressKey;
    private final String comment;
    private final String type;
    private final int rate;
    private final String userId;
    private final Handler handler;

    /** @param userId the user the rating is sent for; null: this installation's user of the congress */
    public RatingSubmitTask(Context context, int id, int congressKey, String comment, String type, int rate,
                            String userId, Handler handler) {
        // Keeps the application context, so the thread, which may outlive the caller, holds no
        // screen's context.
        this.context = context.getApplicationContext();
        this.id = id;
        this.congressKey = congressKey;
        this.comment = comment;
        this.type = type;
        this.rate = rate;
        this.userId = userId;
        this.handler = handler;
    }

    @Override
    public void run() {
        JsonObject rating = new JsonObject();
        rating.addProperty("congressKey", congressKey);
        rating.addProperty("type", type);
        rating.addProperty("id", id);
        rating.addProperty("rate", rate);
        rating.addProperty("comment", comment);
        // Without an explicit userId the rating goes out as the user stored for this congress key.
        rating.addProperty("userId", userId != null ? userId : CongressPrefs.getUserId(context, congressKey));
        String reply = NetworkUtils.downloadString(PATH, context.getResources().getStringArray(R.array.master_servers),
                rating.toString());
        // On failure nothing is stored, so hasRated stays false and the item can be rated again.
        if (reply == null) {
            handler.sendEmptyMessage(RATING_FAILED);
            return;
        }
        // Stored before the message is sent, so a handler reacting to 1111 already sees hasRated
        // true. Gson gives null for an empty reply, and saveRating then keeps no statistics.
        RatingUtils.saveRating(context, congressKey, id, type, new Gson().fromJson(reply, RateStatModel.class));
        handler.sendEmptyMessage(RATING_SUBMITTED);
    }
}
