package venue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import floorplans.Floorplan;
import model.VenueInfo;

/**
 * Reads the congress venue, its halls, floor plans and map layers, and the venue information
 * entries from a congress database. Every query returns null when nothing matches.
 */
public class VenueQueries {

    /** The venue of a congress (by congress id). */
    public static VenueInfo getVenueInfo(Context context, int congressId, SQLiteDatabase db) {
        // There is no ORDER BY, so if a congress has several venue rows the result is whichever
        // row SQLite returns first.
        Cursor c = db.rawQuery("SELECT id, title, description, maps_url FROM venue WHERE congress_id = ?",
                new String[]{String.valueOf(congressId)});
        try {
            if (!c.moveToFirst())
                return null;
            return new VenueInfo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
        } finally {
            c.close();
        }
    }

    /**
     * Runs the same query as getVenueInfo, so venueKey is matched against congress_id, not against
     * a venue row id.
     */
    public static VenueInfo findVenueInfo(Context context, int venueKey, SQLiteDatabase db) {
        return getVenueInfo(context, venueKey, db);
    }

    /**
     * Also looks up by congress id through getVenueInfo.
     */
    public static VenueInfo loadVenue(Context context, int congressId, SQLiteDatabase db) {
        return getVenueInfo(context, congressId, db);
    }

    /** The halls of a venue where sessions are held. */
    public static ArrayList<VenueSession> getVenueSessions(Context context, int venueId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id, name, floorplan_id FROM venue_session WHERE venue_id = ? ORDER BY id",
                new String[]{String.valueOf(venueId)});
        try {
            // An empty result gives null rather than an empty list, so callers must check for null
            // before iterating.
            if (c.getCount() == 0)
                return null;
            ArrayList<VenueSession> sessions = new ArrayList<>();
            while (c.moveToNext())
                sessions.add(new VenueSession(c.getInt(0), c.getString(1), c.getInt(2)));
            return sessions;
        } finally {
            c.close();
        }
    }

    /** The venue information entries of one type for a congress. */
    public static ArrayList<VenueInfoItem> getInfoItems(Context context, int infoType, int congressId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name, description, link, map_url FROM venue_info"
                        + " WHERE info_type = ? AND congress_id = ? ORDER BY position, id",
                new String[]{String.valueOf(infoType), String.valueOf(congressId)});
        try {
            if (c.getCount() == 0)
                return null;
            ArrayList<VenueInfoItem> items = new ArrayList<>();
            while (c.moveToNext())
                items.add(new VenueInfoItem(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
            return items;
        } finally {
            c.close();
        }
    }

    /** All floor plans of a venue, with or without an image. */
    public static ArrayList<Floorplan> loadVenues(Context context, int venueId, SQLiteDatabase db) {
        // Includes plans without an image; filterWithFloorplans removes those.
        return floorplans(db, "SELECT id, title, image FROM floorplan WHERE venue_id = ? ORDER BY position, id", venueId);
    }

    /** The floor plans of a list that have an image. */
    public static ArrayList<Floorplan> filterWithFloorplans(ArrayList<Floorplan> floorplans) {
        // Null passes straight through, keeping the loaders' null-for-nothing rule. A list where
        // no plan has an image gives an empty list, not null.
        if (floorplans == null)
            return null;
        ArrayList<Floorplan> withImage = new ArrayList<>();
        for (Floorplan floorplan : floorplans) {
            // Both a null and an empty image count as missing, which matches the image test in
            // hasFloorplans.
            if (floorplan.getImage() != null && floorplan.getImage().length() > 0)
                withImage.add(floorplan);
        }
        return withImage;
    }

    /** The floor plans of a venue that are layers of its map. */
    public static ArrayList<Floorplan> loadMapLayer(Context context, int venueId, SQLiteDatabase db) {
        // Only rows whose map_layer is exactly 1 count as layers.
        return floorplans(db, "SELECT id, title, image FROM floorplan WHERE venue_id = ? AND map_layer = 1"
                + " ORDER BY position, id", venueId);
    }

    /** The map layers that can be drawn (those with an image). */
    public static ArrayList<Floorplan> getMapLayers(ArrayList<Floorplan> layers) {
        return filterWithFloorplans(layers);
    }

    /** True when the congress's venue has a floor plan with an image. */
    public static boolean hasFloorplans(Context context, int congressId, SQLiteDatabase db) {
        // The join through venue is needed because floorplan rows carry only venue_id. exists
        // appends LIMIT 1.
        return exists(db, "SELECT 1 FROM floorplan f JOIN venue v ON f.venue_id = v.id"
                + " WHERE v.congress_id = ? AND f.image IS NOT NULL AND f.image != ''", congressId);
    }

    /** True when the congress has venue information entries. */
    public static boolean hasInfo(Context context, int congressId, SQLiteDatabase db) {
        return exists(db, "SELECT 1 FROM venue_info WHERE congress_id = ?", congressId);
    }

    /** True when the congress has venue information entries of a category (e.g. "hotel"). */
    public static boolean hasCategory(Context context, String category, int congressId, SQLiteDatabase db) {
        // This query is written out here because it binds a string category, while exists binds
        // only one congress id.
        Cursor c = db.rawQuery("SELECT 1 FROM venue_info WHERE category = ? AND congress_id = ? LIMIT 1",
                new String[]{category, String.valueOf(congressId)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static ArrayList<Floorplan> floorplans(SQLiteDatabase db, String sql, int venueId) {
        // Every query passed in must select id, title and image in that order and bind exactly one
        // parameter, the venue id.
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(venueId)});
        try {
            if (c.getCount() == 0)
                return null;
            ArrayList<Floorplan> floorplans = new ArrayList<>();
            while (c.moveToNext())
                floorplans.add(new Floorplan(c.getInt(0), c.getString(1), c.getString(2)));
            return floorplans;
        } finally {
            c.close();
        }
    }

    private static boolean exists(SQLiteDatabase db, String sql, int congressId) {
        // The SQL passed in must not already end in LIMIT and must bind exactly one parameter, the
        // congress id. LIMIT 1 stops at the first matching row.
        Cursor c = db.rawQuery(sql + " LIMIT 1", new String[]{String.valueOf(congressId)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
