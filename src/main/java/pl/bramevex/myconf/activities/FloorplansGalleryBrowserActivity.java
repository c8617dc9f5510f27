/*
 * Shows the floorplans of the current congress's venue in a browser fragment that lives inside the
 * app's drawer layout. onCreate reads the floorplans straight from the congress database under a
 * shared read lock. It hands them to a fragment tagged "retained", and only creates that fragment
 * when the fragment manager does not already hold one. While loading, it also records in the
 * congress preferences whether any venue has floorplans. Back, the options menu and the update
 * notification flag work as on the other drawer screens.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.base.MainDrawerActivity;

import agenda.FloorplansBrowserFragment;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import locks.DatabaseLocks;

import model.VenueInfo;

import id.CongressInfo;
import id.CongressPrefs;

import database.DatabaseHelper;

import floorplans.Floorplan;
import venue.VenueQueries;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;

public class FloorplansGalleryBrowserActivity extends MainDrawerActivity {

    /**
     * Shown while the floorplans load and hidden once the fragment is in place.
     */
    ProgressBar progressBar;
    /**
     * Filled by loadFloorplans, which both assigns this field and returns it.
     */
    ArrayList<Floorplan> floorplans;
    public int selectedIndex = 0;
    /**
     * Id of the venue found for the congress's venue key; the floorplans are loaded for this id.
     */
    private int selectedId;

    private int startIndex;
    private FloorplansBrowserFragment retainedFragment;
    private FloorplansBrowserFragment browserFragment;
    private VenueInfo venueInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floorplans_gallery_browser);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans);

        floorplans = new ArrayList<>();
        progressBar = (ProgressBar) findViewById(R.id.maps_progressBar);

        /*Prepare fragments*/
        startIndex = 0;
        FragmentManager manager = getSupportFragmentManager();
        // After a recreation the fragment manager may already hold the fragment under this tag, so
        // no second one is added.
        retainedFragment = (FloorplansBrowserFragment) manager.findFragmentByTag("retained");
        // The list was just created empty, so loading runs on every creation, including
        // recreations; only the fragment creation is skipped when a retained fragment exists.
        if (floorplans.isEmpty()) {
            /*First check if we need to load all floorplans*/
            progressBar.setVisibility(View.VISIBLE);
            floorplans = loadFloorplans();

            if (retainedFragment == null) {
                // The fragment gets the loaded list, the start index and this activity.
                browserFragment = FloorplansBrowserFragment.newInstance(floorplans, startIndex, this);
                manager.beginTransaction()
                        .replace(R.id.maps_browser_fragment, browserFragment, "retained")
                        .commit();
                // Runs the commit at once, so the fragment is attached before the progress bar is
                // hidden.
                getSupportFragmentManager().executePendingTransactions();
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Custom apps get their own menu resource; every other app gets the main app menu.
        if (!getCongressSettings().isCustomApp()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer is closed and the key is consumed, so back only shuts the drawer.
            if (drawerLayout != null && (drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu))) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }

            // With an empty fragment back stack, back opens the agenda for the same congress and
            // finishes this screen. Unlike the surveys screen, only NO_ANIMATION is set here. The
            // event is still passed on to the default handling.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(MainDrawerActivity.CONGRESS_KEY_INTEXTRA, getCongressSettings().getKey());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }

        /*Do what the default backbutton does*/
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The base class handles the item first; every item, known or not, ends with a true
        // result.
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case R.id.menuAbout:
                //Show the About view
                startActivity(new Intent(getApplicationContext(), AboutView.class));
                break;
            case R.id.menuCheckUpdate:
                //Inform the user
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                //Check for updates
                checkForUpdate();
                break;
            case R.id.menuLicences:
                //Show licences
                new LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(this);
                break;
            // Opens the store page from the string resource; when no app can handle the link, the
            // exception is only logged and nothing else happens.
            case R.id.menuRateApp:
                try {
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                break;
            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                // Marks notifications as sent, clears all of them, and closes this screen after
                // opening the congress list.
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuCongressInfo:
                Intent congressInfoIntent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                congressInfoIntent.putExtra(MainDrawerActivity.CONGRESS_KEY_INTEXTRA, getCongressSettings().getKey());
                startActivity(congressInfoIntent);
                break;
            case R.id.menuSettings:
                Intent settingsIntent = new Intent(getApplicationContext(), Preferences.class);
                settingsIntent.putExtra(MainDrawerActivity.CONGRESS_KEY_INTEXTRA, getCongressSettings().getKey());
                startActivity(settingsIntent);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The base class's update flag is switched off while the screen is not in front and back
        // on in onResume, so update notices are only raised while the user is here.
        notifyOnUpdate = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        notifyOnUpdate = true;
        super.onResume();
    }

    /**
     * Holds the read lock for this congress's database file for the whole query, so other users of
     * the same lock can hold read locks at once but a writer has to wait. If no venue matches the
     * congress's venue key, the floorplans field is returned unchanged.
     */
    public ArrayList<Floorplan> loadFloorplans() {
        CongressInfo ci = getCongressSettings();
        ReentrantReadWriteLock.ReadLock lock = DatabaseLocks.getLock(ci.getDatabaseConfig().getFileName()).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(this, ci.getDatabaseConfig().getFileName());
        SQLiteDatabase db = helper.getDatabase();
        venueInfo = VenueQueries.findVenueInfo(this, ci.getDatabaseConfig().getVenueKey(), db);
        if (venueInfo != null) {
            selectedId = venueInfo.getId();
            floorplans = VenueQueries.loadVenues(this, selectedId, db);
            // Loads the venues a second time and keeps only those with floorplans; a non-empty
            // result turns on the floorplans-available preference.
            ArrayList<Floorplan> venuesWithFloorplans = VenueQueries.filterWithFloorplans(VenueQueries.loadVenues(this, venueInfo.getId(), db));
            if (venuesWithFloorplans != null && venuesWithFloorplans.size() > 0) {
                CongressPrefs.setFloorplansAvailable(this, Boolean.TRUE);
            } else {
                CongressPrefs.setFloorplansUnavailable(this, Boolean.FALSE);
            }
        }
        // The helper is closed before the lock is released, so the database is done with before a
        // writer can take over.
        helper.close();
        lock.unlock();
        return floorplans;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
