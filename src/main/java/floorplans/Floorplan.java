package floorplans;

import java.io.Serializable;

/**
 * One floor plan of the venue (a row of floorplan): its title and image (null when the floor has
 * no plan yet). Map layers are the plans drawn over the venue's map.
 */
public class Floorplan implements Serializable {

    /**
     * Serializable, so a plan can travel in an Intent or Bundle; every field is a serializable
     * type.
     */
    private final int id;
    private final String title;
    private final String image;

    public Floorplan(int id, String title, String image) {
        this.id = id;
        this.title = title;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }
}
