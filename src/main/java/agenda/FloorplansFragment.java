/*
 * Lists floor plans, or the layers of the venue map when created with the map-layers flag, with a
 * title and picture on each row. onCreateView starts a background thread that takes the congress
 * database's read lock, looks up the congress's venue and loads one of the two sets for it. The
 * thread stores the result in a shared field and posts a message to a main-thread handler. The
 * handler installs an adapter that reads that same field, then replaces the progress bar with
 * either the list or the empty text.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import app.base.ImageLoader;
import database.DatabaseHelper;
import floorplans.Floorplan;
import locks.DatabaseLocks;
import model.VenueInfo;
import pl.bramevex.interspeech2022.R;
import venue.VenueQueries;

/**
 * The venue's floor plans (or, for the exhibition, the layers of the venue map), one row each with
 * its title and picture, read from the congress database on a background thread. The venue screen
 * opens it as its floor plans, the exhibition as its venue map, and the floor plan gallery hosts it.
 */
public class FloorplansFragment extends BaseFragment {

    private static final String MAP_LAYERS = "map_layers";

    private boolean mapLayers;
    private ArrayList<Floorplan> floorplans;
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;

    /** @param mapLayers true: the layers of the venue map; false: all floor plans of the venue */
    public static FloorplansFragment newInstance(boolean mapLayers) {
        FloorplansFragment fragment = new FloorplansFragment();
        Bundle args = new Bundle();
        args.putBoolean(MAP_LAYERS, mapLayers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the fragment falls back to listing all floor plans.
        mapLayers = getArguments() != null && getArguments().getBoolean(MAP_LAYERS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floorplans_view, container, false);
        listView = (ListView) view.findViewById(R.id.floorplans_list);
        progressBar = (ProgressBar) view.findViewById(R.id.floorplans_progress);
        emptyView = (TextView) view.findViewById(R.id.floorplans_empty);
        // Loading runs off the main thread. The view is returned at once with its progress bar
        // showing, and the handler fills it in later.
        new Thread(loadRunnable).start();
        return view;
    }

    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment is already detached when the thread runs, nothing is loaded and no
            // message is posted.
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            String dbName = congressInfo.getEntry().getDatabaseName();
            // The read lock is held across the venue lookup and the plan queries. This keeps them
            // from overlapping any holder of the write lock for the same database name.
            ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(dbName).readLock();
            lock.lock();
            DatabaseHelper helper = DatabaseHelper.getInstance(activity, dbName);
            SQLiteDatabase db = helper.getDatabase();
            ArrayList<Floorplan> loaded = null;
            VenueInfo venue = VenueQueries.loadVenue(activity, congressInfo.getEntry().getCongressId(), db);
            // If the congress has no venue, loaded stays null, and the handler shows that as the
            // empty text.
            if (venue != null) {
                // In map-layers mode, the venue's map layer is loaded first and the layers are
                // derived from it. Otherwise every floor plan of the venue is loaded.
                loaded = mapLayers ? VenueQueries.getMapLayers(VenueQueries.loadMapLayer(activity, venue.getId(), db))
                        : VenueQueries.loadVenues(activity, venue.getId(), db);
            }
            helper.close();
            lock.unlock();
            // This field is written on the loader thread. It is read on the main thread by the
            // handler and the adapter after the message arrives.
            floorplans = loaded;
            handler.sendEmptyMessage(1);
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Skips the update when the fragment is no longer attached to an activity.
            if (getActivity() == null || listView == null)
                return;
            // A fresh adapter is built on each message. It reads the floorplans field directly
            // rather than a copy, so it lists the latest load.
            listView.setAdapter(new FloorplanAdapter(getActivity()));
            progressBar.setVisibility(View.GONE);
            // Null and an empty list are treated the same way: the empty text is shown and the
            // list is hidden.
            boolean empty = floorplans == null || floorplans.isEmpty();
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * Adapter over the fragment's floorplans field. Row positions also serve as item ids.
     */
    private class FloorplanAdapter extends BaseAdapter {

        private final Context context;

        FloorplanAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return floorplans == null ? 0 : floorplans.size();
        }

        @Override
        public Object getItem(int position) {
            return floorplans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when there is no recycled view. Otherwise the recycled row's
            // title and picture are overwritten for the new position.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.floorplan_list_elem, parent, false);
            Floorplan floorplan = floorplans.get(position);
            ((TextView) convertView.findViewById(R.id.floorplan_title)).setText(floorplan.getTitle());
            ImageView image = (ImageView) convertView.findViewById(R.id.floorplan_image);
            Drawable picture = ImageLoader.loadDrawable(floorplan.getImage(), context);
            image.setImageDrawable(picture);
            // A null picture hides the image view, so the row shows only the title.
            image.setVisibility(picture == null ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
