/*
 * Shows the stats_info_dialog layout as a full-width activity without a title, closed by its OK
 * button.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import pl.bramevex.interspeech2022.R;

public class StatsInfoDialog extends Activity {

    private Button okButton;
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is set, so this call
        // comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats_info_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Widens the window to the full screen width after the layout is set.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        okButton = (Button)findViewById(R.id.stats_ok_button);

        okButton.setOnClickListener(okClickListener);
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StatsInfoDialog.this.finish();
        }
    };
}
