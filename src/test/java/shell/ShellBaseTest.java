package shell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import app.base.BaseFragment;
import app.base.MainDrawerActivity;
import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import queries.AgendaQueries;
import stub.StubServer;
import stub.StubSupport;

/** Shared set-up of the shell's tests: the stub server, an installed congress, the agenda screen. */
public abstract class ShellBaseTest {

    protected final Context context = RuntimeEnvironment.getApplication();
    protected StubServer server;
    protected CongressEntry congress;

    @Before
    public void startServer() throws IOException {
        server = StubSupport.start(context);
        // dataChanged is static and outlives a test, so it is reset before each one.
        BaseFragment.dataChanged = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Downloads the congress from the stub and makes it the current one, as the congress list does. */
    protected CongressEntry open(String dbName) throws IOException {
        // Installs the named database from the stub server; dbName must be one the stub serves.
        congress = StubSupport.install(context, server, dbName);
        CongressInfo info = CongressPrefs.getCongressInfo(context);
        info.setCongressId(congress.getId());
        info.setCongress(congress);
        // Marked downloaded and saved, so screens that read CongressInfo treat this congress as
        // current and installed.
        info.setDownloaded(true);
        CongressPrefs.saveCongressInfo(context, info);
        return congress;
    }

    /** Puts sessions into the user's planner as the session screen does (an id the congress lacks stays outdated). */
    protected void plan(int... sessionIds) {
        for (int id : sessionIds)
            AgendaQueries.addSessionToAgenda(congress.getId(), id, context);
    }

    protected ActivityController<AgendaSherlockFragmentActivity> agenda() {
        Intent intent = new Intent(context, AgendaSherlockFragmentActivity.class)
                .putExtra(MainDrawerActivity.congressKeyExtra, congress.getId());
        // setup() runs the activity through create, start and resume before returning.
        return Robolectric.buildActivity(AgendaSherlockFragmentActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds (background loads post back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 15 seconds and fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Running the posted messages first lets results of background work reach the UI
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                // The short sleep lets background threads progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** Waits until COUNT threads in code of classes named PREFIX... are queued on the lock, and returns them. */
    public static List<Thread> queuedOn(ReentrantReadWriteLock lock, String prefix, int count) {
        List<Thread> threads = new ArrayList<>();
        waitFor(() -> {
            // Cleared on every poll so the list holds only the latest snapshot of all threads.
            threads.clear();
            Thread.getAllStackTraces().forEach((t, stack) -> {
                // Only threads waiting to acquire this lock whose stack has a frame from a class
                // starting with prefix are counted.
                if (lock.hasQueuedThread(t) && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(prefix)))
                    threads.add(t);
            });
            // Needs exactly count such threads, not at least count.
            return threads.size() == count;
        });
        return threads;
    }

    /** The texts the user sees on the activity's screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or fully clipped view is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Draws the activity's window into target/NAME.png (real pixels under NATIVE graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out gets 480 x 800.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring and laying out at the exact size first makes the drawing match the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        // Creates target/ when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
