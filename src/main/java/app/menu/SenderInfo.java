package app.menu;

import android.graphics.drawable.Drawable;

/** The congress organiser as a message sender: the name shown and the avatar (may be null). */
public class SenderInfo {
    private final String screenName;
    private final Drawable avatar;

    /**
     * Both values are stored as given; the avatar may be null and neither is checked.
     */
    public SenderInfo(String screenName, Drawable avatar) {
        this.screenName = screenName;
        this.avatar = avatar;
    }

    public String getScreenName() {
        return screenName;
    }

    public Drawable getAvatar() {
        return avatar;
    }
}
