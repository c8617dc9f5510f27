/*
 * Tests the exhibition screen against VenueTestSupport.CONGRESS, installed as the current congress
 * from the stub server: stands grouped by hall, filtering by search broadcasts, the my-agenda
 * checkbox, recreation from saved state, and the stand detail with back navigation. setUp builds
 * the activity and waits until the stands list is visible and has an adapter. shown flattens the
 * adapter by building each group and child view directly rather than reading rows on screen.
 * Searches and cancels arrive as local broadcasts, just as the search screen would send them.
 */
package venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static venue.VenueTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agenda.ExhibitionStandsFragment;
import agenda.StandDetailFragment;
import app.base.MainDrawerActivity;
import fc.CongressEntry;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import queries.AgendaQueries;
import stub.StubServer;
import stub.StubSupport;

/** J9-J12: the exhibition screen's stands by group, search, my-agenda checkboxes and stand detail. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private CongressEntry congress;
    /**
     * The intent is kept so the recreation test can build a second activity with the same congress
     * extra. The controller is kept so that test can save instance state.
     */
    private Intent intent;
    private ActivityController<ExhibitionSherlockFragmentActivity> controller;
    private ExhibitionSherlockFragmentActivity activity;
    private ExpandableListView stands;

    @Before
    public void setUp() throws Exception {
        server = StubSupport.start(context);
        congress = StubSupport.installCurrent(context, server, VenueTestSupport.CONGRESS);
        intent = new Intent(context, ExhibitionSherlockFragmentActivity.class)
                .putExtra(MainDrawerActivity.congressKeyExtra, congress.getId());
        controller = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class, intent).setup();
        activity = controller.get();
        stands = activity.findViewById(R.id.standslist);
        // Stands load in the background, so the test waits until the list is visible and has an
        // adapter before any test runs.
        waitFor(() -> stands.getVisibility() == View.VISIBLE && stands.getExpandableListAdapter() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The stand names per group as the list shows them. */
    private List<String> shown() {
        // Builds a fresh view for each group and child, with no view to recycle, and lists each
        // group's name followed by its children's names. Two groups of two stands therefore give
        // six entries.
        List<String> names = new ArrayList<>();
        for (int g = 0; g < stands.getExpandableListAdapter().getGroupCount(); g++) {
            View group = stands.getExpandableListAdapter().getGroupView(g, true, null, stands);
            names.add(((TextView) group.findViewById(R.id.exhibition_stands_conf_group_name)).getText().toString());
            for (int c = 0; c < stands.getExpandableListAdapter().getChildrenCount(g); c++)
                names.add(((TextView) child(g, c).findViewById(R.id.stand_list_name)).getText().toString());
        }
        return names;
    }

    private View child(int group, int position) {
        return stands.getExpandableListAdapter().getChildView(group, position, false, null, stands);
    }

    /**
     * Sends the filters the search screen would send; a null argument adds the extra with a null
     * value. The test then waits for the list to be visible again.
     */
    private void search(String name, String number, String institution) throws Exception {
        activity.sendBroadcast(new Intent("search_stand").setPackage(context.getPackageName())
                .putExtra("standName", name).putExtra("standNo", number).putExtra("institutionName", institution));
        waitFor(() -> stands.getVisibility() == View.VISIBLE);
    }

    @Test
    public void standsByGroupAddedToAgendaAndRemoved() throws Exception {
        assertEquals(Arrays.asList("Hall A", "Speech Lab", "Voice Works", "Hall B", "Audio Tools", "Booth #1"), shown());
        // The second stand of the second group has no number, so its number view is hidden rather
        // than left blank.
        assertEquals(View.GONE, child(1, 1).findViewById(R.id.stand_list_no).getVisibility());
        assertEquals("A1", ((TextView) child(0, 0).findViewById(R.id.stand_list_no)).getText().toString());

        CheckBox add = child(0, 0).findViewById(R.id.stand_add_button);
        // Each click toggles both the checkbox and the planner. The first click stores stand id 1,
        // and the second leaves no stand ids at all.
        add.performClick();
        assertTrue(add.isChecked());
        assertEquals(Arrays.asList(1), Arrays.asList(AgendaQueries.getStandIds(congress.getId(), context)));
        add.performClick();
        assertFalse(add.isChecked());
        assertEquals(0, AgendaQueries.getStandIds(congress.getId(), context).length);
    }

    @Test
    public void searchByNameNumberInstitutionThenCancel() throws Exception {
        // Each search replaces the one before and keeps only groups that have a matching stand. A
        // lowercase name or institution still matches a capitalised one.
        search("voice", null, null);
        assertEquals(Arrays.asList("Hall A", "Voice Works"), shown());
        search(null, "B7", null);
        assertEquals(Arrays.asList("Hall B", "Audio Tools"), shown());
        search(null, null, "seoul");
        assertEquals(Arrays.asList("Hall A", "Voice Works"), shown());
        // Cancelling restores all six entries. The search button then opens the search screen with
        // the congress id.
        activity.sendBroadcast(new Intent("search_cancelled").setPackage(context.getPackageName()));
        waitFor(() -> shown().size() == 6);
        activity.findViewById(R.id.exhibition_search_button).performClick();
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(congress.getId(), started.getIntExtra(MainDrawerActivity.congressKeyExtra, -1));
    }

    @Test
    public void loadedStandsReachTheAdapterOnlyOnTheMainThread() throws Exception {
        search("voice", null, null);
        // The fragment is looked up by its retained tag so its loading flag can be polled.
        ExhibitionStandsFragment fragment = (ExhibitionStandsFragment) activity.getSupportFragmentManager().findFragmentByTag("retainedStands");
        activity.findViewById(R.id.exhibition_stands_show_all).performClick();
        // This wait only sleeps and never idles the main looper. The reload can finish, but its
        // result stays queued, so the adapter still holds the one filtered group.
        for (long end = System.currentTimeMillis() + 10000; fragment.isLoading() && System.currentTimeMillis() < end; )
            Thread.sleep(10); // the load ends; the main looper has not yet run its message
        assertEquals(1, stands.getExpandableListAdapter().getGroupCount());
        // Once waitFor idles the looper, the queued result reaches the adapter and all six entries
        // return.
        waitFor(() -> shown().size() == 6);
    }

    @Test
    public void standsLoadAgainAfterRecreationWithAGroupHeaderFirst() throws Exception {
        // Opens the first stand of the first group. The flat position comes from the packed child
        // position, because group header rows come before it.
        stands.performItemClick(child(0, 0), stands.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        Bundle saved = new Bundle();
        // The state is saved after pause and stop, as happens before the system recreates an
        // activity, and the new activity is built from the same intent and bundle.
        controller.pause().stop().saveInstanceState(saved);
        ExhibitionSherlockFragmentActivity again = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class, intent).setup(saved).get();
        // Back closes the restored stand detail, and the list is looked up again in the new
        // activity before checking that all six entries reload.
        again.onBackPressed();
        stands = again.findViewById(R.id.standslist);
        waitFor(() -> stands.getVisibility() == View.VISIBLE && stands.getExpandableListAdapter() != null);
        assertEquals(6, shown().size());
    }

    @Test
    public void standOpensInPlaceAndBackReturns() throws Exception {
        // Clicking a stand puts a StandDetailFragment into the stands container instead of
        // starting a new screen.
        stands.performItemClick(child(0, 0), stands.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        StandDetailFragment detail = (StandDetailFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.exhibition_stands_fragment);
        View view = detail.getView();
        // The detail content becomes visible only after its load, and the name text carries a
        // sponsor-level prefix.
        waitFor(() -> view.findViewById(R.id.stand_detail_content).getVisibility() == View.VISIBLE);
        assertEquals("Gold sponsor: Speech Lab", ((TextView) view.findViewById(R.id.stand_detail_name)).getText().toString());
        // With the detail showing, a back key press must not finish the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        // onBackPressed pops the detail; idling the main looper lets the pop finish, leaving an
        // empty back stack.
        activity.onBackPressed();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
