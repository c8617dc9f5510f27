/*
 * Holds an exhibition's title, description and images as given. The list is stored without
 * copying, so later changes by its creator show through getImages.
 */
package exhibitions;

import java.util.List;

/** One exhibition of the congress (a row of exhibition) with its images. */
public class Exhibition {

    private final String title;
    private final String description;
    private final List<ExhibitionImage> images;

    public Exhibition(String title, String description, List<ExhibitionImage> images) {
        this.title = title;
        this.description = description;
        this.images = images;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<ExhibitionImage> getImages() {
        return images;
    }
}
