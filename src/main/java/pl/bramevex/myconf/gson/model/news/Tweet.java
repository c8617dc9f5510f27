/*
 * A Gson model of a tweet, with fields named after the JSON keys. compareTo orders tweets by
 * created_at, which it parses again on every comparison.
 */
package pl.bramevex.myconf.gson.model.news;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A tweet with the Twitter v1.1 field names the feed shows; ordered by creation time. */
public class Tweet implements Comparable<Tweet> {
    private String id_str;
    private String full_text;
    private String created_at;
    private TwitterUser user;
    private RetweetedStatus retweeted_status;
    private TweetEntities entities;

    public String getId_str() {
        return id_str;
    }

    public String getFull_text() {
        return full_text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public TwitterUser getUser() {
        return user;
    }

    public RetweetedStatus getRetweeted_status() {
        return retweeted_status;
    }

    public TweetEntities getEntities() {
        return entities;
    }

    private long time() {
        try {
            // The pattern reads day name, month name, day, time, numeric offset and year.
            // Locale.ENGLISH keeps the names parsable on devices set to other languages.
            Date d = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH).parse(created_at);
            return d.getTime();
        } catch (ParseException | NullPointerException e) {
            // A missing or unparsable time counts as 0, so such tweets sort before every dated
            // one.
            return 0L;
        }
    }

    @Override
    public int compareTo(Tweet other) {
        // Ascending order puts the oldest tweet first.
        return Long.compare(time(), other.time());
    }
}
