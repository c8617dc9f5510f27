/*
 * Sets up the exhibition screen under the shared drawer and adds its two retained fragments once
 * per fragment manager. It implements FragmentHost so those fragments can swap a container's
 * content through showFragment, and every swap is recorded in the back stack under the name
 * "Child". Back closes an open drawer first; with an empty back stack it opens the agenda screen
 * and finishes this one. The options menu starts the app's other screens. The inherited
 * notifyOnUpdate flag is true while the screen is resumed and false while it is paused.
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
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import agenda.ExhibitionStandsFragment;
import agenda.ExhibitionsFragment;
import app.base.MainDrawerActivity;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;

/**
 * The exhibition screen (drawer "Exhibition"): the exhibitions with their pictures above the stands
 * by group. It shows the stand details and the venue map in place of its fragments (FragmentHost),
 * with the drawer, options menu and Back of the other congress screens.
 */
public class ExhibitionSherlockFragmentActivity extends MainDrawerActivity implements FragmentHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exhibition_fragment_activity);
        super.setupDrawer(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon_merge);

        FragmentManager manager = getSupportFragmentManager();
        // Only the first fragment's tag is checked. Both fragments are added in one transaction,
        // so they are present or absent together, and a recreated activity reuses the ones the
        // manager kept instead of stacking second copies.
        if (manager.findFragmentByTag("retained") == null) {
            ExhibitionsFragment exhibitions = new ExhibitionsFragment();
            exhibitions.setRetainInstance(true);
            ExhibitionStandsFragment stands = new ExhibitionStandsFragment();
            stands.setRetainInstance(true);
            manager.beginTransaction()
                    .add(R.id.exhibition_info_fragment, exhibitions, "retained")
                    .add(R.id.exhibition_stands_fragment, stands, "retainedStands")
                    .commit();
            // Runs the commit now, so both fragments are in the manager before onCreate returns
            // instead of on a later main-loop pass.
            manager.executePendingTransactions();
        }
        // The options menu's congress-list item uses this inherited manager to cancel
        // notifications.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Custom congresses get custom_app_menu and all others main_app_menu; any item absent from
        // the chosen menu never reaches onOptionsItemSelected.
        getMenuInflater().inflate(getCongressSettings().isCustom() ? R.menu.custom_app_menu : R.menu.main_app_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer takes Back first and consumes it, so the screen is not left while the
            // drawer is showing.
            if (drawerLayout != null && drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu)) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            // An empty back stack means no child fragment is showing, so Back leaves for the
            // agenda screen without animation. In every case the key still goes on to
            // super.onKeyDown.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(congressKeyExtra, getCongressSettings().getKey());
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
        int id = item.getItemId();
        if (id == R.id.menuCongresses) {
            startActivity(new Intent(getApplicationContext(), CongressManager.class));
            // Leaving for the congress list marks notifications as handled and cancels all of the
            // app's posted notifications before this screen finishes.
            notificationSent = true;
            notificationManager.cancelAll();
            finish();
        } else if (id == R.id.menuSettings) {
            startActivity(new Intent(getApplicationContext(), Preferences.class)
                    .putExtra(congressKeyExtra, getCongressSettings().getKey()));
        } else if (id == R.id.menuCheckUpdate) {
            Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
            // The toast is shown first because the inherited checkForUpdate reports its result
            // later.
            checkForUpdate();
        } else if (id == R.id.menuCongressInfo) {
            startActivity(new Intent(getApplicationContext(), CongressDescriptionListView.class)
                    .putExtra(congressKeyExtra, getCongressSettings().getKey()));
        } else if (id == R.id.menuAbout) {
            startActivity(new Intent(getApplicationContext(), AboutView.class));
        } else if (id == R.id.menuLicences) {
            // Passing the fields of R.string lets the licences screen read the app's string
            // resources when it builds its list of libraries.
            new LibsBuilder().withAboutIconShown(true).withAboutVersionShown(true)
                    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                    .withFields(R.string.class.getFields()).start(this);
        } else if (id == R.id.menuRateApp) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url))));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, the inherited update logic is told not to notify.
        notifyOnUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyOnUpdate = true;
    }

    /** Shows a fragment in place of a container's content; Back brings the content back. */
    @Override
    public void showFragment(int containerId, Fragment fragment, Integer transitionStyle, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A null tag first pops every "Child" entry, so the new fragment replaces the earlier
        // child and Back returns straight to the original content. A non-null tag keeps the
        // earlier entries. For example, showing A with a null tag and then B with tag "x" leaves
        // two entries, so Back shows A and then the original content. The tag is used only as this
        // switch and is not given to replace.
        if (tag == null) {
            getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        transaction.replace(containerId, fragment);
        if (transitionStyle != null) {
            transaction.setTransition(transitionStyle);
        }
        transaction.addToBackStack("Child");
        transaction.commit();
        // Executes the commit now, so the new fragment is in place when showFragment returns.
        getSupportFragmentManager().executePendingTransactions();
    }
}
