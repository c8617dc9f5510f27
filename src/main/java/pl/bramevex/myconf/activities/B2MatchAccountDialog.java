package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import id.CongressPrefs;
import pl.bramevex.interspeech2022.R;

/**
 * Asks the user to connect their B2Match account for congress "cName". Connecting marks the
 * congress as matched, so the agenda then syncs the meetings into the calendar; "cancel" leaves it
 * unmatched and the agenda asks again next time.
 */
public class B2MatchAccountDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b2match_account_dialog);
        // The flag is stored under this name, so callers must put "cName" in the intent.
        final String congressName = getIntent().getStringExtra("cName");
        findViewById(R.id.b2match_account_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only OK stores the flag; the agenda reads it to decide whether to sync.
                CongressPrefs.setB2Matched(getApplicationContext(), congressName, true);
                finish();
            }
        });
        findViewById(R.id.b2match_account_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes nothing and sets no result.
                finish();
            }
        });
    }
}
