/*
 * Edits the text of one note, identified by a type string and a numeric id, loading it on a
 * background thread and writing it back through NoteRepository. newInstance stores the type and id
 * as arguments, and onCreate reads them back. onActivityCreated then starts LoadNoteTask, which
 * fills the editor and the action bar on the UI thread. Until that task delivers, the note field
 * is null, and saving, deleting and sharing all do nothing. Text is written from the save menu
 * item or from onStop by the same rule: unchanged text is skipped, and empty text is stored only
 * over non-empty content.
 */
package agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import app.base.BaseDetailFragment;

import locks.DatabaseLocks;
import database.DatabaseHelper;
import notes.NoteRepository;
import schedule.Event;
import schedule.EventRepository;
import schedule.Session;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.gson.model.notes.Note;

/**
 * Holds the loaded note in a field that the menu listeners, saveNote and the load task all read
 * and change; every path checks it for null first.
 */
public class NoteEditFragment extends BaseDetailFragment {

    private EditText noteEditText;
    private String noteType;
    /**
     * Stays 0 when the arguments carry no "id" key; newInstance rejects 0 up front.
     */
    private int noteId;

    /**
     * Null until LoadNoteTask's onPostExecute runs, or for good if the activity was gone when the
     * task ran. The save and delete actions change this object's content in place.
     */
    private Note note;

    /**
     * Fails with IllegalStateException on a null type or an id of 0. It turns the options menu on,
     * so the listeners below get attached.
     */
    public static NoteEditFragment newInstance(String type, int id) {

        if (type == null || id == 0) {
            throw new IllegalStateException("Can't create a note for null");
        }

        NoteEditFragment frag = new NoteEditFragment();
        frag.setHasOptionsMenu(true);

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putInt("id", id);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notes_menu, menu);

        // Returns false whenever nothing is written, and true after a save.
        menu.findItem(R.id.note_menu_save).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String text = noteEditText.getText().toString();
                // Example: stored "abc" and typed "abc" returns false without writing. A null
                // stored content never equals the typed text, so it goes on to the empty check
                // below.
                if (note == null || text.equals(note.getContent())) {
                    return false;
                } else if (note != null) {
                    if (note.getContent() != null && !note.getContent().isEmpty()) {
                        // Existing content may be replaced by an empty text
                    } else if (text.isEmpty()) {
                        // Reached with stored content null or empty and typed text empty. Example:
                        // stored null, typed "" gives no write.
                        return false;
                    }
                    // The content is set on the note before saveNote, because the repository is
                    // handed the note object itself.
                    note.setContent(noteEditText.getText().toString());
                    new NoteRepository().saveNote(getContext(), conferenceManager, note);
                    Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();

                    if (getActivity() != null) {
                        if (!getActivity().isFinishing()) {
                            // Leaving the screen triggers the save in onStop. The text now
                            // equals the note's content, so nothing is saved a second time.
                            getActivity().onBackPressed();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Asks for confirmation, then deletes the note and leaves the screen.
        menu.findItem(R.id.note_menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Nothing is deleted before the note has loaded.
                if (note != null && getActivity() != null && !getActivity().isFinishing()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.notes_delete_note))
                            .setMessage(getString(R.string.notes_are_you_sure))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing the editor first makes it agree with the emptied
                                    // content set below.
                                    noteEditText.setText("");
                                    new NoteRepository().deleteNote(getContext(), conferenceManager, note);
                                    // Without this, stored content would still be non-empty when
                                    // onBackPressed leads to onStop. saveNote would then see empty
                                    // typed text that differs from it and write the note back
                                    // right after the delete.
                                    note.setContent("");
                                    if(getActivity() != null) {
                                        if(!getActivity().isFinishing()) {
                                            getActivity().onBackPressed();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                // Returns true even when no dialog was shown because the note had not loaded.
                return true;
            }
        });

        menu.findItem(R.id.note_menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String text = noteEditText.getText().toString();
                // Once the note has loaded, shares when either the stored content or the typed text
                // is non-empty. The shared body is the typed text.
                if (note != null && ((note.getContent() != null && !note.getContent().isEmpty()) || !text.isEmpty())) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TITLE, note.getLabel());
                    // Example: label "Keynote" and typed "See slides" give the text
                    // "Keynote\n\nSee slides".
                    intent.putExtra(Intent.EXTRA_TEXT, note.getLabel() + "\n\n" + text);
                    intent.setType("text/plain");
                    startActivity(intent);
                    return true;
                }
                // Nothing to share when both the stored and the typed text are empty, or before
                // the note loads.
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_edit_fragment, container, false);
        // The menu listeners and saveNote dereference this field, so they depend on the view
        // having been created.
        noteEditText = (EditText) view.findViewById(R.id.note_edittext);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super.onStop, so any way of leaving the screen keeps typed text, including
        // the back press fired by the save and delete actions.
        saveNote();
    }

    /**
     * Uses the same rule as the save menu item but stays on the screen. A toast is shown only when
     * a write happens.
     */
    public void saveNote() {
        String text = noteEditText.getText().toString();

        if (note != null && !text.equals(note.getContent())) {

            if (note.getContent() != null && !note.getContent().isEmpty()) {
                // Existing content may be replaced by an empty text
            } else if (text.isEmpty()) {
                return;
            }

            note.setContent(text);
            new NoteRepository().saveNote(getContext(), conferenceManager, note);

            Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A note is already present when the same fragment instance runs this again after loading.
        // The editor is then refilled from memory, without another database read.
        if (note == null) {
            new LoadNoteTask().execute();
        } else {
            noteEditText.setText(note.getContent());
            // Puts the cursor after the last character.
            noteEditText.setSelection(noteEditText.getText().length());

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.notes_note_for));
                getSupportActionBar().setSubtitle(note.getLabel());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys leave noteType null and noteId 0, and LoadNoteTask passes those on as they
        // are.
        if (args != null && !args.isEmpty()) {
            if (args.containsKey("type")) {
                noteType = args.getString("type");
            }
            if (args.containsKey("id")) {
                noteId = args.getInt("id");
            }
        }
    }

    /**
     * Reads the note and its label under the database read lock on a background thread, and
     * delivers the result to the UI thread.
     */
    private class LoadNoteTask extends AsyncTask<Void, Void, Note> {

        @Override
        protected Note doInBackground(Void... voids) {

            androidx.fragment.app.FragmentActivity activity = NoteEditFragment.this.getActivity();

            if (activity == null) {
                // With the fragment detached, null is delivered and the note field stays null.
                return null;
            }

            NoteEditFragment.this.conferenceManager.getSettings();

            NoteEditFragment.this.conferenceManager.getConference().getId();

            // The lock is chosen by database name. The finally below closes the database before
            // releasing the lock.
            ReentrantReadWriteLock lock = DatabaseLocks.getLock(NoteEditFragment.this.conferenceManager.getConference().getDatabaseName());
            lock.readLock().lock();
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity, NoteEditFragment.this.conferenceManager.getConference().getDatabaseName());
            SQLiteDatabase database = dbHelper.getDatabase();

            // If no note is stored yet, an empty one is created for this type and id, so
            // onPostExecute always receives a note unless the activity is gone. The note stays
            // local to this thread; onPostExecute hands it to the fragment on the UI thread.
            Note note = new NoteRepository().getNote(activity, noteType, noteId, NoteEditFragment.this.conferenceManager);

            if (note == null) {
                note = new Note(noteType, noteId, "");
            }

            // The note's label is the title of the session or event it belongs to; a note kept
            // from before a congress update may name one that is gone, and then has no title.
            try {
                // Any type other than "session" or "event" keeps whatever label the note already
                // has.
                if (note.getType().equals("session")) {
                    Session session = EventRepository.getSession(activity, note.getId(), database);
                    note.setLabel(session != null ? session.getTitle() : "");
                } else if (note.getType().equals("event")) {
                    Event event = EventRepository.getEvent(activity, note.getId(), database);
                    note.setLabel(event != null ? event.getTitle() : "");
                }
            } finally {
                dbHelper.closeDatabase();
                lock.readLock().unlock();
            }

            return note;
        }

        @Override
        protected void onPostExecute(Note note) {
            // Assigned on the UI thread. From here on, the menu actions and saveNote can act.
            NoteEditFragment.this.note = note;

            if (NoteEditFragment.this.note != null) {
                noteEditText.setText(NoteEditFragment.this.note.getContent());
                noteEditText.setSelection(noteEditText.getText().length());


                if (getSupportActionBar() != null) {
                    // The title is a fixed string, and the subtitle shows the session or event
                    // title, which may be empty.
                    getSupportActionBar().setTitle(getString(R.string.notes_note_for));
                    getSupportActionBar().setSubtitle(NoteEditFragment.this.note.getLabel());
                }
            }
        }
    }
}
