/*
 * Marks the kept surveys of a congress as notified by matching ids against a list from the caller,
 * then writes the whole stored list back to the store.
 */
package surveys;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.externalsurveys.ExternalSurveyStore;
import pl.bramevex.myconf.gson.model.surveys.Survey;

/** Records in the kept external surveys which ones the user has been notified of. */
public class SurveyNotifier {
    private static final SurveyNotifier instance = new SurveyNotifier();

    public static SurveyNotifier getInstance() {
        return instance;
    }

    public void saveNotified(Context context, int congressKey, List<Survey> notified) {
        ExternalSurveyStore store = ExternalSurveyStore.getInstance();
        List<Survey> surveys = store.getSurveys(context, congressKey);
        // With no stored list there is nothing to mark, so the store is left untouched.
        if (surveys == null) {
            return;
        }
        Set<Integer> ids = new HashSet<>();
        for (Survey s : notified) {
            // Only surveys the caller has flagged count, and a match only ever sets the flag, so a
            // flag already set in the store is never cleared.
            if (s.isNotified()) {
                ids.add(s.getId());
            }
        }
        for (Survey s : surveys) {
            if (ids.contains(s.getId())) {
                s.setNotified(true);
            }
        }
        store.saveSurveys(context, congressKey, surveys);
    }
}
