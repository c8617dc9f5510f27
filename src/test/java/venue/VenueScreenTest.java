/*
 * Opens the venue screen and the two floor plan activities against the sample congress, which
 * setUp installs from a freshly started StubServer. The first test opens
 * VenueSherlockFragmentActivity with only a list position, then shows the floor plans in place of
 * the venue info. It then checks that Back pops the plans before the settings and rate-app menu
 * items are used. A final Back then goes to the agenda. The gallery tests page through the plans
 * and count them, reading the same congress's data.
 */
package venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static venue.VenueTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import agenda.FloorplansFragment;
import app.base.MainDrawerActivity;
import fc.CongressEntry;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.FloorplansGallerySherlockActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import stub.StubServer;
import stub.StubSupport;

/** J1, J3, J5, J16, J17: the venue screen and the floor plan gallery as the drawer opens them. */
@RunWith(RobolectricTestRunner.class)
public class VenueScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * The entry installCurrent returns; its id is what the menu's settings intent and the agenda
     * intent are expected to carry.
     */
    private CongressEntry congress;

    @Before
    public void setUp() throws Exception {
        server = StubSupport.start(context);
        congress = StubSupport.installCurrent(context, server, VenueTestSupport.CONGRESS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sends a Back key-down event to the activity, then idles the main looper so that whatever the
     * key queued has run before the assertions.
     */
    private static void back(MainDrawerActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void venueFloorPlansBackAndMenu() throws Exception {
        // the drawer opens it with the list position only
        VenueSherlockFragmentActivity activity = Robolectric.buildActivity(VenueSherlockFragmentActivity.class,
                new Intent(context, VenueSherlockFragmentActivity.class).putExtra("listElemId", 3)).setup().get();
        View plans = activity.findViewById(R.id.venue_info_plans);
        // The plans button is enabled once the venue data has loaded, so the test waits for that
        // before clicking.
        waitFor(() -> plans.isEnabled());
        assertEquals("Songdo ConvensiA", ((TextView) activity.findViewById(R.id.venue_info_title)).getText().toString());

        plans.performClick();
        // The floor plans replace the content of the venue_info_fragment container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.venue_info_fragment) instanceof FloorplansFragment);
        // with the plans on the back stack the key goes on to the system's Back, which pops them
        back(activity);
        // The Back key alone neither started another activity nor finished this one.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null && !activity.isFinishing());
        // The system's Back pops the plans off the back stack.
        activity.onBackPressed();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The venue info view comes back once the back stack is empty.
        waitFor(() -> activity.findViewById(R.id.venue_info_plans) != null);

        // RoboMenuItem stands for an item of the options menu, so the handler can be called
        // without inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        // The settings screen receives the current congress's id under congressKeyExtra; -1 would
        // mean it is missing.
        assertEquals(congress.getId(), settings.getIntExtra(MainDrawerActivity.congressKeyExtra, -1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menuRateApp));
        // Rate app opens the store address from the string resources.
        assertEquals(context.getString(R.string.google_play_store_c4me_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // With nothing left on the back stack, Back starts the agenda for the same congress and
        // finishes the venue screen.
        back(activity);
        Intent agenda = shadowOf(activity).getNextStartedActivity();
        assertEquals(AgendaSherlockFragmentActivity.class.getName(), agenda.getComponent().getClassName());
        assertEquals(congress.getId(), agenda.getIntExtra(MainDrawerActivity.congressKeyExtra, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryBrowsesFloorPlans() throws Exception {
        FloorplansGalleryBrowserActivity activity = Robolectric.buildActivity(FloorplansGalleryBrowserActivity.class).setup().get();
        // The plans are ready once setup returns, so no wait is needed and the progress bar is
        // already gone.
        assertEquals(View.GONE, activity.findViewById(R.id.maps_progressBar).getVisibility());
        TextView title = activity.findViewById(R.id.floorplans_browser_title);
        assertEquals("Ground floor", title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.floorplans_browser_image).getVisibility());
        // After two presses of next, the browser shows the second-floor plan, which has no image.
        activity.findViewById(R.id.floorplans_browser_next).performClick();
        activity.findViewById(R.id.floorplans_browser_next).performClick();
        assertEquals("Second floor", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.floorplans_browser_image).getVisibility());
        // Browsing sets this flag in the congress preferences; the default false makes a missing
        // key fail the assertion.
        assertTrue(CongressPrefs.getPreferences(context).getBoolean("floorplans_available", false));
    }

    @Test
    public void floorPlanHostListsThePlans() throws Exception {
        FloorplansGallerySherlockActivity activity = Robolectric.buildActivity(FloorplansGallerySherlockActivity.class).setup().get();
        android.widget.ListView plans = activity.findViewById(R.id.floorplans_list);
        // The list loads in the background and shows itself when it is done.
        waitFor(() -> plans.getVisibility() == View.VISIBLE);
        // All three plans of the sample congress are listed.
        assertEquals(3, plans.getAdapter().getCount());
    }
}
