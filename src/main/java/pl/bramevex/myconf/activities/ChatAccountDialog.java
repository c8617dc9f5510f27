/*
 * Shows a full-width, untitled screen for entering a chat login. OK saves the trimmed text through
 * ChatAccount and closes the screen, while Cancel and back only close it. A LoginTextWatcher,
 * built with ChatAccount's login pattern, watches the field together with the OK button. Each
 * resume puts any stored login back into the field.
 */
package pl.bramevex.myconf.activities;

import ac.ChatAccount;
import ac.LoginTextWatcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import pl.bramevex.interspeech2022.R;

public class ChatAccountDialog extends Activity {

	private Pattern loginPattern;
	private EditText loginInput;
	private Context appContext;
	private Button okButton;
	private Button cancelButton;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because the platform rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appContext = getApplicationContext();
		setContentView(R.layout.chat_account_activitydlg);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		loginPattern = ChatAccount.getLoginPattern();
		loginInput = (EditText) findViewById(R.id.chat_user_login);
		okButton = (Button) findViewById(R.id.chat_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the field after trimming, so "  user1 " is stored as "user1".
				ChatAccount.saveLogin(getApplicationContext(), loginInput.getText().toString().trim());
				finish();
			}
		});
		cancelButton = (Button) findViewById(R.id.chat_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loginInput.addTextChangedListener(new LoginTextWatcher(loginInput, okButton, loginPattern));
		loginInput.requestFocus();
		// Opens the keyboard as soon as the window shows, with focus already in the login field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		String loginValue = ChatAccount.getLogin(appContext);
		// When the stored login is null, the field is left as it was. A stored login replaces any
		// text typed before the pause.
		if (loginValue != null) {
			loginInput.setText(loginValue);
		}
	}

}
