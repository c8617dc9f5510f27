/*
 * Shows the conference home screen: a collapsing app bar above three cards, each hosting a
 * CongressListFragment for congresses happening today, upcoming ones, and past or offline ones.
 * onCreate builds each card's filters in filtersByTag, adds any fragment the FragmentManager has
 * not already restored, and then restores the saved card visibility. The fragments report back
 * through onContentAvailable and onContentEmpty, which show or hide their card and keep the three
 * visibility flags that onSaveInstanceState writes out. App bar offset changes arrive only between
 * onResume and onPause; they toggle pull-to-refresh and fade the custom toolbar title. A
 * StartMainAppEvent on the bus finishes the activity.
 */
package pl.bramevex.myconf.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BusProvider;
import app.base.DimensionUtils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import events.RefreshCongressesEvent;
import events.StartMainAppEvent;

import model.CongressFilter;

import java.util.HashMap;

import agenda.CongressListFragment;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import pl.bramevex.interspeech2022.R;

import screen.ScreenUtils;

public class CongressManager extends AppCompatActivity implements CongressListFragment.Listener, AppBarLayout.OnOffsetChangedListener {
    private FloatingActionButton fab;
    private Bus bus = BusProvider.getBus();
    private AppBarLayout appBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * True while the app bar offset is 0. onOffsetChanged uses it so that swipe refresh is toggled
     * only when the bar crosses between fully expanded and partly collapsed, not on every offset
     * change.
     */
    private boolean appBarExpanded = true;
    private CollapsingToolbarLayout collapsingToolbar;
    private TextView toolbarTitle;
    /**
     * Mirrors whether the custom toolbar title has been faded in, so fadeIn and fadeOut start only
     * when the state changes.
     */
    private boolean titleVisible = false;
    /**
     * The three card flags start true because every card is visible until its fragment reports
     * empty content. They are written in onSaveInstanceState and read back in onCreate.
     */
    private boolean topCardVisible = true;
    private boolean middleCardVisible = true;
    private boolean bottomCardVisible = true;
    private CardView topCard;
    private CardView middleCard;
    private CardView bottomCard;
    /**
     * Filters keyed by fragment tag, rebuilt in each onCreate. onContentEmpty reads the array
     * length to decide whether a card may be hidden, so this map must be filled before any
     * fragment reports.
     */
    private HashMap<String, CongressFilter[]> filtersByTag;

    private void fadeIn(View view) {
        // Starting from alpha 0 and clearing the listener left by fadeOut keeps that listener's
        // onAnimationEnd from setting the title GONE when this fade-in ends.
        view.setAlpha(0f);
        view.animate()
                .setListener(null)
                .alpha(1f);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Offset 0 means the bar is fully expanded, and only then is pull-to-refresh enabled; any
        // other offset disables it.
        if(verticalOffset == 0) {
            if(!appBarExpanded) {
                appBarExpanded = true;
                swipeRefresh.setEnabled(true);
            }
        }
        else {
            if(appBarExpanded) {
                appBarExpanded = false;
                swipeRefresh.setEnabled(false);
            }
        }

        // The custom title appears once the visible height of the collapsing toolbar drops below
        // twice the minimum height of the collapsing toolbar; e.g. height 600 and offset -450 leave 150 visible.
        // titleVisible makes each fade run once per crossing.
        if((collapsingToolbar.getHeight() + verticalOffset) < (2 * ViewCompat.getMinimumHeight(collapsingToolbar))) {
            if(!titleVisible) {
                titleVisible = true;
                toolbarTitle.setVisibility(View.VISIBLE);
                fadeIn(toolbarTitle);
            }
        }
        else {
            if(titleVisible) {
                titleVisible = false;
                // fadeOut leaves the title GONE when its animation ends, which is why the fade-in
                // branch above sets VISIBLE before fading.
                fadeOut(toolbarTitle);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bus.register in onCreate, so onStartMainAppEvent is no longer delivered once
        // the activity is destroyed.
        bus.unregister(this);
    }


    @Override
    public void onContentAvailable(String tag) {
        // Any card whose fragment reports content is shown again, even one that onContentEmpty hid
        // earlier.
        if ("TOP_FRAGMENT_TAG".equals(tag)) {
            topCardVisible = true;
            findViewById(R.id.top_card_view).setVisibility(View.VISIBLE);
        }

        if ("MIDDLE_FRAGMENT_TAG".equals(tag)) {
            middleCardVisible = true;
            findViewById(R.id.middle_card_view).setVisibility(View.VISIBLE);
        }

        if ("BOTTOM_FRAGMENT_TAG".equals(tag)) {
            bottomCardVisible = true;
            findViewById(R.id.bottom_card_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onContentEmpty(String tag) {
        if ("TOP_FRAGMENT_TAG".equals(tag)) {
            // A card is hidden only when its tag has exactly one filter. With the arrays built in
            // onCreate, the top and middle cards can hide, while the bottom card, which holds both
            // the past and offline filters, stays visible. A tag missing from filtersByTag would
            // throw here.
            if (filtersByTag.get("TOP_FRAGMENT_TAG").length == 1) {
                topCardVisible = false;
                findViewById(R.id.top_card_view).setVisibility(View.GONE);
            }
        }

        if ("MIDDLE_FRAGMENT_TAG".equals(tag)) {
            if (filtersByTag.get("MIDDLE_FRAGMENT_TAG").length == 1) {
                middleCardVisible = false;
                findViewById(R.id.middle_card_view).setVisibility(View.GONE);
            }
        }
        if ("BOTTOM_FRAGMENT_TAG".equals(tag)) {
            if (filtersByTag.get("BOTTOM_FRAGMENT_TAG").length == 1) {
                bottomCardVisible = false;
                findViewById(R.id.bottom_card_view).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The offset listener is attached only while the activity is resumed. onResume adds it
        // back, so each add is matched by one remove.
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appBar.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // This flag lets the window draw the status bar background, so setStatusBarColor takes
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        setContentView(R.layout.activity_congress_manager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_custom_title);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // The visible title is the custom toolbarTitle that onOffsetChanged fades in, so the
        // action bar's own title is turned off.
        actionBar.setDisplayShowTitleEnabled(false);

        ImageView actionbarImage = (ImageView) findViewById(R.id.actionbar_image);

        int statusBarHeight = ScreenUtils.getStatusBarHeight(this);
        int imageMargin = (int) DimensionUtils.dpToPx(35f, this);

        // CollapsingToolbarLayout.LayoutParams is a FrameLayout.LayoutParams subclass. The image
        // fills the toolbar layout minus imageMargin on each side, and the status bar height is
        // added to the top margin.
        FrameLayout.LayoutParams frameLayoutParams = new CollapsingToolbarLayout.LayoutParams(
                                                         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayoutParams.setMargins(imageMargin, imageMargin + statusBarHeight, imageMargin, imageMargin);
        actionbarImage.setLayoutParams(frameLayoutParams);

        collapsingToolbar =
            (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);


        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button opens the CongressesSearch screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), CongressesSearch.class);
                startActivity(i);
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.content_congress_manager);
        int swipeOffset = ScreenUtils.getRefreshOffset(this);
        // The spinner is pulled from offset 0 to swipeOffset pixels, and the true argument makes
        // it scale while it appears.
        swipeRefresh.setProgressViewOffset(true, 0, swipeOffset);
        swipeRefresh.setColorSchemeResources(R.color.actionbar_accent);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh only posts RefreshCongressesEvent and then stops the spinner at once,
                // so the spinner does not wait for any reload to finish.
                BusProvider.getBus().post(new RefreshCongressesEvent());
                CongressManager.this.swipeRefresh.setRefreshing(false);
            }
        });

        topCard = (CardView) findViewById(R.id.top_card_view);
        middleCard = (CardView) findViewById(R.id.middle_card_view);
        bottomCard = (CardView) findViewById(R.id.bottom_card_view);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Both bounds are in seconds: DimensionUtils gives today's start and end in milliseconds,
        // and each is divided by 1000.
        long currentTime = DimensionUtils.getDayStart().getTime() / 1000;
        long endTime = DimensionUtils.getDayEnd().getTime() / 1000;

        filtersByTag = new HashMap<String, CongressFilter[]>();

        filtersByTag.put("TOP_FRAGMENT_TAG",
                         new CongressFilter[] {new CongressFilter(getString(R.string.now_filter_label),
                                             false, "/availableCon2/resources/entities.tcongresses/date/" + currentTime + "/" + endTime + "/")});

        filtersByTag.put("MIDDLE_FRAGMENT_TAG",
                         new CongressFilter[] {new CongressFilter(getString(R.string.upcoming_filter_label),
                                             false, "/availableCon2/resources/entities.tcongresses/dates-asc/" + (currentTime + 60*60*24) + "/" + Integer.MAX_VALUE + "/")
                                   });

        filtersByTag.put("BOTTOM_FRAGMENT_TAG",
                         new CongressFilter[] {new CongressFilter(getString(R.string.past_filter_label),
                                             false, "/availableCon2/resources/entities.tcongresses/date/0/" + (currentTime - 1) + "/"),
                                    new CongressFilter(getString(R.string.offline_filter_label),
                                             true, null)});


        // After recreation the FragmentManager has already restored the fragments under these
        // tags. Each one is added only when missing, so a card never gets a second copy.
        if (fragmentManager.findFragmentByTag("TOP_FRAGMENT_TAG") == null)
            transaction.add(R.id.top_card_view, CongressListFragment.newInstance("TOP_FRAGMENT_TAG", filtersByTag.get("TOP_FRAGMENT_TAG")), "TOP_FRAGMENT_TAG");

        if (fragmentManager.findFragmentByTag("MIDDLE_FRAGMENT_TAG") == null)
            transaction.add(R.id.middle_card_view, CongressListFragment.newInstance("MIDDLE_FRAGMENT_TAG", filtersByTag.get("MIDDLE_FRAGMENT_TAG")), "MIDDLE_FRAGMENT_TAG");

        if (fragmentManager.findFragmentByTag("BOTTOM_FRAGMENT_TAG") == null)
            transaction.add(R.id.bottom_card_view, CongressListFragment.newInstance("BOTTOM_FRAGMENT_TAG", filtersByTag.get("BOTTOM_FRAGMENT_TAG")), "BOTTOM_FRAGMENT_TAG");

        transaction.commit();

        // Registration lets onStartMainAppEvent finish this screen; onDestroy unregisters.
        bus.register(this);

        // The saved flags override the default visible state, so a card that was hidden before
        // recreation is hidden again.
        if (savedInstanceState != null) {
            Bundle b = savedInstanceState;
            if (b.containsKey("TOP_CARD_VISIBLE_PARAM")) {
                topCardVisible = b.getBoolean("TOP_CARD_VISIBLE_PARAM");
                topCard.setVisibility(topCardVisible ? View.VISIBLE : View.GONE);
            }
            if (b.containsKey("MIDDLE_CARD_VISIBLE_PARAM")) {
                middleCardVisible = b.getBoolean("MIDDLE_CARD_VISIBLE_PARAM");
                middleCard.setVisibility(middleCardVisible ? View.VISIBLE : View.GONE);
            }
            if (b.containsKey("BOTTOM_CARD_VISIBLE_PARAM")) {
                bottomCardVisible = b.getBoolean("BOTTOM_CARD_VISIBLE_PARAM");
                bottomCard.setVisibility(bottomCardVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void fadeOut(final View view) {
        view.animate()
                .alpha(0f)
                .setListener(new Animator.AnimatorListener() {
                    @TargetApi(12)
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the fade-out completes, the view is removed from layout. The
                        // listener is cleared so that later animations on this view do not hide it
                        // as well.
                        view.setVisibility(View.GONE);
                        view.animate()
                                .setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putBoolean("TOP_CARD_VISIBLE_PARAM", topCardVisible);
        outState.putBoolean("MIDDLE_CARD_VISIBLE_PARAM", middleCardVisible);
        outState.putBoolean("BOTTOM_CARD_VISIBLE_PARAM", bottomCardVisible);
    }

    @Subscribe
    public void onStartMainAppEvent(StartMainAppEvent event) {
        // Any StartMainAppEvent closes this screen.
        finish();
    }

    @Override
    public View getAnchorView() {
        // Listener callback: returns null before onCreate assigns fab, otherwise the floating
        // button.
        if (fab == null) return null;
        return fab;
    }
}
