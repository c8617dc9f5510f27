package app.menu;

/**
 * One row of the navigation drawer: its label, icon, the screen it opens and its place in the
 * drawer. Items sort (and compare equal) by that place.
 */
public class DrawerMenuItem implements Comparable<DrawerMenuItem> {
    private final String title;
    private final int icon;
    private final Class<?> activityClass;
    private final int order;

    public DrawerMenuItem(String title, int icon, Class<?> activityClass, int order) {
        this.title = title;
        this.icon = icon;
        this.activityClass = activityClass;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    @Override
    public int compareTo(DrawerMenuItem other) {
        // Integer.compare cannot overflow as subtracting orders could. Items with the same order
        // compare as 0, with no further tie-break.
        return Integer.compare(order, other.order);
    }
}
