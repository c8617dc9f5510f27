/*
 * Tests the news feed screen, a list of tweets loaded from a stub server. setUp installs the
 * congress, opens the screen and waits until the list is visible. It then lays the list out at 480
 * by 2000 so that every row exists as a child view for text and photo checks. One test covers
 * order and photo display. Another covers an offline refresh that keeps the stored tweets and
 * sends no new request. The last covers the filter drawer, where turning off an account drops its
 * tweets, and a refresh with every account hidden shows the empty text but leaves the old rows in
 * place.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.news.TweetStore;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import stub.StubServer;
import stub.StubSupport;

/** The news feed: tweets of the congress's accounts, newest first, with photos and a filter drawer. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    private Context context;
    private StubServer server;
    /**
     * The activity and its list are built in setUp and shared by each test.
     */
    private NewsSherlockFragmentActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        SurveysTest.openCongress(context, server, "interspeech2022");
        activity = Robolectric.buildActivity(NewsSherlockFragmentActivity.class).setup().get();
        list = activity.findViewById(R.id.newsexpandablelist);
        SurveysTest.waitFor(() -> list.getVisibility() == View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // The large height lets all four rows be laid out, so getChildAt works for every index
        // used.
        list.layout(0, 0, 480, 2000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The row index is a child position, which matches the adapter position only because every row
     * is laid out.
     */
    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void tweetsShowNewestFirstAndOnlyRealPhotos() {
        assertEquals(4, list.getCount());
        assertEquals("Slides of my keynote are online now.", text(0, R.id.social_text));
        assertEquals("Keynote speaker", text(2, R.id.social_screenname));
        assertEquals("Welcome to Interspeech 2022! Q&A sessions follow every keynote.", text(3, R.id.social_text));
        // an empty media list and missing media both hide the photo
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.social_photo).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.social_photo).getVisibility());

        View photo = list.getChildAt(1).findViewById(R.id.social_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // A visible photo opens in an image viewer, and the intent's data is the stub's media
        // address.
        photo.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(server.baseUrl() + "/TwitterProxy/media/poster-session.png", view.getDataString());
    }

    @Test
    public void offlineRefreshShowsTheKeptTweets() throws Exception {
        // Clearing the network info makes the refresh below run offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.ptr_layout);
        // Clicking the empty view starts a refresh, which shows as the swipe layout refreshing.
        activity.findViewById(R.id.social_empty_view).performClick();
        assertTrue(swipe.isRefreshing());
        SurveysTest.waitFor(() -> !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
        assertEquals(4, list.getAdapter().getCount());
        // The single request counted is the one made in setUp, so the offline refresh reached no
        // server.
        assertEquals(1, server.requests("/TwitterProxy/resources/timeline/interspeech2022").size());
    }

    @Test
    public void filterDrawerHidesAnAccountAndAnEmptyFeedKeepsTheOldList() throws Exception {
        // Runs the tasks posted so far on the main looper before the menu action.
        ShadowLooper.idleMainLooper();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        bar.getMenu().performIdentifierAction(R.id.social_menuitem_filter, 0);
        for (int i = 0; i < 20; i++) { // lets the drawer slide in
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // computeScroll advances the drawer's scroller at each step; 20 steps of 50 ms give it
            // a second in all.
            activity.getDrawerLayout().computeScroll();
        }
        assertTrue(activity.getDrawerLayout().isDrawerVisible(activity.getDrawerMenuRight()));
        ListView filter = activity.findViewById(R.id.news_filter_list);
        assertEquals(2, filter.getCount());
        // Two accounts are offered, and the second is checked as shown.
        assertTrue(filter.isItemChecked(1));
        // Clicking it unchecks that account, which removes its tweet and leaves three rows.
        filter.performItemClick(filter.getChildAt(1), 1, 1);
        SurveysTest.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());

        // with every account hidden a pulled refresh finds nothing: the empty text shows, the list stays
        TweetStore.getInstance().setShown(context, 1, "interspeech2022", false);
        View empty = activity.findViewById(R.id.social_empty_view);
        empty.performClick();
        SurveysTest.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // The second timeline request shows that this refresh did reach the server.
        assertEquals(2, server.requests("/TwitterProxy/resources/timeline/interspeech2022").size());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.ptr_layout)).isRefreshing());
        // The empty result does not replace the old rows.
        assertEquals(3, list.getAdapter().getCount());
    }
}
