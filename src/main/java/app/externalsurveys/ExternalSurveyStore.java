package app.externalsurveys;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.bramevex.myconf.gson.model.surveys.Survey;

/**
 * A congress's external surveys (fetched by DataSyncTask), kept on the device per congress
 * together with whether the user has been notified of each.
 */
public class ExternalSurveyStore {
    private static final ExternalSurveyStore instance = new ExternalSurveyStore();

    public static ExternalSurveyStore getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context, int congressKey) {
        // One preferences file per congress key, so congresses never overwrite each other's
        // surveys.
        return context.getSharedPreferences(congressKey + "_external_surveys", Context.MODE_PRIVATE);
    }

    /** The kept surveys, or null when none were ever saved. */
    public List<Survey> getSurveys(Context context, int congressKey) {
        String json = prefs(context, congressKey).getString("surveys", null);
        // Null here means never saved. A saved empty list returns as an empty list.
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, new TypeToken<List<Survey>>() {
        }.getType());
    }

    /** Keeps the surveys; a survey the user was already notified of stays notified. */
    public synchronized void saveSurveys(Context context, int congressKey, List<Survey> surveys) {
        Set<Integer> notified = new HashSet<>();
        List<Survey> old = getSurveys(context, congressKey);
        if (old != null) {
            for (Survey s : old) {
                if (s.isNotified()) {
                    // Matched by survey id only, so a survey keeps its notified flag across
                    // refreshes even if its other fields change.
                    notified.add(s.getId());
                }
            }
        }
        for (Survey s : surveys) {
            if (notified.contains(s.getId())) {
                // The passed-in survey objects are changed in place.
                s.setNotified(true);
            }
        }
        // commit writes synchronously, so a following getSurveys sees the new list.
        prefs(context, congressKey).edit().putString("surveys", new Gson().toJson(surveys)).commit();
    }
}
