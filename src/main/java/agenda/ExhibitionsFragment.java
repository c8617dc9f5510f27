/*
 * Lists a conference's exhibitions, each with its upper-cased title, HTML description and images,
 * and shows a venue map button when the venue has map layers. A background runnable loads the
 * venue, checks its map layers and loads the exhibitions under the database's read lock. It then
 * passes the list to a main-thread handler, which stores it in exhibitions, binds the adapter and
 * reveals the list. Loading starts in onActivityCreated, and again in onResume when the static
 * dataChanged flag is set. The map button opens FloorplansFragment through the hosting
 * FragmentHost, or else as a fragment placed in the map frame.
 */
package agenda;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import app.base.BaseFragment;
import app.base.ImageLoader;
import app.base.ViewUtils;
import locks.DatabaseLocks;
import model.VenueInfo;
import database.DatabaseHelper;
import venue.VenueQueries;
import exhibitions.Exhibition;
import app.exhibition.ExhibitionLoader;
import pl.bramevex.interspeech2022.R;
import navigation.FragmentHost;

public class ExhibitionsFragment extends BaseFragment{
	
	/**
	 * Written on the loader thread and read by the handler once the message has arrived, together
	 * with hasMap.
	 */
	private VenueInfo venueInfo;
	private ProgressBar progressBar;
	private ListView exhibitionsList;
	
	private ArrayList<Exhibition> exhibitions;
	private ExhibitionsAdapter adapter;
	
	private FloorplansFragment mapFragment;
	private Handler handler;
	private final int initialValue = 1;
	private boolean hasMap;
	private Button mapButton;
	private Runnable loadRunnable;
	private OnClickListener mapClickListener;
	
	/**
	 * Static, so it is shared by every instance; setting it makes the next onResume reload, and it
	 * is cleared only when that reload actually starts.
	 */
	public static boolean dataChanged = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exhibitions_view, container, false);
		exhibitionsList = (ListView) view.findViewById(R.id.exhibitionslist);
		progressBar = (ProgressBar) view.findViewById(R.id.exhibitions_progress_large);
		mapButton = (Button) view.findViewById(R.id.exhibition_venue_map_button);
		
		ViewUtils.setSize(exhibitionsList, 1, 100);
		ViewUtils.setSize(progressBar, 2, 50);
		
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (dataChanged){
			if (!isLoading()){
				loading = true;
				new Thread(loadRunnable).start();
				dataChanged = false;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// First load once the activity exists; it is skipped if a load is already running.
		if (!isLoading()){
			loading = true;
			new Thread(loadRunnable).start();
		}
	}
	
	public ExhibitionsFragment() {
		
		this.mapClickListener = new OnClickListener(){

			@Override
			public void onClick(View v) {

				FragmentManager fragmentManager;
                        
				// View.findViewById searches the clicked view and its descendants. The child
				// fragment manager is used when that search finds no exhibition_info_fragment, and
				// the fragment's own manager otherwise.
				if (v.findViewById(R.id.exhibition_info_fragment) == null){
					fragmentManager = getChildFragmentManager();
				} else{
					fragmentManager = getFragmentManager();
				}

				FragmentActivity activity = getActivity();
				if (activity instanceof FragmentHost) {
					((FragmentHost) activity).showFragment(R.id.drawer_layout,
							FloorplansFragment.newInstance(true), 0, "Child");
				} else {
					// Reuses a map fragment already added under "retainedeif". Only when none
					// exists is a new one put into the map frame and added to the back stack as
					// "Child".
					mapFragment = (FloorplansFragment) fragmentManager.findFragmentByTag("retainedeif");
					                        	
					if (mapFragment == null){
						mapFragment = FloorplansFragment.newInstance(true);

						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.addToBackStack("Child");					
		                
						transaction.replace(R.id.exhibition_venue_map_frame, mapFragment, "retainedeif");
					
						transaction.commit();
					
						// Makes the commit take effect at once, so a second tap finds the fragment
						// by its tag instead of adding another.
						fragmentManager.executePendingTransactions();
					}
				}
			}
			
		};
		
		this.loadRunnable = new Runnable(){
    		@Override
    		public void run(){
    			FragmentActivity activity = getActivity();
    			// loading stays true while the work runs and drops to false when the fragment is
    			// detached, so a later load can still start.
    			loading = activity != null;
    			if (activity == null) return;
    			ReadLock lock = DatabaseLocks.forDatabase(congressInfo.getSettings().getDatabaseName()).readLock();
				lock.lock();
    			DatabaseHelper helper = DatabaseHelper.getInstance(activity, congressInfo.getSettings().getDatabaseName());
    			SQLiteDatabase db = helper.getDatabase();
				int congressId = congressInfo.getSettings().getCongressId();
				venueInfo = VenueQueries.loadVenue(activity, congressId, db);

				if (venueInfo != null){
					
						// hasMap becomes true only when the venue has a map layer and getMapLayers
						// returns a non-empty list.
						if (VenueQueries.loadMapLayer(activity, venueInfo.getId(), db) != null){
		    				ArrayList mapLayers = VenueQueries.getMapLayers(VenueQueries.loadMapLayer(activity, venueInfo.getId(), db));
		    				if (mapLayers != null && mapLayers.size() > 0) hasMap = true;
    				}
				}
				// The adapter's list is replaced on the main thread, by the handler.
				ArrayList<Exhibition> loaded = ExhibitionLoader.load(activity, congressId, db);
				
				helper.close();
				lock.unlock();
				
				// what 1 is the only code the handler acts on; the message carries the loaded
				// list.
				Message m = handler.obtainMessage();
				m.what = 1;
				m.obj = loaded;
				handler.sendMessage(m);
				loading = false;
    		}
    	};
		
		this.handler = new Handler(){
			@Override
			public void handleMessage(Message mess){
	        	if (mess.what == 1){
	        		exhibitions = (ArrayList<Exhibition>) mess.obj;
	        		// The map button is shown only when a venue was loaded and has map layers;
	        		// otherwise it keeps its visibility from the layout.
	        		if (venueInfo != null){
	        			if (hasMap){
	        				mapButton.setOnClickListener(mapClickListener);
	        				mapButton.setVisibility(View.VISIBLE);
	        			}
	        		} 
	        		// Binding the adapter again, then notifying it, makes the list redraw from the
	        		// new exhibitions.
	        		exhibitionsList.setAdapter(adapter);
	        	
	        		adapter.notifyDataSetChanged();
	        		
	        		progressBar.setVisibility(View.GONE);
		    		exhibitionsList.setVisibility(View.VISIBLE);
	        	}
	        }
	    };	
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		adapter = new ExhibitionsAdapter(getActivity());
	}
	
	private class ExhibitionsAdapter extends BaseAdapter {
    	
    	private Context context;
    	/**
    	 * Image height is 200 dp converted to pixels; at density 2.0, scaledSize is 400.
    	 */
    	float density;
    	float maxSize = 200;
    	int scaledSize;
        
     	private LayoutInflater inflater;
     	
        public ExhibitionsAdapter(Context context) {
        	this.context = context;
            inflater = LayoutInflater.from(context);
            density = this.context.getResources().getDisplayMetrics().density;
            scaledSize = Math.round(maxSize*density);
        }
        
    	@Override
        public int getCount() {
    		// Before the first load finishes, exhibitions is null and the list shows no rows.
    		if (exhibitions != null)
    			return exhibitions.size();
    		else 
    			return 0;
        }
     
        @Override
        public Object getItem(int position) {
            return exhibitions.get(position);
        }
     
        @Override
        public long getItemId(int position) {
            return position;
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
     
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.exhibition_descr_list_elem, parent, false);
        		
            }
        	
        	TextView exhibitionName = (TextView) convertView.findViewById(R.id.exhibition_name);
        	TextView exhibitionDescr = (TextView) convertView.findViewById(R.id.exhibition_descr);
        	LinearLayout imageLayout = (LinearLayout) convertView.findViewById(R.id.exhibition_linearlayout);
        	
        	Exhibition exhibition = exhibitions.get(position);
        	
        	// A missing title or description clears the text the reused row view held.
        	if (exhibition.getTitle() != null) exhibitionName.setText(exhibition.getTitle().toUpperCase());
        	else exhibitionName.setText("");
        	if (exhibition.getDescription() != null) exhibitionDescr.setText(Html.fromHtml(exhibition.getDescription()));
        	else exhibitionDescr.setText("");
        	
        	// Each image is added to the row's layout as a new view, after the images of the
        	// recycled row's earlier uses are removed.
        	imageLayout.removeAllViews();
        	if (exhibition.getImages() != null){
        		for (int imgCount = 0; imgCount < exhibition.getImages().size(); imgCount++){
        			// Images whose drawable loads as null are skipped. Each shown image is fitted
        			// and centred within a fixed height of scaledSize, with its width wrapping the
        			// content.
        			if (ImageLoader.loadDrawable(exhibition.getImages().get(imgCount).getUrl(), getActivity()) != null){
	        			ImageView imageView = new ImageView(getActivity());
	        			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, scaledSize, Gravity.CENTER));
	        			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

	        			imageView.setImageDrawable(ImageLoader.loadDrawable(exhibition.getImages().get(imgCount).getUrl(), getActivity()));
	        			imageLayout.addView(imageView);
        			}
        		}
        	}
        	
    		return convertView;
        }
    }
}
