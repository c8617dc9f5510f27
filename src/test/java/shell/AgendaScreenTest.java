/*
 * Covers the agenda activity's role as the app shell: the drawer's feature rows and where they
 * lead, the options menu, pressing back twice to exit, the update check, planner stats uploads,
 * the surveys alert, applying planner changes sent by the server, and showing an exhibition child.
 * Tests use ShellBaseTest's open, plan, agenda and waitFor. They read started intents from the
 * activity's shadow, count stub server requests by path, and query the congress database directly
 * through count. Two stub congresses are compared: interspeech2022 offers more features than
 * speechtech2027.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.base.MainDrawerActivity;
import app.menu.DrawerMenuItem;
import database.DatabaseHelper;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import stats.StatsSyncTask;

/** The agenda screen as the drawer shell: drawer, menu, back, alerts, sync on opening (J1-J4, J6-J9, J14). */
@RunWith(RobolectricTestRunner.class)
public class AgendaScreenTest extends ShellBaseTest {

    /**
     * Collects drawer titles from adapter position 1 onward, so list index 0 corresponds to
     * adapter position 1. Every item from that position on is cast to DrawerMenuItem.
     */
    private static List<String> drawerRows(Activity activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            titles.add(((DrawerMenuItem) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    @Test
    public void drawerListsTheCongressFeaturesAndOpensTheTappedScreen() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        List<String> rows = drawerRows(activity);
        assertEquals("Search", rows.get(0));
        assertEquals("Agenda", rows.get(1));
        assertTrue(rows.toString(), rows.containsAll(List.of("Venue", "Inbox", "Notes", "Hotels", "Partners", "Live streams", "Conferences")));

        ListView list = activity.findViewById(R.id.left_drawer);
        // Adds 1 to turn the index into an adapter position again, since drawerRows skipped
        // position 0.
        int venue = rows.indexOf("Venue") + 1;
        list.performItemClick(null, venue, venue);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        // Leaving for another drawer screen finishes the agenda instead of keeping it on the back
        // stack.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerLeavesOutWhatTheCongressLacks() throws Exception {
        open("speechtech2027");
        List<String> rows = drawerRows(agenda().get());
        assertTrue(rows.containsAll(List.of("Search", "Agenda", "Venue", "Inbox", "Notes", "Conferences")));
        // speechtech2027 offers none of these features, so their rows must be left out while the
        // common rows stay.
        assertFalse(rows.toString(), rows.contains("Hotels") || rows.contains("Partners") || rows.contains("Live streams"));
    }

    @Test
    public void backPressedTwiceLeavesTheAgenda() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the hint toast. The test then checks
        // that a second press finishes the activity, without timing the gap between the two.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensSettingsCongressesAndTheStore() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuSettings));
        assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuRateApp));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://"));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menuCongresses));
        assertEquals(CongressManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // isFinishing is checked only after the congresses entry has been clicked.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkingForUpdatesWithNothingNewSaysSo() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        shadowOf(activity).clickMenuItem(R.id.menuCheckUpdate);
        // The first toast appears as soon as the item is clicked. The result toast replaces it
        // only after the background check returns.
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "You have the newest data".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void plannerStatsAreSentOnOpeningAndEveryTenMinutes() throws Exception {
        open("interspeech2022");
        // Stats are switched on per congress name, and session 502 is planned so the upload has
        // content. The first upload is expected on opening.
        CongressPrefs.setStatsEnabled(context, congress.getName(), true);
        plan(502);
        agenda();
        waitFor(() -> server.requests(StatsSyncTask.STATS_PATH).size() == 1);
        // Advancing the main looper's clock by ten minutes is expected to trigger the second
        // upload. That upload's body must mention the planned session id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(() -> server.requests(StatsSyncTask.STATS_PATH).size() == 2);
        assertTrue(server.requests(StatsSyncTask.STATS_PATH).get(1).bodyText().contains("502"));
    }

    @Test
    public void surveysAlertOpensTheSurveys() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        // Setting the package makes the broadcast reach this app's receiver. The agenda reacts by
        // finishing and starting the surveys screen with the congress id. Using -1 as the default
        // makes a missing extra fail the check.
        activity.sendBroadcast(new Intent(MainDrawerActivity.surveysAlertAction).setPackage(context.getPackageName()));
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SurveysActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(congress.getId(), next.getIntExtra(MainDrawerActivity.congressKeyExtra, -1));
    }

    @Test
    public void openingTheAgendaAppliesTheServerSentPlannerChanges() throws Exception {
        open("interspeech2022");
        // Here count is used only for its statements. The row inserted into planner_sync mimics a
        // pending server "add" for session 504, and the SELECT 0 result is thrown away.
        count("SELECT 0", "INSERT INTO planner_sync (item_type, item_id, action) VALUES ('session', 504, 'add')");
        agenda();
        // The change counts as applied once session 504 is in the planner and planner_sync has
        // been emptied.
        waitFor(() -> count("SELECT COUNT(*) FROM planner_session WHERE session_id = 504") == 1
                && count("SELECT COUNT(*) FROM planner_sync") == 0);
    }

    @Test
    public void anExhibitionChildIsShownInTheAgenda() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.showChild("Poster hall", 0, "Posters of day one", 0);
        waitFor(() -> visibleTexts(activity).containsAll(List.of("Poster hall", "Posters of day one")));
    }

    /** Runs the statements (rows as the server sends them), then the count query. */
    private int count(String sql, String... statements) {
        // Runs the statements in order and then reads the first column of the query's first row,
        // so the query must return at least one row. The helper is released in the finally block
        // even when a statement throws.
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        try {
            SQLiteDatabase db = helper.getDatabase();
            for (String statement : statements)
                db.execSQL(statement);
            Cursor c = db.rawQuery(sql, null);
            c.moveToFirst();
            int n = c.getInt(0);
            c.close();
            return n;
        } finally {
            helper.release();
        }
    }
}
