package venue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import fc.CongressEntry;
import stub.StubServer;
import stub.StubSupport;

/** The venue part's tests: the sample congress installed from the stub and made current. */
public final class VenueTestSupport {

    static final String CONGRESS = "interspeech2022";

    private VenueTestSupport() {
    }


    /** Runs the main looper until the condition holds (the loaders work on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds in all before the wait gives up.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Results posted to the main thread arrive only when its looper runs, so it is idled
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            // The condition is still checked once after the deadline has passed, before this gives
            // up.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
