/*
 * Drives the notes screen under Robolectric against a stub server with one congress installed as
 * current. The tests cover writing, saving, listing, reopening, sharing and deleting a note, and
 * the editor menu while the congress database is write-locked. Each test opens
 * NotesFragmentActivity through open, waits for the loaded editor through editor and waitFor, and
 * invokes the fragment's own menu items on a menu it builds. install runs before every test and
 * stop after it, so each test gets a fresh stub server.
 */
package agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BooleanSupplier;

import id.CongressPrefs;
import locks.DatabaseLocks;
import notes.NoteRepository;
import pl.bramevex.interspeech2022.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.gson.model.notes.Note;
import queries.PlannerTest;
import stub.StubServer;
import stub.StubSupport;

/** Notes (J12-J15): a note is written, saved, listed, shared and deleted through the notes screen. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void install() throws Exception {
        // Starts a new stub server and installs the named congress from it, which the later
        // CongressPrefs and NoteRepository calls read.
        server = StubSupport.start(context);
        StubSupport.installCurrent(context, server, "interspeech2022");
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls up to 250 times, draining the main looper and sleeping 20 ms each round, so results
     * posted back to the main thread get about 250 × 20 = 5000 ms to arrive; SessionsTest reuses
     * it.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle lets a result posted during the last sleep land before the final check
        // fails the test with "timed out".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * A null type leaves the intent without extras, which opens the note list; a type and id open
     * the editor for that item.
     */
    private ActivityController<NotesFragmentActivity> open(String type, int id) {
        Intent intent = new Intent(context, NotesFragmentActivity.class);
        if (type != null) {
            intent.putExtra("type", type);
            intent.putExtra("id", id);
            // These are the same extras the session screen's notes menu sends, as SessionsTest
            // checks.
            intent.putExtra("fromDrawer", false);
        }
        return Robolectric.buildActivity(NotesFragmentActivity.class, intent).setup();
    }

    private NoteEditFragment editor(NotesFragmentActivity activity) throws InterruptedException {
        NoteEditFragment f = (NoteEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_content);
        // Returns only once the action bar subtitle shows one of the two item titles used by these
        // tests, meaning the editor has loaded its item.
        waitFor(() -> "Speech recognition I".equals(String.valueOf(activity.getSupportActionBar().getSubtitle()))
                || "End-to-end ASR with transducers".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        return f;
    }

    private static Menu menu(NotesFragmentActivity activity, NoteEditFragment f) {
        // A new menu is built for each call, so every action reflects the fragment's state at that
        // moment; performIdentifierAction's result tells whether the item was handled.
        Menu menu = new MenuBuilder(activity);
        f.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    @Test
    public void noteSavedListedSharedThenDeleted() throws Exception {
        ActivityController<NotesFragmentActivity> edit = open("session", 2);
        NotesFragmentActivity activity = edit.get();
        NoteEditFragment f = editor(activity);
        EditText text = activity.findViewById(R.id.note_edittext);
        text.setText("Ask about streaming latency");
        assertTrue(menu(activity, f).performIdentifierAction(R.id.note_menu_save, 0));
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertTrue("back to the caller", activity.isFinishing());

        ActivityController<NotesFragmentActivity> list = open(null, 0);
        ListView notes = list.get().findViewById(R.id.note_list);
        // The list becomes visible only after its load, so the test waits for visibility and
        // exactly one row together.
        waitFor(() -> notes.getVisibility() == View.VISIBLE && notes.getAdapter().getCount() == 1);
        View row = notes.getAdapter().getView(0, null, notes);
        // A list row titles the note as "Note for" followed by the item's title.
        assertEquals("Note for Speech recognition I", ((TextView) row.findViewById(R.id.note_title)).getText().toString());
        assertEquals("Ask about streaming latency", ((TextView) row.findViewById(R.id.note_content)).getText().toString());
        // Clicking a row starts a new editor activity for the note's type and id instead of
        // editing in place.
        row.performClick();
        Intent opened = shadowOf(list.get()).getNextStartedActivity();
        assertEquals("session", opened.getStringExtra("type"));
        assertEquals(2, opened.getIntExtra("id", 0));

        NotesFragmentActivity again = Robolectric.buildActivity(NotesFragmentActivity.class, opened).setup().get();
        NoteEditFragment f2 = editor(again);
        EditText text2 = again.findViewById(R.id.note_edittext);
        assertEquals("Ask about streaming latency", text2.getText().toString());
        // The appended text is never saved before sharing, so the share text comes from the editor
        // as it stands: the title, a blank line, then the note.
        text2.append(" and batching");
        assertTrue(menu(again, f2).performIdentifierAction(R.id.note_menu_share, 0));
        Intent share = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Speech recognition I\n\nAsk about streaming latency and batching", share.getStringExtra(Intent.EXTRA_TEXT));

        // Delete only asks for confirmation; the positive button is what removes the note and
        // finishes the editor.
        menu(again, f2).performIdentifierAction(R.id.note_menu_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
        // Reads the repository directly, so the note is shown to be gone from storage and not only
        // from the screen.
        assertTrue(new NoteRepository().loadNotes(context, CongressPrefs.getCongressInfo(context)).isEmpty());

        ActivityController<NotesFragmentActivity> empty = open(null, 0);
        waitFor(() -> empty.get().findViewById(R.id.note_empty_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void shareAndDeleteWaitForTheNote() throws Exception {
        // Holding the congress database's write lock keeps the editor from loading its note, so
        // share and delete run before any note exists.
        ReentrantReadWriteLock lock = DatabaseLocks.getLock(CongressPrefs.getCongressInfo(context).getCongressEntry().getDatabaseName());
        lock.writeLock().lock();
        NotesFragmentActivity activity = open("session", 2).get();
        NoteEditFragment f = (NoteEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.notes_content);
        try {
            // Share reports that it did nothing, and delete opens no dialog, while the note is not
            // yet loaded.
            assertFalse(menu(activity, f).performIdentifierAction(R.id.note_menu_share, 0));
            menu(activity, f).performIdentifierAction(R.id.note_menu_delete, 0);
            assertNull("nothing to delete yet", ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            // Unlocked in finally so a failing assert cannot leave the lock held for later code
            // using the same database.
            lock.writeLock().unlock();
        }
        // Once the lock is released the editor still finishes loading, which editor waits for.
        editor(activity);
    }

    @Test
    public void noteOfASessionGoneFromTheCongressStillOpens() throws Exception {
        // Saves a note straight into the repository for session 99, an id this test treats as gone
        // from the congress.
        new NoteRepository().saveNote(context, CongressPrefs.getCongressInfo(context), new Note("session", 99, "Kept from last year"));
        NotesFragmentActivity list = open(null, 0).get();
        ListView notes = list.findViewById(R.id.note_list);
        waitFor(() -> notes.getVisibility() == View.VISIBLE && notes.getAdapter().getCount() == 1);
        notes.getAdapter().getView(0, null, notes).performClick();
        NotesFragmentActivity note = Robolectric.buildActivity(NotesFragmentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        EditText text = note.findViewById(R.id.note_edittext);
        // The editor still fills in the saved text even though its item is missing.
        waitFor(() -> "Kept from last year".equals(text.getText().toString()));
    }

    @Test
    public void emptyNoteIsNeverStored() throws Exception {
        ActivityController<NotesFragmentActivity> edit = open("event", 21);
        NotesFragmentActivity activity = edit.get();
        NoteEditFragment f = editor(activity);
        // With nothing typed, both save and share report that nothing was done.
        assertFalse("nothing typed", menu(activity, f).performIdentifierAction(R.id.note_menu_save, 0));
        assertFalse("nothing to share", menu(activity, f).performIdentifierAction(R.id.note_menu_share, 0));
        // Pausing and stopping the activity must not store the empty note either, and no toast may
        // appear.
        edit.pause().stop();
        assertNull(new NoteRepository().getNote(context, "event", 21, CongressPrefs.getCongressInfo(context)));
        assertNull(ShadowToast.getLatestToast());
    }
}
