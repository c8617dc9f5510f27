/*
 * Asks whether statistics should be enabled for the congress named in the "cName" intent extra,
 * and stores the answer through CongressPrefs.setStatsEnabled before closing. Without that extra,
 * the activity finishes.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import id.CongressPrefs;

import pl.bramevex.interspeech2022.R;

public class StatsQuestionDialog extends Activity {
    private Button enableButton, disableButton;
    private TextView messageView;
    /**
     * Stays null unless the intent carries "cName"; both click listeners pass it to
     * setStatsEnabled.
     */
    private String congressName = null;

    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_question_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        Intent intent = getIntent();
        // finish() only schedules the close, so the views and listeners below are still set up
        // when the extra is missing.
        if(intent != null && intent.hasExtra("cName")){
            congressName = intent.getStringExtra("cName");
        } else
            finish();

        messageView = (TextView)findViewById(R.id.question_message);
        disableButton = (Button)findViewById(R.id.question_disable_button);
        enableButton = (Button)findViewById(R.id.question_enable_button);

        disableButton.setOnClickListener(disableClickListener);
        enableButton.setOnClickListener(enableClickListener);
    }

    private View.OnClickListener disableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either button saves a choice for congressName and closes; closing with Back saves nothing.
            CongressPrefs.setStatsEnabled(getApplicationContext(), congressName, false);

            StatsQuestionDialog.this.finish();
        }
    };

    private View.OnClickListener enableClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as the disable listener, but stores true.
            CongressPrefs.setStatsEnabled(getApplicationContext(), congressName, true);

            StatsQuestionDialog.this.finish();
        }
    };
}
