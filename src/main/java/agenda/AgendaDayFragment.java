/*
 * Shows the sessions of the day named in its arguments as text rows, each "HH:mm-HH:mm  subject"
 * with the place on a second line when there is one. The sessions are read on a background thread
 * under the database's read lock, then handed to the main thread, where show() fills the list and
 * keeps them as the source for row taps. A tap opens that session's detail fragment in the agenda
 * days container through the activity, when it is a FragmentHost.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import database.DatabaseHelper;
import items.SessionItem;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.Preferences;
import schedule.AgendaDaysLoader;

/**
 * One page of the days pager: the sessions of one day with their times and rooms. Tapping a
 * session opens its detail in the agenda's details pane.
 */
public class AgendaDayFragment extends BaseFragment {
    private String day;
    private ListView list;
    private TextView emptyText;
    /**
     * Kept in row order, so a tapped row's position indexes the session it shows; each finished
     * load replaces the whole list.
     */
    private ArrayList<SessionItem> sessions = new ArrayList<SessionItem>();
    /**
     * Posts load results back to the main thread, the only thread that may touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static AgendaDayFragment newInstance(int position, String day) {
        AgendaDayFragment fragment = new AgendaDayFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("day", day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance.
        day = getArguments().getString("day");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agenda_day_fragment_view, container, false);
        list = (ListView) v.findViewById(R.id.agenda_day_list);
        emptyText = (TextView) v.findViewById(R.id.agenda_day_empty);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentActivity activity = getActivity();
                if (activity instanceof FragmentHost)
                    ((FragmentHost) activity).showFragment(R.id.agenda_days_fragment,
                            SessionDetailFragment.newInstance(sessions.get(position).getId(), R.id.agenda_days_fragment),
                            0, "Child");
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when isDataLoaded() reports false, while onSearchCollapsed reloads every
        // time.
        if (!isDataLoaded())
            load();
    }

    /** The search of the days pager was closed: the full day is shown again. */
    public void onSearchCollapsed() {
        load();
    }

    private void load() {
        // Everything the worker needs from the fragment is read here on the main thread before the
        // thread starts.
        final Context context = getActivity().getApplicationContext();
        final String dbName = host.getCongress().getDatabaseName();
        final Boolean local = Preferences.isChangeTimeZone(context);
        // Offset of the default zone now, in minutes, e.g. UTC+2 gives 7200000 ms / 60000 = 120.
        final int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(dbName).readLock();
                // The read lock is taken before the helper opens the database and released only
                // after the helper is closed, even when the query throws.
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(context, dbName);
                final ArrayList<SessionItem> loaded;
                try {
                    SQLiteDatabase db = helper.getDatabase();
                    loaded = AgendaDaysLoader.loadSessions(context, day, db, offsetMinutes, local);
                } finally {
                    helper.close();
                    lock.unlock();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(loaded);
                    }
                });
            }
        }).start();
    }

    private void show(ArrayList<SessionItem> loaded) {
        // The activity may be gone or the view not yet built when the result arrives; the result
        // is then dropped.
        if (getActivity() == null || list == null)
            return;
        sessions = loaded;
        ArrayList<String> rows = new ArrayList<String>();
        for (SessionItem s : loaded)
            rows.add(time(s.getStartTime()) + "-" + time(s.getEndTime()) + "  " + s.getSubject()
                    + (s.getPlace() != null ? "\n" + s.getPlace() : ""));
        list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.agenda_day_list_elem, rows));
        emptyText.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** "HH:mm" of a "yyyy-MM-dd HH:mm:ss" time. */
    private static String time(String dateTime) {
        // Characters 11 to 15 hold hour and minute, e.g. "2022-09-18 09:30:00" gives "09:30"; null
        // or shorter text gives an empty time.
        return dateTime == null || dateTime.length() < 16 ? "" : dateTime.substring(11, 16);
    }
}
