/*
 * Hosts the social feed fragment under the shared left drawer, plus a right-hand drawer whose list
 * updateTwitterItems fills. Ticking or unticking a row saves that account's shown flag through
 * TweetStore, and the fragment then reloads its cached tweets. The fragment is found by the tag
 * "retained" or created once, and it re-fetches tweets whenever the activity restarts. Back closes
 * the right drawer, then the left drawer, and with an empty back stack opens the agenda screen.
 * The inherited notifyOnUpdate flag is true only between onResume and onPause.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import agenda.SocialFeedFragment;
import app.base.MainDrawerActivity;
import app.news.TweetStore;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;

/**
 * The news screen: the congress's Twitter feed, with a right-hand filter drawer listing the
 * accounts the congress follows; unticking one hides its tweets at once.
 */
public class NewsSherlockFragmentActivity extends MainDrawerActivity {

    private SocialFeedFragment feedFragment;
    private RelativeLayout drawerMenuRight;
    private ListView filterList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_activity);
        super.setupDrawer(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon_merge);

        drawerMenuRight = (RelativeLayout) findViewById(R.id.drawer_menu_right);
        filterList = (ListView) findViewById(R.id.news_filter_list);

        FragmentManager fm = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the one the manager restored after recreation, so
        // feedFragment refers to the fragment actually on screen rather than to a second copy.
        feedFragment = (SocialFeedFragment) fm.findFragmentByTag("retained");
        if (feedFragment == null) {
            feedFragment = new SocialFeedFragment();
            fm.beginTransaction().replace(R.id.news_fragment, feedFragment, "retained").commit();
            // Attaches the fragment now, before onCreate returns.
            fm.executePendingTransactions();
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }

    /** Back on the screen (e.g. from a photo viewer), the feed is refreshed. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after onStop and not on the first start, so the feed is fetched
        // again only when the user returns to this screen.
        feedFragment.fetchTweets();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public RelativeLayout getDrawerMenuRight() {
        return drawerMenuRight;
    }

    public RelativeLayout getDrawerMenuLeft() {
        return drawerMenu;
    }

    /** Fills the filter drawer with the followed accounts, ticked when their tweets are shown. */
    public void updateTwitterItems(final List<TwitterMetadata> items) {
        // Rows are added in the order of items, so list position i is items.get(i); both the
        // checking loop and the click listener rely on this. For example, items [A shown, B
        // hidden] gives row 0 ticked and row 1 unticked.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.news_filter_item, R.id.news_filter_name);
        for (TwitterMetadata item : items) {
            adapter.add(item.getName());
        }
        // The choice mode must be set before setItemChecked, because ListView ignores checks when
        // the choice mode is none.
        filterList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        filterList.setAdapter(adapter);
        for (int i = 0; i < items.size(); i++) {
            filterList.setItemChecked(i, items.get(i).isShown());
        }
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode ListView toggles the row before calling this listener,
                // so isItemChecked gives the new state. In the example above, tapping row 1 saves
                // B's screen name as shown (true).
                TweetStore.getInstance().setShown(getApplicationContext(), getCongressSettings().getEntry().getCongressId(),
                        items.get(position).getScreenName(), filterList.isItemChecked(position));
                feedFragment.loadCachedTweets();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The right drawer is checked before the left one, so Back closes whichever drawer is
            // open before doing anything else.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerMenuRight)) {
                drawerLayout.closeDrawer(drawerMenuRight);
                return true;
            }
            if (drawerLayout != null && drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(congressKeyExtra, getCongressSettings().getCongressKey());
                // CLEAR_TOP brings an existing agenda screen forward and drops the activities
                // above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so the flag is false for the rest of the pause.
        notifyOnUpdate = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        notifyOnUpdate = true;
        super.onResume();
    }
}
