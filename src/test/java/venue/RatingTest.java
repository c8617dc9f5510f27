/*
 * Rates item 42 through RatingDialog and checks what happens, using a StubServer that is started
 * before each test and stopped after it. setUp puts a RatedScreen fragment into a bare activity
 * and shows the dialog from that fragment's child fragment manager. The screen collects every
 * dialog that reports a submitted rating. Each test fills in the stars and the comment with rate()
 * and presses the button. The tests then check the request recorded under RatingSubmitTask.PATH,
 * the stat and flag kept by RatingUtils, the toasts and the comment counter.
 */
package venue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static venue.VenueTestSupport.waitFor;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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
import java.util.List;

import app.exhibition.RatingDialog;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import rating.RatingSubmitTask;
import rating.RatingUtils;
import stub.StubServer;
import stub.StubSupport;

/** J15: rating a session with a comment through the rating dialog, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    /** The screen that opens the dialog (as the session screen does) and hears the result. */
    public static class RatedScreen extends Fragment implements RatingDialog.OnRatedListener {
        /**
         * Each dialog passed to onRatingSubmitted, in the order of the calls. An empty list means
         * nothing has been reported yet.
         */
        final List<DialogFragment> rated = new ArrayList<>();

        @Override
        public void onRatingSubmitted(DialogFragment dialog) {
            rated.add(dialog);
        }
    }

    /**
     * The same application context is passed to the RatingUtils lookups and to getString.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private RatedScreen screen;
    /**
     * The dialog under test, created again in each setUp.
     */
    private RatingDialog dialog;

    @Before
    public void setUp() throws Exception {
        server = StubSupport.start(context);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen = new RatedScreen();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        // 42 is the id that appears in the sent body and in the later lookups. 1 is the second
        // argument of getRatingStat and hasRated.
        dialog = RatingDialog.newInstance(42, RatingUtils.sessionRatingType, 1);
        // The dialog is shown in the screen's child fragment manager, and the first test expects
        // the screen's onRatingSubmitted to receive it.
        dialog.show(screen.getChildFragmentManager(), "rateDialog");
        // Running the pending transactions creates the dialog now, so getDialog() returns it in
        // the tests.
        screen.getChildFragmentManager().executePendingTransactions();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the stars and the comment on the dialog's own views, then presses the rate button, as a
     * user would.
     */
    private void rate(float stars, String comment) {
        ((RatingBar) dialog.getDialog().findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
        ((EditText) dialog.getDialog().findViewById(R.id.rate_dialog_comment)).setText(comment);
        dialog.getDialog().findViewById(R.id.rate_dialog_rate_button).performClick();
    }

    @Test
    public void ratingSentStoredAndReported() throws Exception {
        // Before any star is set, the rate button is disabled.
        assertFalse(dialog.getDialog().findViewById(R.id.rate_dialog_rate_button).isEnabled());
        rate(4, "Clear talk");
        // The submission finishes off the main thread, so the test polls until the screen has been
        // told.
        waitFor(() -> !screen.rated.isEmpty());
        assertEquals(dialog, screen.rated.get(0));
        // Exactly one request, so the rating was sent once.
        assertEquals(1, server.requests(RatingSubmitTask.PATH).size());
        String sent = server.requests(RatingSubmitTask.PATH).get(0).bodyText();
        // The body is passed as the assertion message, so a failure prints what was actually sent.
        assertTrue(sent, sent.contains("\"rate\":4") && sent.contains("\"comment\":\"Clear talk\"") && sent.contains("\"id\":42"));
        RateStatModel stat = RatingUtils.getRatingStat(context, 1, 42);
        assertNotNull(stat);
        // One vote of 4 stars gives a count of 1 and an average of 4.0.
        assertEquals(1, stat.getNov());
        assertEquals(4.0, stat.getAvg(), 0.001);
        assertTrue(RatingUtils.hasRated(context, 1, 42, RatingUtils.sessionRatingType));
    }

    @Test
    public void commentOver300CharactersIsRefused() {
        // 301 characters, one more than the 300 the counter allows.
        StringBuilder comment = new StringBuilder();
        while (comment.length() < 301)
            comment.append('x');
        rate(3, comment.toString());
        TextView counter = dialog.getDialog().findViewById(R.id.rate_dialog_comment_length);
        // The counter shows the length over the limit, in red.
        assertEquals("301/300", counter.getText().toString());
        assertEquals(Color.RED, counter.getCurrentTextColor());
        assertEquals(context.getString(R.string.rating_dialog_edit_comment_too_long), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests(RatingSubmitTask.PATH).isEmpty());
        // A refused comment neither sends anything nor leaves the dialog in its submitting state.
        assertFalse(dialog.submitting);
    }

    @Test
    public void noRatingWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the shadow reports the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        rate(5, "");
        assertEquals(context.getString(R.string.session_event_list_view_offline_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests(RatingSubmitTask.PATH).isEmpty());
        // Nothing was stored locally either.
        assertTrue(RatingUtils.getRatingStat(context, 1, 42) == null);
    }
}
