/*
 * Shows the details of one congress (name, dates, contact person, partners and logo) in a
 * full-width, untitled screen. onCreate reads the optional congress_name and congress_localid
 * extras and always starts loadRunnable on a new thread. The runnable picks the database name,
 * reads CongressDetails under that database's read lock and posts loadedMessage. uiHandler then
 * fills only the sections that have data and swaps the progress bar for the scroll view. The
 * congressId field is shared: it is set from the extra, and the load thread overwrites it from the
 * current congress settings when no name was passed.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.base.CongressInfoProvider;
import app.base.ImageLoader;
import app.base.MainDrawerActivity;

import ec.CongressDetails;
import ec.CongressPartner;
import ec.CongressRepository;

import fc.CongressEntry;

import locks.DatabaseLocks;

import id.CongressInfo;
import id.CongressPrefs;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;

import zc.ContactInfo;

public class CongressDescriptionListView extends Activity implements CongressInfoProvider {

	/**
	 * The local id passed to CongressRepository. It comes from congress_localid, or the load
	 * thread writes it when congressName is null.
	 */
	private int congressId;
	private TextView nameView;
	private TextView dateView;
	private TextView contactView;
	private TextView infoView;
	private ImageView logoView;
	private final int loadedMessage = 1;
	private ProgressBar progressBar;
	private ScrollView scrollView;
	/**
	 * The database name from congress_name. When it is null, the thread uses the database and
	 * local id of the current congress instead.
	 */
	private String congressName = null;

	/**
	 * Set by the load thread before the message is posted, and read on the main thread in
	 * uiHandler.
	 */
	private CongressDetails congressInfo;

	private Hashtable<Integer, CongressEntry> congresses;

	private Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			String dbname;
			// A given name serves as the database name and keeps congressId from the extras. For
			// example, congress_name "x" with congress_localid 4 reads congress 4 from database x.
			// Without a name, both values come from getCongressSettings.
			if (congressName != null) {
				dbname = congressName;
			} else {
				CongressInfo info = getCongressSettings();
				congressId = info.getCongress().getLocalId();
				dbname = info.getCongress().getDbName();
			}
			ReentrantReadWriteLock rwl = DatabaseLocks.getLock(dbname);
			ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
			// The lock is shared per database name, so this read waits while a writer holds the
			// write lock for the same database.
			readLock.lock();

			DatabaseHelper db = DatabaseHelper.getInstance(CongressDescriptionListView.this, dbname);
			SQLiteDatabase database = db.openDatabase();
			congressInfo = CongressRepository.getCongressDetails(getApplicationContext(), congressId, database);
			db.release();
			readLock.unlock();
			// The result goes back through uiHandler because only the main thread may change the
			// views.
			Message msg = uiHandler.obtainMessage();
			msg.what = loadedMessage;
			uiHandler.sendMessage(msg);

		}
	};

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == loadedMessage) {
				if (congressInfo != null) {
					if (congressInfo.getName() != null) {
						nameView.setText(congressInfo.getName());
						nameView.setVisibility(View.VISIBLE);
					}
					// A date line appears when either end is known; with only a start date, it
					// shows the label and that date with no dash.
					if (congressInfo.getStartDate() != null || congressInfo.getEndDate() != null) {
						String conferenceDateHtml = "<b>" + getString(R.string.time_congressDate) + " </b>";
						String fromDate = congressInfo.getStartDate();
						if (fromDate != null) {
							int fromFirstSpace = fromDate.indexOf(' ');
							// Keeps only the text before the first space, e.g. "2022-09-18 09:00"
							// gives "2022-09-18".
							fromDate = fromFirstSpace > 0 ? fromDate.substring(0, fromFirstSpace) : fromDate;
						}
						String toDate = congressInfo.getEndDate();
						if (toDate != null) {
							int toFirstSpace = toDate.indexOf(' ');
							// The end gets a " - " prefix, so "day1 09:00" and "day3 18:00" show
							// as "day1 - day3".
							toDate = " - " + (toFirstSpace > 0 ? toDate.substring(0, toFirstSpace) : toDate);
						}
						conferenceDateHtml = conferenceDateHtml + (fromDate != null ? fromDate : "") + (toDate != null ? toDate : "");
						dateView.setText(Html.fromHtml(conferenceDateHtml));
						dateView.setVisibility(View.VISIBLE);
					}

					// There is one contact person, not a list. A name that is blank after trimming
					// and an empty position or organization are skipped, but the contact details
					// are always appended.
					ContactInfo congressContactPerson = congressInfo.getContactPerson();
					if (congressContactPerson != null) {
						String contactInfo = "<b>" + getString(R.string.contact) + "</b>";
						contactInfo = contactInfo + "<br />";
						String name = congressContactPerson.getFirstName() + " " + congressContactPerson.getLastName();
						contactInfo = contactInfo + (name != null && name.trim().length() > 0 ? name + "<br />" : "");
						String position = congressContactPerson.getPosition();
						contactInfo = contactInfo
								+ (position != null && position.length() > 0 ? position + "<br />" : "");
						String organization = congressContactPerson.getOrganization();
						contactInfo = contactInfo
								+ (organization != null && organization.length() > 0 ? organization + "<br />" : "");
						contactInfo = contactInfo + congressContactPerson.getContactDetails();
						contactView.setText(Html.fromHtml(contactInfo));
						contactView.setVisibility(View.VISIBLE);
					}

					ArrayList<CongressPartner> partners = congressInfo.getPartners();
					// Each partner adds its name and info on separate lines when they are
					// non-empty. An empty list still makes the info view visible, with no text.
					if (partners != null) {
						String partnersInfo = "";
						for (CongressPartner partner : partners) {
							String partnerName = partner.getName();
							partnersInfo = partnersInfo
									+ (partnerName != null && partnerName.length() > 0 ? partnerName + "<br />" : "");
							String partnerInfo = partner.getInfo();
							partnersInfo = partnersInfo
									+ (partnerInfo != null && partnerInfo.length() > 0 ? partnerInfo + "<br />" : "");
						}
						// The link mask is set before setText, so web addresses in the partner
						// text become tappable.
						infoView.setAutoLinkMask(Linkify.WEB_URLS);
						infoView.setText(Html.fromHtml(partnersInfo));
						infoView.setVisibility(View.VISIBLE);
					}

					Drawable logoDrawable = ImageLoader.loadDrawable(congressInfo.getLogo(), getApplicationContext());
					if (logoDrawable != null) {
						logoView.setImageDrawable(logoDrawable);
						logoView.setVisibility(View.VISIBLE);
					}
				}
				// Runs whether or not details were found, so the spinner always gives way to the
				// scroll view after the message arrives.
				progressBar.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
		}

	};

	@Override
	public CongressInfo getCongressSettings() {
		// Mode 0 is private mode. If the key is missing, the id defaults to -1.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("current_congress", 0);
		int congressId = -1;
		if (prefs != null) {
			congressId = prefs.getInt("congressId", -1);
		}
		if (congresses == null) {
			congresses = CongressPrefs.getCongresses(getApplicationContext());
		}
		Intent conferenceIntent = getIntent();
		// The intent extra overrides the stored id: a stored 3 with an extra of 5 selects congress
		// 5.
		congressId = conferenceIntent.getIntExtra(MainDrawerActivity.congressKeyExtra, congressId);
		CongressEntry congressEntry = congresses.get(congressId);
		CongressInfo info = new CongressInfo();
		info.setCongressId(congressEntry.getId());
		info.setCongress(congressEntry);
		return info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.congress_description_view);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		logoView = (ImageView) findViewById(R.id.congress_description_logo);
		dateView = (TextView) findViewById(R.id.congress_description_date);
		nameView = (TextView) findViewById(R.id.congress_description_name);
		contactView = (TextView) findViewById(R.id.congress_description_contact_person);
		infoView = (TextView) findViewById(R.id.congress_description_info);
		progressBar = (ProgressBar) findViewById(R.id.congress_description_progress_large);
		scrollView = (ScrollView) findViewById(R.id.congress_description_scrollview);
		Bundle extras = this.getIntent().getExtras();
		// congressName stays null and congressId stays 0 for any key that is absent.
		if (extras != null) {
			if (extras.containsKey("congress_name")) {
				congressName = extras.getString("congress_name");
			}
			if (extras.containsKey("congress_localid")) {
				congressId = extras.getInt("congress_localid");
			}
		}
		// Starts in every case, because a missing name falls back to the current congress settings
		// inside the runnable.
		new Thread(loadRunnable).start();
	}

}
