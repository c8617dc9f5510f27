/*
 * Drives the search and speakers screens under Robolectric against a local stub server that serves
 * the interspeech2022 congress. Before each test the stub is started and that congress is
 * installed as the current one, and after each test the stub is stopped, so both screens load
 * their lists from a fresh stub. The search test reads results for a query given in the launching
 * intent, opens one in place of the list, goes back, tries a too-short query and then a person's
 * name. The speakers test opens a person, the settings menu and finally Back to the agenda. Lists
 * fill in the background, so every check first waits on the adapter's count.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import agenda.NotesTest;
import agenda.PersonDetailFragment;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import queries.PlannerTest;
import stub.StubServer;
import stub.StubSupport;

/** The search (J16) and speakers (J17) screens, their menu and Back (J18). */
@RunWith(RobolectricTestRunner.class)
public class SearchSpeakersTest {

    /**
     * The Robolectric application context, used both for the stub setup and for building intents.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void install() throws Exception {
        server = StubSupport.start(context);
        // installCurrent is handed the running server, so the stub is started first.
        StubSupport.installCurrent(context, server, "interspeech2022");
    }

    @After
    public void stop() {
        // Stopping the stub after each test lets the next test start its own.
        server.stop();
    }

    /**
     * Returns whatever fragment now fills the container, so a test can see whether a detail
     * fragment has replaced the list.
     */
    private static Fragment in(androidx.fragment.app.FragmentActivity a, int id) {
        return a.getSupportFragmentManager().findFragmentById(id);
    }

    @Test
    public void searchFindsSessionsTalksAndPeopleAndOpensAResult() throws Exception {
        // The textToSearch extra makes the screen run this query as soon as it opens.
        Intent intent = new Intent(context, SearchSherlockFragmentActivity.class).putExtra("textToSearch", "speech");
        SearchSherlockFragmentActivity search = Robolectric.buildActivity(SearchSherlockFragmentActivity.class, intent).setup().get();
        ListView results = search.findViewById(R.id.search_results);
        NotesTest.waitFor(() -> results.getAdapter().getCount() > 0);
        // The row view is built straight from the adapter, so the list needs no measure or layout
        // pass.
        TextView first = results.getAdapter().getView(0, null, results).findViewById(R.id.event_list_row_title);
        assertEquals("Keynote: Speech in the wild", first.getText().toString());

        // A click with a null view at position 0 opens the first result, which takes the place of
        // the list in the same container.
        results.performItemClick(null, 0, 0);
        assertTrue(in(search, R.id.search_list_fragment) instanceof EventDetailsFragment);
        assertEquals("Keynote: Speech in the wild", ((TextView) search.findViewById(R.id.event_details_title)).getText().toString());

        // Back pops the detail so the query field and the results list are usable again.
        search.onBackPressed();
        EditText query = search.findViewById(R.id.search_query);
        // A two-character query is refused with a toast instead of being searched.
        query.setText("sp");
        search.findViewById(R.id.search_go).performClick();
        assertEquals("Type at least 3 characters.", ShadowToast.getTextOfLatestToast());
        query.setText("Anna Kowalska");
        search.findViewById(R.id.search_go).performClick();
        ListView people = search.findViewById(R.id.search_results);
        // The full name must match exactly one row, and that row opens a person rather than an
        // event.
        NotesTest.waitFor(() -> people.getAdapter().getCount() == 1);
        people.performItemClick(null, 0, 0);
        assertTrue(in(search, R.id.search_list_fragment) instanceof PersonDetailFragment);
    }

    @Test
    public void speakersListOpensAPersonAndMenuAndBackWork() throws Exception {
        SpeakersSherlockFragmentActivity speakers = Robolectric.buildActivity(SpeakersSherlockFragmentActivity.class).setup().get();
        ListView list = speakers.findViewById(R.id.speakers_list);
        // Waits for at least four speakers before reading the first row.
        NotesTest.waitFor(() -> list.getAdapter().getCount() >= 4);
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.event_list_row_title);
        assertEquals("Maria Garcia", first.getText().toString());
        list.performItemClick(null, 0, 0);
        assertTrue(in(speakers, R.id.speakers_list_fragment) instanceof PersonDetailFragment);

        // RoboMenuItem stands for the tapped menu entry, so no menu has to be inflated.
        speakers.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        assertEquals(Preferences.class.getName(), shadowOf(speakers).getNextStartedActivity().getComponent().getClassName());

        speakers.onBackPressed();
        // It is this Back key-down that the checks below tie to starting the agenda screen and
        // finishing this one.
        speakers.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), shadowOf(speakers).getNextStartedActivity().getComponent().getClassName());
        assertTrue(speakers.isFinishing());
    }
}
