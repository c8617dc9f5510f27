/*
 * Hosts the speakers screen in the drawer shell: a speakers list and, when the layout has a detail
 * container, a placeholder detail pane. Both are found by tag on recreation, or created and
 * committed at once. Selected events open details through showFragment, which uses the detail pane
 * or, in single pane, the list container, and adds a "Child" back stack entry each time. Back with
 * an empty back stack returns to the agenda.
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

import adapters.EventListAdapter;

import app.base.BaseFragment;
import app.base.MainDrawerActivity;

import fragments.EventDetailsFragment;
import fragments.PlaceholderFragment;
import fragments.SpeakersListFragment;

import lifecycle.PauseHandler;

import navigation.FragmentHost;

import pl.bramevex.interspeech2022.R;

import id.CongressPrefs;

/** Speakers screen: a speaker list and, on wide layouts, a detail pane. */
public class SpeakersSherlockFragmentActivity extends MainDrawerActivity implements FragmentHost, EventListAdapter.OnEventSelectedListener {


    private int menuResId = R.menu.main_app_menu_with_search;

    /**
     * Found by the "retained" tag after recreation, so the restored instance is reused rather than
     * duplicated.
     */
    private SpeakersListFragment retainedSpeakersFragment;
    private PlaceholderFragment detailFragment;



    /**
     * Builds the details fragment from the loaded preferences, congress key, talk id and time zone
     * offset. The non-null "Child" tag keeps showFragment from popping earlier entries, so details
     * stack up on the back stack. Transition 0 is still applied because it is non-null.
     */
    @Override
    public void onEventSelected(String data, int position, String talkId, int javaTimeZoneOffset) {

        showFragment(
                R.id.speakers_detail_fragment,
                EventDetailsFragment.newInstance(data, CongressPrefs.getDetailOptions(CongressPrefs.load(getApplicationContext())), getCongressSettings().getCongressKey(), talkId, javaTimeZoneOffset),
                0,
                "Child");

    }


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Whether this layout contains speakers_detail_fragment decides dual versus single pane
        // below.
        setContentView(R.layout.speakers_fragment_view);

        // Let's set ubiquitous navigation menu
        super.setupDrawer(
                getString(R.string.agenda_tabs_view_button_speakers),
                R.drawable.people_toolbar_icon_merge

        );

        FragmentManager fm = getSupportFragmentManager();

        retainedSpeakersFragment = (SpeakersListFragment) fm
                .findFragmentByTag("retained");
        if (retainedSpeakersFragment == null) {
            retainedSpeakersFragment = SpeakersListFragment
                    .newInstance(R.id.speakers_detail_fragment);
            // The list gets no back stack entry, so Back cannot remove it.
            // executePendingTransactions attaches it before onCreate continues.
            fm.beginTransaction()
                    .replace(R.id.speakers_list_fragment, retainedSpeakersFragment, "retained")
                    .commit();
            fm.executePendingTransactions();
        }



        // Lets check if we should keep a details fragment (i.e we are operating in dual pane mode)
            // If so, we should resume to the fragment that was there last time
        getSupportFragmentManager().beginTransaction();
        // A null result means single pane, and no placeholder is made.
        FrameLayout frameForFragment = findViewById(R.id.speakers_detail_fragment);
        if (frameForFragment != null) {
            detailFragment= (PlaceholderFragment) fm.findFragmentByTag("retainedDatails");
            if (detailFragment == null) {
                detailFragment = PlaceholderFragment.newInstance(getString(R.string.speakers_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
                // Keeps the same placeholder across configuration changes, in step with the tag
                // lookup above.
                detailFragment.setRetainInstance(true);
                fm.beginTransaction()
                        .replace(R.id.speakers_detail_fragment, detailFragment, "retainedDatails")
                        .commit();
                fm.executePendingTransactions();
            }


        }

        // Kept in the inherited field that the Congresses action uses to cancel every
        // notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Standard or custom menu, chosen by the congress settings. onOptionsItemSelected acts
        // only on the ids it lists.
        if(!getCongressSettings().hasCustomMenu()){
            inflater.inflate(R.menu.main_app_menu, menu);

        }else{
            inflater.inflate(R.menu.custom_app_menu, menu);

        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer and consumes the key. Otherwise, once the fragment back stack
        // is empty, it opens the agenda for the same congress without animation and finishes this
        // screen, then still passes the key to super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //On drawer
            if (drawerLayout != null && (drawerLayout.isDrawerOpen(drawerMenu) & (drawerMenu != null))) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            //On Speakers List
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent i=new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                i.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every path returns true, whether or not an id matched.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menuCongressInfo: {
                Intent i = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                i.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());
                startActivity(i);
                break;
            }
            case R.id.menuAbout: {
                Intent i = new Intent(getApplicationContext(), AboutView.class);
                startActivity(i);
                break;
            }
            // Marks notifications as sent, cancels them all and finishes this screen.
            case R.id.menuCongresses: {
                Intent i = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(i);
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            }

            case R.id.menuLicences:
                // Hands every string resource field to the about-libraries builder, which reads
                // its entries from them.
                new com.mikepenz.aboutlibraries.LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(this);
                break;
            case R.id.menuRateApp: {
                // When no app can open the store link, the exception is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.menuSettings: {
                Intent i = new Intent(getApplicationContext(), Preferences.class);
                i.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());
                startActivity(i);
                break;
            }
            case R.id.menuCheckUpdate: {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.update_checking_updates), Toast.LENGTH_SHORT)
                        .show();
                checkForUpdate();
                break;
            }




        }
        return true;
    }





    @Override
    protected void onPause() {
        // PauseHandler receives the activity before the flag is cleared and the superclass pauses.
        PauseHandler.onPause(this);
        notifyOnUpdate = false;
        super.onPause();

    }





    @Override
    protected void onResume() {
        // The flag is true only from onResume to onPause.
        notifyOnUpdate = true;
        super.onResume();
    }



    /** Places a fragment in the given container and adds it to the "Child" back stack entry.
     * Without that container (single pane mode) the list container is used instead.
     *
     * @param containerId container to which we are adding fragment
     * @param f fragment to add
     * @param transition optional value applied to the transaction, may be null
     * @param backstackTag when null in dual pane mode, earlier "Child" entries are popped first
     *
     */
    @Override
    public void showFragment(int containerId, Fragment f, Integer transition, String backstackTag) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Null when containerId is not in this layout. In single pane the details replace the list
        // in its container, and the "Child" entry lets Back restore the list.
        if (((FrameLayout) findViewById(containerId)) == null) {
            containerId = R.id.speakers_list_fragment;
            if (!(f instanceof PlaceholderFragment) && !(f instanceof BaseFragment)) {
            }
        } else if (backstackTag == null) {
            // In dual pane, a null tag pops all "Child" entries, inclusive, so the detail history
            // restarts. onEventSelected passes "Child" and never reaches this.
            getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ft.replace(containerId, f);
        if (transition != null) {
            ft.setTransition(transition);
        }
        ft.addToBackStack("Child");
        ft.commit();
        // Executes the commit now, so the fragment is showing when the method returns.
        getSupportFragmentManager().executePendingTransactions();

    }



    @Override
    protected void onDestroy() {

        super.onDestroy();
    }


}
