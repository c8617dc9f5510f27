/*
 * Shows a dialog-style activity whose text comes from the "message" extra. It registers a receiver
 * in onCreate and unregisters it in onDestroy, and a "dismiss_my_dialog" broadcast finishes the
 * activity.
 */
package pl.bramevex.myconf.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import compat.ContextCompat;

import pl.bramevex.interspeech2022.R;

/** A progress dialog showing the "message" extra; it closes on the dismiss_my_dialog broadcast. */
public class MyProgressDialog extends AppCompatActivity {

    private final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_progress_dialog);
        // Touching outside does not close it, so only the broadcast or Back does.
        setFinishOnTouchOutside(false);
        ((TextView) findViewById(R.id.progress_dialog_message)).setText(getIntent().getStringExtra("message"));
        // Registered as not exported, so only the app's own broadcasts should reach it.
        ContextCompat.registerReceiver(this, dismissReceiver, new IntentFilter("dismiss_my_dialog"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, which is why it comes before super.onDestroy.
        unregisterReceiver(dismissReceiver);
        super.onDestroy();
    }
}
