/*
 * Builds one section per congress filter, each with a label, progress view and grid of congress
 * cards, and fills each section from its own background thread. Offline filters list the
 * congresses stored on the device, newest start first; others download JSON from the filter's path
 * on the master servers. A load counter discards results that arrive after a newer load or after
 * the view was destroyed. Tapping a card opens a stored congress at once by saving it as current
 * and relaunching the app, or installs it in the background first; messages appear as a snackbar.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import app.update.CongressDownloader;
import base.BusProvider;
import events.RefreshCongressesEvent;
import events.StartMainAppEvent;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import model.CongressFilter;
import network.NetworkUtils;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.CongressesSeeAll;

/**
 * Lists the congresses of one or more filters, one section each: a filter's congresses come from
 * its path on the congress server, or, for the offline filter, are those downloaded to the device.
 * Tapping a downloaded congress opens it; tapping another downloads and installs it first. Reloads
 * on RefreshCongressesEvent and tells its host (a Listener) whether each list has content.
 */
public class CongressListFragment extends Fragment {

    /**
     * Implemented by the hosting activity; every finished section calls one of the first two
     * methods with the fragment's tag, so a fragment with several filters may report both.
     */
    public interface Listener {
        void onContentAvailable(String tag);

        void onContentEmpty(String tag);

        /** The view messages are shown above, or null. */
        View getAnchorView();
    }

    /**
     * All configuration lives in the arguments Bundle, including filters swapped in by setFilter,
     * so it survives re-creation of the fragment.
     */
    private static final String ARG_TAG = "tag";
    private static final String ARG_FILTERS = "filters";
    private static final String ARG_COLUMNS = "columns";
    private static final String ARG_LANDSCAPE_COLUMNS = "landscape_columns";
    private static final String ARG_PREVIEW = "preview";
    /** How many congresses a preview list shows per filter before its "See all" button. */
    private static final int PREVIEW_SIZE = 3;

    /**
     * Delivers each section's result to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Day-only format with a fixed locale, so the digits do not depend on the device language.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private LinearLayout sections;
    /** Counts the loads, so that the results of a load replaced by a newer one are dropped. */
    private int loads;

    /** A preview in one column: a few congresses per filter and a "See all" button for the rest. */
    public static CongressListFragment newInstance(String tag, CongressFilter[] filters) {
        return create(tag, filters, 1, 1, true);
    }

    /** All congresses of the filters, in a grid of the given columns in portrait and landscape. */
    public static CongressListFragment newCustomInstance(String tag, CongressFilter[] filters, int columns,
                                                         int landscapeColumns) {
        return create(tag, filters, columns, landscapeColumns, false);
    }

    private static CongressListFragment create(String tag, CongressFilter[] filters, int columns,
                                               int landscapeColumns, boolean preview) {
        Bundle args = new Bundle();
        args.putString(ARG_TAG, tag);
        args.putParcelableArray(ARG_FILTERS, filters);
        args.putInt(ARG_COLUMNS, columns);
        args.putInt(ARG_LANDSCAPE_COLUMNS, landscapeColumns);
        args.putBoolean(ARG_PREVIEW, preview);
        CongressListFragment fragment = new CongressListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows this filter's congresses instead of the current filters'. */
    public void setFilter(CongressFilter filter) {
        // Written into the arguments so the new filter also holds after re-creation; loads at once
        // only while the view exists, otherwise onViewCreated will.
        requireArguments().putParcelableArray(ARG_FILTERS, new CongressFilter[]{filter});
        if (sections != null)
            load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.congress_list_fragment, container, false);
        sections = (LinearLayout) view.findViewById(R.id.congress_list_sections);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refresh events reach this fragment only between onStart and onStop.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing sections stops refresh events and setFilter from loading into a destroyed view.
        sections = null;
        // Bumping the counter makes every pending worker result fail its load == loads check.
        loads++;
    }

    @Subscribe
    public void onRefreshCongresses(RefreshCongressesEvent event) {
        if (sections != null)
            load();
    }

    private CongressFilter[] getFilters() {
        Parcelable[] filters = requireArguments().getParcelableArray(ARG_FILTERS);
        // The Bundle hands back Parcelable[]; copying into a CongressFilter[] gives a typed array
        // that a plain cast could not.
        return Arrays.copyOf(filters, filters.length, CongressFilter[].class);
    }

    private void load() {
        // Each load takes a new number and a worker's result is shown only while it is still the
        // latest, e.g. a refresh during load 3 starts load 4 and load 3's posts are ignored.
        final int load = ++loads;
        final Context context = requireContext().getApplicationContext();
        // Connectivity is checked once for the whole load and passed to every worker.
        final boolean online = NetworkUtils.isOnline(context);
        boolean needsServer = false;
        // Old sections are removed at once; their threads may still finish, but their results fail
        // the counter check.
        sections.removeAllViews();
        for (final CongressFilter filter : getFilters()) {
            final View section = getLayoutInflater().inflate(R.layout.congress_list_section, sections, false);
            ((TextView) section.findViewById(R.id.congress_list_label)).setText(filter.getLabel());
            sections.addView(section);
            // Any filter that is not offline makes the load depend on the network.
            needsServer |= !filter.isOffline();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<CongressEntry> congresses = fetch(context, filter, online);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loads)
                                show(section, filter, congresses);
                        }
                    });
                }
            }).start();
        }
        // One message for the whole load, not one per filter.
        if (needsServer && !online)
            showMessage(getString(R.string.download_no_internet_conn));
    }

    /** A filter's congresses, or null when the server could not be asked. Blocks. */
    private static List<CongressEntry> fetch(Context context, CongressFilter filter, boolean online) {
        if (filter.isOffline()) {
            List<CongressEntry> congresses = new ArrayList<CongressEntry>(CongressPrefs.getCongresses(context).values());
            // Sorted by start date, newest first; a missing date counts as 0, so those congresses
            // come last.
            Collections.sort(congresses, (a, b) -> Long.compare(time(b.getStartDate()), time(a.getStartDate())));
            return congresses;
        }
        // Without a connection the filter's section is shown as empty.
        if (!online)
            return null;
        String json = NetworkUtils.downloadString(filter.getPath(),
                context.getResources().getStringArray(R.array.master_servers), null);
        // A null download result is passed on as null, which show() treats like an empty list.
        return json == null ? null : CongressEntry.listFromJson(json);
    }

    private static long time(Date date) {
        return date == null ? 0 : date.getTime();
    }

    private void show(View section, CongressFilter filter, List<CongressEntry> congresses) {
        section.findViewById(R.id.congress_list_progress).setVisibility(View.GONE);
        // The host activity is optional; without a Listener nothing is reported.
        Listener listener = getActivity() instanceof Listener ? (Listener) getActivity() : null;
        String tag = requireArguments().getString(ARG_TAG);
        // Both a failed fetch and an empty list show the section's empty view and report the tag
        // as empty.
        if (congresses == null || congresses.isEmpty()) {
            section.findViewById(R.id.congress_list_empty).setVisibility(View.VISIBLE);
            if (listener != null)
                listener.onContentEmpty(tag);
            return;
        }
        Bundle args = requireArguments();
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        GridLayout grid = (GridLayout) section.findViewById(R.id.congress_list_grid);
        // Columns come from the argument for the current orientation, at least 1; a preview was
        // created with 1 for both.
        grid.setColumnCount(Math.max(1, args.getInt(landscape ? ARG_LANDSCAPE_COLUMNS : ARG_COLUMNS)));
        // Read once per section to mark which listed congresses are already stored.
        Hashtable<Integer, CongressEntry> installed = CongressPrefs.getCongresses(requireContext());
        boolean preview = args.getBoolean(ARG_PREVIEW);
        // A preview shows at most PREVIEW_SIZE, e.g. 7 congresses show 3 plus the See all button;
        // a full list shows every congress.
        int shown = preview ? Math.min(PREVIEW_SIZE, congresses.size()) : congresses.size();
        for (int i = 0; i < shown; i++) {
            // A column spec with weight 1 and a width of 0 make the cells of a row share its width
            // equally.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            grid.addView(itemView(grid, congresses.get(i), installed.containsKey(congresses.get(i).getId())), params);
        }
        if (shown < congresses.size()) {
            View seeAll = section.findViewById(R.id.congress_list_see_all);
            seeAll.setVisibility(View.VISIBLE);
            // See all opens a separate screen limited to this section's filter.
            seeAll.setOnClickListener(v -> startActivity(new Intent(requireContext(), CongressesSeeAll.class)
                    .putExtra("filters", new CongressFilter[]{filter})));
        }
        if (listener != null)
            listener.onContentAvailable(tag);
    }

    private View itemView(ViewGroup parent, final CongressEntry congress, boolean downloaded) {
        View item = getLayoutInflater().inflate(R.layout.congress_list_item, parent, false);
        ((TextView) item.findViewById(R.id.congress_item_title)).setText(title(congress));
        // e.g. "2022-09-18 – 2022-09-22"; without a start only " – end" remains, without an end
        // only the start.
        String dates = (congress.getStartDate() == null ? "" : dayFormat.format(congress.getStartDate()))
                + (congress.getEndDate() == null ? "" : " – " + dayFormat.format(congress.getEndDate()));
        ((TextView) item.findViewById(R.id.congress_item_dates)).setText(dates);
        // The state view marks congresses already on the device.
        item.findViewById(R.id.congress_item_state).setVisibility(downloaded ? View.VISIBLE : View.GONE);
        item.setOnClickListener(v -> onCongressTapped(congress));
        return item;
    }

    private static String title(CongressEntry congress) {
        // Falls back to the name when there is no title.
        return congress.getTitle() != null ? congress.getTitle() : congress.getName();
    }

    private void onCongressTapped(final CongressEntry congress) {
        final Context context = requireContext().getApplicationContext();
        // Looked up by id in the stored congresses; when found, the stored entry rather than the
        // listed one is opened.
        CongressEntry installed = CongressPrefs.getCongresses(context).get(congress.getId());
        if (installed != null) {
            openCongress(context, installed);
            return;
        }
        // Offline: only a message is shown and nothing is started.
        if (!NetworkUtils.isOnline(context)) {
            showMessage(getString(R.string.download_no_internet_conn));
            return;
        }
        showMessage(getString(R.string.congress_downloading, title(congress)));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this worker thread; only an IOException is turned into a failure
                    // message.
                    CongressDownloader.getInstance().install(context, congress);
                    handler.post(() -> {
                        // Results are acted on only while the fragment is still added to its
                        // activity.
                        if (isAdded())
                            openCongress(context, congress);
                    });
                } catch (IOException e) {
                    handler.post(() -> {
                        if (isAdded())
                            showMessage(getString(R.string.congress_download_failed, title(congress)));
                    });
                }
            }
        }).start();
    }

    /**
     * Makes a downloaded congress the current one and restarts the app from its start screen, which
     * opens the current congress (and asks its keyword first if it is private); the congress screens
     * finish on StartMainAppEvent.
     */
    private static void openCongress(Context context, CongressEntry congress) {
        // The saved info is kept only when it already belongs to this congress; otherwise a fresh
        // CongressInfo holding just the id is filled in, so another congress's settings are not
        // carried over.
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        if (info.getCongressId() != congress.getId()) {
            info = new CongressInfo();
            info.setCongressId(congress.getId());
        }
        info.setCongress(congress);
        info.setDownloaded(true);
        CongressPrefs.saveCongressInfo(context, info);
        Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK with CLEAR_TASK replaces the whole task, so the app restarts from its start
        // screen.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(start);
        BusProvider.getBus().post(new StartMainAppEvent());
    }

    private void showMessage(String text) {
        View view = getView();
        // Without a view, e.g. after onDestroyView, no message is shown.
        if (view == null)
            return;
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View anchor = getActivity() instanceof Listener ? ((Listener) getActivity()).getAnchorView() : null;
        // Anchoring places the snackbar above the host's view instead of over it.
        if (anchor != null)
            snackbar.setAnchorView(anchor);
        snackbar.show();
    }
}
