package app.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;

/**
 * The congress's Twitter feeds. The accounts it follows are the congress database's twitter_feeds
 * rows: the conference's own (personal = 0) and its people's (personal = 1). Their timelines are
 * fetched from the server, kept on the device per congress, and filtered by the accounts the user
 * hid in the news filter drawer.
 */
public class TweetStore {
    /**
     * An automatic refresh within this many milliseconds (one minute) of the last fetch of the
     * same kind returns the kept tweets instead.
     */
    private static final long MIN_INTERVAL = 60000L;
    /**
     * Created eagerly; filterTweets reads this instance's hidden set.
     */
    private static final TweetStore instance = new TweetStore();

    /** The accounts hidden by the user, as last read for a refresh. */
    private Set<String> hidden = new HashSet<>();

    public static TweetStore getInstance() {
        return instance;
    }

    /**
     * One preferences file per congress, e.g. congress 7 uses "7_tweets". It holds the lists under
     * "personal" and "conference", their fetch times under "time_personal" and "time_conference",
     * and the hidden accounts under "hidden".
     */
    private static SharedPreferences prefs(Context context, int congressId) {
        return context.getSharedPreferences(congressId + "_tweets", Context.MODE_PRIVATE);
    }

    public List<Tweet> refreshPersonalTweets(Context context, int congressId, SQLiteDatabase db, boolean userPulled) {
        return refresh(context, congressId, db, userPulled, true);
    }

    public List<Tweet> refreshConferenceTweets(Context context, int congressId, SQLiteDatabase db, boolean userPulled) {
        return refresh(context, congressId, db, userPulled, false);
    }

    /**
     * The database is not read: this returns the kept list, or null when nothing is kept.
     */
    public List<Tweet> getPersonalTweets(Context context, int congressId, SQLiteDatabase db) {
        return cached(context, congressId, "personal");
    }

    public List<Tweet> getConferenceTweets(Context context, int congressId, SQLiteDatabase db) {
        return cached(context, congressId, "conference");
    }

    /**
     * Fetches the timelines of the congress's personal or conference accounts, unless an automatic
     * refresh (not pulled by the user) comes within a minute of the last fetch or the device is
     * offline; the kept tweets are returned then, and when every fetch fails.
     */
    private List<Tweet> refresh(Context context, int congressId, SQLiteDatabase db, boolean userPulled, boolean personal) {
        String kind = personal ? "personal" : "conference";
        SharedPreferences prefs = prefs(context, congressId);
        // Reread at every refresh, so filterTweets sees the hidden accounts as of the last
        // refresh.
        hidden = new HashSet<>(prefs.getStringSet("hidden", new HashSet<String>()));
        long now = System.currentTimeMillis();
        // A missing fetch time counts as 0, so the first refresh is never recent.
        boolean recent = now - prefs.getLong("time_" + kind, 0L) < MIN_INTERVAL;
        // When offline, even a refresh the user pulled returns the kept tweets.
        if ((recent && !userPulled) || !NetworkUtils.isOnline(context)) {
            return cached(context, congressId, kind);
        }
        String[] servers = context.getResources().getStringArray(R.array.master_servers);
        List<Tweet> tweets = new ArrayList<>();
        boolean fetched = false;
        // Hidden accounts are fetched too. Hiding only filters what is read, and the list returned
        // here is not filtered by hidden accounts.
        for (TwitterMetadata feed : getTwitterMetadata(context, congressId, db)) {
            if (feed.isPersonal() != personal) {
                continue;
            }
            String json = NetworkUtils.downloadString("/TwitterProxy/resources/timeline/" + feed.getScreenName(), servers, null);
            // An account whose fetch fails is skipped; the others still count.
            if (json != null) {
                fetched = true;
                List<Tweet> timeline = new Gson().fromJson(json, new TypeToken<List<Tweet>>() {
                }.getType());
                tweets.addAll(timeline);
            }
        }
        // The kept tweets stay only when no account answered, or when there are no accounts of
        // this kind. One answer, even an empty list, replaces them.
        if (!fetched) {
            return cached(context, congressId, kind);
        }
        // commit writes synchronously, so the list and its time are stored before the tweets are
        // returned.
        prefs.edit().putString(kind, new Gson().toJson(tweets)).putLong("time_" + kind, now).commit();
        return tweets;
    }

    /** The kept tweets, without those of the accounts the user hid; null when none are kept. */
    private List<Tweet> cached(Context context, int congressId, String kind) {
        SharedPreferences prefs = prefs(context, congressId);
        String json = prefs.getString(kind, null);
        if (json == null) {
            return null;
        }
        Set<String> hiddenFeeds = prefs.getStringSet("hidden", new HashSet<String>());
        List<Tweet> tweets = new Gson().fromJson(json, new TypeToken<List<Tweet>>() {
        }.getType());
        List<Tweet> shown = new ArrayList<>();
        for (Tweet tweet : tweets) {
            // Tweets without a user are always shown.
            if (tweet.getUser() == null || !hiddenFeeds.contains(tweet.getUser().getScreen_name())) {
                shown.add(tweet);
            }
        }
        return shown;
    }

    /** Drops the tweets of hidden accounts and the second copy of a tweet in both lists. */
    public static List<Tweet> filterTweets(List<Tweet> tweets) {
        List<Tweet> filtered = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Tweet tweet : tweets) {
            String author = tweet.getUser() != null ? tweet.getUser().getScreen_name() : null;
            if (instance.hidden.contains(author) || (tweet.getId_str() != null && !seen.add(tweet.getId_str()))) {
                continue;
            }
            filtered.add(tweet);
        }
        return filtered;
    }

    /**
     * All accounts of the congress: conference accounts (personal = 0) first, then personal ones,
     * each group by name. An account is marked not shown when the user hid it.
     */
    public List<TwitterMetadata> getTwitterMetadata(Context context, int congressId, SQLiteDatabase db) {
        Set<String> hiddenFeeds = prefs(context, congressId).getStringSet("hidden", new HashSet<String>());
        List<TwitterMetadata> feeds = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT name, screen_name, personal FROM twitter_feeds WHERE congress_id = ? ORDER BY personal, name",
                new String[]{String.valueOf(congressId)});
        try {
            while (cursor.moveToNext()) {
                String screenName = cursor.getString(1);
                feeds.add(new TwitterMetadata(cursor.getString(0), screenName, cursor.getInt(2) != 0, !hiddenFeeds.contains(screenName)));
            }
        } finally {
            cursor.close();
        }
        return feeds;
    }

    /** The conference's own account, or null when the congress follows none. */
    public TwitterMetadata getFeed(Context context, int congressId, SQLiteDatabase db) {
        for (TwitterMetadata feed : getTwitterMetadata(context, congressId, db)) {
            if (!feed.isPersonal()) {
                return feed;
            }
        }
        return null;
    }

    /** Whether tweets of this congress are kept on the device. */
    public static boolean hasTweets(Context context, int congressId, SQLiteDatabase db) {
        SharedPreferences prefs = prefs(context, congressId);
        // A missing list defaults to "[]", and a stored empty list is also "[]", two characters.
        // Only a longer string counts as kept tweets.
        return prefs.getString("personal", "[]").length() > 2 || prefs.getString("conference", "[]").length() > 2;
    }

    /** Shows or hides an account's tweets in the feed (the news filter drawer). */
    public void setShown(Context context, int congressId, String screenName, boolean shown) {
        SharedPreferences prefs = prefs(context, congressId);
        // Copied because the set from getStringSet must not be modified; the whole copy is written
        // back.
        Set<String> hiddenFeeds = new HashSet<>(prefs.getStringSet("hidden", new HashSet<String>()));
        if (shown) {
            hiddenFeeds.remove(screenName);
        } else {
            hiddenFeeds.add(screenName);
        }
        // The hidden field changes only at the next refresh; cached() reads this preference
        // directly.
        prefs.edit().putStringSet("hidden", hiddenFeeds).commit();
    }
}
