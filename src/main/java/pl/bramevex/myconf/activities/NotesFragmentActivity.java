package pl.bramevex.myconf.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import agenda.NoteEditFragment;
import agenda.NotesListFragment;
import pl.bramevex.interspeech2022.R;

/**
 * The notes screen: the note of one session or event (extras "type" and "id") to edit, or else
 * the list of all notes of the current congress. "fromDrawer" is true when the drawer opened it;
 * otherwise the action bar offers the way back to the screen that opened it.
 */
public class NotesFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);
        String type = getIntent().getStringExtra("type");
        // An id of 0 means no item. Without both a type and a non-zero id, the list of all notes
        // is shown.
        int id = getIntent().getIntExtra("id", 0);
        // The default is true, so without the extra no up arrow is shown.
        boolean fromDrawer = getIntent().getBooleanExtra("fromDrawer", true);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!fromDrawer);
            getSupportActionBar().setTitle(R.string.notes_title);
        }
        // After recreation the fragment manager restores the fragment. Replacing it again would
        // drop the restored one and its state.
        if (savedInstanceState == null) {
            Fragment content = type != null && id != 0 ? NoteEditFragment.newInstance(type, id) : new NotesListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.notes_content, content).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back, so it returns to whichever screen opened this one.
        onBackPressed();
        return true;
    }
}
