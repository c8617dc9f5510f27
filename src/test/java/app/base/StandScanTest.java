/*
 * Feeds scan results to the agenda activity's `onActivityResult`, the same way an outside scanner
 * app would return them. A code that is not in this congress's stand format is refused with a
 * toast. A stand code opens `BarcodeResultView` for that stand, and its OK result puts the stand
 * into the agenda. Scanning the same stand a second time reports that it is already there.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import shell.ShellBaseTest;

/** A scanned stand code puts the stand into my agenda (J5; the scanner is an outside app). */
@RunWith(RobolectricTestRunner.class)
public class StandScanTest extends ShellBaseTest {

    @Test
    public void scannedStandIsAddedOnceAndForeignCodesAreRefused() throws Exception {
        open("interspeech2022");
        AgendaSherlockFragmentActivity activity = agenda().get();
        // A plain link carries no congress or stand element, so it is refused with the "not a
        // stand" toast.
        activity.onActivityResult(112, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://example.org/stand/7"));
        assertEquals("This code is not a stand of this congress", ShadowToast.getTextOfLatestToast());

        // The same code is scanned twice in a row: the first pass adds the stand and the second
        // must find it already present, so the order of the two toasts matters.
        for (String toast : new String[]{"The stand was added to my agenda", "The stand is already in my agenda"}) {
            activity.onActivityResult(112, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", "<congressId>1</congressId><standId>7</standId>"));
            // The scan does not add the stand by itself; it opens `BarcodeResultView` for a
            // result, passing the stand id 7 read from the code.
            Intent result = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(BarcodeResultView.class.getName(), result.getComponent().getClassName());
            assertEquals(7, result.getIntExtra("stand_id", -1));
            // Returning RESULT_OK with the stand id is the step that adds the stand and shows the
            // toast.
            shadowOf(activity).receiveResult(result, Activity.RESULT_OK, new Intent().putExtra("stand_id", 7));
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }
}
