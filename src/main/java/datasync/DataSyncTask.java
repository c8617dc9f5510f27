package datasync;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import app.base.Logger;
import app.externalsurveys.ExternalSurveysListener;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

/**
 * Fetches the congress's external surveys from the server and hands them to the screen that
 * started it, when that screen is an ExternalSurveysListener: the loaded list, or "empty" when the
 * server has none. Nothing is reported when the server cannot be reached.
 */
public class DataSyncTask extends AsyncTask<Void, Void, List<Survey>> {

    /** Path on the master servers; the congress id follows. Answers a JSON list of surveys. */
    public static final String EXTERNAL_SURVEYS_PATH = "/SurveyProxy/resources/external/";

    private static final String TAG = "DataSyncTask";

    private final int congressId;
    private final Activity activity;
    private final Context context;
    /**
     * True only once a reply arrived. AsyncTask makes the write in doInBackground visible to
     * onPostExecute.
     */
    private boolean reached;

    private DataSyncTask(int congressId, Activity activity) {
        this.congressId = congressId;
        this.activity = activity;
        // The application context serves the network and resources; the activity is kept only for
        // the callback.
        this.context = activity.getApplicationContext();
    }

    public static DataSyncTask create(int congressId, Activity activity) {
        return new DataSyncTask(congressId, activity);
    }

    @Override
    protected List<Survey> doInBackground(Void... params) {
        if (!NetworkUtils.isOnline(context))
            return null;
        // No trailing slash: congress 7 gives /SurveyProxy/resources/external/7.
        String json = NetworkUtils.downloadString(EXTERNAL_SURVEYS_PATH + congressId,
                context.getResources().getStringArray(R.array.master_servers), null);
        if (json == null) {
            Logger.error(TAG, "external surveys of congress " + congressId + " not loaded");
            return null;
        }
        reached = true;
        // A reply of JSON null gives a null list, which is reported as empty.
        return new Gson().fromJson(json, new TypeToken<List<Survey>>() {
        }.getType());
    }

    @Override
    protected void onPostExecute(List<Survey> surveys) {
        // Silent when the server was not reached, when the screen is no listener, or when it is
        // finishing, so no callback lands on a closing screen.
        if (!reached || !(activity instanceof ExternalSurveysListener) || activity.isFinishing())
            return;
        ExternalSurveysListener listener = (ExternalSurveysListener) activity;
        if (surveys == null || surveys.isEmpty())
            listener.onExternalSurveysEmpty();
        else
            listener.onExternalSurveysLoaded(surveys);
    }
}
