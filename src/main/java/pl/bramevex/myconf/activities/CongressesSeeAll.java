/*
 * Shows a single full-screen CongressListFragment for the filters passed in the starting intent.
 * onCreate reads the "filters" parcelable array and adds the fragment under a fixed tag, unless
 * the FragmentManager has already restored it. It also registers on the bus, so a
 * StartMainAppEvent finishes the screen. Up navigation returns to CongressManager.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import model.CongressFilter;

import java.util.Arrays;

import agenda.CongressListFragment;

import base.BusProvider;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import events.StartMainAppEvent;

import pl.bramevex.interspeech2022.R;

public class CongressesSeeAll extends AppCompatActivity implements CongressListFragment.Listener {
    private CongressFilter[] filters;
    private View container;

    private Bus bus = BusProvider.getBus();

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Window window = getWindow();
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        setContentView(R.layout.activity_congresses_see_all);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        container = findViewById(R.id.seeall_fragment);
        // The starting intent must carry extras with a "filters" array. getExtras returns null
        // when there are no extras, and this line would then throw.
        Parcelable[] parcel = getIntent().getExtras().getParcelableArray("filters");
        // Copies the Parcelable[] into a CongressFilter[]. Every element must be a CongressFilter,
        // or the copy throws ArrayStoreException.
        filters = Arrays.copyOf(parcel, parcel.length, CongressFilter[].class);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        final String SEE_ALL_FRAGMENT_TAG = "SEE_ALL_FRAGMENT_TAG";
        CongressListFragment fragment;
        fragment = (CongressListFragment) fragmentManager.findFragmentByTag(SEE_ALL_FRAGMENT_TAG);
        // After recreation the restored fragment is kept, so the intent's filters reach the
        // fragment only when it is first created.
        if(fragment == null) {
            transaction.add(R.id.seeall_fragment, CongressListFragment.newCustomInstance(SEE_ALL_FRAGMENT_TAG, filters, 2, 3), SEE_ALL_FRAGMENT_TAG);
        }
        transaction.commit();

        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            Intent intent = new Intent(getApplicationContext(), CongressManager.class);
            // Same Up handling as the search screen: an existing CongressManager is brought back
            // and the activities above it are cleared.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        finish();
    }

    /**
     * The container's visibility does not depend on content, so these callbacks do nothing.
     */
    @Override
    public void onContentAvailable(String tag) {

    }

    @Override
    public void onContentEmpty(String tag) {

    }

    @Override
    public View getAnchorView() {
        // Returns the fragment container as the anchor, or null before onCreate assigns it.
        if(container == null) return null;
        return container;
    }
}
