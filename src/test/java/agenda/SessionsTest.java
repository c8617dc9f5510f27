/*
 * Exercises the session and person screens inside a minimal host activity against a stub server
 * with one congress installed. The session tests cover the header, talk and block rows, the
 * stream, adding to and removing from the planner with its calendar prompt and stats requests, and
 * offline stream and rating behaviour. The menu tests cover notes and chat, and the person tests
 * cover roles, contacts and navigation. Host records the last fragment passed to showFragment, so
 * a test can check which screen a click opened. Fragments are shown synchronously, and loads are
 * awaited through NotesTest.waitFor.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import queries.AgendaQueries;
import queries.PlannerTest;
import rating.RatingUtils;
import shell.ShellBaseTest;
import stats.StatsTask;
import stub.StubServer;
import stub.StubSupport;

/** The session screen (J1-J8) and the person screen (J9-J11) in a plain host activity. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {

    /** A host with one container that records what it was asked to show. */
    public static class Host extends app.base.MainDrawerActivity implements FragmentHost {
        /**
         * The last fragment handed to showFragment; tests read it to see where a click led.
         */
        Fragment shown;

        @Override
        protected void onCreate(Bundle state) {
            // Set before super.onCreate because the theme has to be in place before the base
            // activity builds its window.
            setTheme(R.style.AppTheme);
            super.onCreate(state);
            FrameLayout frame = new FrameLayout(this);
            // The frame takes the container id the screens are placed into, so this one frame
            // serves every fragment.
            frame.setId(R.id.agenda_days_fragment);
            setContentView(frame);
        }

        public CongressInfo getCongressSettings() {
            return CongressPrefs.getCongressInfo(this);
        }

        /**
         * containerId and transition are ignored: each fragment replaces the single frame and goes
         * on the back stack under the given name, so onBackPressed returns to the previous screen.
         */
        public void showFragment(int containerId, Fragment f, Integer transition, String backStack) {
            shown = f;
            getSupportFragmentManager().beginTransaction().replace(R.id.agenda_days_fragment, f).addToBackStack(backStack).commit();
            // Runs the transaction at once, so the fragment's views exist as soon as showFragment
            // returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private CongressEntry congress;
    private Host host;

    @Before
    public void install() throws Exception {
        server = StubSupport.start(context);
        // The returned entry is kept for its id and database name in planner, rating and lock
        // checks.
        congress = StubSupport.installCurrent(context, server, "interspeech2022");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Shows the session with the given id and waits until its events list is visible before
     * returning it.
     */
    private ListView openSession(int id) throws InterruptedException {
        host.showFragment(0, SessionDetailFragment.newInstance(id, 0), 0, "Child");
        ListView list = host.findViewById(R.id.sessioneventslist);
        NotesTest.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    /**
     * Asks the adapter for a fresh row view, so assertions do not depend on which rows the list
     * has laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void sessionShownWithChairsTalksBlocksAndStream() throws Exception {
        ListView list = openSession(2);
        View header = row(list, 0);
        assertEquals("Speech recognition I", text(header, R.id.session_info_name));
        assertEquals("Anna Kowalska, Jan Nowak", text(header, R.id.session_info_chairs));
        // Five rows for session 2: the header at position 0, then talk rows and a block row, with
        // view type 2, at position 3.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("End-to-end ASR with transducers", text(row(list, 1), R.id.session_event_elem_title));
        assertEquals("10:30\n10:50", text(row(list, 1), R.id.session_event_start_time));
        assertEquals("block row", 2, list.getAdapter().getItemViewType(3));
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.session_event_elem_stream_available).getVisibility());
        // While online, the stream is given a player inside the screen.
        assertNotNull("native stream plays in the app", ((PlayerView) host.findViewById(R.id.session_stream_player)).getPlayer());

        // Clicking the header leaves the session screen shown, while clicking a talk row opens the
        // day agenda.
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue("the header opens nothing", host.shown instanceof SessionDetailFragment);
        list.performItemClick(row(list, 1), 1, 1);
        assertTrue(host.shown instanceof DayAgendaFragment);
    }

    @Test
    public void plannerAddAsksForCalendarThenRemove() throws Exception {
        ListView list = openSession(2);
        Button plan = row(list, 0).findViewById(R.id.session_info_add_del_planner);
        assertEquals("Add to my agenda", plan.getText().toString());
        // Adding writes the session to the planner at once and flips the label; the calendar
        // question only appears after the main looper runs.
        plan.performClick();
        assertTrue(AgendaQueries.isInPlanner(context, 2, congress.getId()));
        assertEquals("Remove from my agenda", plan.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the question starts an insert intent titled with the session's name.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent calendar = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Speech recognition I", calendar.getStringExtra("title"));

        plan.performClick();
        assertFalse(AgendaQueries.isInPlanner(context, 2, congress.getId()));
        assertEquals("Add to my agenda", plan.getText().toString());
        // The stats requests arrive asynchronously, so the test waits for the stub server to
        // record two; the second, from the removal, carries action 2.
        NotesTest.waitFor(() -> server.requests(StatsTask.PATH).size() == 2);
        assertTrue(server.requests(StatsTask.PATH).get(1).bodyText().contains("\"action\":2"));

        // Session 3 needs a registration, so its planner button is disabled.
        Button denied = row(openSession(3), 0).findViewById(R.id.session_info_add_del_planner);
        assertFalse("tutorial needs a registration", denied.isEnabled());
    }

    @Test
    public void offlineStreamOpensElsewhereAndRatingShownOnceRated() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ListView list = openSession(2);
        View placeholder = host.findViewById(R.id.session_stream_placeholder);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        // Offline, a placeholder replaces the player, and clicking it hands the stream URL to
        // another app.
        placeholder.performClick();
        assertEquals("https://streams.example/interspeech2022/room101.mp4", shadowOf(host).getNextStartedActivity().getDataString());

        View header = row(list, 0);
        // Rating offline only shows the offline toast and leaves the stats view hidden.
        header.findViewById(R.id.session_info_rate_button).performClick();
        assertEquals(context.getString(R.string.session_event_list_view_offline_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, header.findViewById(R.id.session_info_stats_view).getVisibility());

        // With a rating stored for session 4, its header shows the stats even offline, with the
        // two saved values displayed as 12 and 4.25.
        RatingUtils.saveRating(context, congress.getId(), 4, RatingUtils.sessionRatingType, new RateStatModel(12, 4.25));
        header = row(openSession(4), 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.session_info_stats_view).getVisibility());
        assertEquals("12", text(header, R.id.session_info_stats_nov));
        assertEquals("4.25", text(header, R.id.session_info_stats_rate));
    }

    @Test
    public void notesMenuOpensTheSessionNote() throws Exception {
        openSession(2);
        Menu menu = new MenuBuilder(host);
        // The shown fragment fills a standalone menu; chat stays hidden because the congress
        // properties have no s_chat.
        host.shown.onCreateOptionsMenu(menu, host.getMenuInflater());
        assertFalse("no chat without s_chat", menu.findItem(R.id.event_menu_chat).isVisible());
        menu.performIdentifierAction(R.id.event_menu_notes, 0);
        Intent notes = shadowOf(host).getNextStartedActivity();
        assertEquals("session", notes.getStringExtra("type"));
        assertEquals(2, notes.getIntExtra("id", 0));
        // The notes intent carries the session's type and id, with fromDrawer set to false.
        assertFalse(notes.getBooleanExtra("fromDrawer", true));
    }

    @Test
    public void chatAsksForANicknameThenOpensTheChat() throws Exception {
        // Round-trips the congress entry through JSON to add s_chat = TRUE to its properties, then
        // saves it as the current congress info before the session opens.
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(CongressEntry.gson().toJson(congress)).getAsJsonObject();
        json.getAsJsonObject("properties").addProperty("s_chat", "TRUE");
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        info.setEntry(CongressEntry.fromJson(json.toString()));
        CongressPrefs.saveCongressInfo(context, info);
        openSession(2);
        Menu menu = new MenuBuilder(host);
        host.shown.onCreateOptionsMenu(menu, host.getMenuInflater());
        assertTrue(menu.findItem(R.id.event_menu_chat).isVisible());
        menu.performIdentifierAction(R.id.event_menu_chat, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The chat first asks for a nickname in a dialog; the nickname is URL-encoded into the
        // chat address, so its space becomes %20.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) ask.findViewById(R.id.chat_nickname_edit)).setText("anna k");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.baseUrl() + "/chat/1/session/2?nick=anna%20k", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void personByEmailWithRolesSessionsAndContacts() throws Exception {
        // Opens the person screen by e-mail address alone, with no numeric id.
        host.showFragment(0, PersonDetailFragment.newInstance(0, "anna.kowalska@example.org", null, 0), 0, "Child");
        View person = host.shown.getView();
        // The scroll view becomes visible once the person has loaded.
        NotesTest.waitFor(() -> person.findViewById(R.id.presenter_description_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Anna Kowalska", text(person, R.id.presenter_description_name));
        // Each role container holds one row per matching talk or session.
        assertEquals("author of one talk", 1, children(person, R.id.author_events_container));
        assertEquals(1, children(person, R.id.speaker_events_container));
        assertEquals(1, children(person, R.id.discussant_events_container));
        assertEquals("chairs one session", 1, children(person, R.id.person_sessions_container));

        person.findViewById(R.id.presenter_description_email).performClick();
        Intent mail = shadowOf(host).getNextStartedActivity();
        // The e-mail link opens a chooser that wraps a send intent addressed to the person.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna.kowalska@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        person.findViewById(R.id.presenter_description_link).performClick();
        // The web link is started through the application context rather than the host, so the
        // intent is read from the application's shadow.
        assertEquals("https://example.org/anna", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        ((android.view.ViewGroup) person.findViewById(R.id.author_events_container)).getChildAt(0).performClick();
        // Clicking an authored talk opens the day agenda.
        assertTrue(host.shown instanceof DayAgendaFragment);
        host.onBackPressed();
        // Going back rebuilds the person view, so the test searches the whole window until the
        // sessions container is filled again.
        NotesTest.waitFor(() -> children(host.getWindow().getDecorView(), R.id.person_sessions_container) == 1);
        ((android.view.ViewGroup) host.findViewById(R.id.person_sessions_container)).getChildAt(0).performClick();
        assertTrue(host.shown instanceof SessionDetailFragment);
    }

    @Test
    public void personLeftWhileItLoadsIsNotFilledIn() throws Exception {
        ReentrantReadWriteLock lock = DatabaseLocks.getLock(congress.getDatabaseName());
        // Holding the write lock keeps the person load waiting while the test leaves the screen.
        lock.writeLock().lock();
        host.showFragment(0, PersonDetailFragment.newInstance(0, "anna.kowalska@example.org", null, 0), 0, "Child");
        // Finds the load thread started for PersonDetailFragment among those queued on the lock,
        // so the test can wait for it to end.
        List<Thread> load = ShellBaseTest.queuedOn(lock, "agenda.PersonDetailFragment", 1);
        // The fragment is popped before its load can finish.
        host.onBackPressed();
        lock.writeLock().unlock();
        load.get(0).join();
        // After the load thread ends and the main looper drains, any result it posted has been
        // handled; the fragment must still not be re-added.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(host.shown.isAdded());
    }

    /**
     * Counts the direct child views of a container, one per listed row.
     */
    private static int children(View root, int id) {
        return ((android.view.ViewGroup) root.findViewById(id)).getChildCount();
    }
}
