/*
 * Loads the kept external surveys of one congress for a loader manager, reading the store on a
 * background thread every time loading starts.
 */
package surveys;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

import app.externalsurveys.ExternalSurveyStore;
import pl.bramevex.myconf.gson.model.surveys.Survey;

/** Loads the kept external surveys of a congress off the UI thread. */
public class SurveyLoader extends AsyncTaskLoader<List<Survey>> {
    private final int congressKey;

    public SurveyLoader(Context context, int congressKey) {
        super(context);
        this.congressKey = congressKey;
    }

    @Override
    protected void onStartLoading() {
        // Reloads on every start, because no earlier result is cached or delivered here.
        forceLoad();
    }

    @Override
    public List<Survey> loadInBackground() {
        return ExternalSurveyStore.getInstance().getSurveys(getContext(), congressKey);
    }
}
