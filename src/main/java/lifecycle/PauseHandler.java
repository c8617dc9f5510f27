package lifecycle;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * What an activity does when it pauses: banners shown for it are dropped, so they do not pop up
 * over the next screen.
 */
public final class PauseHandler {

    private PauseHandler() {
    }

    public static void onPause(Activity activity) {
        // Only this activity's banners are cleared; other activities keep theirs.
        Crouton.clearCroutonsForActivity(activity);
    }
}
