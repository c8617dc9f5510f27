package pl.bramevex.myconf.gson.model.news;

/** The original tweet inside a retweet. */
public class RetweetedStatus {
    /**
     * Gson fills this by field name from the JSON key full_text. Renaming the field leaves it
     * null.
     */
    private String full_text;

    public String getFull_text() {
        return full_text;
    }
}
