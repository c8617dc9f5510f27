/*
 * Shows the sponsors list beside an optional detail pane inside the app's drawer screen, and acts
 * as FragmentHost so child fragments can ask it to show another fragment. onCreate reuses
 * fragments found by tag after recreation, and adds the detail placeholder only when the layout
 * has the sponsors_detail_fragment container. showFragment places new fragments in that pane or,
 * without the pane, over the list, always on the "Child" back stack. Back with an empty back stack
 * returns to the agenda screen. The options menu opens settings, congress screens, the update
 * check, about, licences and the store page.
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
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.MainDrawerActivity;

import agenda.DetailFragment;
import agenda.SponsorsListFragment;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import pl.bramevex.interspeech2022.R;

import navigation.FragmentHost;

public class SponsorsSherlockFragmentActivity extends MainDrawerActivity implements FragmentHost {

    private SponsorsListFragment sponsorsFragment;

    private DetailFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sponsors_fragment_view);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_partners),
                R.drawable.partners_toolbar_icon_merge);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Looking up the "retained" tag first reuses a list fragment restored by the fragment
        // manager after recreation, instead of adding a second copy.
        sponsorsFragment = (SponsorsListFragment) fragmentManager.findFragmentByTag("retained");
        if(sponsorsFragment == null){
            sponsorsFragment = SponsorsListFragment.newInstance(R.id.sponsors_detail_fragment);
            fragmentManager.beginTransaction()
                    .replace(R.id.sponsors_list_fragment, sponsorsFragment, "retained")
                    .commit();
            // Runs the commit at once so the list fragment is attached before the detail pane is
            // set up.
            fragmentManager.executePendingTransactions();
        }

        getSupportFragmentManager().beginTransaction();

        // This container exists only in layouts with a detail pane; in a one-pane layout the
        // lookup returns null and no placeholder is added.
        FrameLayout detailsLayout = (FrameLayout)findViewById(R.id.sponsors_detail_fragment);
        if(detailsLayout != null){
            detailFragment = (DetailFragment)fragmentManager.findFragmentByTag("retainedDatails");
            if(detailFragment == null){
                detailFragment = DetailFragment.newInstance(getString(R.string.select_sponsor),
                                        R.drawable.one_finger_tap_gestureworks);
                // Kept across configuration changes and found again by its "retainedDatails" tag,
                // so the placeholder is created only once.
                detailFragment.setRetainInstance(true);
                fragmentManager.beginTransaction()
                        .replace(detailsLayout.getId(), detailFragment, "retainedDatails")
                        .commit();
                fragmentManager.executePendingTransactions();
            }
        }

        this.notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // notifyOnUpdate is set here and in onResume and cleared in onPause, so it stays true from
        // creation until the next pause.
        this.notifyOnUpdate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();

        // Custom app builds get their own menu resource. Either one is inflated after the base
        // class has filled the menu.
        if(!getCongressSettings().isCustomApp()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else
            inflater.inflate(R.menu.custom_app_menu, menu);

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Uses non-short-circuit &, so drawerMenu is passed to isDrawerOpen before its null
            // check is evaluated.
            if(drawerLayout != null &&
                    drawerLayout.isDrawerOpen(drawerMenu) & drawerMenu != null) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            // With no fragment on the back stack, Back goes to the current congress's agenda
            // without animation and finishes this screen. The event still reaches super.onKeyDown
            // afterwards.
            if(getSupportFragmentManager().getBackStackEntryCount() == 0){
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler runs first and its result is ignored. This method returns true for
        // every item, matched or not.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuSettings:{
                Intent intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(MainDrawerActivity.congressKeyExtra, this.getCongressSettings().getCongressId());
                startActivity(intent);
            } break;
            case R.id.menuCongresses:
                Intent congressManagerIntent = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(congressManagerIntent);
                // Marks notifications as handled and clears all of them before switching to the
                // congress manager and closing this screen.
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuCongressInfo:{
                Intent infoIntent = new Intent(getApplicationContext(),
                        CongressDescriptionListView.class);
                infoIntent.putExtra(MainDrawerActivity.congressKeyExtra, this.getCongressSettings().getCongressId());
                startActivity(infoIntent);
            } break;

            case R.id.menuCheckUpdate:
            {

                Toast infoMsg = Toast.makeText(getApplicationContext(),
                        getString(R.string.update_checking_updates), Toast.LENGTH_SHORT);

                infoMsg.show();
                checkForUpdate();
            }
            break;
            case R.id.menuAbout:{
                Intent aboutIntent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(aboutIntent);
            }
            break;
            case R.id.menuLicences:{
                new LibsBuilder()
                    .withAboutIconShown(true)
                    .withAboutVersionShown(true)
                    .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                    .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                    .start(this);
            }
            break;
            case R.id.menuRateApp:{
                // If no app can open the store link, the exception is only printed and nothing
                // else happens.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                }  catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        this.notifyOnUpdate = false;
        super.onPause();
    }
    @Override
    protected void onResume() {
        this.notifyOnUpdate = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void showFragment(int containerId, Fragment fragment, Integer transition, String name) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        int newContainer = containerId;
        int empty = -1;

        FrameLayout detailsLayout = (FrameLayout)findViewById(R.id.sponsors_detail_fragment);
        if(detailsLayout == null){
            newContainer = R.id.sponsors_list_fragment;
            empty = (fragment instanceof DetailFragment)?1:0;
        } else if(name == null) {
            getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        transaction.replace(newContainer, fragment);
        if(transition != null) {
            transaction.setTransition(transition);
        }
        transaction.addToBackStack("Child");
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();

    }

}
