package pl.bramevex.myconf.gson.model.news;

/**
 * A Twitter account the congress follows (a row of the congress database's twitter_feeds table):
 * the feed's display name, its screen name, whether it is one of the congress's people
 * ("personal") rather than the conference itself, and whether the user's filter shows it.
 */
public class TwitterMetadata {
    private final String name;
    private final String screenName;
    private final boolean personal;
    /**
     * A value read when the object was built. Unticking in the filter stores the new value through
     * TweetStore and does not change this object.
     */
    private final boolean shown;

    public TwitterMetadata(String name, String screenName, boolean personal, boolean shown) {
        this.name = name;
        this.screenName = screenName;
        this.personal = personal;
        this.shown = shown;
    }

    public String getName() {
        return name;
    }

    public String getScreenName() {
        return screenName;
    }

    public boolean isPersonal() {
        return personal;
    }

    public boolean isShown() {
        return shown;
    }
}
