/*
 * Shows one event read from the congress database: title, times, its session, abstract, authors
 * and speakers, with a button that adds it to or removes it from the planner and a menu entry that
 * opens its notes. The event, its session link and the planner state are read on a background
 * thread started from onCreateView, under the database's read lock, and then shown on the main
 * thread, which swaps the progress view for the content. The planner flag flips only when the
 * planner query reports success.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseDetailFragment;
import database.DatabaseHelper;
import events.SessionLink;
import locks.DatabaseLocks;
import people.PersonInfo;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import queries.AgendaQueries;
import schedule.Event;
import schedule.EventRepository;

/**
 * One event (presentation) of the congress: title, time, its session, abstract, authors and
 * speakers; it can go into the planner and have a note.
 */
public class DayAgendaFragment extends BaseDetailFragment {

    private int eventId;
    /**
     * Filled by the load thread and read by show() on the main thread after the post.
     */
    private Event event;
    private SessionLink session;
    /**
     * Whether the event is in the current congress's planner; decides both the label and which
     * query a tap runs.
     */
    private boolean inPlanner;

    private TextView titleView;
    private TextView timeView;
    private TextView sessionView;
    private TextView abstractView;
    private TextView authorsView;
    private TextView speakersView;
    private Button plannerButton;
    private ProgressBar progress;
    private View content;

    public static DayAgendaFragment newInstance(int eventId) {
        DayAgendaFragment fragment = new DayAgendaFragment();
        Bundle args = new Bundle();
        args.putInt("event_id", eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments give event id 0.
        eventId = getArguments() != null ? getArguments().getInt("event_id") : 0;
        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.day_agenda_event, container, false);
        titleView = root.findViewById(R.id.day_agenda_event_title);
        timeView = root.findViewById(R.id.day_agenda_event_time);
        sessionView = root.findViewById(R.id.day_agenda_event_session);
        abstractView = root.findViewById(R.id.day_agenda_event_abstract);
        authorsView = root.findViewById(R.id.day_agenda_event_authors);
        speakersView = root.findViewById(R.id.day_agenda_event_speakers);
        plannerButton = root.findViewById(R.id.day_agenda_event_planner);
        progress = root.findViewById(R.id.day_agenda_event_progress);
        content = root.findViewById(R.id.day_agenda_event_content);
        plannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext().getApplicationContext();
                int key = congressInfoProvider.getCongressKey();
                // removeEvent or addEvent is chosen from the current flag, which flips only when
                // that call returns true, so a failed call leaves the label as it was.
                if (inPlanner ? AgendaQueries.removeEvent(key, eventId, context) : AgendaQueries.addEvent(key, eventId, context))
                    inPlanner = !inPlanner;
                showPlanner();
            }
        });
        // Started after every view is found, since show() uses them all.
        new Thread(load).start();
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_menu, menu);
        MenuItem notes = menu.findItem(R.id.event_menu_notes);
        notes.setVisible(true);
        notes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The extras name the item by type "event" and its id.
                Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
                intent.putExtra("type", "event");
                intent.putExtra("id", eventId);
                intent.putExtra("fromDrawer", false);
                startActivity(intent);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private final Runnable load = new Runnable() {
        public void run() {
            // The fragment may already be detached when the thread runs; nothing is loaded then.
            Context activity = getActivity();
            if (activity == null)
                return;
            final Context context = activity.getApplicationContext();
            String name = congressInfoProvider.getCongressEntry().getDatabaseName();
            // The read lock is held from before the helper opens the database until after it is
            // closed, even when a query throws.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(name).readLock();
            lock.lock();
            DatabaseHelper helper = DatabaseHelper.getInstance(context, name);
            try {
                SQLiteDatabase db = helper.getDatabase();
                event = EventRepository.getEvent(context, eventId, db);
                // A missing event leaves the session null as well.
                session = event != null ? EventRepository.getSessionLink(context, event.getSessionId(), db) : null;
                inPlanner = AgendaQueries.isEventInPlanner(context, eventId, congressInfoProvider.getCongressKey());
            } finally {
                helper.close();
                lock.unlock();
            }
            // show() is posted to the main thread because views may be touched only there.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    show();
                }
            });
        }
    };

    private void show() {
        // Skipped when the view is gone or no event was found; in the second case the progress
        // view stays visible.
        if (getView() == null || event == null)
            return;
        titleView.setText(event.getTitle());
        timeView.setText(time(event.getStartTime()) + " - " + time(event.getEndTime()));
        sessionView.setText(session != null ? session.getTitle() : "");
        sessionView.setVisibility(session != null ? View.VISIBLE : View.GONE);
        abstractView.setText(event.getAbstract());
        // A null or empty abstract is hidden.
        abstractView.setVisibility(event.getAbstract() != null && event.getAbstract().length() > 0 ? View.VISIBLE : View.GONE);
        names(authorsView, R.string.day_agenda_authors, event.getAuthors());
        names(speakersView, R.string.day_agenda_speakers, event.getSpeakers());
        showPlanner();
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    private void showPlanner() {
        // The label names the action the next tap performs.
        plannerButton.setText(inPlanner ? R.string.session_event_list_view_del_from_planner : R.string.session_event_list_view_add_to_planner);
    }

    /** "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm". */
    private static String time(String time) {
        // e.g. "2022-09-18 09:30:00" becomes "2022-09-18 09:30"; null or shorter text gives "", so
        // two missing times show as " - ".
        return time != null && time.length() >= 16 ? time.substring(0, 16) : "";
    }

    private void names(TextView view, int label, List<PersonInfo> people) {
        if (people == null || people.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        // e.g. label L with people A B and C D gives "L A B, C D"; no people hides the view.
        StringBuilder text = new StringBuilder(getString(label)).append(' ');
        for (int i = 0; i < people.size(); i++)
            text.append(i > 0 ? ", " : "").append(people.get(i).getFirstName()).append(' ').append(people.get(i).getLastName());
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }
}
