/*
 * Shows tweets for the current conference in a list, merging personal and conference tweets that
 * TweetStore refreshes or reads from the database. RefreshTweetsTask, and LoadCachedTweetsTask for
 * stored tweets only, work under the database read lock on a background thread. They hand a
 * reverse-sorted list back on the UI thread, replace the tweets field that FeedAdapter draws from,
 * and pass the metadata field to the hosting activity. showProgress, showList and showEmpty each
 * make one of the progress bar, list and empty view visible and hide the other two. The fragment
 * keeps its instance across activity recreation, so tweets, metadata and the load flags survive a
 * rotation.
 */
package agenda;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.base.BaseFragment;
import common.DateUtils.DateFormatter;
import app.base.Logger;
import app.base.ViewUtils;

import network.NetworkUtils;
import locks.DatabaseLocks;
import database.DatabaseHelper;
import app.news.TweetStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.gson.model.news.RetweetedStatus;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterUser;

public class SocialFeedFragment extends BaseFragment {

    private ListView listView;
    private FeedAdapter adapter;
    /**
     * Null until a task delivers tweets. A refresh that yields nothing leaves the old list here
     * and only shows the empty view.
     */
    private List<Tweet> tweets;
    /**
     * Written from a background thread in doInBackground, then read on the UI thread in
     * onPostExecute and onActivityCreated.
     */
    private List<TwitterMetadata> metadata;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SimpleDateFormat dateFormat;
    /**
     * Parses timestamps shaped like "Wed Oct 10 20:19:24 +0000 2018": weekday, month, day, time,
     * numeric zone offset and year.
     */
    private final String datePattern = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";
    /**
     * True from RefreshTweetsTask.onPreExecute until its onPostExecute. onActivityCreated reads it
     * so it does not show the empty view while a refresh is still running.
     */
    private boolean refreshing = false;
    /**
     * Because the instance is retained, this stays true after a rotation, and the first automatic
     * refresh is not started again.
     */
    private boolean initialLoadStarted = false;
    /**
     * unescapeEntities replaces an entry only through its own equals branch, so a new entry here
     * also needs a branch there.
     */
    private final String[] escapedEntities = {"&amp;"};

    public SocialFeedFragment() {

    }

    /**
     * Replaces only the entities listed in escapedEntities and returns null or unmatched text as
     * it is. For example "Q&amp;A" becomes "Q&A".
     */
    private String unescapeEntities(String text) {
        if (text == null) {
            return text;
        }
        String replacement = null;
        for (String escape : escapedEntities) {
            if (text.contains(escape)) {
                if (escape.equals("&amp;")) {
                    // replaceAll takes a regex, but "&amp;" has no special regex characters, so it
                    // matches literally.
                    replacement = text.replaceAll(escape, "&");
                }
            }
        }
        return replacement != null ? replacement : text;
    }

    public static boolean sNeedsRefresh = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.social_menu, menu);
        menu.findItem(R.id.social_menuitem_filter).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The cast requires the host to be a NewsSherlockFragmentActivity.
                NewsSherlockFragmentActivity activity = (NewsSherlockFragmentActivity) getActivity();
                if (activity != null) {
                    DrawerLayout drawerLayout = activity.getDrawerLayout();
                    RelativeLayout rightDrawer = activity.getDrawerMenuRight();
                    RelativeLayout leftDrawer = activity.getDrawerMenuLeft();
                    // Toggle the filter drawer, closing the other one first
                    if (rightDrawer != null && drawerLayout != null) {
                        if (!drawerLayout.isDrawerOpen(rightDrawer)) {
                            drawerLayout.closeDrawer(leftDrawer);
                            drawerLayout.openDrawer(rightDrawer);
                        } else {
                            drawerLayout.closeDrawer(rightDrawer);
                        }
                    }
                    // Returns true whenever an activity is attached, even if a drawer or the
                    // layout is missing and nothing toggles.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_view, container, false);
        listView = (ListView) view.findViewById(R.id.newsexpandablelist);
        progressBar = (ProgressBar) view.findViewById(R.id.news_progress_large);
        emptyView = (TextView) view.findViewById(R.id.social_empty_view);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.ptr_layout);
        ViewUtils.setupListView(listView, 2, 100);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view doubles as a retry button.
        emptyView.setOnClickListener(retryClickListener);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe layout is already showing its spinner here, so onPreExecute
                    // records wasRefreshing as true.
                    new RefreshTweetsTask().execute();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built again for each new activity, because the retained fragment outlives
        // the old activity's inflater and list.
        adapter = new FeedAdapter(getActivity());
        listView.setAdapter(adapter);

        androidx.fragment.app.FragmentActivity activity = getActivity();

        if (activity != null) {
            if (activity instanceof NewsSherlockFragmentActivity) {
                // Metadata kept from an earlier load goes to the new activity at once, without
                // waiting for a refresh.
                if (metadata != null) {
                    ((NewsSherlockFragmentActivity) activity).updateTwitterItems(metadata);
                }
            }
        }

        // Progress is shown first and then replaced. Tweets present show the list; no tweets and
        // no refresh running show the empty view. No tweets during a running refresh keep the
        // progress bar.
        showProgress();
        if (tweets != null && tweets.size() > 0) {
            showList();
        }

        if ((tweets == null || tweets.size() == 0) && !refreshing) {
            showEmpty();
        }

        // After a rotation, a refresh still running keeps refreshing true, so the empty view is
        // not shown over it.
        if (!isRefreshBlocked()) {
            if (!initialLoadStarted) {
                new RefreshTweetsTask().execute();
                initialLoadStarted = true;
            }
        }
    }

    private void showList() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmpty() {
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, and with it tweets, metadata and the flags, when the activity is
        // recreated.
        setRetainInstance(true);
        // English locale, so weekday and month names parse whatever the device language is.
        SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        format.setLenient(true);
        dateFormat = format;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Reads the fragment's tweets field directly, so each task calls notifyDataSetChanged after
     * replacing it. getCount is 0 while the field is null.
     */
    private class FeedAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;

        public FeedAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (tweets != null)
                return tweets.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return tweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TweetViewHolder holder;

            // The child views are looked up once per inflated row and kept in the tag. Recycled
            // rows reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.social_item, parent, false);
                holder = new TweetViewHolder();
                holder.screenName = (TextView) convertView.findViewById(R.id.social_screenname);
                holder.timestamp = (TextView) convertView.findViewById(R.id.social_timestamp);
                holder.text = (TextView) convertView.findViewById(R.id.social_text);
                holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
                holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
                convertView.setTag(holder);
            } else {
                holder = (TweetViewHolder) convertView.getTag();
            }

            Tweet tweet = tweets.get(position);
            TwitterUser user = tweet.getUser();

            // With a null user, the name and avatar are left as they were, so a recycled row keeps
            // what it showed before.
            if (user != null) {
                holder.screenName.setText(user.getName());
                if (user.getProfile_image_url() != null) {
                    holder.avatar.setVisibility(View.VISIBLE);
                    // The avatar is only made visible here, never hidden. A recycled row whose new
                    // user has no image URL keeps the previous visibility; its picture is cleared
                    // below.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(user.getProfile_image_url(), holder.avatar);
                } else {
                    // No URL: the loader cancels the row's pending load and clears the picture.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(null, holder.avatar);
                }
            }

            String text = tweet.getFull_text();
            RetweetedStatus retweeted = tweet.getRetweeted_status();
            // A retweet shows the retweeted text when that text is non-empty. Example: own text
            // "RT @a: hi…" and retweeted text "hi there" shows "hi there".
            if (retweeted != null) {
                if (retweeted.getFull_text() != null && !retweeted.getFull_text().isEmpty()) {
                    text = retweeted.getFull_text();
                }
            }

            // A null text leaves the recycled row's previous text in place.
            if (text != null) {
                holder.text.setText(unescapeEntities(text));
            }

            // Tweets without attached media hide the photo view
            try {
                // A null entities object, a null media list or an empty one throws, and the catch
                // hides the photo.
                String mediaUrl = tweet.getEntities().getMedia().get(0).getMedia_url();
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(mediaUrl, holder.photo);
                // openImageListener reads the image URL from this tag.
                holder.photo.setTag(mediaUrl);
                holder.photo.setVisibility(View.VISIBLE);
                holder.photo.setOnClickListener(openImageListener);
            } catch (NullPointerException | IndexOutOfBoundsException e) {
                holder.photo.setVisibility(View.GONE);
            }

            try {
                // A malformed date is shown as the raw created_at text, as a null parse result is.
                Date d = dateFormat.parse(tweet.getCreated_at());
                if (d != null) {
                    DateFormatter dateFormatter = new DateFormatter(d);
                    holder.timestamp.setText(dateFormatter.toString());
                } else {
                    // The raw created_at string is shown when parsing returns null.
                    holder.timestamp.setText(tweet.getCreated_at());
                }
            } catch (ParseException e) {
                holder.timestamp.setText(tweet.getCreated_at());
                System.out.println(tweet.getCreated_at());
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return null;
        }

        class TweetViewHolder {
            TextView screenName;
            TextView timestamp;
            TextView text;
            ImageView avatar;
            ImageView photo;
        }
    }

    /**
     * Starts a refresh only when refreshing is not blocked and the swipe layout is not already
     * spinning. It turns the spinner on first, so onPreExecute records wasRefreshing as true.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isRefreshBlocked()) {
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                    new RefreshTweetsTask().execute();
                }
            }
        }
    };

    private class RefreshTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {

        /**
         * Application context set in onPreExecute and used on the background thread.
         */
        Context context;
        /**
         * Whether the swipe spinner was on when the task started; it is passed to both TweetStore
         * refresh calls.
         */
        boolean wasRefreshing = false;

        @Override
        protected List<Tweet> doInBackground(Void... params) {
            List<Tweet> results = new ArrayList<Tweet>();
            TweetStore tweetStore = TweetStore.getInstance();

            // The read lock is per database name. The finally below closes the database and
            // releases the lock also when anything in between throws.
            ReentrantReadWriteLock lock = DatabaseLocks.getLock(conferenceManager.getConference().getDatabaseName());
            lock.readLock().lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, conferenceManager.getConference().getDatabaseName());
            try {
                SQLiteDatabase database = dbHelper.getDatabase();

                int conferenceId = conferenceManager.getConference().getId();
                List<Tweet> personal = tweetStore.refreshPersonalTweets(context, conferenceId, database, wasRefreshing);
                List<Tweet> conference = tweetStore.refreshConferenceTweets(context, conferenceId, database, wasRefreshing);

                // A null or empty list from either source adds nothing.
                if (personal != null && personal.size() > 0) {
                    results.addAll(personal);
                }

                if (conference != null && conference.size() > 0) {
                    results.addAll(conference);
                }

                List<Tweet> filtered = TweetStore.filterTweets(results);
                // Sorts by Tweet's natural order and then reverses it.
                Collections.sort(filtered);
                Collections.reverse(filtered);

                metadata = tweetStore.getTwitterMetadata(context, conferenceId, database);

                return filtered;
            } finally {
                dbHelper.closeDatabase();

                lock.readLock().unlock();
            }
        }

        @Override
        protected void onPostExecute(List<Tweet> result) {
            // The spinner and the refreshing flag are reset before anything else, also when the
            // result is empty.
            swipeRefresh.setRefreshing(false);
            refreshing = false;

            // A null or empty result shows the empty view but does not replace tweets, so the
            // adapter still holds the earlier list.
            if (result != null && result.size() > 0) {
                tweets = result;
                showList();
                adapter.notifyDataSetChanged();
            } else {
                showEmpty();
            }

            androidx.fragment.app.FragmentActivity activity = getActivity();

            if (activity != null) {
                if (activity instanceof NewsSherlockFragmentActivity) {
                    if(metadata != null) {
                        ((NewsSherlockFragmentActivity) activity).updateTwitterItems(metadata);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            // The application context is taken on the UI thread so the background work does not
            // hold on to the activity. getActivity() must not be null here.
            context = getActivity().getApplicationContext();
            // When the swipe layout is not visible on screen, the progress bar is shown instead.
            // When it is visible, the current view stays and the spinner is the only sign of
            // loading.
            if (!swipeRefresh.isShown()) {
                showProgress();
            }
            wasRefreshing = swipeRefresh.isRefreshing();
        }
    }

    /**
     * Reads already stored tweets with TweetStore's get calls, not its refresh calls, and skips
     * filterTweets. It never touches the refreshing flag. Only loadCachedTweets starts it.
     */
    private class LoadCachedTweetsTask extends AsyncTask<Void, Void, List<Tweet>> {

        Context context;

        @Override
        protected List<Tweet> doInBackground(Void... params) {
            List<Tweet> results = new ArrayList<Tweet>();
            TweetStore tweetStore = TweetStore.getInstance();

            ReentrantReadWriteLock lock = DatabaseLocks.getLock(conferenceManager.getConference().getDatabaseName());
            lock.readLock().lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context, conferenceManager.getConference().getDatabaseName());
            try {
                SQLiteDatabase database = dbHelper.getDatabase();

                int conferenceId = conferenceManager.getConference().getId();
                List<Tweet> personal = tweetStore.getPersonalTweets(context, conferenceId, database);
                List<Tweet> conference = tweetStore.getConferenceTweets(context, conferenceId, database);

                if (personal != null) {
                    results.addAll(personal);
                }

                if (conference != null) {
                    results.addAll(conference);
                }


                Collections.sort(results);
                Collections.reverse(results);

                metadata = tweetStore.getTwitterMetadata(context, conferenceId, database);

                return results;
            } finally {
                dbHelper.closeDatabase();

                lock.readLock().unlock();
            }
        }

        @Override
        protected void onPostExecute(List<Tweet> result) {
            swipeRefresh.setRefreshing(false);
            // Unlike a refresh, an empty but non-null result replaces tweets. The check below then
            // turns it into the empty view.
            if (result != null) {
                tweets = result;

                showList();
                adapter.notifyDataSetChanged();
            }
            if (tweets == null || (tweets != null && tweets.size() == 0)) {
                showEmpty();
            }

            androidx.fragment.app.FragmentActivity activity = getActivity();

            if (activity != null) {
                if (activity instanceof NewsSherlockFragmentActivity) {

                    if (metadata != null) {
                        ((NewsSherlockFragmentActivity) activity).updateTwitterItems(metadata);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Like the refresh task, it needs an attached activity when it starts.
            context = getActivity().getApplicationContext();

            // Shows the progress bar unconditionally, even while the swipe layout is visible.
            showProgress();
        }
    }

    /**
     * Runs on the calling thread's executor; it must be called from the UI thread while attached.
     */
    public void loadCachedTweets() {
        new LoadCachedTweetsTask().execute();
    }

    /**
     * Starts a network refresh without the isRefreshBlocked or spinner checks that the retry
     * button makes.
     */
    public void fetchTweets() {
        new RefreshTweetsTask().execute();
    }

    private View.OnClickListener openImageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v != null) {
                if (v.getTag() != null) {
                    // When offline, a tap on a photo does nothing.
                    boolean isOnline = NetworkUtils.isOnline(getActivity());

                    if (isOnline) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // Opens the tagged media URL in any app that can view images.
                        intent.setDataAndType(Uri.parse(v.getTag().toString()), "image/*");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // With no app to handle the image, the tap is only logged.
                            Logger.error(SocialFeedFragment.class.getSimpleName(), "No activity found for handling this situation");
                        }
                    }
                }
            }
        }
    };

}
