/*
 * Shows the current user's push messages in a list, and applies one sender name and avatar to
 * every row. onCreate builds the adapter and onCreateView attaches it to the list. The first
 * onActivityCreated starts a background task, which takes the database read lock, loads the sender
 * info and the messages, and passes the list back to the UI thread. The UI thread then switches
 * between the progress bar, the empty text and the list. The adapter reads the fragment's messages
 * and senderInfo fields directly, so the task and the rows share that state.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.base.DimensionUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.avatar.AvatarLoader;
import database.DatabaseHelper;
import locks.DatabaseLocks;
import messages.MessageRepository;
import app.menu.SenderInfo;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.push.BasePushMessage;
import pl.bramevex.myconf.gson.model.push.DetailedPushMessage;

public class InboxFragment extends BaseFragment {

    private InboxAdapter adapter;
    private ListView listView;
    /**
     * Set by the load task in the background and again on the UI thread, and read by the adapter
     * for its count and rows; null until a load returns.
     */
    private List<DetailedPushMessage> messages;
    private ProgressBar progressView;
    private TextView emptyView;

    /**
     * One sender's name and avatar, used for every row rather than per message; null if no load
     * has run.
     */
    private SenderInfo senderInfo;
    /**
     * Set once onActivityCreated has run, so later calls neither start a second load nor leave the
     * progress bar showing.
     */
    private boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.inbox_list, container, false);
        listView = (ListView) v.findViewById(R.id.pnotlist);
        // The adapter already exists from onCreate and reads messages from the fragment, so a
        // rebuilt view shows the list loaded earlier without a new query.
        listView.setAdapter(adapter);
        progressView = (ProgressBar) v.findViewById(R.id.pnot_particular_progress_large);
        emptyView = (TextView) v.findViewById(R.id.pnotempty);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onActivityCreated, so on the first pass loaded is still false
        // and nothing here changes; these branches matter only when the view is rebuilt later.
        if (loaded && messages != null && messages.size() > 0) {
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else if (loaded && (messages == null || messages.size() == 0)) {
            progressView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The load starts only on the first onActivityCreated, and only when shouldSkipLoading
        // allows it.
        if (!loaded && !shouldSkipLoading()) {
            LoadMessagesTask task = new LoadMessagesTask();
            task.execute();
        }

        // Set even when shouldSkipLoading blocked the load, so no retry happens and a rebuilt view
        // shows the empty text.
        loaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new InboxAdapter(getActivity());
    }

    /**
     * Only doInBackground runs off the UI thread; onPreExecute and onPostExecute run on it, which
     * is why every visibility change is made in those two.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, List<DetailedPushMessage>> {

        @Override
        protected List<DetailedPushMessage> doInBackground(Void... params) {
            // A detached fragment makes the task return null, which onPostExecute shows as the
            // empty state.
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            int userId = state.getUserId();
            int congressId = state.getCongress().getCongressId();

            // The lock is keyed by database name, so writers to this congress database are held
            // off while the avatar and messages are read; it is released only after helper.close.
            final ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(state.getCongress().getDatabaseName()).readLock();
            lock.lock();

            DatabaseHelper helper = DatabaseHelper.getInstance(activity, state.getCongress().getDatabaseName());
            SQLiteDatabase db = helper.getDatabase();

            senderInfo = AvatarLoader.load(activity, congressId, db);
            // Assigned to the field as well as returned, so the field holds the list before
            // onPostExecute sets it again.
            messages = MessageRepository.repository.loadMessages(activity, userId);

            helper.close();
            lock.unlock();
            return messages;
        }

        @Override
        protected void onPostExecute(List<DetailedPushMessage> msgs) {
            messages = msgs;

            if (messages == null || messages.size() == 0) {
                progressView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                // Makes the list call getCount again, which now reads the new messages size.
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            // Hides both content views so that only the spinner shows while the query runs.
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Draws rows straight from the fragment's fields; getItem returns the position, not the
     * message.
     */
    private class InboxAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public InboxAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            InboxViewHolder holder;

            // A null convertView means a fresh row: its views are looked up once and kept in the
            // tag, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.inbox_message, parent, false);
                holder = new InboxViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.inbox_text);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.inbox_avatar);
                holder.timestampView = (TextView) convertView.findViewById(R.id.inbox_timestamp);
                holder.titleView = (TextView) convertView.findViewById(R.id.inbox_title);
                holder.screenNameView = (TextView) convertView.findViewById(R.id.inbox_screenname);
                convertView.setTag(holder);
            }
            else {
                holder = (InboxViewHolder) convertView.getTag();
            }


            // Positions come from getCount, so messages is non-null whenever rows exist.
            BasePushMessage item = messages.get(position);

            if (item != null) {

                // With no timestamp the date is cleared, so a recycled row shows no old one.
                if (item.getTimestamp() != null) {
                    DimensionUtils.DateFormatter dateFormatter = new DimensionUtils.DateFormatter(new Date(item.getTimestamp()));
                    holder.timestampView.setText(dateFormatter.toString());
                }
                else holder.timestampView.setText("");

                // A null or empty title falls back to the organiser string resource.
                holder.titleView.setText((item.getTitle() != null && item.getTitle().length() > 0) ? item.getTitle() : parent.getContext().getString(R.string.inbox_message_from_organiser));
                // Hiding the text view collapses the body for title-only messages; clearing it
                // first stops a recycled row from keeping old text.
                if (item.getMessage() == null || item.getMessage().isEmpty())
                {
                    holder.textView.setText("");
                    holder.textView.setVisibility(View.GONE);
                }
                else
                {
                    holder.textView.setText(item.getMessage());
                    holder.textView.setVisibility(View.VISIBLE);
                }
            }

            if (senderInfo != null) {

                // An empty or null screen name leaves the view's text as it is.
                if (senderInfo.getScreenName() != null && senderInfo.getScreenName().length() > 0) {
                    holder.screenNameView.setText(senderInfo.getScreenName());
                }

                if (senderInfo.getAvatar() != null) {
                    holder.avatarView.setImageDrawable(senderInfo.getAvatar());
                }
                else {
                    holder.avatarView.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
                }
            }

            return convertView;

        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

    }

    /**
     * Keeps the five child views of one row, stored as that row's tag.
     */
    static class InboxViewHolder {
        ImageView avatarView;
        TextView screenNameView;
        TextView timestampView;
        TextView textView;
        TextView titleView;
    }
}
