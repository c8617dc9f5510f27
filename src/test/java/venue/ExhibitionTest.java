/*
 * Drives the exhibition screens against the sample congress that setUp installs from a freshly
 * started StubServer, which tearDown stops after each test. The first test hosts
 * ExhibitionsFragment, reads the rows once the list loads, reuses a row to check that pictures are
 * not carried over, and then opens the venue map from the fragment. The second test builds a
 * StandListDialog from two raw entries, clicks both and reads the StandDescriptionDialog that the
 * good entry opens. The third test fills in the stand search screen, and also cancels it, and
 * reads the broadcasts it sends.
 */
package venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static venue.VenueTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agenda.ExhibitionsFragment;
import app.exhibition.StandDescriptionDialog;
import app.exhibition.StandListDialog;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import stub.StubServer;
import stub.StubSupport;

/** Exhibitions, their venue map, the stand dialogs and the stand search screen, on the stub's sample congress. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionTest {

    /**
     * The Robolectric application, which both StubSupport and the string lookups in the assertions
     * use.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, so that requests and data do not leak from one test into the
     * next.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The server has to be running before installCurrent, which takes it as an argument
        // together with the congress name.
        server = StubSupport.start(context);
        StubSupport.installCurrent(context, server, VenueTestSupport.CONGRESS);
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next test's setUp start a fresh one.
        server.stop();
    }

    /**
     * Attaches the fragment to the content frame of a bare FragmentActivity. commitNow runs the
     * transaction at once, so getView is non-null as soon as this returns.
     */
    private FragmentActivity host(Fragment fragment, String tag) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, tag).commitNow();
        return activity;
    }

    @Test
    public void exhibitionsWithImagesAndVenueMap() throws Exception {
        ExhibitionsFragment fragment = new ExhibitionsFragment();
        // The map lookup below expects the tag "retainedeif", which is this tag followed by "eif".
        // Changing this tag means changing that expectation too.
        host(fragment, "retained");
        View view = fragment.getView();
        ListView list = view.findViewById(R.id.exhibitionslist);
        // waitFor idles the main looper in a loop until the list shows, for at most 10 seconds.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        // Once the list is visible, the large progress indicator must be gone.
        assertEquals(View.GONE, view.findViewById(R.id.exhibitions_progress_large).getVisibility());
        // The ListView only makes its rows during a layout pass, so it is measured and laid out in
        // a 480 by 2000 box before getChildAt is called.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View first = list.getChildAt(0);
        assertEquals("INDUSTRY EXHIBITION", ((TextView) first.findViewById(R.id.exhibition_name)).getText().toString());
        // one bundled picture; the missing one is left out
        assertEquals(1, ((LinearLayout) first.findViewById(R.id.exhibition_linearlayout)).getChildCount());
        // a recycled row does not keep the first row's pictures
        View again = list.getAdapter().getView(1, first, list);
        assertEquals(0, ((LinearLayout) again.findViewById(R.id.exhibition_linearlayout)).getChildCount());
        assertEquals("SHOW AND TELL", ((TextView) again.findViewById(R.id.exhibition_name)).getText().toString());

        // J8: the venue has a map layer, so the map button opens it (here in the fragment's own frame)
        View mapButton = view.findViewById(R.id.exhibition_venue_map_button);
        assertEquals(View.VISIBLE, mapButton.getVisibility());
        mapButton.performClick();
        // The map is added to the exhibitions fragment's child fragment manager, not to the
        // activity's.
        Fragment map = fragment.getChildFragmentManager().findFragmentByTag("retainedeif");
        assertNotNull(map);
        ListView layers = map.getView().findViewById(R.id.floorplans_list);
        waitFor(() -> layers.getVisibility() == View.VISIBLE);
        // The sample congress has a single map layer.
        assertEquals(1, layers.getAdapter().getCount());
        layers.measure(0, 0);
        layers.layout(0, 0, 480, 2000);
        assertEquals("Ground floor", ((TextView) layers.getChildAt(0).findViewById(R.id.floorplan_title)).getText().toString());
    }

    @Test
    public void standPickedFromListShowsItsDescription() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Row 0 should show Speech Lab, the part after the semicolon. The second entry, "broken",
        // does not have that form.
        StandListDialog list = StandListDialog.newInstance(new ArrayList<>(Arrays.asList("1,1;Speech Lab", "broken")));
        list.show(activity.getSupportFragmentManager(), "stands");
        // show() only queues the dialog's transaction; running the pending transactions creates
        // its view before getView is called.
        activity.getSupportFragmentManager().executePendingTransactions();
        ListView rows = list.getView().findViewById(R.id.selected_stand_lv);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals("Speech Lab", ((TextView) rows.getChildAt(0)).getText().toString());

        // Clicking the malformed entry opens nothing and shows only the no-more-information toast.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(context.getString(R.string.there_is_no_more_information), ShadowToast.getTextOfLatestToast());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // This runs the transaction that adds the description dialog, so that the lookup by tag
        // finds it.
        activity.getSupportFragmentManager().executePendingTransactions();
        StandDescriptionDialog dialog = (StandDescriptionDialog)
                activity.getSupportFragmentManager().findFragmentByTag("DialogStandDescription");
        View view = dialog.getView();
        // The description loads in the background, so the test waits until its scroll view is
        // shown.
        waitFor(() -> view.findViewById(R.id.stand_description_scrollview).getVisibility() == View.VISIBLE);
        assertEquals("Gold sponsor: Speech Lab", text(view, R.id.new_stand_description_name));
        assertEquals("Speech recognition for Korean.", text(view, R.id.new_stand_description_description).trim());
        assertEquals("Additional info:\nBooth near the entrance\nDemos every hour",
                text(view, R.id.new_stand_description_additional_info));
        // The persons appear on one line, separated by commas. The contact's fields, in the next
        // assertion, appear one per line.
        assertEquals("Min-jun Kim, Seo-yeon Lee", text(view, R.id.new_stand_persons_value));
        assertEquals("Ji-ho Park\nHead of sales\nsales@speechlab.example\n+82 2 555 0101",
                text(view, R.id.new_contact_persons_value));
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_stand_descripiton_logo).getVisibility());
        // voting is open for this exhibition, but the dialog never offers the vote
        assertEquals(View.GONE, view.findViewById(R.id.new_stand_description_vote).getVisibility());
    }

    @Test
    public void searchScreenBroadcastsFiltersOrCancel() {
        // setup() takes the activity through create, start and resume, so the search fields and
        // buttons are ready to be clicked.
        FragmentActivity search = Robolectric.buildActivity(ExhibitionSearchCategories.class).setup().get();
        ((EditText) search.findViewById(R.id.exhibition_search_number)).setText(" A2 ");
        search.findViewById(R.id.exhibition_search_ok).performClick();
        // The shadow application keeps every broadcast sent so far, so the test reads the last
        // one.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals("search_stand", intent.getAction());
        // The stand number is sent trimmed: " A2 " becomes "A2".
        assertEquals("A2", intent.getStringExtra("standNo"));
        // Fields left empty add no extra, so reading them gives null.
        assertNull(intent.getStringExtra("standName"));
        assertNull(intent.getStringExtra("institutionName"));
        assertTrue(search.isFinishing());

        // A fresh screen is used for cancel, because OK has already finished the first one.
        FragmentActivity cancel = Robolectric.buildActivity(ExhibitionSearchCategories.class).setup().get();
        cancel.findViewById(R.id.exhibition_search_cancel).performClick();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("search_cancelled", sent.get(sent.size() - 1).getAction());
        assertTrue(cancel.isFinishing());
    }

    /**
     * Reads a text view's content and also asserts that the view is visible, so a hidden field
     * fails the test rather than giving an empty string.
     */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }
}
