/*
 * Opens the info, hotels, partners, streams and business-card screens under Robolectric against a
 * stub server. Before each test the interspeech2022 congress is installed and saved as current by
 * SurveysTest.openCongress, and its key is kept so the congress-key extra on outgoing intents can
 * be checked. The list helper measures and lays out a list fragment's ListView at a fixed phone
 * size so that getChildAt returns real rows to click. The back helper sends a Back key-down and
 * returns the next intent the screen started. Each test clicks rows, then checks which fragment
 * fills the container or which intent was sent, and whether the screen is finishing.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import agenda.BcardsFragment;
import agenda.DetailFragment;
import agenda.HotelsFragment;
import agenda.InfoFragment;
import agenda.StreamsListFragment;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BcardsFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import stub.StubServer;
import stub.StubSupport;

/** The info, hotels, partners, streams and business-card screens, their menu and Back. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private Context context;
    private StubServer server;
    /**
     * Key of the installed congress, which the screens are expected to pass on as the
     * CURRENT_CONGRESS_KEY extra.
     */
    private int key;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        key = SurveysTest.openCongress(context, server, "interspeech2022");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ListView list(FragmentActivity activity, int container) {
        // The cast requires that the container holds a ListFragment; any other fragment there
        // throws ClassCastException.
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(container)).getListView();
        // Without measure and layout a ListView has no child views, so getChildAt would return
        // null; 320 by 470 is tall enough for the first rows these tests click.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list;
    }

    private static Intent back(Activity activity) {
        // A key-down event goes through onKeyDown, which is a different path from onBackPressed.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Robolectric's getNextStartedActivity removes the intent from its queue, so a second call
        // returns the next one, or null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void infoTopicOpensItsEntriesAndBackReturnsToTheTopics() {
        InfoFragmentActivity activity = Robolectric.buildActivity(InfoFragmentActivity.class).setup().get();
        ListView topics = list(activity, R.id.venue_other_fragment);
        // Clicks the second topic, at position 1.
        topics.performItemClick(topics.getChildAt(1), 1, 1);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.venue_other_fragment);
        assertEquals("VenueExtraInfoFragment", shown.getClass().getSimpleName());
        activity.onBackPressed();
        // Running the pending transactions makes the Back-stack pop take effect before the
        // container is checked.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.venue_other_fragment) instanceof InfoFragment);
        Intent agenda = back(activity);
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), agenda.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of passing by chance.
        assertEquals(key, agenda.getIntExtra("CURRENT_CONGRESS_KEY", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partnerDetailReplacesTheListOnAPhone() {
        SponsorsSherlockFragmentActivity activity = Robolectric.buildActivity(SponsorsSherlockFragmentActivity.class).setup().get();
        ListView partners = list(activity, R.id.sponsors_list_fragment);
        assertEquals(2, partners.getCount());
        partners.performItemClick(partners.getChildAt(0), 0, 0);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sponsors_list_fragment) instanceof DetailFragment);
        // One back-stack entry means the detail was added on top of the list, so Back can return
        // to the list.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // the key goes on as the congress key
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(key, settings.getIntExtra("CURRENT_CONGRESS_KEY", -1));
    }

    @Test
    public void hotelsStreamsAndCardsScreensShowTheirLists() {
        HotelsFragmentActivity hotels = Robolectric.buildActivity(HotelsFragmentActivity.class).setup().get();
        assertTrue(hotels.getSupportFragmentManager().findFragmentById(R.id.venue_hotels_fragment) instanceof HotelsFragment);
        ListView hotelList = list(hotels, R.id.venue_hotels_fragment);
        assertEquals(1, hotelList.getCount());
        hotelList.performItemClick(hotelList.getChildAt(0), 0, 0);
        // Clicking a hotel starts an intent whose data is that hotel's web address.
        assertEquals("https://www.oakwood.com", shadowOf(hotels).getNextStartedActivity().getDataString());
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), back(hotels).getComponent().getClassName());

        StreamsSherlockFragmentActivity streams = Robolectric.buildActivity(StreamsSherlockFragmentActivity.class).setup().get();
        assertTrue(streams.getSupportFragmentManager().findFragmentById(R.id.streams_simplelist_fragment) instanceof StreamsListFragment);
        ListView streamList = list(streams, R.id.streams_simplelist_fragment);
        assertEquals(2, streamList.getCount());
        // The second stream's row starts a VIEW intent for that stream's own address.
        streamList.performItemClick(streamList.getChildAt(1), 1, 1);
        Intent play = shadowOf(streams).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://streams.example/room-b", play.getDataString());

        BcardsFragmentActivity cards = Robolectric.buildActivity(BcardsFragmentActivity.class).setup().get();
        assertTrue(cards.getSupportFragmentManager().findFragmentById(R.id.notes_fragment) instanceof BcardsFragment);
        assertEquals(2, list(cards, R.id.notes_fragment).getCount());
        // The congresses menu entry starts the congress manager and finishes this screen.
        cards.onOptionsItemSelected(new RoboMenuItem(R.id.menuCongresses));
        assertEquals(CongressManager.class.getName(), shadowOf(cards).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cards.isFinishing());
    }
}
