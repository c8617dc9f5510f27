/*
 * Starts the app at the splash screen and follows where it goes next, depending on whether the
 * current congress is absent, downloaded or private. It also opens the conference and congress
 * detail screens. makeCurrent saves a CongressInfo as the current congress before the splash reads
 * it. next() waits for a screen to finish and then takes the next activity the application
 * started. The stub server tells which requests each start made: version checks, stats, sync and
 * database downloads.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.CongressScreens.texts;
import static pl.bramevex.myconf.activities.CongressScreens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.base.AppUpdateUtils;
import app.base.MainDrawerActivity;
import app.sync.SyncManager;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import stub.CongressDatabaseEndpoint;
import stub.StatsEndpoint;
import stub.StubServer;
import stub.StubSupport;

/** J1-J3 from the launcher (the splash), and J7-J8 (conference and congress details). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubSupport.start(context);
        CongressPrefs.loadSettings(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SplashScreenView start() {
        return Robolectric.buildActivity(SplashScreenView.class).setup().get();
    }

    /**
     * The next activity is read from the application context, and only after the given screen is
     * finishing.
     */
    private Intent next(Activity from) {
        waitFor(from::isFinishing);
        return shadowOf(context).getNextStartedActivity();
    }

    private void makeCurrent(CongressEntry congress, boolean downloaded) {
        CongressInfo info = new CongressInfo();
        info.setCongressId(congress.getId());
        info.setCongress(congress);
        info.setDownloaded(downloaded);
        CongressPrefs.saveCongressInfo(context, info);
    }

    @Test
    public void firstRunOpensTheCongressManagerAndAnnouncesANewAppVersionOnce() {
        // On a first run there is no current congress, so the splash goes to the congress manager.
        assertEquals(CongressManager.class.getName(), next(start()).getComponent().getClassName());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new app version is announced as notification 2, after one version request.
        assertEquals("App update", shadowOf(shadowOf(nm).getNotification(2)).getContentTitle());
        assertEquals(1, server.requests(AppUpdateUtils.APP_VERSION_PATH).size());

        // Notifications are cleared and the app is started again. The version is requested again,
        // making 2 requests, but no notification comes back, so each version is announced only
        // once.
        nm.cancelAll();
        next(start());
        assertEquals(2, server.requests(AppUpdateUtils.APP_VERSION_PATH).size());
        assertNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void downloadedCongressOpensItsAgendaUpdatesItAndSendsDownloadStatsOnce() throws Exception {
        CongressEntry congress = StubSupport.install(context, server, "interspeech2022");
        // A copy of the installed congress is made through its JSON form, with "updated" set to an
        // older time, and that copy is stored. The stored congress then differs from the server's
        // version.
        JsonObject older = JsonParser.parseString(CongressEntry.gson().toJson(congress)).getAsJsonObject();
        older.addProperty("updated", "2020-01-01 00:00:00");
        CongressPrefs.addCongress(context, CongressEntry.fromJson(older.toString()));
        makeCurrent(congress, true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be put back. The b2match answer is given
        // offline, and the next check confirms that no sync request went out for it.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent ask = new Intent(context, DelB2MatchQuestionDialog.class).putExtra("cName", "interspeech2022");
        Robolectric.buildActivity(DelB2MatchQuestionDialog.class, ask).setup().get()
                .findViewById(R.id.question_download_button).performClick();
        waitFor(() -> CongressPrefs.getPreferences(context).getBoolean("download_b2match_interspeech2022", false));
        shadowOf(cm).setActiveNetworkInfo(online);
        assertTrue(server.requests(SyncManager.SYNC_PATH).isEmpty());

        Intent agenda = next(start());
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), agenda.getComponent().getClassName());
        // The agenda is opened for congress key 1.
        assertEquals(1, agenda.getIntExtra(MainDrawerActivity.congressKeyExtra, -1));
        waitFor(() -> server.requests(StatsEndpoint.PATH).size() == 1);
        // The single stats request carries a JSON body whose action is "download" and whose
        // congress is 1, and the congress info is then marked as having sent its stats.
        JsonObject stats = JsonParser.parseString(server.requests(StatsEndpoint.PATH).get(0).bodyText()).getAsJsonObject();
        assertEquals("download", stats.get("action").getAsString());
        assertEquals(1, stats.get("congress").getAsInt());
        assertTrue(CongressPrefs.getCongressInfo(context).isStatsSent());
        waitFor(() -> server.requests(SyncManager.SYNC_PATH + "1/").size() == 1);
        waitFor(() -> server.requests(CongressDatabaseEndpoint.PATH + "1/").size() == 2);
        // Once the sync and database requests are done, the stored congress's "updated" matches
        // the installed one again.
        waitFor(() -> CongressPrefs.getCongresses(context).get(1).getUpdated().equals(congress.getUpdated()));

        // A second start sends no new stats request, because the flag was already set.
        next(start());
        assertEquals(1, server.requests(StatsEndpoint.PATH).size());
    }

    @Test
    public void privateCongressAsksForItsKeywordFirst() throws Exception {
        // A private congress that is not downloaded makes the splash ask for its keyword first.
        makeCurrent(StubSupport.congress(server, "closedmeeting"), false);
        SplashScreenView splash = start();
        ShadowActivity.IntentForResult ask = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(GetKeywordActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The keyword screen is expected to be started for a result with request code 4298.
        assertEquals(4298, ask.requestCode);
        // Cancelling the keyword screen finishes the splash without opening anything.
        shadowOf(splash).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());

        SplashScreenView again = start();
        ask = shadowOf(again).getNextStartedActivityForResult();
        // A returned RESULT_OK lets the splash continue to the agenda.
        shadowOf(again).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), next(again).getComponent().getClassName());
    }

    @Test
    public void conferenceAndCongressDetailsAreReadFromTheCongressDatabase() throws Exception {
        // The congress is installed and made current, so both detail screens can read its
        // database.
        makeCurrent(StubSupport.install(context, server, "interspeech2022"), true);
        Intent conference = new Intent(context, ConferenceDescriptionView.class).putExtra("conference_id", 7)
                .putExtra("db_name", "interspeech2022");
        ConferenceDescriptionView view = Robolectric.buildActivity(ConferenceDescriptionView.class, conference).setup().get();
        waitFor(() -> texts(view.getWindow().getDecorView()).contains("Young Researchers Roundtable"));
        // All shown texts are joined into one string, so each check can search across views, and a
        // failed check prints everything that was on the screen.
        String shown = String.join("\n", texts(view.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("Date: 2022-09-17 - 2022-09-17"));
        // Both the person and the committee are shown.
        assertTrue(shown, shown.contains("Piotr Kowalski") && shown.contains("Roundtable Committee"));
        // a contact without details shows their name only
        assertTrue(shown, shown.contains("Ewa Lis") && !shown.contains("null"));

        // The congress details are opened by congress key, not by database name.
        Intent congress = new Intent(context, CongressDescriptionListView.class).putExtra(MainDrawerActivity.congressKeyExtra, 1);
        CongressDescriptionListView details = Robolectric.buildActivity(CongressDescriptionListView.class, congress).setup().get();
        waitFor(() -> texts(details.getWindow().getDecorView()).contains("Interspeech 2022"));
        shown = String.join("\n", texts(details.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("Date: 2022-09-18 - 2022-09-22"));
        assertTrue(shown, shown.contains("Anna Nowak") && shown.contains("General Chair") && shown.contains("Acoustic Labs"));
    }
}
