package player;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import network.NetworkUtils;
import stream.StreamInfo;

/**
 * Makes the in-app player for a session stream: an ExoPlayer prepared with the stream's URL. No
 * player (null) when the stream is not a NATIVE one, the device is offline or the player has no
 * source for the stream's format; the session screen then offers to open the URL in another app.
 */
public class PlayerFactory {

    public static ExoPlayer create(Context context, StreamInfo stream) {
        // All checks run before a player is built, so no player is made when it would be returned
        // as null.
        if (context == null || stream == null || stream.getType() != StreamType.NATIVE || stream.getUrl() == null
                || !NetworkUtils.isOnline(context))
            return null;
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        try {
            player.setMediaItem(MediaItem.fromUri(stream.getUrl()));
        } catch (IllegalStateException e) {
            // The player is released before returning null. The caller never sees it and cannot
            // release it.
            player.release();
            return null;
        }
        // The caller owns the returned player and must release it when done.
        player.prepare();
        return player;
    }
}
