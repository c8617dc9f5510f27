/*
 * Tests the inbox screen against a stub server with the interspeech2022 congress made current.
 * Online it fetches the push messages once and lists three rows, whose titles, sender names and
 * text visibility are checked; offline it shows the empty text instead of the list. The text
 * helper reads one TextView out of a row.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import stub.StubServer;
import stub.StubSupport;

/** The inbox: the user's push messages from the server, with the organiser as sender. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {
    private Context context;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        // The returned key is not needed here; these screens only need a current congress.
        SurveysTest.openCongress(context, server, "interspeech2022");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void messagesShowWithTheOrganiserAsSender() throws Exception {
        InboxSherlockFragmentActivity activity = Robolectric.buildActivity(InboxSherlockFragmentActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.pnotlist);
        // The list is waited on until it becomes visible, which is taken as the sign that loading
        // has finished.
        SurveysTest.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // A single request to the messages endpoint is expected.
        assertEquals(1, server.requests("/PushProxy/resources/messages/").size());
        assertEquals(3, list.getCount());
        // Measure and layout create the child rows that getChildAt reads below.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("Welcome", text(first, R.id.inbox_title));
        assertEquals("Interspeech 2022 Organisers", text(first, R.id.inbox_screenname));
        // The expected title comes from the string resource, so the check holds whatever that
        // resource's text is.
        assertEquals(context.getString(R.string.inbox_message_from_organiser), text(second, R.id.inbox_title));
        // In the third row the message text view is hidden.
        assertEquals(View.GONE, third.findViewById(R.id.inbox_text).getVisibility());
    }

    @Test
    public void withNoMessagesTheEmptyTextShows() throws Exception {
        // Clearing the active network makes the screen treat itself as offline.
        SurveysTest.setOnline(context, false);
        InboxSherlockFragmentActivity activity = Robolectric.buildActivity(InboxSherlockFragmentActivity.class).setup().get();
        View empty = activity.findViewById(R.id.pnotempty);
        // Waits both for the empty text and for the progress indicator to go away, so the checks
        // are not made while loading is still shown.
        SurveysTest.waitFor(() -> empty.getVisibility() == View.VISIBLE && activity.findViewById(R.id.pnot_particular_progress_large).getVisibility() == View.GONE);
        assertTrue(empty.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.pnotlist).getVisibility());
    }
}
