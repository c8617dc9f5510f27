/*
 * Lists the venue info entries of one info type, each row showing a name, an HTML description, and
 * optional link and map buttons that open a browser. onCreate reads the type id and description
 * from the arguments and creates the adapter. onCreateView inflates the list and starts a thread
 * that runs loadRunnable, which reads infoItems from the conference database under a shared read
 * lock and then sends message 1 to uiHandler. The handler runs on the main thread: it attaches the
 * adapter, hides the progress bar and shows the list. The adapter reads the infoItems field
 * directly, so rows exist only once the load has assigned it.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.base.BaseDetailFragment;
import app.base.ViewUtils;
import database.DatabaseHelper;
import locks.DatabaseLocks;
import pl.bramevex.interspeech2022.R;
import venue.VenueInfoItem;
import venue.VenueQueries;

public class VenueExtraInfoFragment extends BaseDetailFragment
{
	/**
	 * Assigned by the background thread and null until then; getCount reports 0 while it is null.
	 */
	private ArrayList<VenueInfoItem> infoItems;
	
	private ListView    listView;
	private InfoAdapter adapter;
	
	private ProgressBar progressBar;
	
	
	private String description;
	/**
	 * Stays 0 when the arguments carry no "infotype_id".
	 */
	private int infoType;

	private final int layoutMode = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.venue_other_particular_view, container, false);
		listView = (ListView) view.findViewById(R.id.venueotherparticularlist);
		progressBar = (ProgressBar) view.findViewById(R.id.venue_other_particular_progress_large);
		
		ViewUtils.setUpView(listView, 1, 100);
		ViewUtils.setUpView(progressBar, 2, 50);

		
		// A new load thread starts every time the view is created.
		new Thread(loadRunnable).start();
		
		return view;
	}

	// Loads the info items in the background and posts the result to uiHandler
	private Runnable loadRunnable = new Runnable()
	{
		
		@Override
		public void run()
		{
			Context context = getActivity();
			// When the fragment is detached, the thread returns without sending a message, so the
			// progress bar stays up.
			if (context == null)
			{
				return;
			}
			// The application context is used for the helper and the query, so they do not hold
			// the activity.
			context = context.getApplicationContext();
			// The read lock is keyed by the conference database name. It is taken before the
			// database is opened and released only after helper.release, so writers holding the
			// write lock for that database are kept out during the query.
			ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(config.getConference().getDatabaseName()).readLock();
			readLock.lock();
			DatabaseHelper      helper = DatabaseHelper.getInstance(context, config.getConference().getDatabaseName());
			SQLiteDatabase      db     = helper.openDatabase();
			int                 congressId = config.getConference().getId();
			infoItems = VenueQueries.getInfoItems(context, infoType, congressId, db);
			helper.release();
			readLock.unlock();
			Message msg = uiHandler.obtainMessage();
			// 1 is the only code the handler acts on.
			msg.what = 1;
			uiHandler.sendMessage(msg);
		}
		
	};
	
	/**
	 * Null arguments are left out of the bundle, so onCreate keeps the defaults for them.
	 */
	static VenueExtraInfoFragment newInstance(Integer infoType, String infoTypeDescription)
	{
		VenueExtraInfoFragment frag   = new VenueExtraInfoFragment();
		Bundle              bundle = new Bundle();
		
		// Passing null leaves the key out, so infoType stays 0 and description stays null.
		if (infoType != null)
		{
			bundle.putInt("infotype_id", infoType);
		}
		if (infoTypeDescription != null)
		{
			bundle.putString("infotype_description", infoTypeDescription);
		}
		
		frag.setArguments(bundle);
		return frag;
		
	}
	
	/**
	 * Built with no Looper argument, so the handler is bound to the thread that constructs the
	 * fragment. Its work happens there, not on the load thread.
	 */
	private Handler uiHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				// The adapter was built in onCreate, before this view exists; attaching it here shows
				// the loaded items.
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The adapter's inflater comes from the activity available at onCreate.
		adapter = new InfoAdapter(getActivity());

		Bundle arguments = getArguments();
		if (arguments != null)
		{
			if (!arguments.isEmpty())
			{
				if (arguments.containsKey("infotype_description"))
				{
					description = arguments.getString("infotype_description");
				}

				if (arguments.containsKey("infotype_id"))
				{
					infoType = arguments.getInt("infotype_id");
				}
			}
		}

	}



	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		TextView  titleView;
		TextView  descriptionView;
		ImageView linkButton;
		ImageView mapButton;
	}

	private class InfoAdapter extends BaseAdapter
	{
		private Context        context;
		private LayoutInflater inflater;
		
		public InfoAdapter(Context context)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			ViewHolder holder = null;
			
			if (convertView == null)
			{
				
				convertView = inflater.inflate(R.layout.venue_extra_info_other_list_elem, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.venu_extra_info_name);
				holder.descriptionView = (TextView) convertView.findViewById(R.id.venu_extra_info_description);
				holder.linkButton = (ImageView) convertView.findViewById(R.id.venu_extra_info_link);
				holder.mapButton = (ImageView) convertView.findViewById(R.id.venu_extra_info_map);
				convertView.setTag(holder);
			}
			// Both the new-row path and the recycled-row path read the holder back from the tag.
			holder = (ViewHolder) convertView.getTag();
			
			
			VenueInfoItem infoItem     = infoItems.get(position);
			String        name         = infoItem.getName();
			String        info         = infoItem.getDescription();
			
			
			// A null name or description clears the recycled row's earlier text.
			if (name != null)
			{
				holder.titleView.setText(name.trim());
			}
			else holder.titleView.setText("");
			if (info != null)
			{
				holder.descriptionView.setText(Html.fromHtml(info.trim()));
			}
			else holder.descriptionView.setText("");
			
			// The button is shown only for a non-empty link. The link is stored in the button's
			// tag for the click handler to read.
			if (infoItem.getLink() != null && infoItem.getLink().length() > 0)
			{
				holder.linkButton.setTag(infoItem.getLink());
				holder.linkButton.setVisibility(View.VISIBLE);
				holder.linkButton.setFocusable(true);
				holder.linkButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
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
				});
			}
			else
			{
				holder.linkButton.setVisibility(View.GONE);
			}
			
			// The button is shown for any non-null map URL, including an empty one; a tap on an
			// empty URL does nothing.
			if (infoItem.getMapUrl() != null)
			{
				holder.mapButton.setTag(infoItem.getMapUrl());
				holder.mapButton.setFocusable(false);
				holder.mapButton.setVisibility(View.VISIBLE);
				holder.mapButton.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if (v.getTag() == null)
						{
							// no_map is a string resource shown as a short toast when the tag is
							// missing.
							Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
						}
						else
						{
							
							try
							{
								String mapUrl = v.getTag().toString();
								if (!mapUrl.equals(""))
								{
									if (!mapUrl.startsWith("http://") && !mapUrl.startsWith("https://"))
									{
										mapUrl = "http://" + mapUrl;
									}
									Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
									startActivity(webIntent);
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				});
			}
			else
			{
				holder.mapButton.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		@Override
		public int getCount()
		{
			if (infoItems != null)
			{
				return infoItems.size();
			}
			return 0;
		}
		
		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the VenueInfoItem.
			return position;
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
	}
}
