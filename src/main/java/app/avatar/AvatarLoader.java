/*
 * Reads a congress's organiser row and turns it into a SenderInfo with the screen name, plus an
 * avatar drawable when the stored blob decodes as an image. The cursor is closed on every path.
 */
package app.avatar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import app.menu.SenderInfo;

/** Reads the congress organiser's name and avatar from the congress database. */
public class AvatarLoader {

    /** Returns null when the congress has no organiser row. */
    public static SenderInfo load(Context context, int congressId, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT screen_name, avatar FROM organiser WHERE congress_id = ?",
                new String[]{String.valueOf(congressId)});
        try {
            // Only the first matching row is used; any further organiser rows for the congress are
            // ignored.
            if (!cursor.moveToFirst()) {
                return null;
            }
            BitmapDrawable avatar = null;
            // A null avatar column leaves the avatar null, but the name is still returned.
            byte[] image = cursor.isNull(1) ? null : cursor.getBlob(1);
            if (image != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                // decodeByteArray returns null for bytes it cannot decode. The sender then has no
                // avatar rather than the load failing.
                if (bitmap != null) {
                    avatar = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
            return new SenderInfo(cursor.getString(0), avatar);
        } finally {
            cursor.close();
        }
    }
}
