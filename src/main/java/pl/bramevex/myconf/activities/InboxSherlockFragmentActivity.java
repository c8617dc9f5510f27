/*
 * Shows the congress inbox inside the drawer activity and keeps one InboxFragment alive across
 * configuration changes by tagging it "retained" and marking it retained. onCreate finds or
 * creates that fragment, then fetches the notification service. The options menu launches the
 * shared set of screens, passing the congress key where needed. The back key first closes an open
 * drawer; otherwise, when the fragment back stack is empty, it jumps to the agenda screen and
 * finishes. onPause and onResume clear and set the inherited notifyOnUpdate flag around the base
 * calls.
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

import agenda.InboxFragment;

import pl.bramevex.interspeech2022.R;

public class InboxSherlockFragmentActivity
        extends MainDrawerActivity {

    private InboxFragment retainedFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inbox_fragment_view);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_inbox),
                R.drawable.inbox_toolbar_icon_merge);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager still holds the retained instance under this tag.
        // Only an onCreate that finds nothing builds a new one, and setRetainInstance(true) keeps
        // that same object and its state through later recreations.
        retainedFragment = (InboxFragment) fm.findFragmentByTag("retained");

        // if no existig fragment is found create a new one
        if (retainedFragment == null) {
            retainedFragment = new InboxFragment();
            retainedFragment.setRetainInstance(true);

            fm
                    .beginTransaction()
                    .replace(R.id.inbox_list_fragment, retainedFragment, "retained")
                    .commit();

            // Runs the commit now so the fragment is in place before onCreate returns.
            fm.executePendingTransactions();
        }

        // notificationManager is used by the menuCongresses branch to cancel all notifications;
        // notifyOnUpdate starts true and is toggled in onPause and onResume.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // Custom congresses inflate a different menu resource, and both are served by the same
        // switch in onOptionsItemSelected.
        if (!getCongressSettings().isCustom()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // drawerLayout and drawerMenu are inherited. An open drawer is closed for any key code,
        // not only back, and the event is consumed without reaching super.onKeyDown.
        if (drawerLayout != null) {
            // the drawer is queried even when the menu view is missing
            if (drawerLayout.isDrawerOpen(drawerMenu) & drawerMenu != null) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
        }

        // Back leaves for the agenda only when no transaction is on the fragment back stack.
        // Otherwise the event goes straight to super.onKeyDown, and even after finish the event is
        // still passed on.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);

            intent.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());

            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(intent);

            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // The base handler's result is ignored, and true is returned for every item, including
        // unmatched ids.
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case R.id.menuCongresses:
                Intent congressManagerIntent =
                        new Intent(
                                getApplicationContext(),
                                CongressManager.class);

                startActivity(congressManagerIntent);
                // notificationSent is set and every app notification is cancelled before
                // finishing, so back from the congress manager does not land here.
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuAbout:
                Intent aboutViewIntent = new Intent(
                        getApplicationContext(),
                        AboutView.class);

                startActivity(aboutViewIntent);
                break;
            case R.id.menuCongressInfo:
                Intent congressDescriptionIntent = new Intent(
                        getApplicationContext(),
                        CongressDescriptionListView.class);

                congressDescriptionIntent
                        .putExtra(
                                MainDrawerActivity.congressKeyExtra,
                                getCongressSettings().getCongressKey());

                startActivity(congressDescriptionIntent);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                checkForUpdate();
                break;
            case R.id.menuSettings:
                Intent preferencesIntent = new Intent(
                        getApplicationContext(),
                        Preferences.class);

                preferencesIntent
                        .putExtra(
                                MainDrawerActivity.congressKeyExtra,
                                getCongressSettings().getCongressKey());

                startActivity(preferencesIntent);
                break;
            case R.id.menuRateApp:
                try {
                    // A missing handler for the store URL raises ActivityNotFoundException, which
                    // is only printed.
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.menuLicences:
                // LibsBuilder receives every public field of the app's R.string class and reads
                // library details from those string resources.
                new com.mikepenz.aboutlibraries.LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(this);

                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause runs and set before super.onResume runs.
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
}
