/*
 * Shows, as a full-width untitled dialog activity, an update or download question chosen by the
 * caller's extras, and reports the answer as the activity result. The download button returns
 * RESULT_OK, carrying "congress_index" and "congress_date" back when they were given; the cancel
 * button, or any configuration change, ends it with RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.interspeech2022.R;

public class UpdateQuestionDialog extends Activity {
	private TextView questionMessage;
	private Button downloadButton, cancelButton;
	private int congressIndex = -1;
	private boolean downloadNew = false;
	private Long congressDate = null;

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener downloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Index and date are returned only when a congress index arrived in the extras;
			// otherwise RESULT_OK carries no data.
			if(congressIndex != -1){
				Intent i = new Intent().putExtra("congress_index", congressIndex);
				if(congressDate != null)
					i.putExtra("congress_date", congressDate);
				setResult(RESULT_OK, i);
			}
			else{
				setResult(RESULT_OK);
			}
			finish();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        setResult(RESULT_CANCELED);
        finish();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_question_dialog);
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		// MATCH_PARENT makes the dialog window span the full width.
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(attributes);

        questionMessage = (TextView) findViewById(R.id.question_message);
        cancelButton = (Button)findViewById(R.id.question_cancel_button);
        downloadButton = (Button)findViewById(R.id.question_download_button);

		cancelButton.setOnClickListener(cancelListener);
		downloadButton.setOnClickListener(downloadListener);
		
		Bundle args = getIntent().getExtras();
		
		// With no extras the buttons still work, the message keeps its layout text and RESULT_OK
		// returns without data.
		if((args == null) || args.isEmpty()){
            return;
		}
		else {
			if(args.containsKey("congress_date"))
				congressDate = args.getLong("congress_date");
            // Question text is appended only when "update_size" is present; "download_new" set to
            // true picks the download question, and absent or false picks the update question.
            if(args.containsKey("update_size")){
                if(args.containsKey("download_new"))
                    downloadNew = args.getBoolean("download_new");
                if(!downloadNew)
                    questionMessage.append(getString(R.string.update_question));
                else
                    questionMessage.append(getString(R.string.download_question));
            }
			
			if(args.containsKey("congress_index"))
				this.congressIndex = args.getInt("congress_index");
		}
	}
}
