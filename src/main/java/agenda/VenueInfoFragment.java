/*
 * Shows the venue's title, formatted description, a maps button that opens the maps URL in a
 * browser, and a floor plans button. onActivityCreated starts a thread that runs loadRunnable, and
 * onResume does the same when the static dataChanged flag is set; both skip the load when
 * shouldSkipLoad() is true. loadRunnable reads the venue info and its sessions under the database
 * read lock, then sends message 1 to uiHandler, which fills and shows the views on the main
 * thread. The plans button becomes enabled only when the venue has at least one session.
 */
package agenda;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseFragment;
import app.base.ViewUtils;
import database.DatabaseHelper;
import navigation.FragmentHost;
import locks.DatabaseLocks;
import model.VenueInfo;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import venue.VenueQueries;
import venue.VenueSession;

public class VenueInfoFragment extends BaseFragment
{
	private VenueInfo           venueInfo;
	/**
	 * True only when venue info was found and its session list is non-empty. It is written by the
	 * load thread before the message is sent.
	 */
	private boolean             hasVenueData;

	/**
	 * Static, so the flag is shared by every instance; onResume reloads once when it is set and then
	 * clears it.
	 */
	public static boolean dataChanged = false;

	private RobotoTextView titleView;
	private WebViewFormatted descriptionView;
	private Button mapsButton;
	private Button plansButton;
	
	private ProgressBar progressBar;
	private ScrollView  scrollView;

	private final int layoutMode = 1;
	private String fragmentTag = "VenueMapsFragment";
	private FloorplansFragment floorFragment;

	private View.OnClickListener plansClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{

			FragmentManager  childFragmentManager = getChildFragmentManager();
			FragmentActivity activity             = getActivity();
			// A FragmentHost activity is asked to show the floor plans in its venue_info_fragment
			// container under the tag "Child". Otherwise the child fragment manager places them in
			// drawer_layout.
			if (activity instanceof FragmentHost)
			{
				((FragmentHost) activity).showFragment(R.id.venue_info_fragment, FloorplansFragment.newInstance(false), 0, "Child");
			}
			else
			{
				// Show the floors, reusing the retained fragment if it is already there
				floorFragment = (FloorplansFragment) childFragmentManager.findFragmentByTag("retainedFloor");
				// A new fragment is added only when none is found under "retainedFloor", so
				// repeated taps do not stack copies. It goes on the back stack, so Back removes
				// it.
				if (floorFragment == null)
				{
					floorFragment = FloorplansFragment.newInstance(false);
					FragmentTransaction floorTrans = childFragmentManager.beginTransaction();
					floorTrans.addToBackStack("Child");
					floorTrans.replace(R.id.drawer_layout, floorFragment, "retainedFloor");
					floorTrans.commit();
					// Runs the commit at once, so a following findFragmentByTag already sees the
					// fragment.
					childFragmentManager.executePendingTransactions();
				}

			}
		}
	};

	private View.OnClickListener mapsClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{

				String url = v.getTag().toString();
				if (!url.startsWith("http://") && !url.startsWith("https://"))
				{
					url = "http://" + url;
				}
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(webIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.new_venue_info_view, container, false);
		titleView = (RobotoTextView) view.findViewById(R.id.venue_info_title);
		descriptionView = (WebViewFormatted) view.findViewById(R.id.venue_info_description);
		mapsButton = (Button) view.findViewById(R.id.venue_info_maps);
		plansButton = (Button) view.findViewById(R.id.venue_info_plans);

		scrollView = (ScrollView) view.findViewById(R.id.venue_venue_scrollview);

		progressBar = (ProgressBar) view.findViewById(R.id.venue_venue_progress_large);

		RelativeLayout drawer = (RelativeLayout) view.findViewById(R.id.drawer_layout);



		ViewUtils.setUpView(scrollView, 1, 100);
		ViewUtils.setUpView(progressBar, 2, 50);
		
		return view;
	}

	// Loads the venue info in the background and posts the result to uiHandler
	private Runnable loadRunnable = new Runnable()
	{
		public void run()
		{
			FragmentActivity context = getActivity();
			if (context == null)
			{
				return;
			}
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(config.getConference().getDatabaseName()).readLock();
			readLock.lock();
			DatabaseHelper      helper = DatabaseHelper.getInstance(context, config.getConference().getDatabaseName());
			SQLiteDatabase      db     = helper.openDatabase();
			int                 congressId = config.getConference().getId();
			venueInfo = VenueQueries.getVenueInfo(context, congressId, db);
			// Reset on every load, so a reload that finds no sessions disables the plans button
			// again.
			hasVenueData = false;
			if (venueInfo != null )
			{
				// Sessions are queried on the same open database, and only when venue info exists.
				ArrayList<VenueSession> venueSessions = VenueQueries.getVenueSessions(context, venueInfo.getId(), db);
				if (venueSessions != null && venueSessions.size() > 0)
				{
					hasVenueData = true;
				}
			}
			helper.release();
			readLock.unlock();
			Message msg = uiHandler.obtainMessage();
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}

	};
	private Handler  uiHandler  = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			if (msg.what == 1)
			{
				// Without venue info, only the progress bar is hidden and the scroll view shown;
				// the content views keep their layout state.
				if (venueInfo != null)
				{

					  // Shown for any venue info, but it is enabled only according to hasVenueData
					  // further down.
					  plansButton.setOnClickListener(plansClickListener);
						plansButton.setVisibility(View.VISIBLE);
					if (venueInfo.getTitle() != null)
					{
						titleView.setText(venueInfo.getTitle());
						titleView.setVisibility(View.VISIBLE);
					}
					if (venueInfo.getDescription() != null)
					{
						descriptionView.setFormattedText(venueInfo.getDescription());
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (venueInfo.getMapsUrl() != null)
					{
						mapsButton.setOnClickListener(mapsClickListener);
						mapsButton.setTag(venueInfo.getMapsUrl());
						mapsButton.setVisibility(View.VISIBLE);
						mapsButton.setEnabled(true);
					}
					plansButton.setEnabled(hasVenueData);

					
				}
				progressBar.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);


			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (!shouldSkipLoad())
		{
			new Thread(loadRunnable).start();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on resume only when another screen set dataChanged, and clears it so it happens
		// once.
		if (dataChanged && !shouldSkipLoad())
		{
			new Thread(loadRunnable).start();
			// The flag is cleared right after the thread starts, before the load finishes.
			dataChanged = false;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

}
