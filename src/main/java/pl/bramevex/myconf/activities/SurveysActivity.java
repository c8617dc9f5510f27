/*
 * Shows conference surveys in a WebView and keeps local survey storage in step with them. On a
 * fresh start, onCreate runs addressRunnable on a new thread, which builds the survey address and
 * posts it, or an error, to messageHandler so it is loaded on the UI thread. After each page load
 * the WebViewClient acts on the URL's shape: a single survey gets a checksummed salt, a completed
 * survey's id is stored as submitted, and on the list every stored submitted survey is hidden.
 * WebView state is kept in the saved-instance bundle, so recreation restores the page without a
 * new address lookup.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.base.MainDrawerActivity;
import network.NetworkUtils;
import app.survey.SurveyStore;

import java.security.SecureRandom;
import java.util.ArrayList;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SurveysActivity extends MainDrawerActivity {
    private static final int SURVEYS_NOTIFICATION_ID = 7879397;
    private static final int MSG_SURVEY_ADDRESS_RETRIEVED = 17;
    private static final int MSG_ERROR = 18;
    private static final String KEY_SURVEY_ADDRESS = "ADDRESS";
    private static final String ERROR_NO_CONNECTION_PAGE_ADDRESS = "file:///android_asset/html/error_no_connection.html";
    /**
     * The three patterns differ only in how the path ends: two numeric segments for a single
     * survey, two plus "done" for a completed one, and one for the list. The part before may hold
     * only letters, dots and slashes, so a URL with digits in the host, a port or a query string
     * matches none of them.
     */
    private static final String SURVEY_LEADING_URL = "^https?://[A-Za-z./]*/[0-9]+/[0-9]+$";
    private static final String SURVEY_END_URL = "^https?://[A-Za-z./]*/[0-9]+/[0-9]+/done$";
    private static final String SURVEYS_LIST_URL = "^https?://[A-Za-z./]*/[0-9]+$";

    private WebView webView;
    private ProgressBar progressBar;
    private Menu menu;
    private int menuResId = R.menu.main_app_menu;

    /**
     * Runs off the UI thread and builds the address only when a network is available, so with no
     * connection address stays null and the error message is sent instead. Results reach the
     * WebView only through messageHandler, because WebView methods must be called on the UI
     * thread.
     */
    private Runnable addressRunnable = new Runnable() {
        @Override
        public void run() {
            String address = null;
            if(NetworkUtils.isNetworkAvailable(SurveysActivity.this.getApplicationContext()))
                address = SurveyStore.buildSurveyUrl(getApplicationContext(), getCongress().getKey());
            if(address != null)
            {
                Message msg = Message.obtain(messageHandler, MSG_SURVEY_ADDRESS_RETRIEVED);
                Bundle data = new Bundle();
                data.putString(KEY_SURVEY_ADDRESS, address);
                msg.setData(data);
                msg.sendToTarget();
            }
            else
            {
                Message.obtain(messageHandler, MSG_ERROR).sendToTarget();
            }
        }
    };

    /**
     * Built while the activity is constructed on the main thread, so the no-argument constructor
     * binds it to the main looper and handleMessage may touch the views. An address is loaded only
     * if the bundle really carries a non-null one; an error shows the WebView, hides the progress
     * bar and loads the local no-connection page.
     */
    private Handler messageHandler = new Handler(){
        public void handleMessage(Message msg) {
            Bundle data;
            String address;
            switch(msg.what)
            {
                case MSG_SURVEY_ADDRESS_RETRIEVED:
                    data = msg.getData();
                    if(data != null && data.containsKey(KEY_SURVEY_ADDRESS)) {
                        address = data.getString(KEY_SURVEY_ADDRESS);
                        if(address != null) {
                            SurveysActivity.this.webView.loadUrl(address);
                        }
                    }
                    break;
                case MSG_ERROR:
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    webView.loadUrl(ERROR_NO_CONNECTION_PAGE_ADDRESS);
            }
        }
    };

    /**
     * generates checksummed salt
     * @param randomLong random value of at most 10 digits
     * @return String salt in format [10 digit long][0-padded checksum in last 4 digits], or null on failure
     */
    private String buildChecksummedSalt(long randomLong) {
        // Each decimal digit is weighted and summed. The loop starts at the ones digit with the
        // last weight and moves left, so the tenth digit from the right gets the first weight. The
        // weights add up to 144, so for a non-negative input under 10^10 the checksum is at most 9
        // × 144 = 1296 and fits four digits. Example: randomLong 1 gives checksum 1 × 8 = 8,
        // formatted as "0000000001" then "0008".
        final int[] weights = { 93, 7, 12, 9, 4, 2, 5, 3, 1, 8 };
        long checksum = 0l, rem = randomLong;
        int pos = 9;
        try {
            // i takes the values 1, 10, …, 10^9, exactly ten steps, so pos runs from 9 down to 0
            // and stays inside the array; any digits above the tenth are not counted.
            for (long i = 1; i < 10000000000L; i *= 10) {
                long digit = rem / i % 10L;
                checksum += digit * weights[pos--];
            }
            // Zero-padding makes the value ten characters and the checksum four, giving a
            // 14-character salt for inputs in range.
            return String.format("%1$010d%2$04d", randomLong, checksum);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity);
        // Clears the notification with SURVEYS_NOTIFICATION_ID when the activity is opened.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
            notificationManager.cancel(SURVEYS_NOTIFICATION_ID);
        // Each survey in the "notifiedList" extra is recorded as notified for the current congress
        // before the address lookup starts.
        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("notifiedList")){
            for(SurveyMetadataModel metadata : intent.<SurveyMetadataModel>getParcelableArrayListExtra("notifiedList")){
                SurveyStore.addNotifiedSurvey(getApplicationContext(), getCongress().getKey(), metadata);
            }
        }

        super.setupDrawer(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge);

        this.progressBar = (ProgressBar) this.findViewById(R.id.survey_activity_progress);
        this.webView = (WebView)findViewById(R.id.survey_activity_webview);
        // JavaScript is needed because onPageFinished drives the pages through setSalt and hide
        // script calls.
        this.webView.getSettings().setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Requesting focus on touch down and up keeps the WebView focused when tapped; returning
        // false leaves the event to the WebView's own handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                if(url.matches(SURVEY_LEADING_URL))
                {
                    // single survey page: hand it a fresh checksummed salt
                    long salt = Math.abs(new SecureRandom().nextLong()) % 10000000000L;
                    String checksummedSalt = buildChecksummedSalt(salt);
                    view.loadUrl("javascript:setSalt('" + checksummedSalt + "');");
                }
                else if(url.matches(SURVEY_END_URL)) {
                    // survey completed: remember its id as submitted
                    String[] urlSubstrings = url.split("/");
                    // For a URL ending in "/12/34/done", split puts "done" last, so the id read is
                    // 34, the number just before it. A number too large for int throws
                    // NumberFormatException, and that return also skips super.onPageFinished.
                    if(urlSubstrings != null && urlSubstrings.length > 0) {
                        try {
                            int surveyId = Integer.parseInt(urlSubstrings[urlSubstrings.length - 2]);
                            SurveyStore.addSubmittedSurvey(getApplicationContext(), getCongress().getKey(), surveyId);
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }
                }
                else if(url.matches(SURVEYS_LIST_URL)){
                    // survey list: hide the surveys already submitted
                    ArrayList<SurveyMetadataModel> submittedSurveys = SurveyStore.getSubmittedSurveys(
                            getApplicationContext(), getCongress().getKey());
                    // One hide script call is issued for each stored submitted survey, passing its
                    // id; a null or empty list issues none.
                    if(submittedSurveys != null && submittedSurveys.size() > 0)
                        for(SurveyMetadataModel metadata : submittedSurveys)
                            view.loadUrl("javascript:hide('" + metadata.getId() + "');");
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Each load hides the WebView behind the progress bar until onPageFinished or a
                // main-frame error shows it again.
                super.onPageStarted(view, url, favicon);
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            };

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources such as images or scripts are ignored; only a failing
                // main page stops the spinner and the load.
                if (!request.isForMainFrame()) return;
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                view.stopLoading();
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every link followed in the page is loaded in this same WebView, and returning
                // true marks the navigation as handled here; without a connection the local
                // no-connection page is loaded instead.
                if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
                    view.loadUrl(url);
                else {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    view.loadUrl(ERROR_NO_CONNECTION_PAGE_ADDRESS);
                }
                return true;
            }
        });
        // The address is fetched only on a fresh start; after recreation the page comes back from
        // the bundle in onRestoreInstanceState.
        if(savedInstanceState == null) {
            Thread addressThread = new Thread(addressRunnable);
            addressThread.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        // The menu without the scan entry is used when scanning is off or the device has no
        // camera.
        if(!scanFeatureEnabled || !hasCamera){
            menuResId = R.menu.main_app_menu_no_scan;
        }
        else {
            menuResId = R.menu.main_app_menu;
        }
        this.getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first closes an open drawer and consumes the key. With an empty fragment back stack
        // it opens the agenda with FLAG_ACTIVITY_CLEAR_TOP, so an agenda already in the task is
        // reused with the activities above it closed, and this activity finishes; the key still
        // goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(drawerLayout != null && (drawerLayout.isDrawerOpen(drawerMenu) & drawerMenu != null)){
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }

            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, listed or not, is reported handled. Choosing the congress list sets
        // notificationSent, cancels all of the app's notifications and finishes this activity.
        super.onOptionsItemSelected(item);
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.menuCongresses:
                intent = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(intent);
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
                break;
            case R.id.menuSettings:
                intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
                startActivity(intent);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                checkForUpdate();
                break;
            case R.id.menuCongressInfo:
                intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent.putExtra(congressKeyExtra, getCongress().getKey());
                startActivity(intent);
                break;
            case R.id.menuAbout:
                intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);
                break;
            case R.id.menuLicences:
                new com.mikepenz.aboutlibraries.LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(com.mikepenz.aboutlibraries.Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(pl.bramevex.interspeech2022.R.string.class.getFields())
                        .start(SurveysActivity.this);
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // notifyOnUpdate is true only between onResume and onPause, while this activity is in the
        // foreground.
        notifyOnUpdate = false;
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads back the WebView page and history that onSaveInstanceState wrote into the same
        // bundle; onCreate skipped the address fetch for this case.
        webView.restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        notifyOnUpdate = true;
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
