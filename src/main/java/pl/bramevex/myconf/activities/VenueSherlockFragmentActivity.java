/*
 * Shows the venue information screen inside the drawer layout and acts as a FragmentHost for
 * fragments opened from it. onCreate reuses the venue fragment found under the "retained" tag, or
 * adds a new retained one, so recreation keeps a single instance. showFragment swaps fragments
 * into a container and records each swap on the back stack under the name "Child"; the back key
 * leaves for the agenda only once the back stack is empty. The options menu depends on whether the
 * current congress is custom.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.base.Logger;
import app.base.MainDrawerActivity;

import agenda.VenueInfoFragment;

import pl.bramevex.interspeech2022.R;

import navigation.FragmentHost;

public class VenueSherlockFragmentActivity extends MainDrawerActivity implements
        FragmentHost {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.venue_fragment_activity);
        super.setupDrawer(getString(R.string.main_app_tabs_view_button_venue), R.drawable.venue_toolbar_icon_merge);
        
		// The fragment retains its instance and is looked up by tag, so after a rotation the
		// existing one is found and no second copy is added.
		VenueInfoFragment displayFragment = (VenueInfoFragment)
                getSupportFragmentManager().findFragmentByTag("retained");
		
		if(displayFragment == null){
			displayFragment = new VenueInfoFragment();
			displayFragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction().add(R.id.venue_info_fragment, displayFragment, "retained").commit();
            // Running the pending add at once attaches the fragment before onCreate returns rather
            // than on a later loop pass.
            getSupportFragmentManager().executePendingTransactions();
		}
        
		// notificationManager is needed by the congress-list menu item, which cancels all of the
		// app's notifications.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		// Custom congresses get their own menu resource; all others use the standard main menu.
		if(!getCongress().isCustom()) {
			inflater.inflate(R.menu.main_app_menu, menu);
		}
		else {
			inflater.inflate(R.menu.custom_app_menu, menu);
		}
		return true;
	}

    @Override
    protected void onDestroy() {
        Logger.log(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes an open drawer first and consumes the key. With an empty back stack it
            // opens the agenda without animation and finishes; in every case the key then goes to
            // the default handling, which for a non-empty stack pops the top fragment.
            if(drawerLayout != null && (drawerLayout.isDrawerOpen(drawerMenu) & drawerMenu != null)){
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            
			if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
		Intent intent = null;
		// Every item returns true. The rate entry opens the store address from resources in a
		// viewing app; if no app can handle it, the exception is only printed.
		switch (item.getItemId()) {
            case R.id.menuCongresses:
                intent = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(intent);
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuSettings:
                intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
                startActivity(intent);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                checkForUpdate();
                break;
            case R.id.menuCongressInfo:
                intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
                startActivity(intent);
                break;
            case R.id.menuAbout:
                intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);
                break;
            case R.id.menuLicences:
                new com.mikepenz.aboutlibraries.LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(VenueSherlockFragmentActivity.this);
                break;
            case R.id.menuRateApp:
                try {
                    startActivity(new Intent("android.intent.action.VIEW", Uri
                            .parse(getString(R.string.google_play_store_c4me_url))));

                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
        // notifyOnUpdate is true only between onResume and onPause.
        notifyOnUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyOnUpdate = true;
    }

    @Override
    public void showFragment(int containerId, Fragment fragment,
        Integer transitionStyle, String tag) {
        // The tag acts only as a switch: null first pops every "Child" entry, so the new fragment
        // starts a fresh chain over the container's base content, while a non-null tag stacks it
        // on the current child. The tag is not passed to replace, so the fragment gets none.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        if (tag == null) {
            // pop every "Child" entry, including the named one
            getSupportFragmentManager().popBackStack("Child", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        transaction.replace(containerId, fragment);
        if (transitionStyle != null) {
            transaction.setTransition(transitionStyle);
        }
        // Every call adds one entry named "Child", so each back press undoes one swap.
        transaction.addToBackStack("Child");
        transaction.commit();
        // Runs the pop and the replace at once, in order, before this method returns.
        getSupportFragmentManager().executePendingTransactions();
    }

}
