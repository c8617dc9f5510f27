package notes;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import id.CongressInfo;
import pl.bramevex.myconf.gson.model.notes.Note;

/**
 * The user's notes, kept per congress (by its database name) as JSON in the app's "notes"
 * preferences, outside the congress database so a congress update keeps them. One note per item
 * (type and id).
 */
public class NoteRepository {

    private static final String PREFS = "notes";
    /**
     * One lock for all congresses and instances, because every change rewrites the whole JSON
     * list. Without it, two saves at once could lose a note.
     */
    private static final Object LOCK = new Object();

    public List<Note> loadNotes(Context context, CongressInfo congress) {
        synchronized (LOCK) {
            return read(context, key(congress));
        }
    }

    /** The note of an item, or null if it has none. */
    public Note getNote(Context context, String type, int id, CongressInfo congress) {
        synchronized (LOCK) {
            for (Note note : read(context, key(congress)))
                if (note.getType().equals(type) && note.getId() == id)
                    return note;
            return null;
        }
    }

    /** Stores the note, replacing the item's earlier note. */
    public void saveNote(Context context, CongressInfo congress, Note note) {
        synchronized (LOCK) {
            List<Note> notes = read(context, key(congress));
            // Removing first keeps one note per type and id; the new note goes to the end of the
            // list.
            remove(notes, note);
            notes.add(note);
            write(context, key(congress), notes);
        }
    }

    public void deleteNote(Context context, CongressInfo congress, Note note) {
        synchronized (LOCK) {
            List<Note> notes = read(context, key(congress));
            remove(notes, note);
            write(context, key(congress), notes);
        }
    }

    private static void remove(List<Note> notes, Note note) {
        // Walks backwards so a removal does not skip the next entry; every duplicate is removed.
        for (int i = notes.size() - 1; i >= 0; i--)
            if (notes.get(i).getType().equals(note.getType()) && notes.get(i).getId() == note.getId())
                notes.remove(i);
    }

    private static String key(CongressInfo congress) {
        // Needs a congress with an entry; the key is "notes_" followed by the database name.
        return "notes_" + congress.getCongressEntry().getDatabaseName();
    }

    private static List<Note> read(Context context, String key) {
        String json = prefs(context).getString(key, null);
        if (json == null)
            return new ArrayList<Note>();
        List<Note> notes = new Gson().fromJson(json, new TypeToken<ArrayList<Note>>() {}.getType());
        // Gson returns null for the text "null", so that case also gives an empty list.
        return notes != null ? notes : new ArrayList<Note>();
    }

    private static void write(Context context, String key, List<Note> notes) {
        // commit writes before returning, so the next read under the lock sees this list.
        prefs(context).edit().putString(key, new Gson().toJson(notes)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
