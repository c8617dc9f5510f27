package uc;

import android.content.Context;
import android.content.SharedPreferences;

/** The access keywords the user entered, one per congress id (written by CongressDownloader.saveKeyword). */
public class KeywordManager {

    private static final KeywordManager instance = new KeywordManager();

    public static KeywordManager getInstance() {
        return instance;
    }

    public SharedPreferences getStore(Context context) {
        // The application context keeps the store from being tied to a single activity.
        return context.getApplicationContext().getSharedPreferences("keywords", Context.MODE_PRIVATE);
    }

    public boolean hasKeywordFor(Context context, int congressId) {
        // Only the presence of the key is checked, so a stored empty keyword still counts. Keys
        // are congress ids written as decimal strings.
        return getStore(context).contains(String.valueOf(congressId));
    }
}
