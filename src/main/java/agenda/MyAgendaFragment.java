/*
 * Shows the user's agenda as a pager with one page per date that has saved sessions or events.
 * Each onResume or reloadAgenda starts a thread running loadRunnable. Under dataLock and a
 * database read lock, it removes outdated entries and collects sorted date strings that begin
 * yyyy-MM-dd. It also works out today's page and posts a copy of the list to handler. On the UI
 * thread, the handler installs that copy as pageDates, rebinds the pager and reports in a toast
 * how many sessions were removed. onStop saves the current page in the activity's intent so that
 * the next onResume can reopen it.
 */
package agenda;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import app.base.BaseFragment;
import app.base.DimensionUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import database.DatabaseHelper;
import locks.DatabaseLocks;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import queries.AgendaQueries;

public class MyAgendaFragment extends BaseFragment {

    /**
     * What the pager shows; set only in handleMessage, from a copy of eventDates.
     */
    private ArrayList<String> pageDates;
    /**
     * Working list built by loadRunnable under dataLock; it is kept sorted while merging so that
     * binarySearch gives correct answers.
     */
    private ArrayList<String> eventDates;

    private TimeZone timeZone;

    /**
     * Shared by all instances and set in onCreate; offsetMinutes keeps a half or quarter hour.
     */
    public static int offsetMinutes;
    public static int offsetHours;
    /**
     * Time zone offset in ms taken at the moment onCreate ran; the two fields above are derived
     * from it.
     */
    public static int offsetMillis;

    /**
     * Re-read from Preferences in onCreate, onResume and reloadAgenda, and passed to the date
     * queries.
     */
    private Boolean useLocalPrefs;

    /**
     * Page of today or of the next later date, from indexOfToday; -1 only when no dates were
     * loaded.
     */
    private int todayIndex;
    /**
     * Page to reopen: read from the intent in onResume, zero after reloadAgenda, and the pager's
     * current item in onStop.
     */
    private int selectedIndex;
    private Object dataLock = new Object();

    private PagerTabStrip pagerTabStrip;
    private FixedViewPager pager;

    private PagerAdapter pagerAdapter;
    private LinearLayout emptyContainer;
    private TextView emptyText;

    /**
     * Built without a Looper argument, so handleMessage runs on the looper of the thread that
     * creates the fragment.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Nothing is shown once the fragment has left its activity.
            if (msg.what == 1 && getActivity() != null) {
                // The pager gets the copy the load made under dataLock, so another load can change
                // eventDates without changing what the pager shows.
                pageDates = (ArrayList<String>) msg.obj;
                pagerAdapter.notifyDataSetChanged();

                if (pageDates != null) {
                    try {
                        pager.setAdapter(pagerAdapter);

                        // Today's page is chosen only when no page was saved; for example,
                        // todayIndex 3 with selectedIndex 0 opens page 3. A saved index past the
                        // end, such as 7 with five dates, is ignored.
                        if (todayIndex != 0 && selectedIndex == 0) {
                            pager.setCurrentItem(todayIndex, false);
                        }
                        else if (selectedIndex <= (pageDates.size() - 1)) {
                            pager.setCurrentItem(selectedIndex, false);
                        }

                        pagerAdapter.notifyDataSetChanged();
                        emptyText.setVisibility(View.GONE);
                        emptyContainer.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex) { }
                }
                else {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyContainer.setVisibility(View.GONE);
                }

                // arg1 carries the count from removeOutdated: 1 picks the singular string, and 3
                // shows "3 " followed by the plural string.
                if (msg.arg1 > 0) {
                    if (msg.arg1 == 1) {
                        Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_session), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_sessions), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

    };

    /**
     * Runs on its own thread; dataLock stops two loads from overlapping when reloadAgenda and onResume
     * start threads close together.
     */
    private Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (dataLock) {

                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                // Taken inside dataLock and released right after helper.close near the end of the
                // block.
                ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(state.getCongress().getDatabaseName()).readLock();
                lock.lock();

                DatabaseHelper helper = DatabaseHelper.getInstance(activity, state.getCongress().getDatabaseName());
                SQLiteDatabase db = helper.getDatabase();

                int congressId = state.getCongress().getCongressId();
                int userId = state.getUserId();
                // Outdated entries are removed before any dates are read, so removed sessions
                // produce no pages.
                int removedCount = AgendaQueries.removeOutdated(activity, db);
                eventDates = AgendaQueries.loadDates(activity, congressId, userId, db, offsetMinutes, useLocalPrefs);

                // Planner events, and today's events below, are merged only when this table exists
                // in the congress database.
                if (AgendaQueries.tableExists("planner_event", activity, db)) {

                    AgendaQueries.refreshEvents(activity, db);

                    ArrayList<String> eventList = AgendaQueries.loadEvents(activity, congressId, userId, db, offsetMinutes, useLocalPrefs);

                    // merge the dates, keeping the list sorted for the binary search
                    if (eventList != null && eventDates != null) {
                        for (String dateString : eventList) {
                            // A missing date gives a negative binarySearch result; it is added and
                            // the list is resorted at once, because the next search needs sorted
                            // input.
                            if (Collections.binarySearch(eventDates, dateString) < 0) {
                                eventDates.add(dateString);
                                Collections.sort(eventDates);
                            }
                        }
                    }
                    else if (eventList != null && eventDates == null) {
                        // With no session dates, the event list becomes the working list.
                        eventDates = eventList;
                    }

                    ArrayList<String> todayEvents = AgendaQueries.loadTodayEvents(activity, userId, state);

                    if (todayEvents != null && todayEvents.size() > 0) {
                        if (eventDates == null) {
                            eventDates = todayEvents;
                        }
                        else {
                            for (String dateString : todayEvents) {
                                if (Collections.binarySearch(eventDates, dateString) < 0) {
                                    eventDates.add(dateString);
                                    Collections.sort(eventDates);
                                }
                            }
                        }
                    }

                }

                // Computed while dataLock still guards eventDates.
                todayIndex = indexOfToday();
                helper.close();
                lock.unlock();
                // arg1 carries the removed count and obj the copied dates; what 1 is the only code
                // that handleMessage acts on.
                Message message = handler.obtainMessage();
                message.what = 1;
                message.arg1 = removedCount;
                message.obj = copyStrings(eventDates);
                handler.sendMessage(message);
            }
        }

    };

    /**
     * Returns null for null input; otherwise returns a new list of the same size and order, so
     * later changes to the source do not reach it.
     */
    private static ArrayList<String> copyStrings(ArrayList<String> list) {
        ArrayList<String> newList = null;

        if (list != null) {
            newList = new ArrayList<String>(list.size());
            for (String s : list) {
                newList.add(new String(s));
            }
        }

        return newList;
    }

    /**
     * Returns the index of today's date string if present, else the first date after now, else 0.
     * It returns -1 only when eventDates is null. For example, if today is missing and the dates
     * are past, past, future, the result is 2.
     */
    private int indexOfToday() {

        Date today = new GregorianCalendar().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = format.format(today);

        if (eventDates != null) {
            if (eventDates.contains(todayString)) {
                return eventDates.indexOf(todayString);
            } else {
                for (int i = 0; i < eventDates.size(); i++) {
                    try {
                        Date d = format.parse(eventDates.get(i));
                        if (d.after(today)) return i;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return 0;
            }
        }

        return -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.myagenda_pager_fragment_view, container, false);
        pager = (FixedViewPager) v.findViewById(R.id.pager);
        pager.setPageMargin((int) DimensionUtils.toPixels(5f, getActivity().getApplication()));
        pagerTabStrip = (PagerTabStrip) v.findViewById(R.id.pager_header);
        pagerTabStrip.setDrawFullUnderline(false);
        pagerTabStrip.setTabIndicatorColorResource(R.color.actionbar_accent);
        emptyText = (TextView) v.findViewById(R.id.myagendaemptytext);
        emptyContainer = (LinearLayout) v.findViewById(R.id.myagenda_pager_container);
        // The adapter from onCreate is reused, so a rebuilt view shows the current pageDates until
        // the next load arrives.
        pager.setAdapter(pagerAdapter);
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();

        useLocalPrefs = Preferences.isChangeTimeZone(getContext());

        if (!shouldSkipLoading()) {
            new Thread(loadRunnable).start();
        }

        // The saved page index is read back from the intent extra that onStop writes.
        selectedIndex = getActivity().getIntent().getIntExtra("myAgendaLastIndex", 0);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The intent outlives this fragment's view, so the index stored there is what onResume
        // reads back.
        selectedIndex = pager.getCurrentItem();
        getActivity().getIntent().putExtra("myAgendaLastIndex", selectedIndex);
    }

    public void reloadAgenda() {

        // This calls the base class onResume, not this class's, so no index is read from the
        // intent; selectedIndex 0 then lets the pager open on today's page.
        super.onResume();
        useLocalPrefs = Preferences.isChangeTimeZone(getContext());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        selectedIndex = 0;

        if (!shouldSkipLoading()) {
            new Thread(loadRunnable).start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        useLocalPrefs = Preferences.isChangeTimeZone(getContext());
        // Created here, before onCreateView runs, so the pager can be given it when the view is
        // built.
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        timeZone = TimeZone.getDefault();
        Date d = new Date();
        // For an offset of 5,400,000 ms (1 h 30 min), offsetHours is 1 and offsetMinutes is 90.
        offsetMillis = timeZone.getOffset(d.getTime());
        offsetHours = offsetMillis / (1000 * 60 * 60);
        offsetMinutes = offsetMillis / (1000 * 60);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * One MyAgendaDayFragment per entry of pageDates, titled with weekday, day and short month.
     */
    private class DayPagerAdapter extends FragmentStatePagerAdapter
    {
        SimpleDateFormat dayFormat;
        Calendar calendar;

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
            // A single Calendar is reused for every title; only year, month and day are set on it.
            calendar = Calendar.getInstance();
            dayFormat = new SimpleDateFormat("EEE d MMM");
        }

        @Override
        public int getCount() {
            return pageDates != null ? pageDates.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (pageDates != null) {
                // Reads fixed positions of a yyyy-MM-dd string; Calendar months are zero-based, so
                // "09" becomes 8.
                calendar.set(Calendar.YEAR, Integer.valueOf(pageDates.get(position).substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.valueOf(pageDates.get(position).substring(5, 7)) - 1);
                calendar.set(Calendar.DATE, Integer.valueOf(pageDates.get(position).substring(8, 10)));

                return dayFormat.format(calendar.getTime());
            }
            else {
                return "";
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged drop and recreate every page, so each day fragment is
            // rebuilt for the new dates.
            return POSITION_NONE;
        }

        @Override
        public MyAgendaDayFragment getItem(int position) {
            // Each page is given its index and its date string.
            return MyAgendaDayFragment.newInstance(position, pageDates.get(position));
        }

    }

}
