package pl.bramevex.myconf.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the congress part's tests look at: the texts a user sees, and waiting for background work. */
class CongressScreens {

    /** The texts of the shown TextViews (buttons included) under a view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A null or hidden view adds nothing and the walk does not go below it, so the list holds
        // only what a user could see.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The shown view whose TextView child (or itself) reads text, clicked as a user would. */
    static void tap(View root, String text) {
        View found = find(root, text);
        if (found == null)
            fail("no \"" + text + "\" in " + texts(root));
        // The matched text is often a label inside a clickable row or button, so the walk climbs
        // to the nearest clickable ancestor and clicks that, as a tap would.
        while (!found.isClickable())
            found = (View) found.getParent();
        found.performClick();
    }

    /**
     * Returns the first visible match in depth-first order and skips hidden subtrees; unlike
     * texts, the view must not be null.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Runs the main looper until the condition holds (background threads post their results). */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked every 20 ms for at most 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs the results background threads have posted to the main looper; the sleep lets
            // those threads move on before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
