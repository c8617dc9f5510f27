package messages;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

/**
 * The push messages sent to a user. When online they are fetched from the server and kept on the
 * device; offline (or when the fetch fails) the kept copy is returned. Null when there is none.
 */
public class MessageRepository {
    public static final MessageRepository repository = new MessageRepository();

    private static final String PREFS = "push_messages";

    /**
     * Does network I/O when online, so call it off the UI thread.
     */
    public List<DetailedPushMessage> loadMessages(Context context, int userId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // One kept copy per user id.
        String key = "user_" + userId;
        if (NetworkUtils.isOnline(context)) {
            String json = NetworkUtils.downloadString("/PushProxy/resources/messages/" + userId,
                    context.getResources().getStringArray(R.array.master_servers), null);
            if (json != null) {
                // commit writes synchronously, so the fresh copy is stored before it is read back
                // below.
                prefs.edit().putString(key, json).commit();
            }
        }
        // Read back even after a download, so both paths parse the kept copy; a failed fetch
        // leaves the older copy in place.
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        return new Gson().fromJson(stored, new TypeToken<List<DetailedPushMessage>>() {
        }.getType());
    }
}
