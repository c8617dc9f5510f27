/*
 * Builds the stand lists and one stand's details from a congress database. Both list methods start
 * from GROUPED_STANDS and end with ORDER, then hand the SQL to groups(). groups() folds the joined
 * group and stand rows into StandGroup objects in query order and flags each stand found among the
 * agenda ids of the congress key. The detail method runs four queries, one per table, and leaves
 * each optional part null when it has no rows; every cursor is closed in a finally block.
 */
package stands;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import details.AdditionalInfo;
import details.ContactInfo;
import people.PersonInfo;
import queries.AgendaQueries;

/**
 * Reads the exhibition stands of a congress database: the stands by group (marked when the user
 * added them to the agenda of the congress key), a search over them, one stand's details, and
 * whether voting is open for an exhibition.
 */
public class StandLoader {

    /**
     * groups() reads columns 0 to 5 by index. Because of the inner join, a group with no stands
     * never appears.
     */
    private static final String GROUPED_STANDS = "SELECT g.id, g.title, s.id, s.number, s.name, s.logo"
            + " FROM stand_group g JOIN stand s ON s.group_id = g.id WHERE g.congress_id = ?";
    /**
     * Appended last, after any search filters, so groups and the stands within each group follow
     * their position columns, with ids breaking ties.
     */
    private static final String ORDER = " ORDER BY g.position, g.id, s.position, s.id";

    /** All stands of a congress by group; null when it has none. */
    public static ArrayList<StandGroup> load(Context context, int congressId, SQLiteDatabase db, int congressKey) {
        return groups(context, db, GROUPED_STANDS + ORDER, new String[]{String.valueOf(congressId)}, congressKey);
    }

    /**
     * The stands whose name, number and institution contain the given texts (a null filter
     * matches all), by group; null when none matches.
     */
    public static ArrayList<StandGroup> loadSearch(Context context, int congressId, String name, String number,
                                                   String institution, SQLiteDatabase db, int congressKey) {
        StringBuilder sql = new StringBuilder(GROUPED_STANDS);
        ArrayList<String> args = new ArrayList<>();
        args.add(String.valueOf(congressId));
        // Each pair is a column and its filter. A null filter adds no clause, so with all three
        // null the query matches what load() returns. Example: a name of " hall " and a number of
        // "12" add two clauses, with arguments %hall% and %12%.
        String[][] filters = {{"s.name", name}, {"s.number", number}, {"s.institution", institution}};
        for (String[] filter : filters) {
            if (filter[1] != null) {
                sql.append(" AND ").append(filter[0]).append(" LIKE ?");
                // Trimming removes surrounding spaces, so an empty or all-space filter becomes %%
                // and matches every non-null value.
                args.add("%" + filter[1].trim() + "%");
            }
        }
        return groups(context, db, sql + ORDER, args.toArray(new String[0]), congressKey);
    }

    /** One stand with its additional info, persons and contact; null when there is no such stand. */
    public static Stand load(int standId, Context context, SQLiteDatabase db) {
        String[] id = {String.valueOf(standId)};
        Cursor c = db.rawQuery("SELECT name, prefix, description, logo FROM stand WHERE id = ?", id);
        String name, prefix, description, logo;
        try {
            if (!c.moveToFirst())
                return null;
            name = c.getString(0);
            prefix = c.getString(1);
            description = c.getString(2);
            logo = c.getString(3);
        } finally {
            c.close();
        }
        // Each list stays null until its first row, so a stand with no rows passes null to Stand
        // rather than an empty list.
        List<AdditionalInfo> info = null;
        c = db.rawQuery("SELECT line1, line2, line3 FROM stand_info WHERE stand_id = ? ORDER BY id", id);
        try {
            while (c.moveToNext()) {
                if (info == null)
                    info = new ArrayList<>();
                info.add(new AdditionalInfo(c.getString(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        List<PersonInfo> persons = null;
        c = db.rawQuery("SELECT id, first_name, last_name FROM stand_person WHERE stand_id = ? ORDER BY id", id);
        try {
            while (c.moveToNext()) {
                if (persons == null)
                    persons = new ArrayList<>();
                persons.add(new PersonInfo(c.getInt(0), c.getString(1), c.getString(2)));
            }
        } finally {
            c.close();
        }
        ContactInfo contact = null;
        // Only the first contact row is used.
        c = db.rawQuery("SELECT first_name, last_name, title, email, phone FROM stand_contact WHERE stand_id = ?", id);
        try {
            if (c.moveToFirst())
                contact = new ContactInfo(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
        } finally {
            c.close();
        }
        return new Stand(name, prefix, description, logo, info, persons, contact);
    }

    /** True while the exhibition's stand voting is open. */
    public static boolean isVotingOpen(int exhibitionId, Context context, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT voting_open FROM exhibition WHERE id = ?", new String[]{String.valueOf(exhibitionId)});
        try {
            // A missing exhibition and a zero flag both count as closed; any non-zero value counts
            // as open.
            return c.moveToFirst() && c.getInt(0) != 0;
        } finally {
            c.close();
        }
    }

    private static ArrayList<StandGroup> groups(Context context, SQLiteDatabase db, String sql, String[] args, int congressKey) {
        // The agenda ids are read once per call; null means nothing has been added.
        Integer[] addedIds = AgendaQueries.getStandIds(congressKey, context);
        // contains() below scans this list once for every stand row.
        List<Integer> added = addedIds == null ? new ArrayList<Integer>() : Arrays.asList(addedIds);
        // LinkedHashMap keeps groups in the order their first row appears, which ORDER sets by
        // group position; a group's rows need not be adjacent.
        LinkedHashMap<Integer, StandGroup> groups = new LinkedHashMap<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                StandGroup group = groups.get(c.getInt(0));
                if (group == null) {
                    group = new StandGroup(c.getInt(0), c.getString(1), new ArrayList<StandListItem>());
                    groups.put(c.getInt(0), group);
                }
                int standId = c.getInt(2);
                group.getStands().add(new StandListItem(standId, c.getString(3), c.getString(4), c.getString(5),
                        added.contains(standId)));
            }
        } finally {
            c.close();
        }
        // Null when no row matched; otherwise the groups are returned as a new list in insertion
        // order.
        return groups.isEmpty() ? null : new ArrayList<>(groups.values());
    }
}
