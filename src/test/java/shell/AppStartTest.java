package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.SplashScreenView;

/**
 * The start (README's start command runs this class): the launcher, SplashScreenView, with the
 * stub server on 127.0.0.1; prints the screen it leads to (activity and visible texts) and saves
 * its screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends ShellBaseTest {

    /** Starts the splash and follows it to the screen it opens; prints and saves that screen. */
    private Activity start(String screenshot) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        // Polls until the splash has started something, since its decision may come after
        // background work.
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        // Robolectric only records started intents, so the next screen is built here from the
        // recorded intent and its extras.
        Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
                .asSubclass(Activity.class), next[0]).setup().get();
        // More than two visible texts is taken as the screen having loaded its content.
        waitFor(() -> visibleTexts(screen).size() > 2);
        List<String> texts = visibleTexts(screen);
        File png = screenshot(screen, screenshot);
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + "\nVisible texts: " + String.join(" | ", texts).replace("\n", " / ")
                + "\nScreenshot: " + png.getAbsolutePath());
        return screen;
    }

    private Intent nextStarted(Activity splash) {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // The splash may start the next screen through its application instead of itself; both
        // queues are checked, the activity's first.
        return intent != null ? intent : shadowOf(splash.getApplication()).getNextStartedActivity();
    }

    @Test
    public void firstRunReachesTheCongressManager() throws Exception {
        // No congress has been opened here, so the start leads to the congress list.
        assertEquals(CongressManager.class, start("start-first-run").getClass());
    }

    @Test
    public void aDownloadedCongressOpensItsAgenda() throws Exception {
        open("interspeech2022");
        Activity screen = start("start-agenda");
        assertEquals(AgendaSherlockFragmentActivity.class, screen.getClass());
        assertTrue(visibleTexts(screen).contains("My agenda"));
    }
}
