/*
 * Hosts the conference agenda screen: two action-bar tabs, each keeping its own stack of fragment
 * tags, plus an optional details pane when the layout has one. onCreate starts background tasks
 * that reconcile agenda sessions and stands against the congress database, and it may start data
 * and calendar syncs. It then posts a runnable that repeats every ten minutes to run stats sync
 * and auto update. Fragments pushed through showFragment go either onto the current tab's stack
 * (single pane) or into the details pane (two panes). The back key pops that stack, and at a tab
 * root two presses close the activity.
 */
package pl.bramevex.myconf.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBar.Tab;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.base.Logger;
import app.base.MainDrawerActivity;

import exhibition.ExhibitionChildren.ChildListener;

import app.survey.SurveyStore;

import agenda.AgendaDaysPagerFragment;
import agenda.AgendaFragmentFactory;
import agenda.AgendaPlaceholderFragment;
import agenda.MyAgendaFragment;

import calendar.CalendarSyncTask;

import fc.CongressEntry;

import stats.StatsSyncTask;

import datasync.DataSyncTask;

import update.ConfigUpdater;
import locks.DatabaseLocks;
import network.NetworkUtils;
import update.ServerClient;
import update.ServerException;
import update.SurveyUpdater;
import update.UpdateException;

import id.CongressPrefs;

import database.DatabaseHelper;

import pl.bramevex.interspeech2022.R;

import queries.AgendaQueries;

import navigation.FragmentHost;

import sync.SyncPolicy;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AgendaSherlockFragmentActivity extends MainDrawerActivity implements FragmentHost, ChildListener {
	/**
	 * Prefix for the Logger tags written by the two sync tasks.
	 */
	private final String logTag = "AgendaSherlockFragmentActivity";
	/**
	 * Maps each tab to a stack of the fragment tags it added, with the tab's root at the bottom.
	 * It stays null when a saved state has no "stacks" entry, which is why several methods check
	 * it for null.
	 */
	private HashMap<AgendaTab, Stack<String>> tabStacks;
	private BaseFragment detailFragment;
	public int selectedTab = 0;
	private TextView detailsEmptyText;

	/**
	 * The values serve both as ActionBar tab tags and as keys of tabStacks, so a listener can find
	 * a tab's stack from tab.getTag().
	 */
	enum AgendaTab {
	  DAYS, MYAGENDA
	}

	public AgendaSherlockFragmentActivity() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.agenda_fragment_view);

		ActionBar actionBar = getSupportActionBar();
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon_merge);

		int congressId = getCongressSettings().getCongressId();

		// Both tasks take the read lock for this congress database while they read and clear their
		// tables.
		new SessionSyncTask().execute();

		new StandSyncTask().execute();

		// The data sync runs only when the survey store reports that this congress's config needs
		// a refresh.
		if (SurveyStore.shouldRefreshConfig(getApplicationContext(), congressId)) {
			DataSyncTask.create(congressId, this).execute();
		}
		if (SyncPolicy.needsSync(getApplicationContext(), congressId)) {
			startSyncTask();
		}

		// tab navigation mode
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Builds new Stack objects from the saved tags so the activity works on its own stacks.
		if (savedInstanceState != null) {
			HashMap<AgendaTab, Stack<String>> old = (HashMap<AgendaTab, Stack<String>>) savedInstanceState.getSerializable("stacks");
			if (old != null) {
				tabStacks = new HashMap<AgendaTab, Stack<String>>();
				for (AgendaTab key : old.keySet()) {
					Stack<String> stack = new Stack<String>();
					stack.addAll(old.get(key));
					tabStacks.put(key, stack);
				}
			}
		} else {
			tabStacks = new HashMap<AgendaTab, Stack<String>>();
			tabStacks.put(AgendaTab.DAYS, new Stack<String>());
			tabStacks.put(AgendaTab.MYAGENDA, new Stack<String>());
		}

		// Adding the first tab selects it, which calls onTabSelected and builds that tab's root
		// fragment.
		Tab daysTab = actionBar.newTab().setTag(AgendaTab.DAYS);
		Tab myAgendaTab = actionBar.newTab().setTag(AgendaTab.MYAGENDA);

		daysTab.setText(getString(R.string.agenda_tabs_view_button_days));
		myAgendaTab.setText(getString(R.string.agenda_tabs_view_button_myagenda));

		daysTab.setTabListener(new TabSwitchListener());
		myAgendaTab.setTabListener(new TabSwitchListener());

		actionBar.addTab(daysTab);
		actionBar.addTab(myAgendaTab);
		
		// Posting instead of calling runs the first refresh after onCreate returns; each run then
		// schedules the next one.
		refreshHandler.post(refreshRunnable);
		
		CongressEntry congress = getCongressSettings().getCongressEntry();
		// The property must be the exact string "true". An account that is not yet matched gets
		// the account dialog; a matched one gets a calendar sync.
		if(((congress.getProperties() != null)&&(congress.getProperties().containsKey("b2match")) && (congress.getProperties().get("b2match").equals("true")))){
			if(!CongressPrefs.isB2Matched(getApplicationContext(), congress.getName())){
				Intent dialogIntent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
	            dialogIntent.putExtra("cName", congress.getName());
	            dialogIntent.putExtra(congressKeyExtra, getCongressSettings().getCongressId());
	            startActivity(dialogIntent);
	        
			}else{
				new CalendarSyncTask(getCongressSettings(), congress.getName(), getApplicationContext()).execute();
			}
		}
	}
	
	/**
	 * Reads the stand ids marked for removal and takes each out of the agenda. It then clears the
	 * stand table, closes the helper, releases the read lock and logs the stand ids still stored.
	 */
	private class StandSyncTask extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			int congressId = getCongressSettings().getCongressId();
			
			String databaseName = getCongressSettings().getCongressEntry().getDatabaseName();
			final ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();
			
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), databaseName);
			SQLiteDatabase database = databaseHelper.getDatabase();
			List<Integer> idList;
			
			// This list is read before clearStands below, because clearing first would erase the
			// ids needed for removal.
			idList = AgendaQueries.getStandIdsToRemove(getApplicationContext(), database);
			if(idList != null && idList.size() > 0){
				for(Integer i : idList){
					AgendaQueries.removeStandFromAgenda(congressId, i, getApplicationContext());
				}
			}
			
			AgendaQueries.clearStands(getApplicationContext(), database);
			
			databaseHelper.close();
			
			readLock.unlock();
			
			Integer[] standIds = null;
			// These queries run after the lock is released, and any exception only gets printed,
			// so the task still returns normally.
			try{
				standIds = AgendaQueries.getStandIds(congressId, getApplicationContext());
			
				if(standIds != null && standIds.length > 0){
					for(Integer i : standIds){
						Logger.info(logTag + "/Stand" + i, "" + i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	/**
	 * Does the same as StandSyncTask for sessions, but it also adds sessions, and it clears both
	 * the session and presentation tables before logging the remaining ids.
	 */
	private class SessionSyncTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			int congressId = getCongressSettings().getCongressId();
			
			String databaseName = getCongressSettings().getCongressEntry().getDatabaseName();
			final ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(databaseName).readLock();
			readLock.lock();
			
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext(), databaseName);
			SQLiteDatabase database = databaseHelper.getDatabase();
			List<Integer> idList;
			
			idList = AgendaQueries.getSessionIdsToRemove(getApplicationContext(), database);
			// Both the remove list and the add list are read before anything changes, since
			// clearSessions below wipes their source rows.
			List<Integer> idsToAdd = AgendaQueries.getSessionIdsToAdd(getApplicationContext(), database);
			if(idList != null && idList.size() > 0){
				for(Integer i : idList){
					AgendaQueries.removeSessionFromAgenda(congressId, i, getApplicationContext());
				}
			}
			
			if(idsToAdd != null && idsToAdd.size() > 0){
				for(Integer i : idsToAdd){
					AgendaQueries.addSessionToAgenda(congressId, i, getApplicationContext());
				}
			}

			AgendaQueries.clearSessions(getApplicationContext(), database);			
			AgendaQueries.clearPresentations(getApplicationContext(), database);			
			
			databaseHelper.close();
			
			readLock.unlock();
			
			Integer[] sessionIds = null, presentationIds = null;
			try{
				sessionIds = AgendaQueries.getSessionIds(congressId, getApplicationContext());
				presentationIds = AgendaQueries.getPresentationIds(congressId, getApplicationContext());
			
				if(sessionIds != null && sessionIds.length > 0){
					for(Integer i : sessionIds){
						Logger.info(logTag + "/Session" + i, "" + i);
					}
				}
				
				if(presentationIds != null && presentationIds.length > 0){
					for(Integer i : presentationIds){
						Logger.info(logTag + "/Presentation" + i, "" + i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
	}

	/**
	 * Keeps each tab's fragments in step with its tag stack across selection changes.
	 */
	private class TabSwitchListener implements ActionBar.TabListener {
	  @Override
	  public void onTabSelected(Tab tab, FragmentTransaction ft) {
	    // Changing tab cancels a pending first back press.
	    backPressedOnce = false;

	    if(detailFragment != null){
	  	  detailFragment.setSelected(true);
	    }

	    Stack<String> stack = tabStacks.get(tab.getTag());
	    FrameLayout fragmentDetails = (FrameLayout) findViewById(R.id.agenda_details_fragment);

	    // The stack can only be non-empty here when it was restored from saved state, because
	    // onTabUnselected always empties it. In that case the saved top fragment is attached again
	    // instead of a new root being built.
	    if (!stack.isEmpty()) {
	      attachTopFragment(stack, ft);
	      return;
	    }

	    Fragment newFragment;
	    switch ((AgendaTab) tab.getTag()) {
	    case DAYS:
	      newFragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, AgendaDaysPagerFragment.class.getName());
	      break;
	    case MYAGENDA:
		  newFragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this, MyAgendaFragment.class.getName());
	      break;
	    default:
	      throw new IllegalArgumentException("Unknown tab");
	    }

		// With no details frame the layout is single pane and the root goes into tabcontent.
		// Otherwise the root goes into the days container and a placeholder fills the details
		// pane. The placeholder uses its own transaction and is run at once.
		if(fragmentDetails == null){
			addFragmentToStack(newFragment, stack, ft, android.R.id.tabcontent);
		}else{
			addFragmentToStack(newFragment, stack, ft, R.id.agenda_days_fragment);
			AgendaPlaceholderFragment placeholder = new AgendaPlaceholderFragment();
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.agenda_details_fragment, placeholder)
			.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	  }

	  @Override
	  public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	    // popToRoot leaves one tag, and popping that one too empties the stack. Every fragment of
	    // the tab is removed, so the next selection builds a fresh root.
	    Stack<String> stack = tabStacks.get(tab.getTag());
	    popToRoot(tab, ft, stack);
	    String tag = stack.pop();
	    Fragment orig = getSupportFragmentManager().findFragmentByTag(tag);
	    if (orig != null) ft.remove(orig);
	  }

	  @Override
	  public void onTabReselected(Tab tab, FragmentTransaction ft) {
	    backPressedOnce = false;

	    Stack<String> stack = tabStacks.get(tab.getTag());
	    // Reselecting a tab drops everything above its root and shows the root again.
	    popToRoot(tab, ft, stack);

	    attachTopFragment(stack, ft);
	  }

	  /**
	   * Pops until one tag is left and queues a remove in ft for each fragment found.
	   * executePendingTransactions only runs transactions already committed; the removes in ft
	   * take effect when the caller's transaction commits.
	   */
	  private void popToRoot(Tab tab, FragmentTransaction ft, Stack<String> stack) {
	    while (stack.size() > 1) {
	      String tag = stack.pop();
	      Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
	      if (fragment != null) ft.remove(fragment);
	    }
	    getSupportFragmentManager().executePendingTransactions();
	  }
	}

	/**
	 * Single-pane push. The current top is detached rather than removed, so it keeps its state and
	 * back can attach it again. The new fragment is added to tabcontent and its tag is pushed. The
	 * selected tab's stack must not be empty, because peek is called on it.
	 */
	private void showTabFragment(Fragment newFragment) {
	Tab currentTab = getSupportActionBar().getSelectedTab();
	Stack<String> stack = tabStacks.get(currentTab.getTag());
	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	String tag = stack.peek();
	Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(tag);

	int container = android.R.id.tabcontent;

	if (oldFragment != null) ft.detach(oldFragment);
		
		addFragmentToStack(newFragment, stack, ft, container);
		
		ft.commit();
	}

	private void addFragmentToStack(Fragment newFragment, Stack<String> stack, FragmentTransaction ft,
			int container) {
		// A random UUID tag is unique, so findFragmentByTag later resolves exactly this fragment.
		// The push happens in the same call as the add, so the stack and the transaction stay in
		// step.
		String tag = UUID.randomUUID().toString();
		ft.add(container, newFragment, tag);
		stack.push(tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle menu close
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null
					&& (drawerMenu != null && drawerLayout
							.isDrawerOpen(drawerMenu))) {
				drawerLayout.closeDrawer(drawerMenu);
				return true;
			}
			// Only acts when the fragment manager has no back-stack entries; otherwise the key
			// goes to super.onKeyDown.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				if (tabStacks != null) {
					Tab currentTab = getSupportActionBar().getSelectedTab();
					Stack<String> stack = tabStacks.get(currentTab.getTag());

					// A stack of zero or one tags is at the tab root, where the first press shows
					// a toast and the second closes the activity.
					if (stack.size() < 2) {
						// backPressedOnce is cleared in onResume, in showFragment and on tab
						// selection, so two presses count only when nothing happened between them.
						if (backPressedOnce) {
							notificationSent = true;
							notificationManager.cancelAll();

							finish();
						} else {
							backPressedOnce = true;
							Toast.makeText(AgendaSherlockFragmentActivity.this,
									R.string.press_back_again_to_exit,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						// Example: the stack [root, A, B] pops B, removes B and attaches A, which
						// leaves [root, A]. attachTopFragment runs whether or not B was found.
						String tag = stack.pop();
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						Fragment older = getSupportFragmentManager().findFragmentByTag(tag);
						if (older != null)
							ft.remove(older);
							attachTopFragment(stack, ft);
						ft.commit();
					}

					return true;
				} else {
					// With no tab stacks the same two-press exit applies.
					if (backPressedOnce) {
						notificationSent = true;
						notificationManager.cancelAll();

						finish();
					} else {
						backPressedOnce = true;
						Toast.makeText(AgendaSherlockFragmentActivity.this,
								R.string.press_back_again_to_exit,
								Toast.LENGTH_SHORT).show();
					}
				}

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Undoes a detach made by showTabFragment. The stack must not be empty, and nothing is
	 * attached if no fragment has the top tag.
	 */
	private void attachTopFragment(Stack<String> stack, FragmentTransaction ft) {
		String tag = stack.peek();
		Fragment older = getSupportFragmentManager().findFragmentByTag(tag);
		if (older != null)
			ft.attach(older);
	}

	/**
	 * containerViewId is not used. When tab stacks exist and there is no details frame, the call
	 * becomes a push onto the tab stack. Otherwise f replaces the content of the details pane, or
	 * of tabcontent when there is no details frame.
	 */
	@Override
	public void showFragment(int containerViewId, Fragment f, Integer transition,
			String stackName) {
		backPressedOnce = false;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		int container = R.id.agenda_details_fragment;
		FrameLayout fragmentDetails = (FrameLayout) findViewById(R.id.agenda_details_fragment);

		if (tabStacks != null) {
			if(fragmentDetails == null){
				showTabFragment(f);
				return;
			}
		}
		if(fragmentDetails == null){
			container = android.R.id.tabcontent;
		}else{
			detailsEmptyText = (TextView) findViewById(R.id.detailsemptytext);
			detailsEmptyText.setVisibility(View.GONE);
		}
		
		// The caller's stackName is overridden. Placeholder and BaseFragment instances are not
		// added to the back stack; any other fragment goes on under "Child", so back can pop it.
		if((f instanceof AgendaPlaceholderFragment) || (f instanceof BaseFragment)){
			stackName = null;
		}else{
			stackName = "Child";
		}

		ft.replace(container, f);
		if (transition != null)
			ft.setTransition(transition);
		if (stackName != null)
			ft.addToBackStack(stackName);
		ft.commit();
		// Runs the commit right away so the fragment is in place before this method returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		// Custom apps get a different menu resource from the main app.
		if (!getCongressSettings().isCustomApp())
			inflater.inflate(R.menu.main_app_menu_switch, menu);
		else inflater.inflate(R.menu.custom_app_menu_switch, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		Logger.error(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
		// Stops the refresh loop so no more runs are posted for this activity.
		refreshHandler.removeCallbacks(refreshRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		Intent intent;
		switch (item.getItemId()) {
		// Setting notificationSent also stops refreshRunnable from scheduling itself again before
		// the activity finishes.
		case R.id.menuCongresses:
			intent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(intent);
			notificationSent = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuSettings:
			intent = new Intent(getApplicationContext(), Preferences.class);
			intent.putExtra(congressKeyExtra, getCongressSettings().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuCheckUpdate:
			(Toast.makeText(getApplicationContext(),
				getString(R.string.update_checking_updates),
						Toast.LENGTH_SHORT)).show();
			checkForUpdate();
			startDataUpdate();
			break;
		case R.id.menuCongressInfo:
			intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			intent.putExtra(congressKeyExtra, getCongressSettings().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuAbout:
			intent = new Intent(getApplicationContext(), AboutView.class);
			startActivity(intent);
			break;
		case R.id.menuLicences:
			// The library receives the app's string resource fields, from which it reads library
			// metadata.
			new com.mikepenz.aboutlibraries.LibsBuilder()
			.withAboutIconShown(true)
			.withAboutVersionShown(true)
			.withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
			.withFields(R.string.class.getFields())
			.start(this);
			break;
		case R.id.menuRateApp:
			// Catches ActivityNotFoundException, thrown when no installed app can open the store
			// URL; the menu action then does nothing.
			try{
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}

		// Returns true for every item, including ids not handled above.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when stacks exist; HashMap and Stack are both Serializable. onCreate reads
		// "stacks" back and onRestoreInstanceState reads "tab".
		if (tabStacks != null) {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("stacks",
					(Serializable) tabStacks);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// Selecting a different tab fires the unselect and select listeners, which rebuild
			// fragments to match the restored stacks.
			if (tabStacks != null) {
				int tab = savedInstanceState.getInt("tab", 0);
				if (tab != getSupportActionBar().getSelectedNavigationIndex())
					getSupportActionBar().setSelectedNavigationItem(tab);
			}
		} catch (Throwable t) {
			// Any failure during restore is reported to Crashlytics instead of crashing the
			// activity.
			com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		notifyOnUpdate = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		notifyOnUpdate = true;
		backPressedOnce = false;
		// Rebuilds the menu so onCreateOptionsMenu checks isCustomApp again.
		invalidateOptionsMenu();
	}

	@Override
	public void showChild(String title, int angle, String description, int layoutId) {
		// Passes transition 0 and the name "Child", but showFragment chooses the back-stack name
		// itself from the fragment type.
		showFragment(android.R.id.tabcontent, AgendaFragmentFactory.newInstance(title, CongressPrefs.parseCongressId(CongressPrefs.getCongressKey(getApplicationContext())), getCongressSettings().getCongressId(), description, layoutId), 0, "Child");
		
	}
	
	/**
	 * Runs on the thread that made refreshHandler. While notificationSent is false it starts a
	 * stats sync when the "stats" property is exactly "on", runs auto update if enabled, and
	 * schedules itself again.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			
			if (!notificationSent) {
				Context context = getApplicationContext();
				
				CongressEntry congress = getCongressSettings().getCongressEntry();
				if(((congress.getProperties() != null)&&(congress.getProperties().containsKey("stats")) && (congress.getProperties().get("stats").equals("on")))){
					new StatsSyncTask(context).execute(congress.getName());
				}
				
				if (Preferences.isAutoUpdateEnabled(context))
					runAutoUpdate();
				refreshHandler.postDelayed(this, REFRESH_INTERVAL);
			}
		}
	};
	
	/**
	 * Handler() binds to the looper of the thread that constructs the activity.
	 */
	private Handler refreshHandler = new Handler();
	
	private void runAutoUpdate() {
		// Update failures are only logged; the refresh loop keeps going.
		ServerClient client = this.createServerClient();
		try {
			client.autoUpdate(this.getApplicationContext(),
					this.updateListener);
		} catch (UpdateException ex) {
			Logger.error("doAutoUpdate", ex.getMessage());
		}
	}
	
	private ConfigUpdater.Listener updateListener = new ConfigUpdater.Listener() {
		@Override
		public void onResult(ConfigUpdater.Result result) {
			// Failed config results stop here. Successful ones send message 10 to handler when
			// offline, and otherwise go on to a survey sync that reports through the two listeners
			// below.
			if (!result.isSuccess()) {
				return;
			}

			if (!NetworkUtils.isOnline(getApplicationContext())) {
				Message message = handler.obtainMessage();

				message.what = 10;
				handler.sendMessage(message);
				return;
			} else {
				ServerClient client = createServerClient();
				try {
					client.syncSurveys(getApplicationContext(),
						syncResultListener, syncListener, null, false);
				} catch (ServerException ex) {
					// A ServerException ends the callback without any message to handler.
					return;
				}
			}
		}
	};

	private SurveyUpdater.Listener syncListener = new SurveyUpdater.Listener() {
		@Override
		public void onEmpty(CongressEntry entry) {
		}

		@Override
		public void onLoaded(boolean updated, Date newDate, CongressEntry entry) {
		}
	};

	
	/**
	 * Turns negative result codes into handler messages: -2 becomes 13, -3 becomes 12 and -1
	 * becomes 11. Any other count sends nothing.
	 */
	private SurveyUpdater.ResultListener syncResultListener = new SurveyUpdater.ResultListener() {
		@Override
		public void onResult(int resultCount, CongressEntry entry) {
			Message msg = handler.obtainMessage();
			switch (resultCount) {
			case -2:
				msg.what = 13;
				handler.sendMessage(msg);
				break;
			case -3:
				msg.what = 12;
				handler.sendMessage(msg);
				break;
			case -1:
				msg.what = 11;
				handler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	};
	
	  /**
	   * 10 × 60 × 1000 = 600000 ms, which is ten minutes between refresh runs.
	   */
	  private static final long REFRESH_INTERVAL = 10 * 60 * 1000;
}
