/*
 * Shows a full-width dialog activity with no title that asks a two-choice question about the
 * congress named in the "cName" extra. Either button starts a CongressDownloadTask, which stores
 * the choice with CongressPrefs.setDownloadB2Match and schedules a sync for that congress. The
 * button then closes the dialog.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import id.CongressPrefs;

import pl.bramevex.interspeech2022.R;

import sync.SyncScheduler;

public class DelB2MatchQuestionDialog extends Activity {

    private TextView messageView;
    private Button cancelButton;
    private Button downloadButton;
    private String congressName;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Cancel stores false and download stores true. Both schedule a sync and close the
            // dialog at once while the task runs in the background.
            new CongressDownloadTask(congressName, false, getApplicationContext()).execute();
            finish();
        }
    };

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            new CongressDownloadTask(congressName, true, getApplicationContext()).execute();
            finish();
        }
    };

    /**
     * Runs off the UI thread. It does nothing when the context or name is null, as when the intent
     * had no "cName".
     */
    public class CongressDownloadTask extends AsyncTask<Void, Void, Void> {

        String name;
        boolean download;
        Context context;

        public CongressDownloadTask(String name, boolean download, Context context) {
            this.name = name;
            this.download = download;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(context != null && name != null) {
                CongressPrefs.setDownloadB2Match(context, name, download);
                SyncScheduler.getInstance().schedule(context, name);
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before setContentView, so this call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.del_b2match_question_dialog);

        // Set up the window layout
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Widens the dialog window to the full screen width; the height is left as the layout sets
        // it.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        Intent i;

        if((i = getIntent()) != null && i.hasExtra("cName")) {
            congressName = i.getStringExtra("cName");
        }
        else {
            // finish() does not end onCreate, so the views below are still set up. congressName
            // stays null, and a tap then only closes the dialog.
            finish();
        }

        messageView = (TextView) findViewById(R.id.question_message);

        cancelButton = (Button) findViewById(R.id.question_cancel_button);
        downloadButton = (Button) findViewById(R.id.question_download_button);

        cancelButton.setOnClickListener(cancelClickListener);
        downloadButton.setOnClickListener(downloadClickListener);
    }
}
