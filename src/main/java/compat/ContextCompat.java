package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * androidx core 1.9's ContextCompat.registerReceiver with RECEIVER_NOT_EXPORTED, for this build,
 * which keeps androidx core at 1.6.0 (later cores' resources need a newer aapt): the flag goes to
 * the platform from API 33 on, where it exists; older platforms register as before.
 */
public class ContextCompat {
    /**
     * Same value as the platform's Context.RECEIVER_NOT_EXPORTED, which API 33 and later accept as
     * passed.
     */
    public static final int RECEIVER_NOT_EXPORTED = 4;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33)
            return context.registerReceiver(receiver, filter, flags);
        // Below API 33 the flags are dropped and the receiver registers with the platform default.
        return context.registerReceiver(receiver, filter);
    }
}
