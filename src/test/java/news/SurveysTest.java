/*
 * Tests the survey and social-meeting screens against a stub server and holds helpers the news
 * tests share. openCongress installs a congress through the stub, saves it as the current congress
 * and returns its key. waitFor and settle run the main looper again and again with short sleeps so
 * background tasks can post their results, and setOnline drops the active network. The tests check
 * the survey config fetch and its single notification, the form's salt and the hiding of a
 * submitted survey, the offline error page, and the same submit-and-hide flow for social meetings.
 * The web pages are driven by calling the WebViewClient directly.
 */
package news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.base.MainDrawerActivity;
import app.survey.SocialStore;
import app.survey.SurveyStore;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SocialsActivity;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;
import stub.StubServer;
import stub.StubSupport;

/** Surveys and social meetings: config, notification, and the web pages the stub serves. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
    /**
     * Host of the URLs passed to onPageFinished; the checks expect the client to react to them
     * even though the stub's own base address is different.
     */
    static final String HOST = "http://myconf.example";
    private Context context;
    private StubServer server;
    private int key;

    /** Starts the stub, installs a congress and makes it the current one; returns its key. */
    static int openCongress(Context context, StubServer server, String dbName) throws Exception {
        CongressEntry entry = StubSupport.install(context, server, dbName);
        CongressInfo info = new CongressInfo();
        info.setCongressId(entry.getKey());
        info.setEntry(entry);
        // Saving the info makes this congress the one screens load when they are started without
        // extras.
        CongressPrefs.saveCongressInfo(context, info);
        return entry.getKey();
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of about 20 ms, so roughly eight seconds, ending early once the
        // condition holds; a timeout does not fail here, the caller's assertions do.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle runs any tasks the final background step posted.
        ShadowLooper.idleMainLooper();
    }

    /** Lets background work started just before finish (about a second). */
    static void settle() throws InterruptedException {
        // Fifty rounds of about 20 ms, about a second, with no early exit.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static void setOnline(Context context, boolean online) {
        // Only false has an effect; true leaves the current network as it is.
        if (!online)
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StubSupport.start(context);
        key = openCongress(context, server, "interspeech2022");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String loaded(Activity activity, int webViewId, String prefix) throws InterruptedException {
        WebView webView = activity.findViewById(webViewId);
        // The prefix tells a stub page ("http") apart from the bundled error page ("file").
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null && shadowOf(webView).getLastLoadedUrl().startsWith(prefix));
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void aDueSurveyIsNotifiedOnceAndOnlyInItsWindow() throws Exception {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No surveys are cached before the config has been fetched.
        assertFalse(SurveyStore.hasCachedActiveSurveys(context, key));
        assertTrue(SurveyStore.updateSurveyConfig(context, key));
        // Exactly one config request is made for the key.
        assertEquals(1, server.requests("/SurveyProxy/resources/survey/" + key + "/config").size());
        assertTrue(SurveyStore.hasCachedActiveSurveys(context, key));

        SurveyStore.showSurveyNotification(context, nm, key);
        // The alert is looked up under the same fixed notification id that the external surveys
        // test uses.
        Notification n = shadowOf(nm).getNotification(7879397);
        Intent alert = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainDrawerActivity.surveysAlertAction, alert.getAction());
        ArrayList<SurveyMetadataModel> due = alert.getParcelableArrayListExtra("notifiedList");
        // 2 is due in 3 days, 3 inactive, 4 nine days old, 5 dated in another format
        assertEquals(1, due.size());
        // Only survey 1 is due.
        assertEquals(1, due.get(0).getId());

        // the alert opens the surveys screen with the list, which records it as notified
        Robolectric.buildActivity(SurveysActivity.class, new Intent(context, SurveysActivity.class)
                .putParcelableArrayListExtra("notifiedList", due)).setup();
        // Opening the screen with the list cancels the alert.
        assertNull(shadowOf(nm).getNotification(7879397));
        SurveyStore.showSurveyNotification(context, nm, key);
        // A second call posts nothing, because survey 1 is now recorded as notified.
        assertNull(shadowOf(nm).getNotification(7879397));
    }

    @Test
    public void formGetsASaltAndASubmittedSurveyIsHiddenFromTheList() throws Exception {
        SurveysActivity activity = Robolectric.buildActivity(SurveysActivity.class).setup().get();
        // With no extras the form loads the stub's survey page for the current congress.
        assertEquals(server.baseUrl() + "/SurveyProxy/resources/survey/" + key, loaded(activity, R.id.survey_activity_webview, "http"));
        WebView webView = activity.findViewById(R.id.survey_activity_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Finishing a survey's form page makes the client load a setSalt script call.
        client.onPageFinished(webView, HOST + "/SurveyProxy/resources/survey/" + key + "/1");
        // The regex strips the script wrapper and keeps only the digits.
        String salt = shadowOf(webView).getLastLoadedUrl().replaceAll("javascript:setSalt\\('(\\d*)'\\);", "$1");
        assertEquals(14, salt.length());
        int[] w = {93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
        int sum = 0;
        for (int i = 0; i < 10; i++)
            sum += w[i] * (salt.charAt(i) - '0');
        // The salt is 14 digits, and the weighted sum of the first ten equals the number in the
        // last four; with all digits 1 the sum is 93+7+12+9+4+2+5+3+1+8 = 144, so the last four
        // would read 0144.
        assertEquals(sum, Integer.parseInt(salt.substring(10)));

        client.onPageFinished(webView, HOST + "/SurveyProxy/resources/survey/" + key + "/1/done");
        client.onPageFinished(webView, HOST + "/SurveyProxy/resources/survey/" + key);
        // Returning to the list page after the done page makes the client hide survey 1.
        assertEquals("javascript:hide('1');", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, SurveyStore.getSubmittedSurveys(context, key).size());
    }

    @Test
    public void offlineTheErrorPageIsShown() throws Exception {
        setOnline(context, false);
        SurveysActivity activity = Robolectric.buildActivity(SurveysActivity.class).setup().get();
        assertEquals("file:///android_asset/html/error_no_connection.html", loaded(activity, R.id.survey_activity_webview, "file"));
        // Offline, the screen sends no request to the survey proxy at all.
        assertTrue(server.requests("/SurveyProxy").isEmpty());
        WebView webView = activity.findViewById(R.id.survey_activity_webview);
        // A link followed while offline also leads to the error page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/SurveyProxy/resources/survey/" + key + "/2");
        assertEquals("file:///android_asset/html/error_no_connection.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void socialMeetingsFollowTheSameContract() throws Exception {
        // the social meetings alert, received on any drawer screen, opens the socials screen
        Activity inbox = Robolectric.buildActivity(InboxSherlockFragmentActivity.class).setup().get();
        // setPackage keeps the broadcast inside this app's package.
        context.sendBroadcast(new Intent(MainDrawerActivity.socialMeetingsAlertAction).setPackage(context.getPackageName()));
        // Idling the looper lets the receiver run and start the socials screen.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(SocialsActivity.class.getName(), opened.getComponent().getClassName());
        SocialsActivity activity = Robolectric.buildActivity(SocialsActivity.class, opened).setup().get();
        assertEquals(server.baseUrl() + "/SocialProxy/resources/social/" + key, loaded(activity, R.id.survey_activity_webview, "http"));
        WebView webView = activity.findViewById(R.id.survey_activity_webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, HOST + "/SocialProxy/resources/social/" + key + "/2/done");
        client.onPageFinished(webView, HOST + "/SocialProxy/resources/social/" + key);
        // The same done-then-list sequence hides social meeting 2.
        assertEquals("javascript:hide('2');", shadowOf(webView).getLastLoadedUrl());
        // The submitted meeting is recorded by its id.
        assertEquals(2, SocialStore.getSubmittedSocials(context, key).get(0).getId());
    }
}
