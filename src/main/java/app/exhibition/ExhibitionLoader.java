/*
 * Runs the exhibition queries on a database the caller has opened; it neither opens, closes nor
 * locks it. load builds each exhibition together with its images, running one image query per
 * exhibition row while the outer cursor is still open. hasExhibition only tests whether a row
 * exists.
 */
package app.exhibition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import exhibitions.Exhibition;
import exhibitions.ExhibitionImage;

/** Reads the congress's exhibitions and their images from a congress database. */
public class ExhibitionLoader {

    /** The exhibitions of a congress in their order, null when it has none. */
    public static ArrayList<Exhibition> load(Context context, int congressId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id, title, description FROM exhibition WHERE congress_id = ? ORDER BY position, id",
                new String[]{String.valueOf(congressId)});
        try {
            // An empty result gives null rather than an empty list, so callers must check for
            // null.
            if (c.getCount() == 0)
                return null;
            ArrayList<Exhibition> exhibitions = new ArrayList<>();
            // Column 0, the exhibition id, is used only to fetch the images. Each Exhibition keeps
            // only its title and description.
            while (c.moveToNext())
                exhibitions.add(new Exhibition(c.getString(1), c.getString(2), loadImages(c.getInt(0), db)));
            return exhibitions;
        } finally {
            c.close();
        }
    }

    /** True when the congress has an exhibition. */
    public static boolean hasExhibition(Context context, int congressId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT 1 FROM exhibition WHERE congress_id = ? LIMIT 1",
                new String[]{String.valueOf(congressId)});
        try {
            // moveToFirst is true exactly when the LIMIT 1 query returned a row.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Images are ordered by position, with id breaking ties. An exhibition without images gets an
     * empty list, not null.
     */
    private static ArrayList<ExhibitionImage> loadImages(int exhibitionId, SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT url FROM exhibition_image WHERE exhibition_id = ? ORDER BY position, id",
                new String[]{String.valueOf(exhibitionId)});
        try {
            ArrayList<ExhibitionImage> images = new ArrayList<>();
            while (c.moveToNext())
                images.add(new ExhibitionImage(c.getString(0)));
            return images;
        } finally {
            c.close();
        }
    }
}
