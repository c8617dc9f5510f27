/*
 * Drives the keyword screen and four small question dialogs through Robolectric. Each test builds
 * a real activity, types into or clicks its views, and then checks the result code, the latest
 * toast, the stored preferences or the requests the stub server received. A stub server is started
 * and congress settings are loaded before each test, and the server is stopped after it. Work that
 * finishes on background threads is awaited with waitFor, which idles the main looper every 20 ms
 * until the condition holds and fails after 15 seconds.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.CongressScreens.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ac.ChatAccount;
import app.sync.SyncManager;
import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;
import stub.StubServer;
import stub.StubSupport;
import uc.KeywordManager;

/** J3 (keyword screen), J9-J13 (the small dialogs), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CongressDialogsTest {

    /**
     * The application context that the screens use, and from which the keyword, chat and
     * preference stores are read back in the assertions.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubSupport.start(context);
        CongressPrefs.loadSettings(context);
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, whether it passed or failed, so a failed test still
        // stops its server.
        server.stop();
    }

    /**
     * Sets the field's text and then clicks submit, the way a user would. The field may filter
     * what it is given, so the text that is submitted can differ from the keyword passed in.
     */
    private static void submit(GetKeywordActivity screen, String keyword) {
        ((EditText) screen.findViewById(R.id.keyword_edittext)).setText(keyword);
        screen.findViewById(R.id.keyword_submit).performClick();
    }

    @Test
    public void keywordIsCheckedLocallyThenByTheServer() {
        GetKeywordActivity screen = Robolectric.buildActivity(GetKeywordActivity.class).setup().get();
        EditText edit = screen.findViewById(R.id.keyword_edittext);
        // "ab-1" contains a character the field does not accept, and the next line expects the
        // field to end up empty rather than to keep the accepted characters.
        edit.setText("ab-1");
        assertEquals("", edit.getText().toString());
        // An empty keyword is ignored silently: no toast is shown at all.
        submit(screen, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Five characters is still too short, and the check is made locally, so no request of any
        // kind has reached the server yet.
        submit(screen, "abc12");
        assertEquals("The keyword is too short", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().isEmpty());

        // "wrong77" passes the local length check and is rejected by the server. The toast comes
        // back from background work, so it has to be awaited.
        submit(screen, "wrong77");
        waitFor(() -> "Invalid keyword".equals(ShadowToast.getTextOfLatestToast()));
        // An accepted keyword finishes the screen with RESULT_OK and stores the keyword under
        // congress id 4.
        submit(screen, "workshop7");
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(KeywordManager.getInstance().hasKeywordFor(context, 4));
    }

    @Test
    public void keywordWithoutNetworkSaysSoAndBackCancels() {
        // With no active network info, the device counts as offline, so the valid keyword cannot
        // be checked.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GetKeywordActivity screen = Robolectric.buildActivity(GetKeywordActivity.class).setup().get();
        submit(screen, "workshop7");
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        // Backing out reports RESULT_CANCELED, and nothing is stored for congress 4.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertFalse(KeywordManager.getInstance().hasKeywordFor(context, 4));
    }

    @Test
    public void updateQuestionAsksAndAnswers() {
        // "download_new" set to true selects the download wording. The index and date given here
        // are expected to come back in the result intent.
        Intent download = new Intent(context, UpdateQuestionDialog.class).putExtra("update_size", 1)
                .putExtra("download_new", true).putExtra("congress_index", 5).putExtra("congress_date", 1234L);
        UpdateQuestionDialog dialog = Robolectric.buildActivity(UpdateQuestionDialog.class, download).setup().get();
        assertEquals("Download the congress data now?", ((TextView) dialog.findViewById(R.id.question_message)).getText().toString());
        dialog.findViewById(R.id.question_download_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(5, shadowOf(dialog).getResultIntent().getIntExtra("congress_index", -1));
        assertEquals(1234L, shadowOf(dialog).getResultIntent().getLongExtra("congress_date", -1));

        // Without "download_new", the same dialog asks to update rather than to download.
        Intent update = new Intent(context, UpdateQuestionDialog.class).putExtra("update_size", 1);
        ActivityController<UpdateQuestionDialog> rotated = Robolectric.buildActivity(UpdateQuestionDialog.class, update).setup();
        assertEquals("Update the congress data now?", ((TextView) rotated.get().findViewById(R.id.question_message)).getText().toString());
        // The new configuration is copied from the current one, with only the orientation changed
        // to landscape.
        Configuration landscape = new Configuration(context.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.configurationChange(landscape);
        // After the rotation, the dialog held by the controller is expected to be finishing with
        // RESULT_CANCELED, which means no answer was given.
        assertTrue(rotated.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rotated.get()).getResultCode());
    }

    @Test
    public void statsDialogsCloseAndStoreTheChoice() {
        StatsInfoDialog info = Robolectric.buildActivity(StatsInfoDialog.class).setup().get();
        info.findViewById(R.id.stats_ok_button).performClick();
        assertTrue(info.isFinishing());

        // "cName" selects the preference key: for "interspeech2022" the key is
        // "stats_enabled_interspeech2022".
        Intent ask = new Intent(context, StatsQuestionDialog.class).putExtra("cName", "interspeech2022");
        StatsQuestionDialog question = Robolectric.buildActivity(StatsQuestionDialog.class, ask).setup().get();
        question.findViewById(R.id.question_enable_button).performClick();
        assertTrue(question.isFinishing());
        assertTrue(CongressPrefs.getPreferences(context).getBoolean("stats_enabled_interspeech2022", false));
    }

    @Test
    public void chatLoginIsCheckedSavedAndShownAgain() {
        ChatAccountDialog dialog = Robolectric.buildActivity(ChatAccountDialog.class).setup().get();
        EditText login = dialog.findViewById(R.id.chat_user_login);
        Button ok = dialog.findViewById(R.id.chat_ok_button);
        // "a?" is not accepted as a login, so the OK button stays disabled.
        login.setText("a?");
        assertFalse(ok.isEnabled());
        // Spaces around an otherwise valid login still enable OK, and the saved value is checked
        // below to be the trimmed "anna_k".
        login.setText(" anna_k ");
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("anna_k", ChatAccount.getLogin(context));

        // A new dialog prefills the login that was saved before.
        ChatAccountDialog again = Robolectric.buildActivity(ChatAccountDialog.class).setup().get();
        assertEquals("anna_k", ((EditText) again.findViewById(R.id.chat_user_login)).getText().toString());
    }

    @Test
    public void b2matchAnswerIsStoredAndTheCongressSynced() throws Exception {
        // The congress is installed first, so the sync started by the answer has a congress to
        // sync.
        StubSupport.install(context, server, "interspeech2022");
        Intent ask = new Intent(context, DelB2MatchQuestionDialog.class).putExtra("cName", "interspeech2022");
        DelB2MatchQuestionDialog dialog = Robolectric.buildActivity(DelB2MatchQuestionDialog.class, ask).setup().get();
        // The dialog closes at once, while the sync request reaches the server later, so the
        // request count is awaited.
        dialog.findViewById(R.id.question_download_button).performClick();
        assertTrue(dialog.isFinishing());
        waitFor(() -> server.requests(SyncManager.SYNC_PATH + "1/").size() == 1);
        assertTrue(CongressPrefs.getPreferences(context).getBoolean("download_b2match_interspeech2022", false));

        DelB2MatchQuestionDialog no = Robolectric.buildActivity(DelB2MatchQuestionDialog.class, ask).setup().get();
        no.findViewById(R.id.question_cancel_button).performClick();
        // The default passed here is true, so the condition only holds once the key has actually
        // been written as false, and not while it is still missing.
        waitFor(() -> !CongressPrefs.getPreferences(context).getBoolean("download_b2match_interspeech2022", true));
    }
}
