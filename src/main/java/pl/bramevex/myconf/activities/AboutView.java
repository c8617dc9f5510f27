/*
 * Shows the about layout and fills in the installed package's versionName. It closes itself when
 * the action bar's up arrow is pressed.
 */
package pl.bramevex.myconf.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.bramevex.interspeech2022.R;

/** About the app: its name, version and what it does. */
public class AboutView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);
        // Stays empty when the package lookup fails, so the version line still shows with a blank
        // version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        // The action bar can be absent under some themes, hence the null check.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing rather than going to a parent screen returns the user to whichever screen
        // opened this one.
        finish();
        return true;
    }
}
