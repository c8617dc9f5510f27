package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.bramevex.interspeech2022.R;

/**
 * Shows the stand a scanned code names and lets the user add it to my agenda: "add" returns
 * RESULT_OK with the stand_id, "cancel" returns RESULT_CANCELED.
 */
public class BarcodeResultView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_result_view);
        // -1 when the caller passed no stand_id; the screen then shows and returns -1.
        final int standId = getIntent().getIntExtra("stand_id", -1);
        ((TextView) findViewById(R.id.barcode_result_text)).setText(getString(R.string.barcode_result_stand, standId));
        findViewById(R.id.barcode_result_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id goes back under the same key it came in as.
                setResult(RESULT_OK, new Intent().putExtra("stand_id", standId));
                finish();
            }
        });
        findViewById(R.id.barcode_result_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back gives the same RESULT_CANCELED, the activity default.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
