/*
 * Runs the agenda screen's update and sync jobs in the way a user would meet them, against the
 * stub server. `install` saves the installed congress as the current and downloaded one, so the
 * agenda opens it directly. `serverHasNewerDatabase` stores the local entry with an earlier update
 * time than the server's, so an update check finds a newer database. The tests then wait for the
 * downloaded toast and the progress dialog, and check that the stored update time now equals the
 * server's.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.base.MainDrawerActivity;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.Preferences;
import queries.AgendaQueries;
import stub.AgendaSyncEndpoint;
import stub.StubServer;
import stub.StubSupport;

/** The agenda screen's update and sync jobs, run as the user meets them, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private CongressEntry congress;

    @Before
    public void install() throws Exception {
        server = StubSupport.start(context);
        congress = StubSupport.install(context, server, "interspeech2022");
        // Marking the congress as current and downloaded keeps the agenda from treating this as a
        // first run that needs a download.
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        info.setCongressId(congress.getId());
        info.setCongress(congress);
        info.setDownloaded(true);
        CongressPrefs.saveCongressInfo(context, info);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The installed copy is recorded as older than the database the server builds now. */
    private void serverHasNewerDatabase() throws Exception {
        // Takes the server's own entry for the congress, changes only its update time to an
        // earlier one, and stores that as the local entry.
        JsonObject older = server.data().congress(congress.getId());
        older.addProperty("updated", "2020-01-01 00:00:00");
        CongressPrefs.addCongress(context, CongressEntry.fromJson(older.toString()));
    }

    private AgendaSherlockFragmentActivity agenda() {
        // The extra carries the congress id, which picks the congress the agenda screen shows.
        Intent intent = new Intent(context, AgendaSherlockFragmentActivity.class)
                .putExtra(MainDrawerActivity.congressKeyExtra, congress.getId());
        return Robolectric.buildActivity(AgendaSherlockFragmentActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, idling the main looper each round so that results
        // posted by worker threads run; on timeout it throws.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    private void assertNewestInstalled(AgendaSherlockFragmentActivity activity) throws Exception {
        waitFor(() -> context.getString(R.string.update_downloaded).equals(ShadowToast.getTextOfLatestToast()));
        // After the toast, the next started activity must be the progress dialog.
        assertEquals(MyProgressDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Equal update times show that the local entry was replaced by the server's newer one.
        assertEquals(StubSupport.congress(server, congress.getName()).getUpdated(),
                CongressPrefs.getCongresses(context).get(congress.getId()).getUpdated());
    }

    @Test
    public void openingTheAgendaInstallsANewerDatabaseByItself() throws Exception {
        serverHasNewerDatabase();
        assertNewestInstalled(agenda());
    }

    @Test
    public void checkForUpdateInstallsANewerDatabase() throws Exception {
        // With auto update off, opening the agenda does not update by itself, so only the menu
        // click below can install the newer database.
        CongressPrefs.getPreferences(context).edit().putBoolean(Preferences.AUTO_UPDATE, false).commit();
        AgendaSherlockFragmentActivity activity = agenda();
        // The entry is made older only after the activity opened, so the menu check is the step
        // that finds something new.
        serverHasNewerDatabase();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuCheckUpdate));
        assertNewestInstalled(activity);
    }

    @Test
    public void openingTheAgendaSendsTheUsersAgenda() throws Exception {
        AgendaQueries.addSessionToAgenda(congress.getId(), 11, context);
        agenda();
        // Opening the agenda sends the agenda once, without any user action.
        waitFor(() -> server.requests(AgendaSyncEndpoint.PATH).size() == 1);
        String sent = server.requests(AgendaSyncEndpoint.PATH).get(0).bodyText();
        // The body is passed as the assertion message, so a failure shows what was sent.
        assertTrue(sent, JsonParser.parseString(sent).getAsJsonObject().getAsJsonArray("sessions").contains(new JsonPrimitive(11)));
    }
}
