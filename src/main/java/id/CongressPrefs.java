package id;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import fc.CongressEntry;

/**
 * The app's stored congress settings (SharedPreferences "congress_prefs"): the current congress
 * (CongressInfo, also mirrored into "current_congress" as congressId/dedicated, which the screens
 * read), the installed congresses keyed by congress id, and per-congress and per-user flags.
 */
public class CongressPrefs {

    public static final String PREFS = "congress_prefs";
    public static final String CURRENT_CONGRESS = "current_congress";

    private static final String CONGRESS_INFO = "congress_info";
    private static final String CONGRESSES = "congresses";
    private static final String USER_ID = "user_id";
    private static final String NICKNAME = "nickname";
    private static final String CHAT_KEY = "chat_key";
    private static final String APP_RATED = "app_rated";
    private static final String FLOORPLANS_AVAILABLE = "floorplans_available";

    private static Context appContext;
    private static Hashtable<Integer, CongressEntry> congresses;

    public static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences load(Context context) {
        return getPreferences(context);
    }

    /** Gives this installation its user id on first start. */
    public static void initPreferences(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = getPreferences(context);
        if (!prefs.contains(USER_ID))
            prefs.edit().putString(USER_ID, UUID.randomUUID().toString()).commit();
    }

    /** Reads the installed congresses into memory. */
    public static void loadSettings(Context context) {
        appContext = context.getApplicationContext();
        synchronized (CongressPrefs.class) {
            congresses = readCongresses(context);
        }
    }

    /** Moves the nickname and chat key of the old chat settings file into these preferences. */
    public static void migrateSettings(SharedPreferences oldSettings) {
        if (appContext == null || (!oldSettings.contains(NICKNAME) && !oldSettings.contains(CHAT_KEY)))
            return;
        SharedPreferences.Editor editor = getPreferences(appContext).edit();
        if (oldSettings.contains(NICKNAME))
            editor.putString(NICKNAME, oldSettings.getString(NICKNAME, null));
        if (oldSettings.contains(CHAT_KEY))
            editor.putString(CHAT_KEY, oldSettings.getString(CHAT_KEY, null));
        editor.commit();
        oldSettings.edit().clear().commit();
    }

    /** The stored current congress; on first run a CongressInfo with id -1, not downloaded. */
    public static CongressInfo getCongressInfo(Context context) {
        String json = getPreferences(context).getString(CONGRESS_INFO, null);
        if (json == null)
            return new CongressInfo();
        return CongressEntry.gson().fromJson(json, CongressInfo.class);
    }

    public static void saveCongressInfo(Context context, CongressInfo info) {
        getPreferences(context).edit()
                .putString(CONGRESS_INFO, CongressEntry.gson().toJson(info)).commit();
        context.getApplicationContext().getSharedPreferences(CURRENT_CONGRESS, Context.MODE_PRIVATE).edit()
                .putInt("congressId", info.getCongressId())
                .putBoolean("dedicated", info.isDedicated()).commit();
    }

    /** The installed congresses by congress id (a copy the caller may keep). */
    public static Hashtable<Integer, CongressEntry> getCongresses(Context context) {
        synchronized (CongressPrefs.class) {
            if (congresses == null)
                congresses = readCongresses(context);
            return new Hashtable<>(congresses);
        }
    }

    public static Hashtable<Integer, CongressEntry> loadCongresses(Context context) {
        return getCongresses(context);
    }

    /** Records an installed congress (replacing an older record of it). */
    public static void addCongress(Context context, CongressEntry entry) {
        synchronized (CongressPrefs.class) {
            Hashtable<Integer, CongressEntry> all = readCongresses(context);
            all.put(entry.getId(), entry);
            getPreferences(context).edit()
                    .putString(CONGRESSES, CongressEntry.gson().toJson(all.values().toArray(new CongressEntry[0])))
                    .commit();
            congresses = all;
        }
    }

    /** The current congress key as stored in "current_congress", as text ("-1" for none). */
    public static String getCongressKey(Context context) {
        return String.valueOf(context.getApplicationContext()
                .getSharedPreferences(CURRENT_CONGRESS, Context.MODE_PRIVATE).getInt("congressId", -1));
    }

    public static int parseCongressId(String key) {
        try {
            return Integer.parseInt(key.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public static void setStatsEnabled(Context context, String congressName, boolean enabled) {
        getPreferences(context).edit().putBoolean("stats_enabled_" + congressName, enabled).commit();
    }

    public static boolean isStatsEnabled(Context context, String congressName) {
        return getPreferences(context).getBoolean("stats_enabled_" + congressName, false);
    }

    public static void setDownloadB2Match(Context context, String congressName, boolean download) {
        getPreferences(context).edit().putBoolean("download_b2match_" + congressName, download).commit();
    }

    public static boolean isB2Matched(Context context, String congressName) {
        return getPreferences(context).getBoolean("b2matched_" + congressName, false);
    }

    public static boolean isAppRated(Context context) {
        return getPreferences(context).getBoolean(APP_RATED, false);
    }

    public static void setAppRated(Context context) {
        getPreferences(context).edit().putBoolean(APP_RATED, true).commit();
    }

    public static String getNickname(SharedPreferences prefs) {
        return prefs.getString(NICKNAME, null);
    }

    public static String getChatKey(SharedPreferences prefs) {
        return prefs.getString(CHAT_KEY, null);
    }

    /** The user's id for a congress: one given for that congress, else this installation's id. */
    public static String getUserId(Context context, int congressKey) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(USER_ID + "_" + congressKey, prefs.getString(USER_ID, null));
    }

    public static java.util.ArrayList<settings.CongressSetting> getSettings(Context context, int congressKey) {
        return getCongresses(context).get(congressKey).getSettings();
    }

    public static void setNickname(Context context, String nickname, String chatKey) {
        getPreferences(context).edit().putString(NICKNAME, nickname).putString(CHAT_KEY, chatKey).commit();
    }

    /** Whether detail screens show times in the device's time zone (the settings screen's switch). */
    public static boolean getDetailOptions(SharedPreferences prefs) {
        return prefs.getBoolean("change_timezone", false);
    }

    public static Integer getVotedStand(Context context, int userId, Integer exhibitionId) {
        String key = "voted_stand_" + userId + "_" + exhibitionId;
        SharedPreferences prefs = getPreferences(context);
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }

    public static void setFloorplansAvailable(Context context, Boolean available) {
        getPreferences(context).edit().putBoolean(FLOORPLANS_AVAILABLE, available).commit();
    }

    public static void setFloorplansUnavailable(Context context, Boolean available) {
        setFloorplansAvailable(context, available);
    }

    private static Hashtable<Integer, CongressEntry> readCongresses(Context context) {
        Hashtable<Integer, CongressEntry> all = new Hashtable<>();
        String json = getPreferences(context).getString(CONGRESSES, null);
        if (json != null) {
            List<CongressEntry> list = CongressEntry.listFromJson(json);
            for (CongressEntry entry : list)
                all.put(entry.getId(), entry);
        }
        return all;
    }
}
