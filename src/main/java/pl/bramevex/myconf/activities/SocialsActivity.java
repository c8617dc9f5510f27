/*
 * Shows the congress social pages in a WebView inside the drawer shell. A background Runnable
 * builds the address when the network is up and posts it, or a failure code, to a main-thread
 * Handler, which loads the address or a bundled offline page. The WebViewClient inspects each
 * finished URL: an entry page gets a new salt, a done page records its id as submitted, and a
 * welcome page hides entries already submitted.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.base.MainDrawerActivity;

import app.survey.SocialStore;

import network.NetworkUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SocialsActivity extends MainDrawerActivity {


    private ProgressBar progressBar;
    private WebView webView;

    private Menu optionsMenu;
    private int menuResId = R.menu.main_app_menu;


    //Builds the salt passed to survey pages: the 10-digit number followed by its weighted 4-digit checksum
    private String buildChecksumSalt(long randomLong){
            // Weights are read from the end. Index 9 multiplies the units digit, index 8 the tens
            // digit, and so on down to index 0 for the tenth digit. The largest possible sum is 9
            // × 144 = 1296, so it always fits the four checksum digits.
            int[] weight = {93,7,12,9,4,2,5,3,1,8};

            long pos = 1, sum = 0;
            int k = 9;

            try {

                // pos runs 1, 10, …, 10^9, which is ten passes, one per decimal digit, while k
                // falls from 9 to 0. Example: randomLong 12 gives 2 × 8 + 1 × 1 = 17, so the
                // result is "0000000012" followed by "0017".
                while (pos < 10000000000L) {
                    sum += weight[k--] * ((randomLong / pos) % 10);
                    pos *= 10;
                }
                // %010d zero-pads the number to ten digits and %04d pads the sum to four, giving
                // 14 characters for inputs from 0 to 9999999999.
                return String.format("%1$010d%2$04d", randomLong, sum);
            } catch (Exception e) {

                return null;
            }

    }
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.surveys_activity);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(7879398);
        }


        Intent startIntent = getIntent();
        // A launching intent may carry a list of surveys from a notification. Each one is recorded
        // as notified under the current congress key.
        if (startIntent != null && startIntent.hasExtra("notifiedList")) {
            ArrayList<SurveyMetadataModel> list = startIntent.getParcelableArrayListExtra("notifiedList");
            if (list != null) {
                for (SurveyMetadataModel s : list) {
                    SocialStore.addNotifiedSocial(getApplicationContext(), this.getCongressSettings().getCongressKey(), s);
                }
            }
        }


        // Let's set an ubiquitous navigation menu
        super.setupDrawer(
                getString(R.string.main_app_tabs_view_button_socials),
                R.drawable.survey_toolbar_icon_merge
        );


        // Load the webview
        progressBar = (ProgressBar) findViewById(R.id.survey_activity_progress);
        webView = (WebView) findViewById(R.id.survey_activity_webview);
        WebSettings webSettings = webView.getSettings();
        // Needed so that the setSalt and hide calls injected after page loads can run.
        webSettings.setJavaScriptEnabled(true);
        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on press and release keeps the WebView focused when the page is tapped.
        // Returning false lets the WebView still handle the touch itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);

                //Check if this is a page for entering data
                //Then let's pass a salt to this page
                if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+$")) {
                    SecureRandom r = new SecureRandom();
                    // Keeps at most ten digits of the random value for buildChecksumSalt.
                    long randomLong = Math.abs(r.nextLong()) % 10000000000L;

                    String salt = SocialsActivity.this.buildChecksumSalt(randomLong);
                    view.loadUrl(String.format("javascript:setSalt('%s');", salt));
                }
                //We have a success page
                else if (url.matches("^https?://[A-Za-z./]*/[0-9]+/[0-9]+/done$")) {
                    // For a path ending in 12/34/done, the parts end with "12", "34", "done", so
                    // the second-to-last part, 34, is the id stored.
                    String[] urlParts = url.split("/");
                    if (urlParts != null && urlParts.length > 0) {
                        try {
                            int id = Integer.parseInt(urlParts[urlParts.length - 2]);
                            SocialStore.addSubmittedSocial(getApplicationContext(), SocialsActivity.this.getCongressSettings().getCongressKey(), id);
                        } catch (NumberFormatException e) {
                            // A numeric segment too large for an int lands here. Returning skips
                            // the super call at the end of the method.
                            return;
                        }
                    }

                }
                //we have a welcome page
                else if (url.matches("^https?://[A-Za-z./]*/[0-9]+$")) {
                    //Let's get rid of all social media entries that we have already submitted
                    ArrayList<SurveyMetadataModel> submittedSocials = SocialStore.getSubmittedSocials(getApplicationContext(), SocialsActivity.this.getCongressSettings().getCongressKey());
                    if (submittedSocials != null && submittedSocials.size() > 0) {
                        for (SurveyMetadataModel sm : submittedSocials) {
                            // One hide call per submitted entry, each passing that entry's id to
                            // the page.
                            view.loadUrl(String.format("javascript:hide('%s');", sm.getId()));
                        }
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress bar replaces the WebView until onPageFinished or a main-frame error
                // swaps them back.
                webView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on subresources are ignored. Only a failed main page ends the loading
                // state.
                if (!request.isForMainFrame()) return;
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                view.stopLoading();

                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this same WebView, and returning true stops the WebView from
                // also loading it on its own. When offline, the bundled error page loads instead
                // of the link.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    view.loadUrl(url);
                } else {
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    view.loadUrl("file:///android_asset/html/error_no_connection.html");
                }
                return true;
            }
        });

        // On recreation the WebView state comes from onRestoreInstanceState, so the address is
        // fetched only on a fresh start.
        if (savedInstanceState == null) {
            new Thread(surveyFetcher).start();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        optionsMenu = menu;
        if (scanEnabled && hasCamera) {
            menuResId = R.menu.main_app_menu;
        } else {
            menuResId = R.menu.main_app_menu_no_scan;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //On drawer
            if (drawerLayout != null && (drawerLayout.isDrawerOpen(drawerMenu) & (drawerMenu != null))) {
                drawerLayout.closeDrawer(drawerMenu);
                return true;
            }
            //Back to the agenda
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent i = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                i.putExtra(MainDrawerActivity.congressKeyExtra, getCongressSettings().getCongressKey());
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs on the thread started in onCreate. The address is built only when the network is
     * available. A null address, whether from being offline or from buildSocialUrl, is posted as
     * what 18; a non-null one is posted as what 17 with the address under ADDRESS.
     */
    private Runnable surveyFetcher = new Runnable() {
        @Override
        public void run() {
            String address = null;
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                address = SocialStore.buildSocialUrl(getApplicationContext(), SocialsActivity.this.getCongressSettings().getCongressKey());
            }
            if (address != null) {
                Message msg = Message.obtain(messageHandler, 17);
                Bundle data = new Bundle();
                data.putString("ADDRESS", address);
                msg.setData(data);
                msg.sendToTarget();
            } else {
                Message.obtain(messageHandler, 18).sendToTarget();
            }

        }
    };


    /**
     * Created by a field initializer while the activity is constructed on the main thread, so the
     * no-argument Handler binds to the main looper. That lets handleMessage touch the WebView and
     * progress bar.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17: {
                    Bundle data = msg.getData();
                    if (data != null && data.containsKey("ADDRESS")) {
                        String address = data.getString("ADDRESS");
                        if (address != null) {
                            webView.loadUrl(address);
                        }
                    }
                    break;
                }

                case 18:
                    webView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    webView.loadUrl("file:///android_asset/html/error_no_connection.html");
                    break;
            }

        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            case R.id.menuCongresses: {
                Intent i = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(i);
                notificationSent = true;
                notificationManager.cancelAll();
                finish();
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
        notifyOnUpdate = false;
        super.onPause();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Pairs with onSaveInstanceState to bring back the WebView's pages and history, which is
        // why onCreate skips the fetch when saved state exists.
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
