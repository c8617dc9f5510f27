package venue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;

import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import stub.StubServer;
import stub.StubSupport;

/** The venue part's tests: the sample congress installed from the stub and made current. */
public final class VenueTestSupport {

    static final String CONGRESS = "interspeech2022";

    private VenueTestSupport() {
    }

    /** Installs a sample congress through the app's downloader and makes it the current one. */
    public static CongressEntry installCurrent(Context context, StubServer server, String dbName) throws Exception {
        CongressEntry entry = StubSupport.install(context, server, dbName);
        CongressInfo info = new CongressInfo();
        info.setCongressId(entry.getId());
        info.setCongress(entry);
        info.setDownloaded(true);
        CongressPrefs.saveCongressInfo(context, info);
        return entry;
    }

    /** Runs the main looper until the condition holds (the loaders work on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
