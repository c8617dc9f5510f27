/*
 * Shows a conference's agenda as swipeable day pages with a title strip, plus a search box in the
 * action bar. A background Runnable takes a per-database read lock, loads the day strings
 * (yyyy-MM-dd) into dates and picks the page for today, then posts a message. The UI handler
 * copies dates into days, which the adapter reads, and picks the page to show. onStop saves the
 * current page in the activity's intent and onResume reads it back, so the next load lands on the
 * same day. The search box needs the live fragment for the current page, which the adapter tracks
 * by position.
 */
package agenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import app.base.Logger;
import app.base.DimensionUtils;
import congress.CongressItem;
import congress.CongressProvider;
import database.DatabaseHelper;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import schedule.AgendaDaysLoader;
import locks.DatabaseLocks;

public class AgendaDaysPagerFragment extends BaseFragment {
    private PagerAdapter adapter;
    private FixedViewPager pager;
    /**
     * Adapter-side copy of dates, replaced only on the UI handler, so the pages never read the
     * list the load thread reassigns.
     */
    private ArrayList<String> days;
    private PagerTabStrip pagerHeader;
    /**
     * Written by the load thread while it holds dataLock.
     */
    private ArrayList<String> dates;
    private Object dataLock = new Object();
    private SearchView searchView;

    private int currentPage;
    private int initialPage;
    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment, which is
     * where the pager changes below run.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // A null dates yields a null days, which getCount turns into zero pages.
                    days = copyList(dates);
                    adapter.notifyDataSetChanged();
                    // first load jumps to today's page, otherwise the saved page is restored
                    if (initialPage != 0 && currentPage == 0) {
                        pager.setCurrentItem(initialPage, false);
                        break;
                    }
                    if (days != null && currentPage <= days.size() - 1) {
                        pager.setCurrentItem(currentPage, false);
                    }
                    break;
            }
        }
    };

    /**
     * Returns null for a null list, otherwise a new list with a new String for each element.
     */
    private static ArrayList<String> copyList(ArrayList<String> list) {
        ArrayList<String> newList = null;
        if (list != null) {
            newList = new ArrayList<String>(list.size());
            for (String s : list) {
                newList.add(new String(s));
            }
        }
        return newList;
    }

    private Boolean useLocalPrefs;

    /**
     * The load thread's job, started from onResume or reloadData. dataLock keeps two overlapping
     * runs from loading at the same time.
     */
    private Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            synchronized (dataLock) {
                Context context = getActivity();
                // A detached fragment stops here without posting, so the pager keeps its old
                // pages.
                if (context == null)
                    return;

                context = context.getApplicationContext();

                // Read lock shared per database name, so loads can run alongside other readers of
                // the same database. The helper is closed before the lock is released.
                ReentrantReadWriteLock l = DatabaseLocks.get(host.getCongress().getDatabaseName());
                ReentrantReadWriteLock.ReadLock lock = l.readLock();
                lock.lock();
                DatabaseHelper helper = DatabaseHelper.getInstance(context, host.getCongress().getDatabaseName());
                SQLiteDatabase database = helper.getWritableDatabase();

                ArrayList<CongressItem> congressNames = CongressProvider.getCongressList(context, host.getCongressSource());
                // With an empty or null congress list, dates and initialPage keep their old
                // values, but the message below is still sent and republishes them.
                if (congressNames != null && congressNames.size() > 0) {
                    int congressId = host.getCongress().getId();
                    dates = AgendaDaysLoader.loadDays(context, congressId, congressNames, database, offsetMinutes, useLocalPrefs);
                    initialPage = todayPosition = findTodayIndex();
                }
                helper.close();
                lock.unlock();

                Message m = uiHandler.obtainMessage();
                m.what = 1;
                uiHandler.sendMessage(m);
            }
        }
    };

    private int todayPosition;

    /**
     * Returns the index of today's date string if present. Otherwise it returns the first day
     * whose midnight falls after the current moment, or 0 when every day is past. It returns -1
     * when dates is null. Example: with days for yesterday and tomorrow, index 0 parses to a
     * midnight before now and index 1 to one after, so the result is 1.
     */
    private int findTodayIndex() {
        Date d = new GregorianCalendar().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String today = format.format(d);
        if (dates != null) {
            if (dates.contains(today)) {
                return dates.indexOf(today);
            } else {
                // first date after today
                for (int i = 0; i < dates.size(); i++) {
                    try {
                        Date current = format.parse(dates.get(i));
                        if (current.after(d)) {
                            return i;
                        }
                    } catch (ParseException e) {
                        // An entry that fails to parse is skipped and the loop moves on to the
                        // next day.
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                // no date after today found, select the first one
                return 0;
            }
        }
        return -1;
    }

    private TimeZone timeZone;
    /**
     * Time zone offset of the default zone at the moment onCreate ran, including any daylight
     * saving shift. It is static, so it is shared by all instances. Example: 7200000 ms gives
     * offsetMinutes 120, which is passed to the day loader.
     */
    public static boolean reloadNeeded;

    public static int offsetMillis;
    public static int offsetMinutes;
    /**
     * The fragments map holds only the pages that currently exist: instantiateItem adds each page
     * and destroyItem removes it, so getCachedFragment returns null for a page that has been
     * dropped.
     */
    private class DayPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        Calendar calendar = Calendar.getInstance();
        /**
         * calendar and dayFormat are reused on every title call, so the titles must be built on
         * one thread.
         */
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM");
        SparseArray<AgendaDayFragment> fragments = new SparseArray<>();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return days == null ? 0 : days.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (days != null) {
                // Reads fixed character positions of yyyy-MM-dd. The month is reduced by one
                // because Calendar months start at 0. Example: a day at index 1 with month "09"
                // sets MONTH to 8.
                calendar.set(Calendar.YEAR, Integer.valueOf(days.get(position).substring(0, 4)));
                calendar.set(Calendar.MONTH, Integer.valueOf(days.get(position).substring(5, 7)) - 1);
                calendar.set(Calendar.DAY_OF_MONTH,
                        Integer.valueOf(days.get(position).substring(8, 10)));
                return dayFormat.format(calendar.getTime());
            }
            return "";
        }

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AgendaDayFragment getItem(int position) {
            return AgendaDayFragment.newInstance(position, days.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        public AgendaDayFragment getCachedFragment(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AgendaDayFragment fragment =
                    (AgendaDayFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is added only when the current page's fragment already exists. A menu
        // built before the pages load has no search box.
        if (adapter != null) {
            if (pager != null) {
                final DayPagerAdapter dayAdapter = (DayPagerAdapter) adapter;
                final AgendaDayFragment dayFragment =
                        dayAdapter.getCachedFragment(pager.getCurrentItem());
                if (dayFragment != null) {
                    inflater.inflate(R.menu.search_within_fragment, menu);
                    MenuItem searchItem = menu.findItem(R.id.menu_filter_agenda);
                    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                    searchView.setQueryHint(getActivity().getString(R.string.search_hint));

                    SearchView.OnQueryTextListener eventSearchHandler = new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Typing is consumed and does nothing; only a submitted query acts.
                            return true;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // A query of three or more characters opens the search screen. If the
                            // host is the agenda activity, that activity is finished after the
                            // search is started, so Back skips the agenda. Shorter queries show
                            // the hint as a toast.
                            if (query != null && query.length() >= 3) {
                                final Intent searchIntent =
                                        new Intent(getActivity(),
                                                SearchSherlockFragmentActivity.class);
                                searchIntent.putExtra("textToSearch", query);
                                searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                                Activity activity = null;
                                if (getActivity() instanceof AgendaSherlockFragmentActivity) {
                                    activity = getActivity();
                                }

                                startActivity(searchIntent);

                                if (activity != null) {
                                    try {
                                        activity.finish();
                                    } catch (Exception e) {
                                        Logger.warn("AgendaDaysPagerFragment", "Activity could not be finished or already finished!");
                                    }
                                }
                            } else if (query != null && query.length() < 3) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
                            }

                            return true;
                        }
                    };

                    MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_filter_agenda),
                            new MenuItemCompat.OnActionExpandListener() {
                                @Override
                                public boolean onMenuItemActionCollapse(MenuItem item) {
                                    // Notifies the fragment captured when the menu was built,
                                    // which may differ from the page now showing.
                                    dayFragment.onSearchCollapsed();
                                    return true; // Return true to collapse action view
                                }

                                @Override
                                public boolean onMenuItemActionExpand(MenuItem item) {
                                    return true; // Return true to expand action view
                                }
                            });

                    searchView.setOnQueryTextListener(eventSearchHandler);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agenda_days_pager_fragment_view, container, false);

        setHasOptionsMenu(true);
        pager = (FixedViewPager) v.findViewById(R.id.pager);
        // 5 dp converted to pixels for the current display's density.
        int marginPixels = (int) DimensionUtils.dpToPx(5.0F, getActivity().getApplication());
        pager.setPageMargin(marginPixels);
        pagerHeader = (PagerTabStrip) v.findViewById(R.id.pager_header);
        pagerHeader.setDrawFullUnderline(false);
        pagerHeader.setTabIndicatorColorResource(R.color.actionbar_accent);
        // The adapter already exists because onCreate creates it before the view is built.
        pager.setAdapter(adapter);
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read before the load thread starts, so the loader uses the current time zone preference.
        useLocalPrefs = Preferences.isChangeTimeZone(getContext());
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.getSupportActionBar().setDisplayShowTitleEnabled(true);
        // isDataLoaded comes from the base class, and the load is skipped when it reports true.
        if (!isDataLoaded()) {
            new Thread(loadTask).start();
        }

        // Reads the page saved by onStop (0 when none was saved).
        currentPage = getActivity().getIntent().getIntExtra("daysLastIndex", 0);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved in the activity's intent, so a later onResume on the same activity restores it.
        currentPage = pager.getCurrentItem();
        getActivity().getIntent().putExtra("daysLastIndex", currentPage);
    }

    /**
     * Like onResume, but clears the saved page, so the next load jumps to today's page when that
     * page is not the first.
     */
    public void reloadData() {
        super.onResume();
        useLocalPrefs = Preferences.isChangeTimeZone(getContext());
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.getSupportActionBar().setDisplayShowTitleEnabled(true);
        currentPage = 0;
        if (!isDataLoaded()) {
            new Thread(loadTask).start();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useLocalPrefs = Preferences.isChangeTimeZone(getContext());

        adapter = new DayPagerAdapter(getChildFragmentManager());
        timeZone = TimeZone.getDefault();
        Date date = new Date();
        // getOffset at the current instant includes daylight saving, so the value can differ
        // across the year.
        offsetMillis = timeZone.getOffset(date.getTime());
        offsetMinutes = offsetMillis / 60000;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
