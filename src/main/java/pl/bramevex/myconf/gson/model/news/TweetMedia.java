package pl.bramevex.myconf.gson.model.news;

/** A photo attached to a tweet. */
public class TweetMedia {
    /**
     * Gson fills this by field name from the JSON key. Renaming the field leaves it null.
     */
    private String media_url;

    public String getMedia_url() {
        return media_url;
    }
}
