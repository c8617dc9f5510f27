package app.base;

/** A presenter's name in the session header and the clickable span over it. */
public class AuthorLink {
    public CharSequence text;
    public Object span;
    /**
     * start and end delimit the part of text the span covers.
     */
    public int start;
    public int end;
}
