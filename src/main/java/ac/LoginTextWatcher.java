/*
 * Keeps the OK button's enabled state in step with the login field: it is computed once when the
 * watcher is built and again after every edit, by matching the trimmed text against the given
 * pattern.
 */
package ac;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Lets the OK button be pressed only while the login field (trimmed) matches the login pattern.
 */
public class LoginTextWatcher implements TextWatcher {

    private final EditText input;
    private final Button okButton;
    private final Pattern pattern;

    public LoginTextWatcher(EditText input, Button okButton, Pattern pattern) {
        this.input = input;
        this.okButton = okButton;
        this.pattern = pattern;
        // Run here so the button already fits text present in the field before any edit fires the
        // watcher.
        update();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        update();
    }

    private void update() {
        // matches() needs the whole trimmed text to fit, so " abc " enables OK while a
        // two-character text does not.
        okButton.setEnabled(pattern.matcher(input.getText().toString().trim()).matches());
    }
}
