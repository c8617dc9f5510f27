/*
 * Drives the agenda screen's days pager, its search action and the my-agenda tab under
 * Robolectric, against congresses that ShellBaseTest.open downloads from the stub server. Each
 * test opens a congress and may plan sessions or edit its database rows directly. It then builds
 * the activity with agenda() and checks view state or visibleTexts. Loads finish in the background
 * and post back to the main looper, so every check that depends on them goes through waitFor,
 * which idles that looper between polls. Selecting navigation item 1 on the support action bar
 * switches to my agenda, and item 0 switches back to the days.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import database.DatabaseHelper;
import locks.DatabaseLocks;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import queries.AgendaQueries;

/** The agenda's pages: days pager and search, my agenda, its day list, a meeting (J10-J13). */
@RunWith(RobolectricTestRunner.class)
public class AgendaPagesTest extends ShellBaseTest {

    /**
     * Formats the day that lies daysFromToday after now, in the default locale and time zone, so 0
     * gives today's title and 1 gives tomorrow's. Tests compare the result with the pager's page
     * titles, so the pattern must match the one the adapter uses.
     */
    private static String dayTitle(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat("EEE d MMM").format(day.getTime());
    }

    /**
     * The pager and its adapter only exist once the days have loaded, so this polls until there is
     * an adapter with at least one page. It then looks the view up again rather than capturing it
     * from inside the lambda.
     */
    private static ViewPager pager(AgendaSherlockFragmentActivity activity) {
        waitFor(() -> {
            ViewPager p = activity.findViewById(R.id.pager);
            return p != null && p.getAdapter() != null && p.getAdapter().getCount() > 0;
        });
        return activity.findViewById(R.id.pager);
    }

    @Test
    public void daysPagerOpensOnTodayAndListsItsSessions() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        ViewPager pager = pager(activity);
        // The interspeech2022 stub congress is expected to yield exactly three days.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(dayTitle(0), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // A day row's text is the time range and the subject separated by two spaces, with the
        // room on a second line.
        waitFor(() -> visibleTexts(activity).contains("09:00-10:00  Opening keynote: speech in the wild\nMain hall"));
    }

    @Test
    public void daysPagerOpensOnTheNextDayWhenTodayHasNoSessions() throws Exception {
        open("speechtech2027");
        // speechtech2027 has no sessions today, so the pager is expected to skip ahead to the next
        // day's page.
        ViewPager pager = pager(agenda().get());
        assertEquals(dayTitle(1), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
    }

    @Test
    public void searchNeedsThreeCharactersThenOpensTheSearch() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        pager(activity);
        // The search item only shows up after loading. Invalidating the menu on every poll makes
        // the shadow's options menu get rebuilt until the item appears.
        waitFor(() -> {
            activity.invalidateOptionsMenu();
            Menu menu = shadowOf(activity).getOptionsMenu();
            return menu != null && menu.findItem(R.id.menu_filter_agenda) != null;
        });
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_filter_agenda);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // Submitting a two-character query only raises the hint toast; no activity is started.
        view.setQuery("sp", true);
        assertEquals("Search (at least 3 characters)", ShadowToast.getTextOfLatestToast());
        // A query of six characters passes the three-character minimum. The agenda starts the
        // search screen with the query in the textToSearch extra and then finishes itself.
        view.setQuery("speech", true);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("speech", next.getStringExtra("textToSearch"));
        assertTrue(activity.isFinishing());
    }

    /** The track marker colour of the my-agenda row with this subject. */
    private static int trackColour(ListView list, String subject) {
        // Only rows currently attached to the list are scanned, so the subject must be on screen.
        // If no row matches, this throws an AssertionError that names the subject. The cast
        // assumes the marker's background is a plain ColorDrawable.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (subject.contentEquals(((TextView) row.findViewById(R.id.myagenda_sess_elem_subject)).getText()))
                return ((ColorDrawable) row.findViewById(R.id.my_agenda_sess_track).getBackground()).getColor();
        }
        throw new AssertionError(subject);
    }

    @Test
    public void myAgendaRemovesOutdatedItemsAndShowsTheDay() throws Exception {
        open("interspeech2022");
        // Of the three planned ids, exactly one is expected to count as past and be dropped when
        // my agenda loads, which is why the toast reads "1 past session".
        plan(502, 503, 599);
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> "1 past session removed from my agenda".equals(ShadowToast.getTextOfLatestToast()));
        // A my-agenda row shows the start and end times on separate lines of one text, unlike the
        // single range shown on the days page.
        waitFor(() -> visibleTexts(activity).containsAll(List.of("Opening keynote: speech in the wild", "09:00\n10:00",
                "Chair: Maria Kowalska", "Main hall")));
        ListView list = activity.findViewById(R.id.agendamyagendalist);
        // The first row and its subject are captured before the click, because the click replaces
        // the list with the session's detail.
        View row = list.getChildAt(0);
        // each row's marker takes its track's colour, or the palette's (track id % 5) for one that does not parse
        assertEquals(0xFF00897B, trackColour(list, "Opening keynote: speech in the wild"));
        assertEquals(0xFF1E88E5, trackColour(list, "Spoken dialogue systems"));
        String subject = ((TextView) row.findViewById(R.id.myagenda_sess_elem_subject)).getText().toString();
        list.performItemClick(row, 0, 0);
        // The click counts as handled once the list is hidden and the captured subject is visible
        // on the detail screen.
        waitFor(() -> !list.isShown() && visibleTexts(activity).contains(subject));
    }

    @Test
    public void myAgendaDrawsASessionAndAnEventWithoutAnEndTime() throws Exception {
        open("interspeech2022");
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        // The writes go straight to the congress database and the helper is released afterwards.
        // This leaves both a planned session and an added event without an end time.
        helper.getDatabase().execSQL("UPDATE session SET end_time = NULL WHERE id = 502");
        helper.getDatabase().execSQL("UPDATE presentation SET end_time = NULL WHERE id = 21");
        helper.release();
        plan(502);
        AgendaQueries.addEvent(congress.getId(), 21, context);
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        // A row with no end time shows only its start, so each expected time stands alone rather
        // than as a start-and-end pair.
        waitFor(() -> visibleTexts(activity).containsAll(List.of("Opening keynote: speech in the wild", "09:00", "10:30")));
    }

    @Test
    public void myAgendaLeftWhileItLoadsShowsNothing() throws Exception {
        open("interspeech2022");
        plan(502);
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> visibleTexts(activity).contains("Opening keynote: speech in the wild"));
        // Planning an id that will be treated as outdated means a reload that ran to completion
        // would raise a removal toast. The assertion at the end checks that no such toast appears.
        plan(599);
        ReentrantReadWriteLock lock = DatabaseLocks.getLock(congress.getDatabaseName());
        // Holding the write lock parks the day fragment's reload on the lock, so the tab switch
        // happens while that load is still pending.
        lock.writeLock().lock();
        // the day's page is made anew and loads (alone) while the user goes to the days tab
        ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
        // This blocks until exactly one thread running MyAgendaDayFragment code is queued on the
        // lock, which proves the reload has started and is waiting.
        List<Thread> load = queuedOn(lock, "agenda.MyAgendaDayFragment", 1);
        activity.getSupportActionBar().setSelectedNavigationItem(0);
        // The lock is released only after leaving the tab. The join then guarantees the load has
        // finished, and idling the looper delivers anything it posted back.
        lock.writeLock().unlock();
        load.get(0).join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no removal toast from a left screen", ShadowToast.getLatestToast());
    }

    @Test
    public void emptyMyAgendaSaysSo() throws Exception {
        open("speechtech2027");
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        // speechtech2027 with nothing planned is expected to show the empty-agenda hint instead of
        // rows.
        waitFor(() -> visibleTexts(activity).contains("Your agenda is empty. Add sessions from the Days tab."));
    }

    @Test
    public void aB2MatchMeetingInMyAgendaOpensItsDetail() throws Exception {
        open("interspeech2022");
        // The meeting is dated today, so it lands on the my-agenda day shown. Its begin and end
        // bind to the two ? placeholders as ISO timestamps ending in Z.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        helper.getDatabase().execSQL("INSERT INTO b2match_meeting (id, title, begin_time, end_time, location, table_name, type,"
                + " partner_name, partner_organisation) VALUES (1, 'Interspeech 2022', ?, ?, 'Hall B', '12', 'one-to-one',"
                + " 'Jan Nowak', 'Speech Cloud')", new Object[]{today + "T23:30:00Z", today + "T23:50:00Z"});
        helper.release();
        AgendaSherlockFragmentActivity activity = agenda().get();
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        waitFor(() -> visibleTexts(activity).containsAll(List.of("Interspeech 2022 (B2Match)", "Meeting with Jan Nowak")));
        ListView list = activity.findViewById(R.id.agendamyagendalist);
        // The meeting is expected to be the adapter's last item. The click passes a null view and
        // uses that position as both position and id.
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(null, last, last);
        waitFor(() -> visibleTexts(activity).contains("Meeting with Jan Nowak\nSpeech Cloud"));
        // The detail shows its start as the weekday, month and day followed by ", 23:30 -", with
        // the end time as a separate text.
        String start = new SimpleDateFormat("EEE, MMM d").format(new Date()) + ", 23:30 -";
        List<String> texts = visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains(start) && texts.contains("23:50")
                && texts.contains("\nLocation Hall B\ntable 12\none-to-one"));
    }
}
