/*
 * Asks the user for a keyword and requests it through the congress downloader. A valid keyword is
 * saved for the congress entry it belongs to, and the screen finishes with RESULT_OK. Input is
 * held to letters and digits, and a keyword must be at least six characters long. Back finishes
 * the screen with RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import fc.CongressEntry;

import app.update.CongressDownloader;
import keywords.DownloadCallback;

import pl.bramevex.interspeech2022.R;

public class GetKeywordActivity extends AppCompatActivity {

    private TextView keywordLabel;
    private EditText keywordEdit;
    private Button submitButton;

    /**
     * The failure callbacks post their toasts through runOnUiThread, so they can be called from
     * any thread. On success, the keyword is stored under the returned entry's id before the
     * result is set.
     */
    private final DownloadCallback keywordCallback = new DownloadCallback() {
        @Override
        public void onSuccess(CongressEntry entry, String keyword) {
            CongressDownloader.getInstance().saveKeyword(getApplicationContext(), entry.getId(), keyword);
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onNoConnection() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.download_no_internet_conn, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onInvalidKeyword(String keyword) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.invalid_keyword, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Empty input is ignored without a message. For example, "abc12" (5 chars) gets the too-short
     * toast, while "abc123" is sent off.
     */
    private void submitKeyword(View view) {
        String keyword = keywordEdit.getText().toString();
        if (keyword.isEmpty()) return;
        if (keyword.length() < 6) {
            Toast.makeText(getApplicationContext(), R.string.keyword_too_short, Toast.LENGTH_SHORT).show();
            return;
        }
        CongressDownloader.getInstance().requestKeyword(getApplicationContext(), keyword, keywordCallback);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_keyword_view);

        keywordLabel = (TextView) findViewById(R.id.keyword_label);
        keywordEdit = (EditText) findViewById(R.id.keyword_edittext);
        submitButton = (Button) findViewById(R.id.keyword_submit);

        keywordLabel.setText(getString(R.string.priv_info));
        // When any character of an inserted chunk is not a letter or digit, the whole chunk is
        // replaced by nothing. For example, pasting "ab-c" inserts nothing, while returning null
        // keeps the input as typed.
        InputFilter alphaNumericFilter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (!Character.isLetterOrDigit(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        keywordEdit.setFilters(new InputFilter[]{alphaNumericFilter});
        submitButton.setOnClickListener(v -> submitKeyword(v));
    }
}
