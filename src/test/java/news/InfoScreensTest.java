package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLooper;

import agenda.BcardsFragment;
import agenda.DetailFragment;
import agenda.HotelsFragment;
import agenda.InfoFragment;
import agenda.SponsorsListFragment;
import agenda.StreamsListFragment;
import app.base.CongressInfoProvider;
import fc.CongressEntry;
import id.CongressInfo;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;
import stub.StubServer;
import stub.StubSupport;

/** The info, hotels, partners, streams and business cards lists, on a congress the stub serves. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private StubServer server;
    private static CongressInfo congress;

    /** A plain screen hosting one list, with a detail pane, like the drawer screens. */
    public static class Host extends FragmentActivity implements CongressInfoProvider, FragmentHost {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            FrameLayout list = new FrameLayout(this);
            list.setId(R.id.venue_other_fragment);
            FrameLayout detail = new FrameLayout(this);
            detail.setId(R.id.sponsors_detail_fragment);
            root.addView(list, new LinearLayout.LayoutParams(300, 400));
            root.addView(detail, new LinearLayout.LayoutParams(300, 400));
            setContentView(root);
        }

        @Override
        public CongressInfo getCongressSettings() {
            return congress;
        }

        @Override
        public void showFragment(int containerId, Fragment fragment, Integer transition, String backStackName) {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitNow();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubSupport.start(RuntimeEnvironment.getApplication());
        CongressEntry entry = StubSupport.install(RuntimeEnvironment.getApplication(), server, "interspeech2022");
        congress = new CongressInfo();
        congress.setCongressId(entry.getId());
        congress.setEntry(entry);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ListView show(Host host, ListFragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(R.id.venue_other_fragment, fragment).commitNow();
        ListView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 400);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void infoTopicsOpenTheirEntriesAndHotelsTheirPage() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView topics = show(host, new InfoFragment());
        assertEquals(2, topics.getCount());
        assertEquals("transport", topics.getItemAtPosition(0));
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        assertEquals("VenueExtraInfoFragment", host.getSupportFragmentManager().findFragmentById(R.id.venue_other_fragment).getClass().getSimpleName());

        ListView hotels = show(host, new HotelsFragment());
        assertEquals(1, hotels.getCount());
        assertEquals("Oakwood Premier", text(hotels.getChildAt(0), R.id.two_line_title));
        hotels.performItemClick(hotels.getChildAt(0), 0, 0);
        assertEquals("https://www.oakwood.com", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void partnerDetailsOpenInThePane() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView partners = show(host, SponsorsListFragment.newInstance(R.id.sponsors_detail_fragment));
        assertEquals("Acoustic Labs", partners.getItemAtPosition(0));
        partners.performItemClick(partners.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        Fragment detail = host.getSupportFragmentManager().findFragmentById(R.id.sponsors_detail_fragment);
        assertTrue(detail instanceof DetailFragment);
        assertTrue(text(detail.getView(), R.id.detail_text).startsWith("Speech Cloud\n\nSilver partner"));
    }

    @Test
    public void streamsPlayInAPlayerAppAndCardsAreListed() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ListView streams = show(host, new StreamsListFragment());
        assertEquals("Keynotes and plenary sessions", text(streams.getChildAt(0), R.id.two_line_subtitle));
        streams.performItemClick(streams.getChildAt(1), 1, 1);
        Intent play = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://streams.example/room-b", play.getDataString());

        ListView cards = show(host, new BcardsFragment());
        assertEquals(2, cards.getCount());
        assertEquals("Speech Cloud\njohn.smith@speech-cloud.example", text(cards.getChildAt(1), R.id.two_line_subtitle));
    }
}
