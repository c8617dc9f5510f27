/*
 * Runs a text search over the current congress's database on a background thread and lists
 * sessions, then events, then people. Each result row carries a kind, an id and a data string:
 * JSON for sessions and events, the email for people. The database is read under the congress's
 * read lock, and the rows are handed to the adapter on the main thread. A tap sends a person to
 * the detail container through FragmentHost, and a session or event to the activity's
 * OnEventSelectedListener.
 */
package fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import adapters.EventListAdapter;
import agenda.PersonDetailFragment;
import app.base.BaseFragment;
import app.people.PersonDetailsFactory;
import database.DatabaseHelper;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import people.PersonInfo;
import persons.PersonDetails;
import pl.bramevex.interspeech2022.R;
import schedule.Event;
import schedule.EventRepository;
import schedule.Session;

/**
 * Searches the congress's sessions, events and people (at least 3 characters). A picked session
 * or event goes to the host (OnEventSelectedListener), a picked person opens in the detail
 * container.
 */
public class SearchListFragment extends BaseFragment {

    /**
     * search() rejects shorter text with a toast. The length is counted after trimming, so "  ab "
     * is rejected.
     */
    public static final int MIN_QUERY_LENGTH = 3;

    private int detailContainer;
    private EditText queryView;
    private ListView resultsView;
    private ProgressBar progress;
    private TextView emptyView;
    private EventListAdapter adapter;

    public static SearchListFragment newInstance(int detailContainer) {
        return newInstanceWithQuery(detailContainer, null);
    }

    /**
     * A non-null query is run as soon as the view is created, which lets callers open the screen
     * already searching.
     */
    public static SearchListFragment newInstanceWithQuery(int detailContainer, String query) {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        args.putInt("detail", detailContainer);
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_list, container, false);
        detailContainer = getArguments().getInt("detail");
        queryView = root.findViewById(R.id.search_query);
        resultsView = root.findViewById(R.id.search_results);
        progress = root.findViewById(R.id.search_progress);
        emptyView = root.findViewById(R.id.search_empty);
        adapter = new EventListAdapter(inflater.getContext());
        resultsView.setAdapter(adapter);
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(position);
            }
        });
        // The search button and the keyboard action both call search with the field's current
        // text.
        root.findViewById(R.id.search_go).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                search(queryView.getText().toString());
            }
        });
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(queryView.getText().toString());
                // Any editor action starts a search, but only IME_ACTION_SEARCH reports the action
                // as handled.
                return actionId == EditorInfo.IME_ACTION_SEARCH;
            }
        });
        String query = getArguments().getString("query");
        // The query from the arguments is run only on first creation, not when the fragment is
        // recreated with saved state.
        if (query != null && savedInstanceState == null) {
            queryView.setText(query);
            search(query);
        }
        return root;
    }

    /** Runs the search, or asks for a longer text. */
    public void search(String text) {
        final String query = text.trim();
        if (query.length() < MIN_QUERY_LENGTH) {
            Toast.makeText(getContext(), getString(R.string.search_too_short, MIN_QUERY_LENGTH), Toast.LENGTH_SHORT).show();
            return;
        }
        progress.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The thread keeps only the application context and the database name, not the fragment's
        // context.
        final Context context = requireContext().getApplicationContext();
        final String name = dataProvider.getCongressEntry().getDatabaseName();
        new Thread(new Runnable() {
            public void run() {
                final List<EventListAdapter.Entry> entries = new ArrayList<EventListAdapter.Entry>();
                // The read lock is taken before the helper is opened. The finally block closes the
                // helper and then releases the lock, so a failing query still releases it.
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(name).readLock();
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(context, name);
                try {
                    SQLiteDatabase db = helper.getDatabase();
                    // Each session row gets a "start, location" summary and the full JSON that
                    // EventDetailsFragment later shows, including UTC times and the joined
                    // presenter names.
                    for (Session s : EventRepository.searchSessions(context, query, db))
                        entries.add(new EventListAdapter.Entry("session", s.getId(), s.getTitle(), when(s.getStartTime(), s.getLocation()),
                                data("session", s.getId(), s.getTitle(), s.getStartTime(), s.getEndTime(), s.getStartTimeUtc(),
                                        s.getEndTimeUtc(), s.getLocation(), s.getAbstract(), EventRepository.getPresenters(context, s.getId(), db))));
                    // Events have no location or UTC times in this JSON, so their details always
                    // show plain times.
                    for (Event e : EventRepository.searchEvents(context, query, db))
                        entries.add(new EventListAdapter.Entry("event", e.getId(), e.getTitle(), when(e.getStartTime(), null),
                                data("event", e.getId(), e.getTitle(), e.getStartTime(), e.getEndTime(), null, null, null, e.getAbstract(), e.getAuthors())));
                    // For people, both the summary line and the data string are the email.
                    for (PersonDetails p : PersonDetailsFactory.search(query, db))
                        entries.add(new EventListAdapter.Entry("person", p.getId(), p.getFirstName() + " " + p.getLastName(), p.getEmail(), p.getEmail()));
                } finally {
                    helper.close();
                    lock.unlock();
                }
                // Results are applied on the main thread, and only while the view still exists; a
                // view destroyed during the search gets no update.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (getView() == null)
                            return;
                        adapter.setEntries(entries);
                        progress.setVisibility(View.GONE);
                        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }

    /**
     * The current time-zone offset is passed in milliseconds, the same unit EventDetailsFragment's
     * shift adds to UTC times.
     */
    private void open(int position) {
        EventListAdapter.Entry entry = adapter.getItem(position);
        FragmentActivity activity = getActivity();
        if (entry.kind.equals("person")) {
            if (activity instanceof FragmentHost)
                ((FragmentHost) activity).showFragment(detailContainer,
                        PersonDetailFragment.newInstance(entry.id, entry.data, null, detailContainer), 0, "Child");
        } else if (activity instanceof EventListAdapter.OnEventSelectedListener) {
            ((EventListAdapter.OnEventSelectedListener) activity).onEventSelected(entry.data, position, String.valueOf(entry.id),
                    TimeZone.getDefault().getOffset(new Date().getTime()));
        }
    }

    /**
     * Takes the first 16 characters of the start ("yyyy-MM-dd HH:mm") and adds the location when
     * it is not empty. A start of "…09:00:00" with room "A1" gives "…09:00, A1". A start that is
     * null or shorter than 16 characters gives an empty time.
     */
    private static String when(String start, String location) {
        String time = start != null && start.length() >= 16 ? start.substring(0, 16) : "";
        return location != null && location.length() > 0 ? time + ", " + location : time;
    }

    /**
     * Builds the JSON that EventDetailsFragment reads. People are joined as "First Last, First
     * Last". With no people the value is an empty string, so the details screen hides that line.
     */
    private static String data(String kind, int id, String title, String start, String end, String startUtc, String endUtc,
            String location, String abstractText, List<PersonInfo> people) {
        JsonObject item = new JsonObject();
        item.addProperty("kind", kind);
        item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("start", start);
        item.addProperty("end", end);
        item.addProperty("startUtc", startUtc);
        item.addProperty("endUtc", endUtc);
        item.addProperty("location", location);
        item.addProperty("abstract", abstractText);
        StringBuilder names = new StringBuilder();
        if (people != null)
            for (PersonInfo p : people)
                names.append(names.length() > 0 ? ", " : "").append(p.getFirstName()).append(' ').append(p.getLastName());
        item.addProperty("people", names.toString());
        return item.toString();
    }
}
