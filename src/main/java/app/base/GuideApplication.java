package app.base;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import network.NetworkUtils;

/**
 * The app's Application: sets up Universal Image Loader (remote avatars, photos and tweet
 * pictures, cached in memory and on disk) before any screen shows an image, and gives the
 * network code (NetworkUtils) the context it reads the server setting through.
 */
public class GuideApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any screen exists, so network code never sees an uninitialised context.
        NetworkUtils.init(this);
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // The loader is a process-wide singleton. init is guarded so it happens at most once.
        if (!loader.isInited()) {
            // These defaults apply to every display call that passes no options of its own.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            loader.init(new ImageLoaderConfiguration.Builder(this)
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }
}
