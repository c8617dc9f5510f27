/*
 * Checks what each agenda-screen sync job sends to, or stores from, the stub server. `install`
 * starts the server, installs one congress under key 1 and puts session 11 and stand 31 into the
 * agenda. The agenda and stats assertions expect exactly those ids in the bodies they inspect.
 * Jobs that run as async tasks are awaited with a 20-second timeout, and main-thread callbacks are
 * run by idling the main looper.
 */
package app.sync;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.externalsurveys.ExternalSurveysListener;
import calendar.CalendarSyncTask;
import database.DatabaseHelper;
import datasync.DataSyncTask;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import queries.AgendaQueries;
import stats.StatsSyncTask;
import stub.AgendaSyncEndpoint;
import stub.StubRequest;
import stub.StubServer;
import stub.StubSupport;
import sync.SyncPolicy;

/** What each sync job of the agenda screen sends to or stores from the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTasksTest {

    private Context context;
    private StubServer server;
    private CongressInfo info;

    @Before
    public void install() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        CongressPrefs.initPreferences(context);
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        info = new CongressInfo();
        // Key 1 matches the congress id given to `AgendaQueries` and `SyncPolicy` and the "1/"
        // suffix of the agenda sync path.
        info.setCongressKey(1);
        info.setEntry(congress);
        // Session 11 and stand 31 are the ids the agenda and stats bodies are expected to list.
        AgendaQueries.addSessionToAgenda(1, 11, context);
        AgendaQueries.addStand(1, 31, context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void agendaIsSentToTheServerAtMostHourly() {
        // A sync is due before the first send and not due right after it, so a second
        // `SyncManager.sync` within the policy's interval would not send again.
        assertTrue(SyncPolicy.needsSync(context, 1));
        SyncManager.sync(context, info);
        assertFalse(SyncPolicy.needsSync(context, 1));

        // Exactly one request reached congress 1's agenda path.
        List<StubRequest> sent = server.requests(AgendaSyncEndpoint.PATH + "1/");
        assertEquals(1, sent.size());
        JsonObject agenda = JsonParser.parseString(sent.get(0).bodyText()).getAsJsonObject();
        assertEquals("[11]", agenda.get("sessions").toString());
        assertEquals("[31]", agenda.get("stands").toString());
        // The agenda body names the user by the stored user id; the stats body below must not
        // carry a user field.
        assertEquals(CongressPrefs.getUserId(context, 1), agenda.get("user").getAsString());
    }

    @Test
    public void plannerStatsAreSentOnlyAfterTheUserAgreed() throws Exception {
        // Stats are not sent until they are enabled for this database name: the task first returns
        // false, then true once enabled, leaving exactly one stats request.
        assertFalse(new StatsSyncTask(context).execute("interspeech2022").get(20, SECONDS));
        CongressPrefs.setStatsEnabled(context, "interspeech2022", true);
        assertTrue(new StatsSyncTask(context).execute("interspeech2022").get(20, SECONDS));

        List<StubRequest> sent = server.requests(StatsSyncTask.STATS_PATH);
        assertEquals(1, sent.size());
        JsonObject stats = JsonParser.parseString(sent.get(0).bodyText()).getAsJsonObject();
        assertEquals("[11]", stats.get("sessions").toString());
        assertFalse(stats.has("user"));
    }

    @Test
    public void externalSurveysReachTheAgendaScreen() throws Exception {
        // The activity serves only as the survey listener that `DataSyncTask` reports to.
        SurveysScreen screen = Robolectric.buildActivity(SurveysScreen.class).setup().get();
        DataSyncTask.create(1, screen).execute().get(20, SECONDS);
        // Idling the main looper runs the callbacks the task posted there, which fills `loaded`.
        shadowOf(Looper.getMainLooper()).idle();
        // Compares against the file the server served, so the test follows the sample data and not
        // a fixed count.
        JsonArray served = JsonParser.parseString(
                Files.readString(server.data().file("interspeech2022/external-surveys.json"))).getAsJsonArray();
        assertEquals(served.size(), screen.loaded.size());
        assertEquals(served.get(0).getAsJsonObject().get("title").getAsString(), screen.loaded.get(0).getTitle());
    }

    @Test
    public void b2matchMeetingsOfTheUserAreStored() throws Exception {
        // The stored user id decides which meetings the calendar sync matches: this id yields 2
        // meetings and the other id yields 1.
        CongressPrefs.getPreferences(context).edit().putString("user_id_1", "b2m-user-1").commit();
        assertEquals(2, (int) new CalendarSyncTask(info, "interspeech2022", context).execute().get(20, SECONDS));
        CongressPrefs.getPreferences(context).edit().putString("user_id_1", "someone-else").commit();
        assertEquals(1, (int) new CalendarSyncTask(info, "interspeech2022", context).execute().get(20, SECONDS));

        DatabaseHelper helper = DatabaseHelper.getInstance(context, "interspeech2022");
        SQLiteDatabase db = helper.getDatabase();
        // After both runs the table holds one row, not three, so the second run replaced the
        // stored meetings instead of adding to them.
        try (Cursor c = db.rawQuery("SELECT title, partner_organisation, table_name FROM b2match_meeting", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Speech corpora licensing", c.getString(0));
            assertEquals("Voicebank Labs", c.getString(1));
            assertEquals("12", c.getString(2));
        }
        helper.close();
    }

    /**
     * A minimal listener activity; an empty survey list is ignored, so `loaded` stays empty in
     * that case.
     */
    public static class SurveysScreen extends Activity implements ExternalSurveysListener {
        final List<Survey> loaded = new ArrayList<>();

        @Override
        public void onExternalSurveysEmpty() {
        }

        @Override
        public void onExternalSurveysLoaded(List<Survey> surveys) {
            loaded.addAll(surveys);
        }
    }
}
