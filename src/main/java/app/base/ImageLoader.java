package app.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the congress images (logos, photos, exhibition pictures) that are on the device, on the
 * calling thread. An image is found by its file name (a URL or path gives its last segment): first
 * among the downloaded ones in the app's files dir under images/, then among those bundled with
 * the app in assets/images/. Null when there is no such image. Remote images go through Universal
 * Image Loader instead.
 */
public final class ImageLoader {

    static final String IMAGES_DIR = "images";

    private ImageLoader() {
    }

    public static Bitmap loadBitmap(String name, Context context) {
        // A null or blank name means no image, without touching the disk.
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        String trimmed = name.trim();
        String fileName = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        // A name ending in '/' has no file name, so nothing is looked up.
        if (fileName.isEmpty()) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), IMAGES_DIR), fileName);
        // A downloaded copy takes precedence over the bundled one with the same name.
        if (file.isFile()) {
            // May still return null when the file is not a decodable image.
            return BitmapFactory.decodeFile(file.getPath());
        }
        try (InputStream in = context.getAssets().open(IMAGES_DIR + "/" + fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Drawable loadDrawable(String name, Context context) {
        Bitmap bitmap = loadBitmap(name, context);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /** Same as {@link #loadDrawable(String, Context)}. */
    public static Drawable load(String name, Context context) {
        return loadDrawable(name, context);
    }
}
