/*
 * Lists the user's notes, newest labels included, and opens a note when its row is tapped. On
 * start, unless the inherited isDataLoaded reports the data as loaded, LoadNotesTask loads the
 * notes through NoteRepository on a background thread. It renames "session" and "event" notes from
 * the conference database while holding the conference read lock, sorts them, and stores them in
 * the shared notes field. NotesAdapter reads that field directly, so onPostExecute only switches
 * between the spinner, the empty text and the list and then notifies the adapter. The fragment is
 * retained across configuration changes, so the loaded notes outlive a recreated activity.
 */
package agenda;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.BaseFragment;
import app.base.DateHelper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import locks.DatabaseLocks;
import database.DatabaseHelper;
import schedule.Event;
import schedule.EventRepository;
import events.SessionLink;
import notes.NoteRepository;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.gson.model.notes.Note;

public class NotesListFragment extends BaseFragment {

    private NotesAdapter adapter;

    /**
     * Shared between the task and the adapter: doInBackground assigns it and onPostExecute assigns
     * the returned list again on the main thread. It is null until the first load, which getCount
     * turns into zero rows.
     */
    private List<Note> notes;

    private ListView notesList;
    private ProgressBar loadingProgress;
    private TextView emptyText;

    public NotesListFragment() {
        // Retaining the instance keeps the notes field across rotations. The menu flag lets this
        // fragment add options-menu items.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View root = layoutInflater.inflate(R.layout.notes_list, viewGroup, false);

        notesList = (ListView) root.findViewById(R.id.note_list);
        // The adapter is built again for each view, so a retained instance inflates its rows
        // with the current activity, not the one destroyed by a configuration change; it reads
        // the notes field directly, so the list needs only notifyDataSetChanged after a reload.
        this.adapter = new NotesAdapter(this.getActivity());
        notesList.setAdapter(this.adapter);
        loadingProgress = (ProgressBar) root.findViewById(R.id.note_particular_progress_large);
        emptyText = (TextView) root.findViewById(R.id.note_empty_list);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The task calls the views bound in onCreateView, which has already run by the time
        // onStart is called.
        if (!this.isDataLoaded()) {
            new LoadNotesTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // An adapter exists from creation on; onCreateView replaces it with the one attached to
        // the list view.
        this.adapter = new NotesAdapter(this.getActivity());
    }


    /**
     * Adapter
     */
    private class NotesAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public NotesAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return notes != null ? notes.size() : 0;
        }

        /**
         * The item is the position itself, not the Note. The row id is also the position, so ids
         * change when a reload reorders the list.
         */
        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // View-holder pattern: a recycled row keeps its three TextViews in its tag, so
            // findViewById runs only when a row is first inflated.
            NoteViewHolder viewHolder;
            if (view == null) {
                view = this.inflater.inflate(R.layout.note, viewGroup, false);
                viewHolder = new NoteViewHolder();
                viewHolder.contentView = (TextView) view.findViewById(R.id.note_content);
                viewHolder.timestampView = (TextView) view.findViewById(R.id.note_timestamp);
                viewHolder.titleView = (TextView) view.findViewById(R.id.note_title);
                view.setTag(viewHolder);
            } else {
                viewHolder = (NoteViewHolder) view.getTag();
            }

            viewHolder.contentView.setMaxLines(3);

            // A null entry keeps whatever the recycled row showed before.
            final Note note = notes.get(position);
            if (note != null) {

                // The timestamp is taken as epoch milliseconds, as java.util.Date expects, and
                // formatted by DateHelper.
                DateHelper.DateFormatter df = new DateHelper.DateFormatter(new Date(note.getTimestamp()));
                viewHolder.timestampView.setText(df.toString());
                // The title is the notes_note_for string and the note's label joined by a single
                // space.
                viewHolder.titleView.setText(String.format("%s %s", getString(R.string.notes_note_for), note.getLabel()));
                // The text is cleared and the view set to GONE so a recycled row neither shows the
                // previous note's content nor keeps empty space.
                if (note.getContent() != null && !note.getContent().isEmpty()) {
                    viewHolder.contentView.setText(note.getContent());
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.contentView.setText("");
                    viewHolder.contentView.setVisibility(View.GONE);
                }
            }

            // A new listener is set on every bind, replacing the one from the row's earlier
            // position, so a tap opens the note now shown. It passes the note's type and id, with
            // fromDrawer set to false.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
                    intent.putExtra("type", note.getType());
                    intent.putExtra("id", note.getId());
                    intent.putExtra("fromDrawer", false);
                    startActivity(intent);
                }
            });

            return view;
        }
    }

    private class LoadNotesTask extends AsyncTask<Void, Void, List<Note>> {

        @Override
        protected List<Note> doInBackground(Void... params) {

            // If the fragment has left its activity, the task returns null before locking, and
            // onPostExecute then shows the empty text.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return null;
            }

            // The conference must be initialised and loaded before its id is read for the lock and
            // the database helper.
            dataProvider.init();
            dataProvider.getConference().ensureLoaded();
            // Hold the conference database read lock while the notes are labelled
            ReentrantReadWriteLock.ReadLock readLock = DatabaseLocks.getLock(dataProvider.getConference().getConferenceId()).readLock();
            readLock.lock();

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity, dataProvider.getConference().getConferenceId());
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            NoteRepository noteRepository = new NoteRepository();

            try {
                notes = noteRepository.loadNotes(activity, dataProvider);
                if (notes != null && !notes.isEmpty()) {
                    for (Note note : notes) {
                        // Only "session" and "event" notes are labelled from the database; any
                        // other type keeps the label it was loaded with. A note kept from before a
                        // congress update may name an item that is gone, and then has no title.
                        if (note.getType().equals("session")) {
                            SessionLink sessionLink = EventRepository.getSessionLink(activity, note.getId(), db);
                            note.setLabel(sessionLink != null ? sessionLink.getTitle() : "");
                        } else if (note.getType().equals("event")) {
                            Event event = EventRepository.getEvent(activity, note.getId(), db);
                            note.setLabel(event != null ? event.getTitle() : "");
                        }
                    }
                    // The sort uses Note's natural ordering and runs after relabelling, so it sees
                    // the new labels.
                    Collections.sort(notes);
                }
            } finally {
                // The helper is closed while the lock is still held, so no writer can open the
                // database in between; both also happen when a query fails.
                dbHelper.close();
                readLock.unlock();
            }

            // This is the same list already stored in notes; onPostExecute stores it again.
            return notes;
        }

        @Override
        protected void onPostExecute(List<Note> loadedNotes) {
            notes = loadedNotes;

            // A null result (detached fragment or no notes) and an empty list both end in the
            // empty-text state.
            if (notes == null || notes.size() == 0) {
                loadingProgress.setVisibility(View.GONE);
                notesList.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
                emptyText.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                notesList.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            emptyText.setVisibility(View.GONE);
            notesList.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
        }
    }


    static class NoteViewHolder {
        TextView timestampView;
        TextView contentView;
        TextView titleView;
    }

}
