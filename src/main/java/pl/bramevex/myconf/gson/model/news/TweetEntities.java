package pl.bramevex.myconf.gson.model.news;

import java.util.List;

/** The entities of a tweet; only its attached media are read. */
public class TweetEntities {
    /**
     * Null when the JSON has no media key. Callers must check before iterating.
     */
    private List<TweetMedia> media;

    public List<TweetMedia> getMedia() {
        return media;
    }
}
