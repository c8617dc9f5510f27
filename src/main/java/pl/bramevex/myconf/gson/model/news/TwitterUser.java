/*
 * A Gson model of a tweet's author. The field names must match the JSON keys, or they stay null.
 */
package pl.bramevex.myconf.gson.model.news;

/** The author of a tweet. */
public class TwitterUser {
    private String name;
    private String screen_name;
    private String profile_image_url;

    public String getName() {
        return name;
    }

    public String getScreen_name() {
        return screen_name;
    }

    public String getProfile_image_url() {
        return profile_image_url;
    }
}
