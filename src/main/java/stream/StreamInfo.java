package stream;

import player.StreamType;

/** The live stream of a session (table session_videostream). */
public class StreamInfo {

    /**
     * Both values are fixed at construction and stored without checks.
     */
    private final String url;
    private final StreamType type;

    public StreamInfo(String url, StreamType type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public StreamType getType() {
        return type;
    }
}
