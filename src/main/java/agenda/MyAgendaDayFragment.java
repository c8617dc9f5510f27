/*
 * Shows one day of the user's personal agenda as a list of session, event and match rows. Each
 * resume starts loadTask on a new thread, which holds the conference database's read lock while it
 * calls removeObsoleteItems, refreshes planner events, loads the day's items, reads the two "has
 * records" flags and the time offset, and then posts the results to the main-thread handler. The
 * handler installs the list, and MyAgendaAdapter picks a layout per row by item type. A toolbar
 * switch chooses between device-local and event times, stores the choice in preferences and asks
 * the parent fragment to reload. The fields items, hasSessions, hasEvents and timeOffset are
 * written by the loader thread and read by the adapter.
 */
package agenda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseDetailFragment;
import schedule.EventRepository;
import database.DatabaseHelper;
import items.B2MatchItem;
import items.EventItem;
import items.SessionItem;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import people.PersonInfo;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import queries.AgendaQueries;

/**
 * Needs the arguments written by newInstance, and onCreate must run before onPrepareOptionsMenu
 * and onResume, because both call notifyDataSetChanged on the adapter built there.
 */
public class MyAgendaDayFragment extends BaseDetailFragment {
	/**
	 * Null until the first load message arrives, so getCount reports 0 before then; elements are
	 * tested for EventItem and B2MatchItem to choose a row kind.
	 */
	private ArrayList<SessionItem> items;
	/**
	 * Length of the colors array, used as the modulus when a track colour string cannot be parsed.
	 */
	private int colorCount = 0;
	private int page;
	private String pageDate;
	private ListView agendaList;
	private ProgressBar progressBar;
	private MyAgendaAdapter adapter;
	private final int mode = 1;
	private int subjectColor;
	/**
	 * Captured once in onCreate, so every "ongoing" check compares against the moment the fragment
	 * was created, not the moment a row is drawn.
	 */
	private Date now;
	/**
	 * Milliseconds; set by the loader and added to tzOffset when event times are converted for the
	 * ongoing check.
	 */
	private long timeOffset;
	private TypedArray colorArray;
	private int inactiveColor;
	/**
	 * Shared by all instances and by both shiftTime and the ongoing checks; it parses and formats
	 * in the device's default zone.
	 */
	static private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Device zone offset in milliseconds for the instant onCreate ran, so a daylight-saving change
	 * later is not reflected.
	 */
	private long tzOffset;
	private double tzHours;
	/**
	 * Read from preferences in onCreate and again on every menu preparation, and flipped by the
	 * toolbar switch.
	 */
	private Boolean useLocalTimezone;
	/**
	 * Both flags start true so that the switch and local shifting apply before the loader has run;
	 * the loader replaces them with whether the tsession and event tables have records.
	 */
	private boolean hasSessions =  true;
	private boolean hasEvents = true;
	

	/**
	 * The keys "page" and "page_date" must match the ones read back in onCreate.
	 */
	public static MyAgendaDayFragment newInstance(int num, String dateStr) {
		MyAgendaDayFragment fragment = new MyAgendaDayFragment();
		Bundle args = new Bundle();
		args.putInt("page", num);
		args.putString("page_date", dateStr);
		fragment.setArguments(args);
		return fragment;
	}

	// adds the offset in milliseconds to a formatted time, yields the epoch if the time can't be parsed
	private String shiftTime(String t, long offset) {

		// On a parse failure mts stays 0, so the result is the epoch formatted in the device's
		// zone.
		long mts = 0;
		try {
			// Example: "2022-09-19 10:00:00" with an offset of 7200000 parses, gains two hours,
			// and formats as "2022-09-19 12:00:00".
			mts = dateFormat.parse(t).getTime() + offset;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateFormat.format(mts);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the menu that holds the timezone switch, which onPrepareOptionsMenu looks up by id.
		inflater.inflate(R.menu.custom_app_menu_switch, menu);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.myagenda_single_day_view, container, false);
		agendaList = (ListView) view.findViewById(R.id.agendamyagendalist);
		progressBar = (ProgressBar) view.findViewById(R.id.agenda_myagenda_progress_large);
		return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Re-read here so the switch always shows the stored choice, even after another page
		// changed it.
		useLocalTimezone = Preferences.isChangeTimeZone(getContext());
		MenuItem item = menu.findItem(R.id.timezone_local_switch);
		SwitchCompat timezoneSwitch = (SwitchCompat) item
				.getActionView().findViewById(
						R.id.timezoneSwitchForActionBar);
		TextView textSwitchView = (TextView) item.getActionView()
				.findViewById(R.id.timezone_local_switch_label);
	
			// The switch is offered only while the database has session records, as last reported
			// by the loader.
			if(hasSessions){
				item.setVisible(true);
		     }
		     else{
			   item.setVisible(false);
		     }
			
			
			if(useLocalTimezone){
				timezoneSwitch.setChecked(true);
			}
			else{
				timezoneSwitch.setChecked(false);
			}
			
	
			// Redraws the rows so that their times follow the current useLocalTimezone.
			adapter.notifyDataSetChanged();
			
			timezoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// The toast confirms the new mode; the stored preference and the parent's
					// reload are what make the rows change.
					if (isChecked) {
						Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_actionbar_timezone), Toast.LENGTH_SHORT).show();
						useLocalTimezone = true;
					} else {
						Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_event_timezone), Toast.LENGTH_SHORT).show();
						useLocalTimezone = false;
					}	
					
					Preferences.setChangeTimeZone(getContext(), useLocalTimezone);
					((MyAgendaFragment)getParentFragment()).reloadAgenda();
				}
				
				
			});
	}
	
	
	
	
	 @Override
	    public void onResume() {
	        super.onResume();  
	        
	        // Without a page date nothing is loaded and the spinner is not shown; otherwise the
	        // list stays hidden until the handler receives the result.
	        if (pageDate != null) {
	        	progressBar.setVisibility(View.VISIBLE);
	        	agendaList.setVisibility(View.GONE);
	            new Thread(loadTask).start();
	        }
	       
	       
	        adapter.notifyDataSetChanged();
	  
	            
	   }
	 
		/**
		 * Builds the adapter and reads the offsets and colours that every row rendering depends
		 * on.
		 */
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Resources resources = getResources();
		subjectColor = resources.getColor(R.color.agenda_menu_subject);
		colorArray = resources.obtainTypedArray(R.array.colors);
		colorCount = colorArray.length();
		page = getArguments().getInt("page");
		pageDate = getArguments().getString("page_date");
		// Offset for the current instant, so it includes daylight saving if it is in effect then.
		tzOffset = TimeZone.getDefault().getOffset(new Date().getTime());
		// In hours with the fraction kept, e.g. 7200000 gives 2 and a +5:30 zone (19800000) 5.5.
		tzHours = tzOffset / 3600000.0;
		now = new GregorianCalendar().getTime();
		useLocalTimezone = Preferences.isChangeTimeZone(getContext());
	
		adapter = new MyAgendaAdapter(getActivity());
		inactiveColor  = getResources().getColor(R.color.tab_bg_blue_inactive);
	}

	/**
	 * Created without an explicit looper, so it runs on the looper of the thread that constructs
	 * the fragment, and loadTask's message reaches the UI from there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A value of 1 is the only value loadTask sends, meaning items and flags are ready; the
			// items come in obj. Nothing is shown once the fragment has left its activity.
			if (msg.what == 1 && getActivity() != null) {
				items = (ArrayList<SessionItem>) msg.obj;
				// The adapter is set again on every load, and the click listener reads rows
				// through this same adapter.
				agendaList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				agendaList.setOnItemClickListener(itemClickListener);
				
				progressBar.setVisibility(View.GONE);
		        agendaList.setVisibility(View.VISIBLE);
				
				// arg1 carries the count returned by removeObsoleteItems; 1 uses the singular
				// string, and any larger count uses the plural, e.g. 3 gives "3 " followed by the
				// plural text.
				if (msg.arg1 > 0) {

					if (msg.arg1 == 1)
						Toast.makeText(
								getActivity(),
								msg.arg1
										+ " "
										+ getString(R.string.myagenda_removed_session),
								Toast.LENGTH_LONG).show();
					else
						Toast.makeText(
								getActivity(),
								msg.arg1
										+ " "
										+ getString(R.string.myagenda_removed_sessions),
								Toast.LENGTH_LONG).show();

				}				


			}
		}

	};

	/**
	 * Runs on a worker thread and talks back only through the handler.
	 */
	private Runnable loadTask = new Runnable() {

		@Override
		public void run() {
			// A detached fragment sends no message, so the spinner stays visible.
			Context c = getActivity();
			if (c != null) {
				// The lock is looked up by database name, so it is shared with any other code
				// using the same name; it is released only after the helper is closed.
				ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(
						appState.getConference().getDatabaseName()).readLock();
				lock.lock();
				// create database instance
				DatabaseHelper dbHelper = DatabaseHelper.getInstance(
						c, appState.getConference().getDatabaseName());
				// open the database
				SQLiteDatabase db = dbHelper.openDatabase();
				
				int id = appState.getConference().getId();
				int timestamp = appState.getTimestamp();

				// The count travels to the handler as arg1 for the toast.
				int removedCount = AgendaQueries.removeObsoleteItems(c, db);
			
				
				// Planner events are refreshed only when their table exists in this conference's
				// database.
				if(AgendaQueries.tableExists("planner_event", c, db)){
					AgendaQueries.updatePlannerEvents(c, db);
				}

				// get info about day, etc.
				
				
				ArrayList<SessionItem> loaded = null;
				// With no page date, loaded stays null and the list shows no rows.
				if (pageDate != null)
					loaded = AgendaQueries.getMyAgenda(c, id, timestamp,
							pageDate, db, appState, tzHours, useLocalTimezone);
				
				// These flags decide both the switch visibility and whether rows are shifted to
				// local time.
				hasSessions =  EventRepository.hasRecords(getActivity(), db, "tsession");
				hasEvents = EventRepository.hasRecords(getActivity(), db, "event");

				// The repository value is scaled by 1000 into milliseconds, e.g. 3600 becomes
				// 3600000.
				timeOffset = EventRepository.getTimeOffset(c, db) * 1000L;
				
				dbHelper.close();
				lock.unlock();
				
				// what = 1 is the only value the handler acts on.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = removedCount;
				msg.obj = loaded;
				handler.sendMessage(msg);
			}
		}
	};

	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Renders three row kinds, each with its own layout and tag, chosen by getItemViewType.
	 */
	private class MyAgendaAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAgendaAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {

			if (items != null) {

				return items.size();
			} else

				return 0;
		}

		/**
		 * Function for an item which is returned from adapter, may be event or
		 * session
		 * 
		 * @param position
		 * @return
		 */
		public Object getItem(int position) {
			// Both branches return the same element; callers distinguish kinds with instanceof.
			if (isEvent(position))
				return items.get(position);
			else
				return items.get(position);
		}
		
		/**
		 * 1 is an event, 2 is a match and 0 is any other session; the values must stay below
		 * getViewTypeCount.
		 */
		public int getItemViewType(int position) {			

			if (items.get(position) instanceof EventItem)
				return 1;
			else if ((items.get(position) instanceof B2MatchItem))
				return 2;
			else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {

			return 3;
		}

		public boolean isEvent(int position) {
			if (items.get(position) instanceof EventItem)
				return true;
			else
				return false;
		}

		/**
		 * Get id of session
		 * 
		 * @param position
		 *            - position of session in query result set
		 * @return - id of session
		 */
		public int getRawId(int position) {
			// Gives the event id for events and the session id for everything else; the click
			// listener uses it only for events and sessions.
			if (isEvent(position)) {
				return (((EventItem) items.get(position)).getEventId());

			} else {
				return (((SessionItem) items.get(position)).getId());

			}
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the row id, so ids are not stable across reloads.
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {

			int type = getItemViewType(position);
			
			View viewElement = null;
			
			

			// Case 2 falls through to default, which only breaks, so it returns the match view
			// like the other cases.
			switch (type) {
			case 0:
				viewElement = getSessionView(position, view);
				return viewElement;
			case 1:
				viewElement = getEventView(position, view);
				return viewElement;
			case 2:
				viewElement = getMatchView(position, view);
			default:
				break;
			}

			return viewElement;
		}

		public View getSessionView(int position, View view) {

			View vi = view;
			
			// A recycled view is reused only if its tag shows it was inflated with this same
			// layout.
			if (vi == null || !vi.getTag().equals("ses")) {

				vi = inflater.inflate(R.layout.agenda_my_agenda_list_elem, null);

			}

			// set tag for quick checking of what is under the view
			vi.setTag("ses");
			
			
			String sessTime, sessStr;
			sessTime = "";
			String endTime = null;
			String startTime = null;
			
			Object item;
			item = items.get(position);

			if (isEvent(position) == false) {
				SessionItem sessItem = (SessionItem) item;
				if (sessItem.getStartTime() != null) {
					// Only in local mode with session records is the raw start shifted by
					// tzOffset; otherwise the stored start is shown as is.
					if (hasSessions && useLocalTimezone)
						startTime = shiftTime(sessItem.getRawStartTime(), tzOffset);
					else
						startTime = sessItem.getStartTime();
					// Keeps the text between the first space and the last colon, e.g. "2022-09-19
					// 10:30:00" becomes "10:30".
					sessTime += startTime.substring(
							startTime.indexOf(" ") + 1,
							startTime.lastIndexOf(":"));

					if (sessItem.getEndTime() != null) {
						if (hasSessions && useLocalTimezone)
							endTime = shiftTime(sessItem.getRawEndTime(), tzOffset);
						else
							endTime = sessItem.getEndTime();
						// The end time goes on a second line under the start.
						sessTime += "\n" + endTime.substring(
								endTime.indexOf(" ") + 1,
								endTime.lastIndexOf(":"));
					} else
						// Without an end time the session counts as ongoing only at its start.
						endTime = startTime;

				}

				((TextView) vi.findViewById(R.id.my_agenda_sess_start_time))
						.setText(sessTime);
				
				
				TextView sessionColor;
				sessionColor = (TextView) vi
						.findViewById(R.id.my_agenda_sess_track);
				
				LottieAnimationView ongoingIcon = (LottieAnimationView) vi
						.findViewById(R.id.myagenda_sess_elem_ongoing_icon);

				// color marker indicating track if any present
				if (sessItem.getTracks() != null && sessItem.getTracks().size() > 0) {
					try {
						sessionColor.setBackgroundColor(Color.parseColor(sessItem
								.getTracks().get(0).getColor()));
					} catch (Exception e) {
						sessionColor
								.setBackgroundColor(colorArray.getColor(
										sessItem.getTracks().get(0).getId() % colorCount, 0));
					}

				} else
					sessionColor.setBackgroundColor(subjectColor);
				
				//check if ongoing
				
				try {
					Date startTimeDate;
					Date endTimeDate;
					// In local mode the strings are already in device time; otherwise they are
					// moved by timeOffset + tzOffset, e.g. 10:00 with tzOffset +2h and timeOffset
					// -1h becomes 11:00, before being compared with now.
					if(hasSessions && useLocalTimezone)
					{
					 startTimeDate = dateFormat.parse(startTime);				
					 endTimeDate = dateFormat.parse(endTime);
					}
					else
					{
						startTimeDate = dateFormat.parse(shiftTime(startTime, timeOffset+tzOffset));
						endTimeDate = dateFormat.parse(shiftTime(endTime, timeOffset+tzOffset));
					}
					
					// The icon shows only when now lies between start and end, both ends included.
					if(startTimeDate.after(now) || endTimeDate.before(now))
						{
				        //setting visibility
						ongoingIcon.setVisibility(View.GONE);
						
						}
					else
					{
						//setting visibility
						ongoingIcon.setVisibility(View.VISIBLE);
						//setting animation
						ongoingIcon.setAnimation(R.raw.clockpurpleanimation);
					}
									
				}catch (ParseException ex) {
					// On a parse failure the icon keeps whatever visibility the recycled row had.
					ex.printStackTrace();
				}

				((RobotoTextView) vi
						.findViewById(R.id.myagenda_sess_elem_subject)).setText(sessItem
						.getSubject());

				ArrayList<PersonInfo> chairs = sessItem.getChairs();
				if (chairs != null) {

					TextView sessChairs = (RobotoTextView) vi
							.findViewById(R.id.myagenda_sess_elem_chairs);
					// Builds "<chair> Ann Lee, Bo Chen"; names that are blank after trimming are
					// skipped, and the trailing ", " is removed.
					sessStr = getString(R.string.chair) + " ";
					for (PersonInfo info : chairs) {
						String chair = info.getFirstName() + " " + info.getLastName();
						sessStr += (((chair.trim().length() > 0) ? chair + ", "
								: ""));
					}

					if (sessStr.endsWith(", "))
						sessStr = sessStr.substring(0, sessStr.length() - 2);

					sessChairs.setVisibility(View.VISIBLE);
					sessChairs.setText(sessStr);
				}

				ImageView iconHome = (ImageView) vi
						.findViewById(R.id.myagenda_session_elem_home_icon);
				TextView placeText = (RobotoTextView) vi
						.findViewById(R.id.myagenda_sess_elem_place);
				// A recycled row loses the place of the session it showed before.
				if (sessItem.getPlace() != null) {
					iconHome.setVisibility(View.VISIBLE);
					placeText.setText(sessItem.getPlace());
				} else {
					iconHome.setVisibility(View.GONE);
					placeText.setText("");
				}

			}

			return vi;
		}

		/**
		 * Mirrors getSessionView, but the local-time shift depends on hasEvents, and the row also
		 * shows a title and a subject that may be null.
		 */
		public View getEventView(int position, View view) {
			
			View vi = view;
			if (vi == null || !vi.getTag().equals("eve")) {

				vi = inflater.inflate(R.layout.agenda_my_agenda_event_list_elem, null);

			}
			// set tag for quick checking of what is under the view
			vi.setTag("eve");
			
			String eventTime;
			eventTime = "";
			String endTime = null;
			String startTimeShift = null;
			
			Object item;
			item = items.get(position);

			if (isEvent(position) == true) {
				
				
				EventItem evItem = (EventItem) item;
				if (evItem.getStartTime() != null) {
					
				    // Local shifting is applied only when the event table has records and local
				    // mode is on.
				    if(hasEvents && useLocalTimezone)
					   startTimeShift = shiftTime(evItem.getRawStartTime(), tzOffset);
				    else
				    	startTimeShift = evItem.getStartTime();
					
				    //makes this string to create time: separating hours and minutes
					eventTime += startTimeShift.substring(
							startTimeShift.indexOf(" ") + 1,
							startTimeShift.lastIndexOf(":"));

					if (evItem.getEndTime() != null) {
						
						  if(hasEvents && useLocalTimezone)
							   endTime = shiftTime(evItem.getRawEndTime(), tzOffset);
						  else
							   endTime = evItem.getEndTime();
						  
						eventTime += "\n"
								+ endTime.substring(
										endTime.indexOf(" ") + 1,
										endTime.lastIndexOf(":"));
					} else
						endTime = startTimeShift;

				}

				TextView evTrack = (TextView) vi
						.findViewById(R.id.my_agenda_event_sess_track);
				
				LottieAnimationView ongoingIcon = (LottieAnimationView) vi
						.findViewById(R.id.myagenda_event_elem_ongoing_icon);

				// color marker indicating track if any present
				if (evItem.getTracks() != null && evItem.getTracks().size() > 0) {
					try {
						evTrack.setBackgroundColor(Color.parseColor(evItem
								.getTracks().get(0).getColor()));
					} catch (Exception e) {
						evTrack.setBackgroundColor(colorArray.getColor(
								evItem.getTracks().get(0).getId() % colorCount, 0));
					}
				} else
					evTrack.setBackgroundColor(subjectColor);

				((TextView) vi.findViewById(R.id.my_agenda_event_start_time))
						.setText(eventTime);
				
				//check if ongoing
				
				try {
					
					Date startTimeDate;
					Date endTimeDate;
					
					// Same rule as for sessions: local-mode strings are compared directly, and the
					// others are shifted first.
					if(hasEvents && useLocalTimezone)
					{
					 startTimeDate = dateFormat.parse(startTimeShift);				
					 endTimeDate = dateFormat.parse(endTime);
					}
					else
					{
						startTimeDate = dateFormat.parse(shiftTime(startTimeShift, timeOffset+tzOffset));
						endTimeDate = dateFormat.parse(shiftTime(endTime, timeOffset+tzOffset));
					}

					if(startTimeDate.after(now) || endTimeDate.before(now))
					{
			        //setting visibility
					ongoingIcon.setVisibility(View.GONE);
					}
					else
					{
						ongoingIcon.setVisibility(View.VISIBLE);
						  //setting animation
				        ongoingIcon.setAnimation(R.raw.clockpurpleanimation);
					}
									
				}catch (ParseException ex) {
					ex.printStackTrace();
				}
				
				
				
				
				

				TextView evSubject = (RobotoTextView) vi
						.findViewById(R.id.my_agenda_event_elem_subject);

				// A null subject clears the text so a recycled row does not show the previous
				// subject.
				if (evItem.getSubject() != null)
					evSubject.setText(evItem.getSubject());
				else
					evSubject.setText("");

				ImageView iconHome = (ImageView) vi
						.findViewById(R.id.myagenda_event_elem_home_icon);
				TextView placeText = (RobotoTextView) vi
						.findViewById(R.id.myagenda_event_elem_place);

				if (evItem.getPlace() != null) {
					iconHome.setVisibility(View.VISIBLE);
					placeText.setText(evItem.getPlace());
				} else {
					iconHome.setVisibility(View.GONE);
					placeText.setText("");
				}

				TextView evTitle = (RobotoTextView) vi
						.findViewById(R.id.my_agenda_event_sess_name);
				evTitle.setText(evItem.getTitle());

			}

			return vi;
		}
		
		/**
		 * Match rows show their stored times without any zone shift, in a time cell greyed with
		 * inactiveColor.
		 */
		public View getMatchView(int position, View view) {
			View vi = view;
			if (vi == null || !vi.getTag().equals("b2m")) {

				vi = inflater.inflate(R.layout.agenda_my_agenda_b2match_list_elem, null);

			}

			// set tag for quick checking of what is under the view
			vi.setTag("b2m");
			
			String sessTime;
			sessTime = "";

			
			Object item;
			item = items.get(position);

			if (item instanceof B2MatchItem) {
				
				
				B2MatchItem sessItem = (B2MatchItem) item;
				if (sessItem.getStartTime() != null) {
				    sessTime += sessItem.getStartTime().substring(
							sessItem.getStartTime().indexOf(" ") + 1,
							sessItem.getStartTime().lastIndexOf(":"));

					if (sessItem.getEndTime() != null) {
						sessTime += "\n"
								+ sessItem.getEndTime().substring(
										sessItem.getEndTime().indexOf(" ") + 1,
										sessItem.getEndTime().lastIndexOf(":"));
					}

				}

				TextView conf_name = (TextView) vi
						.findViewById(R.id.myagenda_sess_conf_name);

				// Example: title "Expo" gives "Expo (<b2match label>)".
				conf_name.setText(sessItem.getTitle() + " ("
						+ getString(R.string.b2match_label) + ")");

				TextView sessTimeView = (TextView) vi.findViewById(R.id.my_agenda_sess_start_time);
				sessTimeView.setText(sessTime);
				sessTimeView.setBackgroundColor(inactiveColor);

				TextView subject = (TextView) vi
						.findViewById(R.id.myagenda_sess_elem_subject);
				// The partner's name follows the "meeting with" text directly, so any spacing
				// comes from the string resource.
				subject.setText(getResources().getString(
						R.string.b2match_meeting_with)
						+ sessItem.getMeeting()
								.getPartner().getName());

				String affStr;
				affStr = sessItem.getMeeting().getPartner().getOrganisation();

				TextView affLabel = (TextView) vi
						.findViewById(R.id.myagenda_sess_elem_affilation);
				
				affLabel.setText(affStr);

				TextView tableText = (TextView) vi
						.findViewById(R.id.myagenda_sess_elem_place);

				String label_location = "";
				String location = "";
				String label_table = "";
				String table = "";
				// The place line is rewritten only when the meeting has a location or a table.
				if (sessItem.getMeeting().getLocation() != null
						|| sessItem.getMeeting().getTable() != null) {

					if (sessItem.getMeeting().getLocation() != null
							&& sessItem.getMeeting().getLocation().length() > 0) {
						label_location = getResources().getString(
								R.string.my_agenda_location_string)
								+ " ";
						location = sessItem.getMeeting().getLocation();
					}

					if (sessItem.getMeeting().getTable() != null
							&& sessItem.getMeeting().getTable().length() > 0) {
						label_table = getResources().getString(
								R.string.b2match_table)
								+ " ";
						table = sessItem.getMeeting().getTable();
					}

				// Example: location "Hall A" and table "12" give "<location> Hall A <table> 12";
				// the separating space is added only when a location label is present.
				tableText.setText(label_location + location
							+ ((label_location.length() > 0) ? " " : "")
							+ label_table + table);
				}
			}

			return vi;
		}

	}

	/**
	 * Opens a detail fragment matching the item type, but only when the host activity is a
	 * FragmentHost.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Object item = adapter.getItem(position);

			int rawId = adapter.getRawId(position);

			if (item instanceof EventItem) {
				FragmentActivity c = getActivity();
				if (c instanceof FragmentHost) {

					((FragmentHost) c).showFragment(
							R.id.agenda_days_fragment,
							DayAgendaFragment.newInstance(rawId),
							0, "Child");
				}
			} else if (item instanceof B2MatchItem) {
				// Begin and end are cut to their first 20 characters; any exception, such as a
				// shorter string or a missing partner, is caught and the click then does nothing.
				try {
					
					B2MatchItem matchItem = ((B2MatchItem) item);
					
					Meeting meeting = matchItem
							.getMeeting();

					FragmentActivity c = getActivity();
					if (c instanceof FragmentHost)
						((FragmentHost) c)
								.showFragment(
										R.id.agenda_days_fragment,
										MeetingDescriptionFragment.newInstance(
										matchItem.getTitle(),
										meeting.getBegin().substring(
												0,
												20),
										meeting.getEnd().substring(0, 20),
										meeting.getTable(),
										meeting.getLocation(),
										meeting.getType(),
										meeting.getPartner()
												.getName(),
										meeting.getPartner().getOrganisation() 		),
										0, "Child");
				} catch (Exception ex) {

				}
			} else {
				// Sessions, the remaining kind, open their detail view by the session id.
				FragmentActivity c = getActivity();
				if (c instanceof FragmentHost)
					((FragmentHost) c).showFragment(
							R.id.agenda_days_fragment,
							SessionDetailFragment
									.newInstance(rawId, R.id.agenda_days_fragment),
							0, "Child");

			}
		}
	};

}
