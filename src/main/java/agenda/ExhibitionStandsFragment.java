/*
 * Shows a conference's exhibition stands as an expandable list in which every group is expanded,
 * with a checkbox on each stand that adds it to or removes it from the agenda through
 * AgendaQueries. Full loads and searches run on new threads under the database's read lock. Each
 * sends its list of groups as a message with what 1 to a main-thread handler, which puts the list
 * in standGroups for the adapter to read and reselects a saved position if one fits. Search terms
 * arrive as "search_stand" broadcasts to a receiver registered in onAttach and unregistered in
 * onDetach, and "search_cancelled" triggers a full reload. A tap on a stand records the first
 * visible row's group and child position, which onSaveInstanceState also keeps, so the list can
 * return to that spot later.
 */
package agenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import app.base.BaseFragment;
import app.base.DimensionUtils;
import app.base.ImageLoader;
import app.base.MainDrawerActivity;
import compat.ContextCompat;
import stands.StandGroup;
import stands.StandListItem;
import stands.StandLoader;
import locks.DatabaseLocks;
import database.DatabaseHelper;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import queries.AgendaQueries;
import navigation.FragmentHost;

public class ExhibitionStandsFragment extends BaseFragment {
	
	/**
	 * Both runnables are built in the constructor and always started on a new Thread, never run on
	 * the main thread.
	 */
	private Runnable loadAllRunnable;
	private Runnable searchRunnable;
	
	private ExpandableListView standsList;
	private StandsAdapter adapter;
	/**
	 * Only the handler assigns this, on the main thread, and the adapter reads it; it is null
	 * until the first message arrives, and getGroupCount reports 0 until then.
	 */
	private ArrayList<StandGroup> standGroups;
	private final  int initialValue = 1;
	/**
	 * Request code used when launching the search categories screen.
	 */
	private int searchRequestCode = 1;
	
	/**
	 * Group and child of the first visible row, recorded on a child click and saved in the
	 * instance state; -1 means nothing to restore. The handler reselects them after a load only
	 * when both fit the new data, and only then resets both to -1.
	 */
	private int groupPosition = -1;
	private int childPosition = -1;
	
	private Button showAllButton;
	private ProgressBar standsProgress;
	
	/**
	 * Set in onStop and when saved positions are restored, so the next onResume reloads. If a
	 * search broadcast arrives while the fragment is stopped, the receiver clears it so that
	 * onResume does not replace the search results with a full load.
	 */
	private boolean resumePending = false;
	private Button searchButton;
	private StandSearchReceiver searchReceiver = null;
	/**
	 * Guards registration in onAttach and unregistration in onDetach so that neither happens twice
	 * in a row.
	 */
	private Boolean receiverRegistered = false;
	/**
	 * Terms from the last "search_stand" broadcast; any may be null, and when all three are null
	 * searchRunnable reshows the current groups without a query.
	 */
	private String searchStandName;
	private String searchStandNo;
	private String searchInstitutionName;
	
	/**
	 * Records the stand for the current congress key; the checkbox listener changes the item's
	 * added state only when this returns true.
	 */
	private boolean addStand(int standId) {
		return AgendaQueries.addStand(congressInfo.getKey(), standId, getActivity().getApplicationContext());
	}
	
	private boolean removeStand(int standId){
		return AgendaQueries.removeStand(congressInfo.getKey(), standId, getActivity().getApplicationContext());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stands_view, container, false);
		standsList = (ExpandableListView) view.findViewById(R.id.standslist);
		
		showAllButton = (Button)view.findViewById(R.id.exhibition_stands_show_all);
		// Starts a full load unless one is already running; a tap during a load does nothing.
		showAllButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				if (!isLoading()){
					loading = true;
					new Thread(loadAllRunnable).start();
				}
			}
		});
		
		standsProgress = (ProgressBar)view.findViewById(R.id.stands_progress_large);
		searchButton = (Button)view.findViewById(R.id.exhibition_search_button);
		searchButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(ExhibitionStandsFragment.this.getActivity(), ExhibitionSearchCategories.class);
				intent.putExtra(MainDrawerActivity.congressKeyExtra, congressInfo.getKey());
				startActivityForResult(intent, searchRequestCode);
			}
		});

		// On first creation, with no saved position, this starts the load. With a restored
		// position, onCreate has set resumePending, so onResume starts it instead.
		if (groupPosition < 0 && childPosition < 0){
			if (!isLoading()){
				loading = true;
				new Thread(loadAllRunnable).start();
			}
		}
				
		
        return view;
    }
    
    @Override
    public void onDetach(){
		
		// Unregisters from the activity it was registered on in onAttach; the flag is cleared so a
		// later detach does not unregister again.
		if (receiverRegistered){
			getActivity().unregisterReceiver(searchReceiver);
			receiverRegistered = false;
		}
		super.onDetach();		
	}
    
    /**
     * Used when a search is cancelled. It shows the list at once, which still holds the groups it
     * had, and reloads all stands in the background unless a load is already running.
     */
    public void refreshStands(){
		
		standsProgress.setVisibility(View.GONE);
		standsList.setVisibility(View.VISIBLE);
		
		if (!isLoading()){
			loading = true;
			new Thread(loadAllRunnable).start();			
		}
	}
    
    @Override
    public void onResume(){
    	super.onResume();
    	// After onStop or a restored state, the progress bar replaces the list while reloading.
    	// resumePending is cleared only when a load actually starts, so if a load is already
    	// running it stays set for the next resume.
    	if (resumePending){
    		standsProgress.setVisibility(View.VISIBLE);
    		standsList.setVisibility(View.GONE);
    		if (!isLoading()){
    			loading = true;
    			new Thread(loadAllRunnable).start();
    			resumePending = false;
    		}
    	}
    }
    
    @Override
	public void onSaveInstanceState(Bundle saveState)
	{
		// These keys are the ones onCreate reads back.
		saveState.putInt("groupPosition", groupPosition);
		saveState.putInt("childPosition", childPosition);
		super.onSaveInstanceState(saveState);
	}
	
	@Override
	public void onStop(){
		// Marks the shown data as possibly stale, for the next onResume.
		resumePending = true;
		super.onStop();
	}
    
    @Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Registered through ContextCompat with RECEIVER_NOT_EXPORTED, so broadcasts from other
		// apps do not reach it.
		searchReceiver = new StandSearchReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("search_stand");
		intentFilter.addAction("search_cancelled");

		if (!receiverRegistered){
			ContextCompat.registerReceiver(getActivity(), searchReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			receiverRegistered = true;
		}
		
	}
	
	protected class StandSearchReceiver extends BroadcastReceiver{
		
		public void onReceive(Context context, Intent intent) {
			// "search_stand" carries the three optional terms as string extras. The list is hidden
			// behind the progress bar and the search runs on a new thread, while
			// "search_cancelled" falls back to a full reload.
			if (intent.getAction().equals("search_stand")){
				
				searchStandName = intent.getStringExtra("standName");
				searchStandNo = intent.getStringExtra("standNo");
				searchInstitutionName = intent.getStringExtra("institutionName");
				
				standsList.setVisibility(View.GONE);
				standsProgress.setVisibility(View.VISIBLE);
				resumePending = false;
				new Thread(searchRunnable).start();
				
			}
			else if (intent.getAction().equals("search_cancelled")){
				refreshStands();
			}
		}
	}
    
    public ExhibitionStandsFragment() {
    	    	
        // Opens StandDetailFragment for the tapped stand and its group key when the activity is a
        // FragmentHost. It then records the first visible row, not the tapped one, so that coming
        // back restores the scroll. Example: if the top row on screen is child 3 of group 1, the
        // fields become 1 and 3. If the top row is a group header, the child is -1, and the
        // handler never reselects it because it needs childPosition >= 0.
        childClickListener = new OnChildClickListener(){
        	
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				int standId = adapter.getStandId(groupPosition, childPosition);
				int groupId = adapter.getGroupKey(groupPosition);
				
				
				FragmentActivity activity = getActivity();
				if (activity instanceof FragmentHost){
				    ((FragmentHost)activity).showFragment(R.id.exhibition_stands_fragment, StandDetailFragment.newInstance(standId, groupId), 0, "Child");
				}
				
				long packedPos = standsList.getExpandableListPosition(standsList.getFirstVisiblePosition());
				ExhibitionStandsFragment.this.groupPosition = ExpandableListView.getPackedPositionGroup(packedPos);
				ExhibitionStandsFragment.this.childPosition = ExpandableListView.getPackedPositionChild(packedPos);
				
				// Returns false, reporting the click as not handled by this listener.
				return false;
			}
        	
        };
        
        	loadAllRunnable = new Runnable(){

				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					// loading stays true while the work runs; if the fragment is detached it drops
					// to false so that later loads are not blocked.
					loading = activity != null;
					if (activity == null) return;
					// The read lock for this database name is held while the helper is opened,
					// queried and closed, so loads can run alongside other readers but not while
					// the write lock is held.
					ReadLock lock = DatabaseLocks.forDatabase(congressInfo.getSettings().getDatabaseName()).readLock();
					lock.lock();
					DatabaseHelper helper = DatabaseHelper.getInstance(activity, congressInfo.getSettings().getDatabaseName());
					SQLiteDatabase db = helper.getDatabase();
					int congressId = congressInfo.getSettings().getCongressId();
					// The new list goes to the main thread with the message; handleMessage puts it
					// in standGroups, which the adapter reads, and then tells the list.
					ArrayList<StandGroup> groups = StandLoader.load(activity, congressId, db, congressInfo.getKey());
					helper.close();
					lock.unlock();
					
					// what 1 is the only code the handler acts on. loading is cleared after
					// sending, so the handler may run before or after the flag drops.
					Message mess = handler.obtainMessage();
					mess.what = 1;
					mess.obj = groups;
					handler.sendMessage(mess);
					loading = false;
				}
        		
        	};
        	
        	searchRunnable = new Runnable(){

				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					if (activity == null) return;
					
					// Starts from the groups already shown, so with no search terms the message
					// sends back the current list and the handler just redraws it.
					ArrayList<StandGroup> groups = standGroups;
					if (!(searchStandName == null && searchStandNo == null && searchInstitutionName == null)){
						ReadLock lock = DatabaseLocks.forDatabase(congressInfo.getSettings().getDatabaseName()).readLock();
						lock.lock();
						DatabaseHelper helper = DatabaseHelper.getInstance(activity, congressInfo.getSettings().getDatabaseName());
						SQLiteDatabase db = helper.getDatabase();
						int congressId = congressInfo.getSettings().getCongressId();
						groups = StandLoader.loadSearch(activity, congressId, searchStandName, searchStandNo, searchInstitutionName, db, congressInfo.getKey());
						helper.close();
						lock.unlock();
					}
					
					Message mess = handler.obtainMessage();
					mess.what = 1;
					mess.obj = groups;
					handler.sendMessage(mess);
				}
        		
        	};
        
        // Runs on the main thread; message 1 means a load or search finished, and it carries the
        // groups to show.
        handler = new Handler(){
			public void handleMessage(Message mess){
				if (mess.what == 1){
					// Setting the adapter again on each message rebuilds the list, so every group
					// is expanded afterwards. If the saved position does not fit, it is kept for a
					// later load; for example, groupPosition 2 with only groups 0 and 1 is skipped
					// and stays 2.
					standGroups = (ArrayList<StandGroup>) mess.obj;
					
					standsList.setAdapter(adapter);
					for (int i = 0; i<adapter.getGroupCount(); i++){
						standsList.expandGroup(i);
					}
					if (standsList != null){
						if (groupPosition < standsList.getExpandableListAdapter().getGroupCount() && groupPosition >= 0
								&& childPosition < standsList.getExpandableListAdapter().getChildrenCount(groupPosition) && childPosition >= 0){
							standsList.setSelectedGroup(groupPosition);
							standsList.setSelectedChild(groupPosition, childPosition, true);
							groupPosition = -1;
							childPosition = -1;
						}
					}
					
					adapter.notifyDataSetChanged();
					// The click listener is attached only once data is shown, so each tap maps to
					// a stand in the current standGroups.
					standsList.setOnChildClickListener(childClickListener);
					
					standsProgress.setVisibility(View.GONE);
					standsList.setVisibility(View.VISIBLE);
				}
			}
		};
    	
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	adapter = new StandsAdapter(getActivity());
    	if (savedInstanceState != null){
    		if (savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition")){
    			groupPosition = savedInstanceState.getInt("groupPosition");
    			childPosition = savedInstanceState.getInt("childPosition");
    			resumePending = true;
    		}
    	}
    }

	private OnChildClickListener childClickListener;
	private Handler handler;
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    
    /**
     * Reads the fragment's standGroups directly, so whatever list the handler last stored is what
     * it shows.
     */
    public class StandsAdapter extends BaseExpandableListAdapter{
		private LayoutInflater inflater;
		/**
		 * Padding in pixels: 2 dp around a real logo, and 15 dp around the dimmed placeholder so
		 * that it draws smaller.
		 */
		int iconPadding = (int) DimensionUtils.toPixels(2.0F, getContext());
		int placeholderPadding = (int) DimensionUtils.toPixels(15.0F, getContext());

		public StandsAdapter(Context applicationContext) {
			inflater = LayoutInflater.from(applicationContext);
		}

		/**
		 * Both positions index the current standGroups, so they must come from the data the list
		 * shows now.
		 */
		public int getStandId(int groupPosition, int childPosition){
			return standGroups.get(groupPosition).getStands().get(childPosition).getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			StandHolder elementHolder;
            // Child views are looked up once per new row view and kept in its tag, so a recycled
            // row skips findViewById.
            if (convertView == null) {
        		convertView = inflater.inflate(R.layout.stands_element_list, parent, false);
        		elementHolder = new StandHolder();
        		elementHolder.nameView = (TextView)convertView.findViewById(R.id.stand_list_name);
        		elementHolder.addCheckBox = (CheckBox)convertView.findViewById(R.id.stand_add_button);
        		elementHolder.logoView = (ImageView)convertView.findViewById(R.id.stand_list_logo);
        		elementHolder.numberView = (TextView)convertView.findViewById(R.id.stand_list_no);
        		convertView.setTag(elementHolder);
        		
            } else {
            	elementHolder = (StandHolder) convertView.getTag();
            }
            
            StandListItem stand = standGroups.get(groupPosition).getStands().get(childPosition);
            
            // Every view is set on both branches because row views are recycled; a reused row
            // would otherwise keep the previous stand's number, logo or check state.
            if (stand.getNumber() != null){
            	elementHolder.numberView.setText(stand.getNumber());
            	elementHolder.numberView.setVisibility(View.VISIBLE);
            }
            else{
            	elementHolder.numberView.setVisibility(View.GONE);
            }
            if (stand.getName() != null){
            	elementHolder.nameView.setText(stand.getName());            	
            }
            else {
            	// An unnamed stand is labelled by its index within the group; the third child
            	// becomes "Booth #2".
            	elementHolder.nameView.setText("Booth #" + childPosition);
            }
            
            if (stand.getLogo() != null){
            	Bitmap bitmapLogo = ImageLoader.loadBitmap(stand.getLogo(), getActivity());
            	elementHolder.logoView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
            	elementHolder.logoView.setAlpha(1f);
                elementHolder.logoView.setImageBitmap(bitmapLogo);
            }
            else{
            	elementHolder.logoView.setAlpha(0.4f);
            	elementHolder.logoView.setPadding(placeholderPadding, placeholderPadding, placeholderPadding, placeholderPadding);
            	elementHolder.logoView.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));
            }
            
            if (stand.isAdded()){
            	elementHolder.addCheckBox.setChecked(true);
            }
            else{
            	elementHolder.addCheckBox.setChecked(false);
            }
            
            // The listener reads the stand from the tag, which is reset on every bind, so a
            // recycled row acts on the stand it shows now.
            elementHolder.addCheckBox.setTag(stand);
            elementHolder.addCheckBox.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The box is disabled during the add or remove call. The box toggles itself
					// when tapped, so the final setChecked with the stand's stored state puts it
					// back when the call fails.
					v.setEnabled(false);
					StandListItem thisStand = (StandListItem)v.getTag();
					if (!thisStand.isAdded()){
						if (addStand(thisStand.getId())){
							thisStand.setAdded(true);
							((CheckBox)v).setChecked(true);
						}
					}
					else{
						if (removeStand(thisStand.getId())){
							thisStand.setAdded(false);
							((CheckBox)v).setChecked(false);
						}
					}
					((CheckBox)v).setChecked(thisStand.isAdded());
					v.setEnabled(true);
				}
            	
            });
            
            return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null group or a null stand list counts as zero children.
			if (standGroups.get(groupPosition) == null || standGroups.get(groupPosition).getStands() == null) return 0;
			return standGroups.get(groupPosition).getStands().size();
		}

		@Override
		public int getGroupCount() {
			if (standGroups != null) return standGroups.size();
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
        		convertView = inflater.inflate(R.layout.exhibition_stands_list_group_elem, parent, false);
            }
            // Group rows keep no holder; the title view is looked up on every bind.
            TextView nameTextView = (TextView) convertView.findViewById(R.id.exhibition_stands_conf_group_name);
            nameTextView.setText(standGroups.get(groupPosition).getTitle());
			return convertView;
		}
		
		public int getGroupKey(int groupPosition){
			return standGroups.get(groupPosition).getKey();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return standGroups.get(groupPosition).getStands().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return standGroups.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Row view references cached in the row's tag by getChildView.
		 */
		class StandHolder{
			TextView nameView;
			TextView numberView;
			CheckBox addCheckBox;
			ImageView logoView;
		}
	}
}
