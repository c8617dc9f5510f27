/*
 * Hosts the business-card list screen. On creation it reuses the fragment tagged
 * "retainedBcardsList" if the fragment manager still holds one; otherwise it attaches a new
 * BcardsFragment in the notes_fragment container. The options menu uses one of two menu resources,
 * chosen by whether the congress settings mark a custom app, and the menu items open settings,
 * about, congress info, licences or the congress manager. Back first closes an open drawer, and
 * with an empty back stack it returns to the agenda of the same congress. The notifyOnUpdate flag,
 * declared in MainDrawerActivity, is set true in onCreate and onResume and false in onPause.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.base.MainDrawerActivity;

import agenda.BcardsFragment;

import pl.bramevex.interspeech2022.R;

public class BcardsFragmentActivity extends MainDrawerActivity {

	/**
	 * onActivityResult stops results that carry this code instead of passing them to
	 * MainDrawerActivity.
	 */
	public final int requestCode = 16842751;
	private BcardsFragment bcardsFragment;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.notes_fragment_view);
		super.setupDrawer(getString(R.string.main_app_tabs_view_button_bcards), R.drawable.ic_notes);
		FragmentManager fm = getSupportFragmentManager();

		// The lookup by tag runs first so that a fragment the manager restores, for example after
		// a rotation, is reused and no second copy is added over it.
		bcardsFragment = (BcardsFragment) fm.findFragmentByTag("retainedBcardsList");
		if (bcardsFragment == null) {
			bcardsFragment = new BcardsFragment();
			fm.beginTransaction().replace(R.id.notes_fragment, bcardsFragment, "retainedBcardsList").commit();
			// Runs the commit at once, so the fragment is attached before onCreate returns rather
			// than later on the main loop.
			fm.executePendingTransactions();
		}
		// notificationManager and notifyOnUpdate are fields of MainDrawerActivity. The congresses
		// menu item uses this manager to cancel notifications.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notifyOnUpdate = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		if (!getCongressSettings().isCustomApp()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		} else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

	/**
	 * when back button is pressed user will be redirected into main agenda view
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout != null) {
				boolean withMenuLayout;
				// Closing the drawer consumes the key, so a back press with the drawer open keeps
				// the user on this screen.
				withMenuLayout = drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu);
				if (withMenuLayout) {
					drawerLayout.closeDrawer(drawerMenu);
					return true;
				}
			}
			// With no fragment back stack left, back leaves for the agenda of the same congress.
			// CLEAR_TOP reuses an agenda activity already in the task and removes what sits above
			// it, and finish() drops this screen so it is not returned to.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(congressKeyExtra, getCongressSettings().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handles selected menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base result is ignored, and this method returns true for every id, including ids
		// that match no case.
		super.onOptionsItemSelected(item);
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menuSettings:
			intent = new Intent(getApplicationContext(), Preferences.class);
			intent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuAbout:
			startActivity(new Intent(getApplicationContext(), AboutView.class));
			break;
		case R.id.menuRateApp:
			// If no app can view the URL, the exception is only printed, so the tap has no visible
			// effect.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case R.id.menuCongresses:
			Intent congressesActivityIntent = new Intent(getApplicationContext(), CongressManager.class);
			startActivity(congressesActivityIntent);
			// Switching congress sets notificationSent and cancels all of the app's notifications
			// before this screen finishes.
			notificationSent = true;
			notificationManager.cancelAll();
			finish();
			break;
		case R.id.menuCongressInfo:
			intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
			intent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressId());
			startActivity(intent);
			break;
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
					.show();
			super.checkForUpdate();
			break;
		case R.id.menuLicences:
			com.mikepenz.aboutlibraries.LibsBuilder licencesBuilder;
			licencesBuilder = new com.mikepenz.aboutlibraries.LibsBuilder();
			// Passes every field of the app's R.string class so the licences screen can read
			// library details from string resources.
			licencesBuilder.withAboutIconShown(true).withAboutVersionShown(true).withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
					.withFields(pl.bramevex.interspeech2022.R.string.class.getFields()).start(this);
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// notifyOnUpdate is true only between onResume and onPause.
		notifyOnUpdate = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		notifyOnUpdate = true;
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// this.requestCode is needed because the parameter shadows the field. Codes equal to it or
		// to 49374 stop here, and every other code goes to MainDrawerActivity.
		if (requestCode != this.requestCode && requestCode != 49374) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
