/*
 * Exercises the congress manager, search and see-all screens against a stub server, checking the
 * texts the user sees and the number of requests made to each list endpoint path. Screens are
 * opened through open(), which records every controller, so teardown can take each one through
 * pause, stop and destroy before the server is stopped. Waiting is done with waitFor, which pumps
 * the main looper. For the typing delay, the tests advance the looper's clock with idleFor so that
 * a delayed search runs at a known moment.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.CongressScreens.tap;
import static pl.bramevex.myconf.activities.CongressScreens.texts;
import static pl.bramevex.myconf.activities.CongressScreens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.DatabaseHelper;
import id.CongressInfo;
import id.CongressPrefs;
import model.CongressFilter;
import pl.bramevex.interspeech2022.R;
import stub.CongressListEndpoint;
import stub.StubServer;
import stub.StubSupport;

/** J4-J6: the congress manager, search and see-all screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CongressScreensTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every controller opened by open(). The list is emptied of nothing; it only exists so
     * teardown can reach each screen.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubSupport.start(context);
        CongressPrefs.loadSettings(context);
    }

    @After
    public void stopServer() {
        // Screens are destroyed before the server stops, so none of them is still running while
        // the server goes away.
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        server.stop();
    }

    /**
     * A null intent launches the screen with its default intent.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * The kind is appended to CongressListEndpoint.PATH, and that path is used to ask the server
     * for matching requests. An empty kind is used in the search tests.
     */
    private int listRequests(String kind) {
        return server.requests(CongressListEndpoint.PATH + kind).size();
    }

    @Test
    public void managerShowsNowUpcomingAndPastAndRefreshes() throws Exception {
        CongressManager manager = open(CongressManager.class, null);
        // The three cards fill in asynchronously. The top card shows Interspeech 2022, the middle
        // card Speech Technology Days 2027, and the bottom card Acoustics and Signal Processing
        // 2021.
        waitFor(() -> texts(manager.findViewById(R.id.top_card_view)).contains("Interspeech 2022")
                && texts(manager.findViewById(R.id.middle_card_view)).contains("Speech Technology Days 2027")
                && texts(manager.findViewById(R.id.bottom_card_view)).contains("Acoustics and Signal Processing 2021"));
        assertTrue(texts(manager.findViewById(R.id.bottom_card_view)).containsAll(
                Arrays.asList("Past", "Downloaded", "No congresses")));
        // The first load makes two "date/" requests.
        assertEquals(2, listRequests("date/"));

        SwipeRefreshLayout swipe = manager.findViewById(R.id.content_congress_manager);
        // Reflection reads SwipeRefreshLayout's private "mListener" field, so the refresh runs as
        // a pull gesture would start it, without faking any touches. This depends on the field
        // name inside the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh adds two more "date/" requests, taking the count from 2 to 4, and makes two
        // "dates-asc/" requests.
        waitFor(() -> listRequests("date/") == 4 && listRequests("dates-asc/") == 2);
        assertFalse(swipe.isRefreshing());

        // The floating button opens the search screen.
        manager.findViewById(R.id.fab).performClick();
        assertEquals(CongressesSearch.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOnlyDownloadedCongressesShow() throws Exception {
        // The congress is installed while still online, so it is already downloaded before the
        // network goes away.
        StubSupport.install(context, server, "signalproc2021");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The request count is recorded here so that the check below proves the offline manager
        // sent nothing.
        int requests = server.requests().size();

        CongressManager manager = open(CongressManager.class, null);
        // Offline, the top and middle cards are hidden, and only the downloaded congress appears,
        // on the bottom card.
        waitFor(() -> manager.findViewById(R.id.top_card_view).getVisibility() == View.GONE
                && manager.findViewById(R.id.middle_card_view).getVisibility() == View.GONE
                && texts(manager.findViewById(R.id.bottom_card_view)).contains("Acoustics and Signal Processing 2021"));
        assertTrue(texts(manager.getWindow().getDecorView()).contains("No internet connection"));
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void tappedCongressIsDownloadedOpenedAndListedOffline() {
        // Tapping a congress that is not yet downloaded downloads it and then finishes the
        // manager.
        CongressManager manager = open(CongressManager.class, null);
        waitFor(() -> texts(manager.findViewById(R.id.middle_card_view)).contains("Speech Technology Days 2027"));
        tap(manager.findViewById(R.id.middle_card_view), "Speech Technology Days 2027");
        waitFor(manager::isFinishing);

        // The splash is started through the application context, which is why it is read from
        // there and not from the manager.
        Intent start = shadowOf(context).getNextStartedActivity();
        assertEquals("pl.bramevex.myconf.activities.SplashScreenView", start.getComponent().getClassName());
        CongressInfo current = CongressPrefs.getCongressInfo(context);
        assertEquals(2, current.getCongressId());
        assertTrue(current.isDownloaded());
        // The downloaded database holds the congress row with id 2. The helper is released in
        // finally, so a failed assertion still gives it back.
        DatabaseHelper helper = DatabaseHelper.getInstance(context, "speechtech2027");
        try (Cursor c = helper.openDatabase().rawQuery("SELECT name FROM congress WHERE id = ?", new String[]{"2"})) {
            assertTrue(c.moveToFirst());
            assertEquals("Speech Technology Days 2027", c.getString(0));
        } finally {
            helper.release();
        }

        // After going offline, the reopened manager lists the congress on its bottom (downloaded)
        // card.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CongressManager again = open(CongressManager.class, null);
        waitFor(() -> texts(again.findViewById(R.id.bottom_card_view)).contains("Speech Technology Days 2027"));
        tap(again.findViewById(R.id.bottom_card_view), "Speech Technology Days 2027");
        // Here the screen is checked right after the tap, with no wait, because an already
        // downloaded congress needs no download before the screen finishes.
        assertTrue(again.isFinishing());
    }

    @Test
    public void searchWaitsForAPauseInTypingAndHidesOnBlankText() {
        CongressesSearch search = open(CongressesSearch.class, null);
        EditText edit = search.findViewById(R.id.congresses_search_edit);
        View results = search.findViewById(R.id.search_fragment);
        // This is the typing delay. "sp" is typed, then "speech" 200 ms later, then another 200 ms
        // pass. No request has gone out, even though 400 ms have passed since "sp", so the second
        // edit cancelled the first pending search.
        edit.setText("sp");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        edit.setText("speech");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, listRequests(""));
        // A further 60 ms, making 260 ms since the last edit, is enough for the delayed search to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        waitFor(() -> texts(results).containsAll(Arrays.asList("Results:", "Interspeech 2022",
                "Speech Technology Days 2027", "Closed Speech Workshop")));
        // Only the final term is sent, as exactly one "pname/speech/" request.
        assertEquals(1, listRequests("pname/speech/"));

        // A new term replaces the earlier results: Interspeech 2022 no longer shows.
        edit.setText("acoustics");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        waitFor(() -> texts(results).contains("Acoustics and Signal Processing 2021"));
        assertFalse(texts(results).contains("Interspeech 2022"));

        // Blank text hides the results without sending anything, so the total stays at 2 searches:
        // "speech" and "acoustics".
        edit.setText("   ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.INVISIBLE, results.getVisibility());
        assertEquals(2, listRequests(""));
    }

    @Test
    public void searchTypedJustBeforeLeavingIsNotSent() {
        // The text is typed and the screen is destroyed before the delay ends. Idling for 250 ms
        // afterwards must not send the search, so destroying the screen drops the pending search.
        ActivityController<CongressesSearch> search = Robolectric.buildActivity(CongressesSearch.class).setup();
        ((EditText) search.get().findViewById(R.id.congresses_search_edit)).setText("speech");
        search.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, listRequests(""));
    }

    @Test
    public void seeAllListsEveryCongressOfItsFilters() {
        // A single filter, titled "All", whose path holds the bounds 0 and Integer.MAX_VALUE
        // (2147483647).
        CongressFilter all = new CongressFilter("All", false, CongressListEndpoint.PATH + "date/0/" + Integer.MAX_VALUE + "/");
        Intent intent = new Intent(context, CongressesSeeAll.class).putExtra("filters", new CongressFilter[]{all});
        CongressesSeeAll seeAll = open(CongressesSeeAll.class, intent);
        // The filter title and all four congresses of the stub appear under it.
        waitFor(() -> texts(seeAll.findViewById(R.id.seeall_fragment)).containsAll(Arrays.asList("All",
                "Interspeech 2022", "Speech Technology Days 2027", "Acoustics and Signal Processing 2021",
                "Closed Speech Workshop")));
    }
}
