package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.news.TweetStore;
import database.DatabaseHelper;
import fc.CongressEntry;
import pl.bramevex.myconf.gson.model.news.Tweet;
import stub.StubServer;
import stub.StubSupport;

/** The news feed's store: the congress's accounts fetched from the server, kept, and filtered. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedStoreTest {
    private Context context;
    private StubServer server;
    private CongressEntry congress;
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        congress = StubSupport.install(context, server, "interspeech2022");
        helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        db = helper.getDatabase();
    }

    @After
    public void tearDown() {
        helper.release();
        server.stop();
    }

    private List<Tweet> refreshAll(boolean pulled) {
        TweetStore store = TweetStore.getInstance();
        List<Tweet> all = new ArrayList<>(store.refreshPersonalTweets(context, congress.getCongressId(), db, pulled));
        all.addAll(store.refreshConferenceTweets(context, congress.getCongressId(), db, pulled));
        List<Tweet> filtered = TweetStore.filterTweets(all);
        Collections.sort(filtered);
        Collections.reverse(filtered);
        return filtered;
    }

    @Test
    public void fetchesEachFollowedAccountAndKeepsTheTweets() {
        assertFalse(TweetStore.hasTweets(context, congress.getCongressId(), db));
        assertEquals("interspeech2022", TweetStore.getInstance().getFeed(context, congress.getCongressId(), db).getScreenName());

        List<Tweet> tweets = refreshAll(false);

        assertEquals(1, server.requests("/TwitterProxy/resources/timeline/keynote_speaker").size());
        assertEquals(1, server.requests("/TwitterProxy/resources/timeline/interspeech2022").size());
        assertEquals(4, tweets.size());
        assertEquals("1004", tweets.get(0).getId_str());
        assertEquals("1001", tweets.get(3).getId_str());
        assertTrue(TweetStore.hasTweets(context, congress.getCongressId(), db));

        // an automatic refresh within a minute, or one while offline, answers from the kept tweets
        refreshAll(false);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(4, refreshAll(true).size());
        assertEquals(1, server.requests("/TwitterProxy/resources/timeline/interspeech2022").size());
    }

    @Test
    public void aTweetInBothListsIsShownOnce() {
        List<Tweet> doubled = new ArrayList<>(refreshAll(true));
        doubled.addAll(TweetStore.getInstance().getConferenceTweets(context, congress.getCongressId(), db));
        assertEquals(4, TweetStore.filterTweets(doubled).size());
    }
}
