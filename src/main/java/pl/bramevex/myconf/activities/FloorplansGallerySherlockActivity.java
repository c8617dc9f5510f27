/*
 * Hosts a floorplans fragment inside the app's drawer layout and adds only the screen's menu,
 * back-key and lifecycle behaviour around it. onCreate looks for a fragment already tagged
 * "retained" and creates a new one only when none exists, so a recreated activity keeps its
 * existing fragment. The back key, the options menu and the update notification flag behave as on
 * the other drawer screens.
 */
package pl.bramevex.myconf.activities;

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

import agenda.FloorplansFragment;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.interspeech2022.R;

public class FloorplansGallerySherlockActivity extends MainDrawerActivity {

    public int selectedIndex = 0;

    /**
     * Found by its "retained" tag, or created in onCreate when the manager has none.
     */
    private FloorplansFragment retainedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floorplans_gallery_sherlock);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans);

        FragmentManager manager = getSupportFragmentManager();
        retainedFragment = (FloorplansFragment) manager.findFragmentByTag("retained");

        if (retainedFragment == null) {
            // Created with false as its only argument and placed in the floorplans container under
            // the "retained" tag.
            retainedFragment = FloorplansFragment.newInstance(false);
            manager.beginTransaction()
                    .replace(R.id.floorplans_fragment, retainedFragment, "retained")
                    .commitAllowingStateLoss();
            // The commit runs at once, so the fragment is attached by the time onCreate returns.
            manager.executePendingTransactions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Non-custom apps inflate the main menu; custom apps get their own menu resource.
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
            // Back first closes an open drawer and stops there.
            if (drawerLayout != null && (drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu))) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }

            // Without fragment back stack entries, back starts the agenda for the same congress
            // without animation and finishes this screen. The default back handling still runs
            // afterwards.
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
        // Each menu item is offered to the base class first; the switch then handles the shared
        // menu ids.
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
            case R.id.menuRateApp:
                try {
                    // Opens the store link from the string resource. If no installed app can open
                    // it, the exception is only logged.
                    startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (android.content.ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                break;
            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                // Going to the congress list marks notifications as sent, cancels every one of
                // them and finishes this screen.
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
        // Update notices are switched off while the screen is paused and switched back on in
        // onResume.
        notifyOnUpdate = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        notifyOnUpdate = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
