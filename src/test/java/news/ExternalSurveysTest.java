/*
 * Checks the external survey flow against a stub server. The screen first shows only its empty
 * text; a data sync then fetches the surveys and posts one alert. The alert's content intent
 * carries the due surveys as a parcelable list under notifiedList. Opening the screen with that
 * list clears the alert and marks the stored survey as notified, so a second sync raises no new
 * alert. SurveysTest's polling helpers give background work and main-looper tasks time to run.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.base.MainDrawerActivity;
import app.externalsurveys.ExternalSurveyStore;
import datasync.DataSyncTask;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import stub.StubServer;
import stub.StubSupport;

/** External surveys: fetched, notified once when due, listed; none gives the empty text. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSurveysTest {
    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchedSurveysAreNotifiedOnceAndListed() throws Exception {
        int key = SurveysTest.openCongress(context, server, "interspeech2022");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ExternalSurveysActivity first = Robolectric.buildActivity(ExternalSurveysActivity.class).setup().get();
        // Before any sync there is nothing to list, so the empty view is expected.
        SurveysTest.waitFor(() -> first.findViewById(R.id.extsurvey_empty_view).getVisibility() == View.VISIBLE);

        // The sync runs in the background for the given congress key, which is why the next step
        // polls.
        DataSyncTask.create(key, first).execute();
        SurveysTest.waitFor(() -> shadowOf(nm).getNotification(7879397) != null);
        // The shadow of the PendingIntent gives back the intent it wraps, so its action and extras
        // can be read.
        Intent alert = shadowOf(shadowOf(nm).getNotification(7879397).contentIntent).getSavedIntent();
        assertEquals(MainDrawerActivity.extSurveysAlertAction, alert.getAction());
        ArrayList<Survey> due = alert.getParcelableArrayListExtra("notifiedList");
        assertEquals(1, due.size());
        // Only survey 11 counts as due, even though the list below shows two surveys.
        assertEquals(11, due.get(0).getId());

        ExternalSurveysActivity activity = Robolectric.buildActivity(ExternalSurveysActivity.class,
                new Intent(context, ExternalSurveysActivity.class).putParcelableArrayListExtra("notifiedList", due)).setup().get();
        RecyclerView list = activity.findViewById(R.id.extsurvey_recycler_view);
        SurveysTest.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertNull(shadowOf(nm).getNotification(7879397));
        // The list shows every fetched survey, not only the due one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(ExternalSurveyStore.getInstance().getSurveys(context, key).get(0).isNotified());

        // a new fetch keeps the notified mark, so nothing is notified again
        DataSyncTask.create(key, activity).execute();
        // There is no visible change to wait for here, so settle runs the looper for about a
        // second.
        SurveysTest.settle();
        assertNull(shadowOf(nm).getNotification(7879397));
        // Two requests to the external endpoint, one for each sync, show that the second sync did
        // fetch again.
        assertEquals(2, server.requests("/SurveyProxy/resources/external/" + key).size());
    }
}
