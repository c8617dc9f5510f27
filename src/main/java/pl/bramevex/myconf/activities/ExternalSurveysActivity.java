/*
 * Shows the current congress's surveys in a vertical list, filled in the background by a loader
 * keyed by the congress. onCreate builds the views and an adapter over an empty list, dismisses a
 * survey notification, and marks any surveys passed in the launching intent as notified before
 * starting the loader. onLoadFinished then swaps the loader's list into the adapter, or shows the
 * empty text when nothing came back. The back key, the options menu and the drawer follow the same
 * pattern as the app's other drawer screens, and back returns to the agenda.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.MainDrawerActivity;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import surveys.SurveyAdapter;
import surveys.SurveyLoader;
import surveys.SurveyNotifier;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class ExternalSurveysActivity extends MainDrawerActivity implements LoaderManager.LoaderCallbacks<List<Survey>> {

    /**
     * Overwritten in onCreateOptionsMenu before it is inflated, so the initial value is never what
     * chooses the menu.
     */
    private int menuResId = R.menu.main_app_menu;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SurveyAdapter adapter;
    /**
     * Handed to the adapter in onCreate and replaced by the loader's list in onLoadFinished.
     */
    private List<Survey> surveys = new ArrayList<>();
    private Menu menu;

    /**
     * Shows only the list; showEmptyView below does the reverse. Both hide the progress bar, so
     * whichever one runs last after a load decides what the user sees.
     */
    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_surveys_view);
        recyclerView = (RecyclerView) findViewById(R.id.extsurvey_recycler_view);
        emptyView = (TextView) findViewById(R.id.extsurvey_empty_view);
        progressBar = (ProgressBar) findViewById(R.id.extsurvey_activity_progress);

        setupDrawer(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter starts empty; its rows appear only after the loader delivers data.
        adapter = new SurveyAdapter(getApplicationContext(), surveys);
        recyclerView.setAdapter(adapter);

        //Get notification manager from the OS
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Dismisses the notification posted under this fixed id, if one is showing, since the user
        // has now opened the surveys.
        if (notificationManager != null)
            notificationManager.cancel(7879397);

        Intent intent = getIntent();
        // Surveys delivered in the launching intent are flagged as notified and stored for this
        // congress key, so the notifier can tell they were already announced.
        if (intent != null && intent.hasExtra("notifiedList")) {
            ArrayList<Survey> notified = intent.getParcelableArrayListExtra("notifiedList");
            for (Survey s: notified) {
                s.setNotified(true);
            }
            SurveyNotifier.getInstance().saveNotified(getApplicationContext(), getCongressSettings().getKey(), notified);
        }

        // Creates loader 1 through onCreateLoader, or reuses it if it already exists, and delivers
        // results to onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept so the activity can reach the inflated menu later.
        this.menu = menu;

        /*
        * The scan entry is offered only when scanning is possible
        * */
        if (scanEnabled && hasCamera) {
            menuResId = R.menu.main_app_menu;
        } else {
            menuResId = R.menu.main_app_menu_no_scan;
        }

        getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer is closed and the key is consumed, so back never leaves the screen
            // while the drawer is showing.
            if (drawerLayout != null && (drawerMenu != null && drawerLayout.isDrawerOpen(drawerMenu))) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }

            // With no fragment back stack, back reopens the agenda for the same congress.
            // CLEAR_TOP drops activities stacked above an existing agenda instance, and this
            // screen finishes. The event still falls through to the default handling below.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(MainDrawerActivity.CONGRESS_KEY_INTEXTRA, getCongressSettings().getKey());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }

        /*Do what the default backbutton does*/
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The base class sees every item first; the cases below then act on the shared menu ids.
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
            case R.id.menuCongresses:
                startActivity(new Intent(getApplicationContext(), CongressManager.class));
                // Leaving for the congress list marks notifications as sent, clears every
                // notification from this app and ends this screen.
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

        // Returns true for every item, including unknown ones.
        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<Survey>> loader, List<Survey> data) {
        // On null or empty data the adapter keeps its previous rows; they are hidden behind the
        // empty text.
        if (data == null || data.isEmpty()) {
            showEmptyView();
        } else {
            // The loader's list replaces the field and the adapter's data, then the adapter is
            // refreshed before the list is shown.
            surveys = data;
            adapter.setSurveys(surveys);
            adapter.refresh();
            showList();
        }
    }

    @Override
    public Loader<List<Survey>> onCreateLoader(int id, Bundle args) {
        // The loader is tied to the current congress key, so it loads only that congress's
        // surveys.
        return new SurveyLoader(this, getCongressSettings().getKey());
    }

    @Override
    public void onLoaderReset(Loader<List<Survey>> loader) {
        // Gives the adapter a fresh empty list so it no longer holds the loader's data once the
        // loader is reset.
        adapter.setSurveys(new ArrayList<Survey>());
    }
}
