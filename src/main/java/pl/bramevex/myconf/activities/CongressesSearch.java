/*
 * Searches congresses by name as the user types. A TextWatcher posts the search to searchHandler
 * after a 250 ms pause and removes any earlier pending search, so only the latest text is
 * searched. The first non-empty query creates or finds the results CongressListFragment, and later
 * queries swap its filter through setFilter. An empty query only hides the results container.
 * onDestroy drops pending searches and unregisters from the bus, whose StartMainAppEvent finishes
 * the activity.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import agenda.CongressListFragment;

import base.BusProvider;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import events.StartMainAppEvent;

import model.CongressFilter;

import pl.bramevex.interspeech2022.R;

public class CongressesSearch extends AppCompatActivity implements CongressListFragment.Listener {
    private EditText searchEdit;
    private CongressListFragment resultsFragment;
    private Bus bus = BusProvider.getBus();
    /**
     * The Handler is created with the activity on the main thread, so the posted searches run on
     * the UI thread, where views and fragment transactions may be touched.
     */
    private Handler searchHandler = new Handler();
    private View resultsContainer;

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Window window = getWindow();
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        setContentView(R.layout.activity_congresses_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        searchEdit = (EditText) findViewById(R.id.congresses_search_edit);
        searchEdit.addTextChangedListener(new SearchTextWatcher());
        // Requesting focus together with SOFT_INPUT_STATE_VISIBLE opens the keyboard when the
        // screen is entered.
        searchEdit.requestFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        resultsContainer = findViewById(R.id.search_fragment);

        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
        // Drops any search still waiting out its 250 ms delay, so it does not run against a
        // destroyed activity.
        searchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(getApplicationContext(), CongressManager.class);
            // CLEAR_TOP with navigateUpTo returns to a CongressManager already in the task and
            // clears the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SearchTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            // Each edit cancels the pending search and restarts the delay. Typing "conf" quickly
            // posts four runnables, but only the last one runs, 250 ms after the final key.
            searchHandler.removeCallbacksAndMessages(null);
            searchHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchEdit == null) return;
                    String searchString = searchEdit.getText().toString().trim();

                    // Whitespace-only text trims to empty and hides the results. INVISIBLE keeps
                    // the container's layout space.
                    if (searchString.length() == 0) {
                        resultsContainer.setVisibility(View.INVISIBLE);
                    } else {
                        resultsContainer.setVisibility(View.VISIBLE);

                        // Uri.encode turns the query into a single path segment, e.g. "a b/c"
                        // becomes "a%20b%2Fc".
                        String filterPath = String.format("/availableCon2/resources/entities.tcongresses/pname/%s/", Uri.encode(searchString));
                        // resultsFragment is cached after the first search. The tag lookup reuses
                        // a fragment the FragmentManager restored after recreation instead of
                        // adding a duplicate.
                        if(resultsFragment == null) {
                            final String RESULTS_FRAGMENT_TAG = "SEARCH_FRAGMENT_TAG";
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            resultsFragment = (CongressListFragment) fragmentManager.findFragmentByTag(RESULTS_FRAGMENT_TAG);
                            if(resultsFragment == null) {
                                resultsFragment = CongressListFragment.newCustomInstance(RESULTS_FRAGMENT_TAG, new CongressFilter[] {new CongressFilter("Results:", false, filterPath)}, 2, 1);
                                transaction.add(R.id.search_fragment, resultsFragment, RESULTS_FRAGMENT_TAG);
                            }
                            transaction.commit();
                        }
                        else {
                            // Later searches reuse the same fragment and only replace its filter.
                            resultsFragment.setFilter(new CongressFilter("Results:", false, filterPath));
                        }
                    }
                }
            }, 250);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        finish();
    }

    /**
     * Results visibility follows only the query text, so these content callbacks do nothing.
     */
    @Override
    public void onContentAvailable(String tag) {

    }

    @Override
    public void onContentEmpty(String tag) {

    }

    @Override
    public View getAnchorView() {
        if(searchEdit == null) return null;
        return searchEdit;
    }
}
