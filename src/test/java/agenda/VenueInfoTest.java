/*
 * Tests the venue screen's fragment and the venue info list on the stub server's sample data, with
 * each fragment running inside a bare activity. Each test starts a fresh stub server, installs a
 * congress as the current one, adds a fragment with `show` and then polls with `waitFor` until the
 * asynchronously loaded views turn visible. Only after that does it read texts and visibilities.
 * Clicks are checked through the activity intent Robolectric records, or through the latest toast.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static venue.VenueTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.interspeech2022.R;
import stub.StubServer;
import stub.StubSupport;
import venue.VenueTestSupport;

/** J1-J4: the venue screen's fragment and the venue info list, on the stub's sample congress. */
@RunWith(RobolectricTestRunner.class)
public class VenueInfoTest {

    /**
     * The Robolectric application context, used for installing the congress, reading resources and
     * checking toasts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new stub server starts before each test, and `tearDown` stops it, so no test sees
        // another test's requests or data.
        server = StubSupport.start(context);
        // `setup()` takes the activity through create, start and resume, so `show` can commit
        // fragments right away.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds the fragment over the whole content area under the tag "retained"; the floor-plan test
     * looks up this tag to reach the fragment's child manager.
     */
    private <F extends Fragment> F show(F fragment) {
        // `commitNow` runs the transaction at once, so the caller's `getView()` on the returned
        // fragment already sees the inflated view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "retained").commitNow();
        return fragment;
    }

    /**
     * Returns the next activity that Robolectric recorded as started, or null if the click started
     * none; the subway map check relies on that null.
     */
    private Intent clickAndGetStarted(View view) {
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void venueWithMapLinkAndFloorPlans() throws Exception {
        // The congress is made current before the fragment is created, so the fragment loads this
        // congress's venue.
        StubSupport.installCurrent(context, server, "interspeech2022");
        View view = show(new VenueInfoFragment()).getView();
        // The scroll view turns visible once loading has finished, so the text checks below do not
        // race the load.
        waitFor(() -> view.findViewById(R.id.venue_venue_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Songdo ConvensiA", ((TextView) view.findViewById(R.id.venue_info_title)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.venue_info_description).getVisibility());
        // J2: the map URL has no scheme, so http:// is put in front
        Intent browser = clickAndGetStarted(view.findViewById(R.id.venue_info_maps));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.openstreetmap.org/?mlat=37.3886&mlon=126.6436", browser.getDataString());
        // J3 without a FragmentHost: the venue's floor plans in the fragment's own manager
        View plans = view.findViewById(R.id.venue_info_plans);
        assertTrue(plans.isEnabled());
        plans.performClick();
        // Without a host, the floor-plan list is added to the venue fragment's child manager under
        // "retainedFloor", so it is reached through the outer "retained" tag.
        Fragment floors = activity.getSupportFragmentManager().findFragmentByTag("retained")
                .getChildFragmentManager().findFragmentByTag("retainedFloor");
        ListView list = floors.getView().findViewById(R.id.floorplans_list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // This venue has three floor plans; `getView(2, ...)` below builds the third row.
        assertEquals(3, list.getAdapter().getCount());
        View secondFloor = list.getAdapter().getView(2, null, list);
        assertEquals("Second floor", ((TextView) secondFloor.findViewById(R.id.floorplan_title)).getText().toString());
        // This row has no image, so its image view is hidden instead of showing an empty frame.
        assertEquals(View.GONE, secondFloor.findViewById(R.id.floorplan_image).getVisibility());
    }

    @Test
    public void congressWithoutVenueShowsBlankPage() throws Exception {
        // This sample congress has no venue, so the page must end up blank rather than showing a
        // loading state or empty buttons.
        StubSupport.installCurrent(context, server, "signalproc2021");
        View view = show(new VenueInfoFragment()).getView();
        waitFor(() -> view.findViewById(R.id.venue_venue_scrollview).getVisibility() == View.VISIBLE);
        // The spinner is hidden too, so the blank state is final and not still loading.
        assertEquals(View.GONE, view.findViewById(R.id.venue_venue_progress_large).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.venue_info_title).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.venue_info_maps).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.venue_info_plans).getVisibility());
    }

    @Test
    public void venueInfoEntriesWithLinksAndMaps() throws Exception {
        StubSupport.installCurrent(context, server, "interspeech2022");
        View view = show(VenueExtraInfoFragment.newInstance(1, "Getting there")).getView();
        ListView list = view.findViewById(R.id.venueotherparticularlist);
        // The list turns visible only after its entries have loaded.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
        View bus = list.getAdapter().getView(0, null, list);
        assertEquals("Airport bus", ((TextView) bus.findViewById(R.id.venu_extra_info_name)).getText().toString());
        assertEquals("Line 303 every 20 minutes", ((TextView) bus.findViewById(R.id.venu_extra_info_description)).getText().toString());
        assertEquals(View.GONE, bus.findViewById(R.id.venu_extra_info_map).getVisibility());
        // The bus entry has a link and no map, so only the link button is shown, and clicking it
        // opens the link.
        assertEquals("http://www.airport.kr", clickAndGetStarted(bus.findViewById(R.id.venu_extra_info_link)).getDataString());
        // empty link: no link button; empty map URL: a map button that does nothing
        View subway = list.getAdapter().getView(1, bus, list);
        assertEquals("Subway", ((TextView) subway.findViewById(R.id.venu_extra_info_name)).getText().toString());
        assertEquals(View.GONE, subway.findViewById(R.id.venu_extra_info_link).getVisibility());
        // With an empty map URL the click starts no activity, so the next started intent is null.
        assertNull(clickAndGetStarted(subway.findViewById(R.id.venu_extra_info_map)));
        // The map button's click reads its tag: an empty URL does nothing, while no tag at all
        // shows the no_map toast, as traced here.
        subway.findViewById(R.id.venu_extra_info_map).setTag(null);
        subway.findViewById(R.id.venu_extra_info_map).performClick();
        assertEquals(context.getString(R.string.no_map), ShadowToast.getTextOfLatestToast());
    }
}
