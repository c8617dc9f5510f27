/*
 * Loads the congress's speakers on a background thread, under the database's read lock, and lists
 * them as "person" rows whose data is the email. The loaded rows are cached in speakers, so a
 * restart shows them without a new query when the base fragment reports its data loaded. A tap
 * opens the person in the detail container through FragmentHost.
 */
package fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import adapters.EventListAdapter;
import agenda.PersonDetailFragment;
import app.base.BaseFragment;
import app.people.PersonDetailsFactory;
import database.DatabaseHelper;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import persons.PersonDetails;
import pl.bramevex.interspeech2022.R;

/** The congress's speakers by name; a tap opens the person in the detail container. */
public class SpeakersListFragment extends BaseFragment {

    private int detailContainer;
    private ListView listView;
    private ProgressBar progress;
    private EventListAdapter adapter;
    /**
     * Written only on the main thread in the posted runnable, and read in onStart.
     */
    private List<EventListAdapter.Entry> speakers;

    public static SpeakersListFragment newInstance(int detailContainer) {
        SpeakersListFragment fragment = new SpeakersListFragment();
        Bundle args = new Bundle();
        args.putInt("detail", detailContainer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.speakers_list, container, false);
        detailContainer = getArguments().getInt("detail");
        listView = root.findViewById(R.id.speakers_list);
        progress = root.findViewById(R.id.speakers_progress);
        adapter = new EventListAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventListAdapter.Entry entry = adapter.getItem(position);
                FragmentActivity activity = getActivity();
                if (activity instanceof FragmentHost)
                    ((FragmentHost) activity).showFragment(detailContainer,
                            PersonDetailFragment.newInstance(entry.id, entry.data, null, detailContainer), 0, "Child");
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache is reused only when isDataLoaded() holds; otherwise every onStart queries the
        // database again.
        if (isDataLoaded() && speakers != null) {
            adapter.setEntries(speakers);
            progress.setVisibility(View.GONE);
            return;
        }
        final Context context = requireContext().getApplicationContext();
        final String name = dataProvider.getCongressEntry().getDatabaseName();
        new Thread(new Runnable() {
            public void run() {
                final List<EventListAdapter.Entry> entries = new ArrayList<EventListAdapter.Entry>();
                // The lock is taken before the helper is opened and released after it is closed,
                // in finally, so a failing query does not keep it.
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(name).readLock();
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(context, name);
                try {
                    SQLiteDatabase db = helper.getDatabase();
                    for (PersonDetails p : PersonDetailsFactory.getSpeakers(db))
                        entries.add(new EventListAdapter.Entry("person", p.getId(), p.getFirstName() + " " + p.getLastName(), null, p.getEmail()));
                } finally {
                    helper.close();
                    lock.unlock();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        // The cache is set before the view check, so a result that arrives after
                        // the view is gone is still reused on the next start.
                        speakers = entries;
                        if (getView() == null)
                            return;
                        adapter.setEntries(entries);
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        }).start();
    }
}
