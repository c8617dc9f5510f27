package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Opens one congress database (the file CongressDownloader installs under the congress's database
 * name). One helper per name is shared by all readers and counted: every getInstance is paired with
 * one release (also called close or closeDatabase), and the database is closed when the last user
 * releases it, so overlapping readers don't close it under each other. A congress that is not
 * installed gets an empty database with the schema of assets/congress.sql.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;

    /**
     * Guarded by the class lock; holds one helper per database name while that name has users.
     */
    private static final HashMap<String, DatabaseHelper> instances = new HashMap<>();

    private final Context context;
    private final String name;
    /**
     * Count of getInstance calls not yet released; changed only under the class lock.
     */
    private int users;

    private DatabaseHelper(Context context, String name) {
        super(context, name, null, VERSION);
        this.context = context;
        this.name = name;
    }

    public static DatabaseHelper getInstance(Context context, String name) {
        synchronized (DatabaseHelper.class) {
            DatabaseHelper helper = instances.get(name);
            if (helper == null) {
                // Application context, since the shared helper outlives the screens that open it.
                helper = new DatabaseHelper(context.getApplicationContext(), name);
                instances.put(name, helper);
            }
            helper.users++;
            return helper;
        }
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    /**
     * After the last release the name leaves the map, so the next getInstance builds a new helper
     * and reopens the file.
     */
    public void release() {
        synchronized (DatabaseHelper.class) {
            users--;
            if (users == 0) {
                instances.remove(name);
                super.close();
            }
        }
    }

    @Override
    public void close() {
        // close only counts down: one user's close does not close the database under the others.
        release();
    }

    public void closeDatabase() {
        release();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // execSQL runs one statement, hence the split on every ';'. No statement in the schema may
        // contain ';' itself.
        for (String statement : readSchema(context).split(";")) {
            if (!statement.trim().isEmpty())
                db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is one schema version; installed databases are stamped with VERSION.
    }

    /** The congress database schema shipped in assets/congress.sql, without its comment lines. */
    private static String readSchema(Context context) {
        try (InputStream in = context.getAssets().open("congress.sql")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream and never 0 with a non-empty buffer, so the
            // loop ends only at the end.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            StringBuilder schema = new StringBuilder();
            for (String line : out.toString(StandardCharsets.UTF_8.name()).split("\n")) {
                // Only lines whose first non-blank characters are "--" are dropped; a comment
                // after SQL on the same line is kept.
                if (!line.trim().startsWith("--"))
                    schema.append(line).append('\n');
            }
            return schema.toString();
        } catch (IOException e) {
            // Unchecked, since onCreate cannot throw IOException.
            throw new IllegalStateException("congress.sql missing from assets", e);
        }
    }
}
