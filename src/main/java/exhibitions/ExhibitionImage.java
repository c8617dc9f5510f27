package exhibitions;

/** One image of an exhibition (a row of exhibition_image). */
public class ExhibitionImage {

    private final String url;

    public ExhibitionImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
