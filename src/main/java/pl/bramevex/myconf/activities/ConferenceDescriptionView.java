/*
 * Shows the description of one conference in a full-width, untitled screen. onCreate reads
 * conference_id and db_name from the intent extras. When both are present and the id is nonzero,
 * it starts loadRunnable on a new thread. That thread reads the conference under the database's
 * read lock into conferenceInfo and posts loadedMessage to uiHandler. The handler runs on the main
 * thread, fills in only the parts that are non-null, then hides the progress bar and shows the
 * scroll view. getCongressSettings resolves the current congress from preferences, and an intent
 * extra overrides the stored id.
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

import fc.CongressEntry;

import locks.DatabaseLocks;

import id.CongressInfo;
import id.CongressPrefs;

import database.DatabaseHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;

import xb.ConferenceInfo;
import schedule.EventRepository;

import zc.ContactInfo;

public class ConferenceDescriptionView extends Activity implements CongressInfoProvider {

	private String dbName = null;
	private int conferenceId;
	/**
	 * The message code the load thread posts when conferenceInfo is ready; the handler ignores any
	 * other code.
	 */
	private final int loadedMessage = 1;
	private ScrollView scrollView;
	private ProgressBar progressBar;
	private TextView nameView;
	private TextView dateView;
	private TextView descriptionView;
	private TextView contactView;
	private ImageView logoView;

	/**
	 * Congress entries by id, filled on the first getCongressSettings call and reused afterwards.
	 */
	Hashtable<Integer, CongressEntry> congresses;
	/**
	 * Written by the load thread and read by uiHandler after the message arrives. When it is null,
	 * the handler only swaps the progress bar for the scroll view.
	 */
	ConferenceInfo conferenceInfo;

	Runnable loadRunnable = new Runnable() {
		@Override
		public void run() {
			ReentrantReadWriteLock rwl = DatabaseLocks.getLock(dbName);
			ReentrantReadWriteLock.ReadLock readLock = rwl.readLock();
			// The lock is looked up per database name, so this read can run beside other readers
			// but waits while a writer holds the write lock.
			readLock.lock();
			DatabaseHelper db = DatabaseHelper.getInstance(ConferenceDescriptionView.this, dbName);
			SQLiteDatabase database = db.openDatabase();

			// getCongressSettings is called here on the worker thread and supplies the local
			// congress id for the query.
			int localCongressId = getCongressSettings().getCongress().getLocalId();
			conferenceInfo = EventRepository.getConferenceInfo(getApplicationContext(), conferenceId, localCongressId,
					database);

			db.release();
			readLock.unlock();
			// Views may be changed only on the main thread, so the result goes back through
			// uiHandler rather than being shown here.
			Message msg = uiHandler.obtainMessage();
			msg.what = loadedMessage;
			uiHandler.sendMessage(msg);
		}
	};

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == loadedMessage) {
				if (conferenceInfo != null) {
					if (conferenceInfo.getLongName() != null) {
						nameView.setText(conferenceInfo.getLongName());
						nameView.setVisibility(View.VISIBLE);
					}
					// A date line appears when either end is known. With only an end date of "day3
					// 18:00", it reads as the label followed by " - day3".
					if (conferenceInfo.getStartDate() != null || conferenceInfo.getEndDate() != null) {

						String conferenceDateHtml = "<b>" + getString(R.string.time_conferenceDate) + " </b>";
						String fromDate = conferenceInfo.getStartDate();
						if (fromDate != null) {
							int fromFirstSpace = fromDate.indexOf(' ');
							// Dates are expected as "date time"; only the part before the first
							// space is shown, e.g. "2022-09-18 09:00" becomes "2022-09-18".
							fromDate = fromFirstSpace > 0 ? fromDate.substring(0, fromFirstSpace) : fromDate;
						}
						String toDate = conferenceInfo.getEndDate();
						if (toDate != null) {
							int toFirstSpace = toDate.indexOf(' ');
							// The end gets a " - " prefix, so a start of "day1 09:00" and an end
							// of "day3 18:00" show as "day1 - day3".
							toDate = " - " + (toFirstSpace > 0 ? toDate.substring(0, toFirstSpace) : toDate);
						}
						conferenceDateHtml = conferenceDateHtml + (fromDate != null ? fromDate : "") + (toDate != null ? toDate : "");
						dateView.setText(Html.fromHtml(conferenceDateHtml));
						dateView.setVisibility(View.VISIBLE);
					}

					if (conferenceInfo.getDescription() != null) {
						// The link mask is set before setText, so web addresses in the parsed HTML
						// become tappable.
						descriptionView.setAutoLinkMask(Linkify.WEB_URLS);
						descriptionView.setText(Html.fromHtml(conferenceInfo.getDescription()));

						descriptionView.setVisibility(View.VISIBLE);
					}

					ArrayList<ContactInfo> contactList = conferenceInfo.getContacts();
					if (contactList != null) {
						String contactHtml = "<b>" + getString(R.string.contact) + "</b>";
						// Each contact starts on a new line. A name that is blank after trimming,
						// or an empty position or organization, adds nothing, but the contact
						// details are always appended.
						for (ContactInfo contact : contactList) {
							contactHtml = contactHtml + "<br />";
							String name = contact.getFirstName() + " " + contact.getLastName();
							contactHtml = contactHtml + (name.trim().length() > 0 ? name + "<br />" : "");
							String position = contact.getPosition();
							contactHtml = contactHtml + (position != null && position.length() > 0 ? position + "<br />" : "");
							String organization = contact.getOrganization();
							contactHtml = contactHtml + (organization != null && organization.length() > 0 ? organization + "<br />" : "");
							contactHtml = contactHtml + contact.getContactDetails();
						}
						contactView.setText(Html.fromHtml(contactHtml));
						contactView.setVisibility(View.VISIBLE);
					}

					// When loadDrawable returns null, the image view keeps the visibility set by
					// the layout.
					Drawable logoDrawable = ImageLoader.loadDrawable(conferenceInfo.getLogo(), getApplicationContext());
					if (logoDrawable != null) {
						logoView.setImageDrawable(logoDrawable);
						logoView.setVisibility(View.VISIBLE);
					}
				}
				// Runs whether or not data was found, so the spinner gives way to the content area
				// once the message arrives.
				progressBar.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	public CongressInfo getCongressSettings() {
		// Mode 0 is private mode. If the key is missing, congressId stays at -1.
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conference_description_view);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		logoView = (ImageView) findViewById(R.id.conference_description_logo);
		dateView = (TextView) findViewById(R.id.conference_description_date);
		nameView = (TextView) findViewById(R.id.conference_description_longname);
		descriptionView = (TextView) findViewById(R.id.conference_description_description);
		contactView = (TextView) findViewById(R.id.conference_description_contact_person);
		scrollView = (ScrollView) findViewById(R.id.conference_description_scrollview);
		progressBar = (ProgressBar) findViewById(R.id.conference_description_progress_large);
		Bundle extras = this.getIntent().getExtras();
		// conferenceId stays 0 and dbName stays null for any extra that is absent.
		if (extras != null && !extras.isEmpty()) {
			if (extras.containsKey("conference_id")) {
				conferenceId = extras.getInt("conference_id");
			}
			if (extras.containsKey("db_name")) {
				dbName = extras.getString("db_name");
			}
		}
		// Without both values, no thread starts and the views keep the state set by the layout.
		if (conferenceId != 0 && dbName != null) {
			new Thread(loadRunnable).start();
		}
	}

}
