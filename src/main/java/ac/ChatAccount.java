package ac;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

/**
 * The user's chat login, kept in the preferences "chat_account". A login is 3 to 20 letters,
 * digits, dots, dashes or underscores.
 */
public class ChatAccount {

    private static final String PREFS = "chat_account";
    private static final String LOGIN = "login";
    /**
     * Matched with matches(), so the whole login must fit: letters and digits of any script
     * (\p{L}, \p{N}), plus '.', '_' and '-', 3 to 20 of them.
     */
    private static final Pattern LOGIN_PATTERN = Pattern.compile("[\\p{L}\\p{N}._-]{3,20}");

    public static Pattern getLoginPattern() {
        return LOGIN_PATTERN;
    }

    public static void saveLogin(Context context, String login) {
        // Stores the login as given; the pattern is not applied here. commit() writes at once and
        // blocks the calling thread until stored.
        prefs(context).edit().putString(LOGIN, login).commit();
    }

    /** The stored login, or null when none was saved. */
    public static String getLogin(Context context) {
        return prefs(context).getString(LOGIN, null);
    }

    private static SharedPreferences prefs(Context context) {
        // The application context gives every caller the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
