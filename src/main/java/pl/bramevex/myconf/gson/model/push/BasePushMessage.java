package pl.bramevex.myconf.gson.model.push;

/** A push message as the inbox shows it: time (ms), title and text. */
public class BasePushMessage {
    /**
     * Boxed, so it is null when the message has no time. Unboxing that value throws.
     */
    protected Long timestamp;
    protected String title;
    protected String message;

    public Long getTimestamp() {
        return timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
