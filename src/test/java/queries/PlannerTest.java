/*
 * Exercises the planner rules in AgendaQueries on an Interspeech 2022 congress that is installed
 * and made current before each test. withDb fetches the congress database helper, runs one piece
 * of work on its database, and closes the helper in finally, so even a failed assertion closes it.
 * Planner calls take the congress id as key together with a session id. Three areas are covered:
 * adding and removing, access to sessions that need registration, and changes to the planner
 * coming from the server.
 */
package queries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseHelper;
import fc.CongressEntry;
import id.CongressPrefs;
import stub.StubServer;
import stub.StubSupport;

/** The planner (my agenda) rules, on the stub's Interspeech 2022. */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Set by installCurrent. Its id is the planner key and its database name selects the helper.
     */
    private CongressEntry congress;


    @Before
    public void install() throws IOException {
        server = StubSupport.start(context);
        congress = StubSupport.installCurrent(context, server, "interspeech2022");
    }

    @After
    public void stop() {
        server.stop();
    }

    private <T> T withDb(java.util.function.Function<SQLiteDatabase, T> work) {
        DatabaseHelper helper = DatabaseHelper.getInstance(context, congress.getDatabaseName());
        try {
            return work.apply(helper.getDatabase());
        } finally {
            helper.close();
        }
    }

    @Test
    public void plannerAddThenRemove() {
        int key = congress.getId();
        assertFalse(AgendaQueries.isInPlanner(context, 2, key));
        // canAddSession both adds the session and reports whether it did, so a second call with
        // the same session returns false.
        assertTrue(AgendaQueries.canAddSession(key, 2, context));
        assertFalse("already there", AgendaQueries.canAddSession(key, 2, context));
        assertTrue(AgendaQueries.isInPlanner(context, 2, key));
        assertArrayEquals(new Integer[] { 2 }, AgendaQueries.getSessionIds(key, context));
        // While the planner holds a session, loadDates returns dates.
        assertNotNull(withDb(db -> AgendaQueries.loadDates(context, key, 0, db, 0, false)));

        assertTrue(AgendaQueries.canRemoveSession(key, 2, context));
        assertFalse("nothing to remove", AgendaQueries.canRemoveSession(key, 2, context));
        assertFalse(AgendaQueries.isInPlanner(context, 2, key));
        // With the planner empty again, loadDates returns null.
        assertNull("no days without sessions", withDb(db -> AgendaQueries.loadDates(context, key, 0, db, 0, false)));
    }

    @Test
    public void sessionNeedingRegistrationIsDenied() {
        ArrayList<settings.CongressSetting> settings = CongressPrefs.getSettings(context, congress.getId());
        // findPlanEntry returns the session id (2) when the settings allow it, and -1 for a
        // tutorial whose setting is missing or for an unknown session.
        assertEquals(2, (int) withDb(db -> AgendaQueries.findPlanEntry(context, 2, settings, db)));
        assertEquals("tutorial needs 'tutorials'", -1, (int) withDb(db -> AgendaQueries.findPlanEntry(context, 3, settings, db)));
        assertEquals("unknown session", -1, (int) withDb(db -> AgendaQueries.findPlanEntry(context, 99, settings, db)));
    }

    @Test
    public void serverPlannerChangesAppliedOnceAndOutdatedRemoved() {
        int key = congress.getId();
        // The server side asks for session 1 to be added.
        List<Integer> toAdd = withDb(db -> AgendaQueries.getSessionIdsToAdd(context, db));
        assertEquals(List.of(1), toAdd);
        for (Integer id : toAdd)
            AgendaQueries.addSessionToAgenda(key, id, context);
        // After clearSessions, nothing is left to add, yet session 1 stays in the planner.
        withDb(db -> { AgendaQueries.clearSessions(context, db); return null; });
        assertTrue(withDb(db -> AgendaQueries.getSessionIdsToAdd(context, db)).isEmpty());
        assertTrue(AgendaQueries.isInPlanner(context, 1, key));

        // Session 77 is added even though the congress has no such session, so that removeOutdated
        // has one entry to drop. It reports 1 removed and leaves only session 1.
        AgendaQueries.canAddSession(key, 77, context);
        assertEquals("session 77 is not in the congress", 1, (int) withDb(db -> AgendaQueries.removeOutdated(context, db)));
        assertArrayEquals(new Integer[] { 1 }, AgendaQueries.getSessionIds(key, context));
    }
}
