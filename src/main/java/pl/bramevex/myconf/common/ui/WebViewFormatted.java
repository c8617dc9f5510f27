package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that shows an HTML fragment (e.g. a description from the congress database) as a page
 * of readable text, with images and tables fitted to the view's width.
 */
public class WebViewFormatted extends WebView {

    /**
     * The viewport makes the page as wide as the view. max-width keeps wide images and tables
     * inside it, and break-word wraps long words and links.
     */
    private static final String PAGE_START = "<html><head>"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<style>body{margin:0;padding:8px;font-family:sans-serif;word-wrap:break-word;}"
            + "img,table{max-width:100%;height:auto;}</style></head><body>";
    private static final String PAGE_END = "</body></html>";

    public WebViewFormatted(Context context) {
        super(context);
    }

    public WebViewFormatted(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewFormatted(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the HTML fragment; null shows an empty page. */
    public void setFormattedText(String html) {
        // Null and "" both give an empty body, never the text "null".
        String body = TextUtils.isEmpty(html) ? "" : html;
        // With no base URL, relative links and image paths in the fragment do not resolve. Only
        // absolute ones load.
        loadDataWithBaseURL(null, PAGE_START + body + PAGE_END, "text/html", "utf-8", null);
    }
}
