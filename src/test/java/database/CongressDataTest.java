/*
 * Checks the congress data layer's rules against the stub server: the empty first-run state,
 * refusal without a network, installing and reading a downloaded database, and reinstalling it.
 * The offline case and the repeated download report through callbacks that may come from a worker
 * thread. `await` gathers those answers while running the main looper, then checks their exact
 * number.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.update.CongressDownloader;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import kc.CongressSession;
import keywords.DownloadCallback;
import stub.StubServer;
import stub.StubSupport;

/** The congress data layer's rules, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CongressDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws IOException {
        server = StubSupport.start(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstRunHasNoCongress() {
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        // Before anything is installed, the current congress id is -1, and there is no setup, no
        // active congress and no stored congress.
        assertEquals(-1, info.getCongressId());
        assertFalse(info.isDownloaded());
        assertFalse(CongressSession.getInstance().hasSetup(context));
        assertNull(CongressSession.getInstance().getActiveCongress(context));
        assertTrue(CongressPrefs.getCongresses(context).isEmpty());
    }

    @Test
    public void noNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the keyword request answers "no connection" exactly once, the install
        // throws without storing a congress, and the server receives no request at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        List<String> answers = new ArrayList<>();
        CongressDownloader.getInstance().requestKeyword(context, "workshop7", new DownloadCallback() {
            public void onSuccess(CongressEntry entry, String keyword) { answers.add("success"); }
            public void onNoConnection() { answers.add("no connection"); }
            public void onInvalidKeyword(String keyword) { answers.add("invalid"); }
        });
        await(answers, 1);
        assertEquals("[no connection]", answers.toString());
        try {
            StubSupport.install(context, server, "interspeech2022");
            fail("installed without network");
        } catch (IOException expected) {
            assertTrue(CongressPrefs.getCongresses(context).isEmpty());
        }
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void downloadedCongressIsInstalledAndReadable() throws Exception {
        // The congress is saved as current before the install; after the second install it is
        // reported as downloaded.
        CongressInfo current = new CongressInfo();
        current.setCongressId(1);
        current.setCongress(StubSupport.congress(server, "interspeech2022"));
        CongressPrefs.saveCongressInfo(context, current);

        CongressEntry entry = StubSupport.install(context, server, "interspeech2022");

        DatabaseHelper helper = DatabaseHelper.getInstance(context, entry.getDatabaseName());
        try (Cursor c = helper.getDatabase().rawQuery("SELECT name FROM congress WHERE id = ?",
                new String[]{String.valueOf(entry.getLocalId())})) {
            assertTrue(c.moveToFirst());
            assertEquals("Interspeech 2022", c.getString(0));
        }
        // A planner row written straight into the database, used below to check that a reinstall
        // keeps the user's planner.
        helper.getDatabase().execSQL("INSERT INTO planner_session (session_id, added) VALUES (7, 1)");
        helper.release();
        // Installed congresses are stored by id, and id 1 maps to this database name.
        assertEquals("interspeech2022", CongressPrefs.getCongresses(context).get(1).getDatabaseName());

        // a new copy keeps the user's planner
        StubSupport.install(context, server, "interspeech2022");
        helper = DatabaseHelper.getInstance(context, entry.getDatabaseName());
        // The planner row for session 7 is still there after the second install.
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getDatabase(), "planner_session", "session_id = 7"));
        helper.release();
        assertTrue(CongressPrefs.getCongressInfo(context).isDownloaded());

        // the same data again: nothing new to install
        List<Integer> results = new ArrayList<>();
        // Downloading the already installed data records its two results in order; `onError` would
        // add 0 instead.
        CongressDownloader.getInstance().download(context, entry, true, (result, e) -> results.add(result),
                new CongressDownloader.DownloadCallback() {
                    public void onError(CongressEntry e) { results.add(0); }
                    public void onUpdateInfo(boolean updated, Date latest, CongressEntry e) { }
                });
        await(results, 2);
        // Expecting [-1, -2], and only two database requests in all, shows that this third call
        // did not fetch the database again.
        assertEquals("[-1, -2]", results.toString());
        assertEquals(2, server.requests("/availableCon2/resources/entities.tcongresses/database/").size());
    }

    /** Waits for a worker thread's answers, running what it posts to the main thread. */
    private static void await(List<?> answers, int count) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, idling the main looper so posted callbacks run;
        // the exact-count check then fails on too many answers as well as too few.
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, answers.size());
    }
}
