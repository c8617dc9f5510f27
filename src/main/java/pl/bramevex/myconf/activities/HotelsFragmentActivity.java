/*
 * Shows the hotels screen for the current congress inside the drawer activity. onCreate installs a
 * HotelsFragment in the layout container, sets the drawer title and icon, and fetches the
 * notification service. The options menu routes to the other screens and passes the congress key
 * from getCongressSettings where the target needs it. The back key always leaves for the agenda
 * screen. onPause and onResume clear and set the inherited notifyOnUpdate flag. The loader
 * callbacks build a ContentLoader when asked and ignore its result.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import app.base.Logger;
import app.base.MainDrawerActivity;

import agenda.HotelsFragment;

import pc.ContentLoader;

import pl.bramevex.interspeech2022.R;

public class HotelsFragmentActivity
        extends MainDrawerActivity
        implements LoaderManager.LoaderCallbacks<Boolean> {

    private int counter = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the fragment transaction, because replace targets
        // R.id.venue_hotels_fragment, which has to exist in the content view when the transaction
        // runs.
        setContentView(R.layout.hotels_fragment_activity);

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_hotels),
                R.drawable.accommodation_toolbar_icon_merge);

        // A fresh HotelsFragment is built on every onCreate, including after a configuration
        // change. Because replace swaps out whatever the container held, a fragment restored from
        // saved state is dropped rather than reused.
        HotelsFragment hotelsFragment = new HotelsFragment();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.venue_hotels_fragment, hotelsFragment)
                .commit();

        // executePendingTransactions runs the commit synchronously, so the fragment is attached
        // before onCreate returns rather than on a later main-loop pass.
        getSupportFragmentManager().executePendingTransactions();

        // The inherited notificationManager is needed by the menuCongresses branch, which calls
        // cancelAll on it. notifyOnUpdate starts true here and is then toggled by onPause and
        // onResume.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifyOnUpdate = true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // Custom congresses get a different menu resource. Both resources are handled by the same
        // onOptionsItemSelected switch, and an item id absent from the inflated resource never
        // reaches its case.
        if (!getCongressSettings().isCustom()) {
            inflater.inflate(R.menu.main_app_menu, menu);
        } else {
            inflater.inflate(R.menu.custom_app_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger.log(HotelsFragmentActivity.class.getName(), ": onDestroy");
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // Back starts the agenda activity with the current congress key and finishes this one. The
        // event still falls through to super.onKeyDown afterwards, and that call's result is
        // returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent agendaSherlockFragmentActivityIntent =
                    new Intent(
                            getApplicationContext(),
                            AgendaSherlockFragmentActivity.class);

            agendaSherlockFragmentActivityIntent
                    .putExtra(
                            MainDrawerActivity.congressKeyExtra,
                            getCongressSettings().getCongressKey());

            // FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition, so the switch to the
            // agenda looks like a tab change rather than a new screen.
            agendaSherlockFragmentActivityIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            );

            startActivity(agendaSherlockFragmentActivityIntent);

            finish();
        }

        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {

        // The base handler runs first, but its return value is ignored. This method returns true
        // for every item, including ids that no case matches.
        super.onOptionsItemSelected(menuItem);

        switch (menuItem.getItemId()) {
            case R.id.menuCongresses:
                Intent congressManagerIntent =
                        new Intent(
                                getApplicationContext(),
                                CongressManager.class);

                startActivity(congressManagerIntent);
                // notificationSent is set and all of the app's notifications are cancelled before
                // this screen finishes, so back from the congress manager does not return here.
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
                // The toast is shown before the inherited checkForUpdate runs, so it appears
                // whatever that call does.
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
                    // If no app handles the VIEW intent for the store URL, startActivity throws
                    // ActivityNotFoundException. That exception is caught and only printed, so the
                    // tap has no visible effect.
                    startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse(getString(R.string.google_play_store_c4me_url))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.menuLicences:
                // The public fields of the app's R.string class are handed to LibsBuilder, which
                // reads library details from those string resources.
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
        super.onPause();
        // The flag is cleared after super.onPause and set again after super.onResume, so it is
        // false for as long as the activity is paused.
        notifyOnUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyOnUpdate = true;
    }


    @Override
    public Loader<Boolean> onCreateLoader(final int id, final Bundle bundle) {
        // Both id and bundle are ignored, so any loader id gets a ContentLoader over the current
        // congress settings.
        return new ContentLoader(this, getCongressSettings());
    }

    @Override
    public void onLoaderReset(final Loader<Boolean> booleanLoader) {
    }

    /**
     * The Boolean the loader delivers is dropped; nothing here reacts to the load finishing.
     */
    @Override
    public void onLoadFinished(
            final Loader<Boolean> loader,
            final Boolean aBoolean) {

    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
    }
}
