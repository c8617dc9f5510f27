package app.base;

import id.CongressInfo;

/**
 * A screen that knows which congress it shows; the base fragments read their congress from it.
 */
public interface CongressInfoProvider {

    /**
     * The congress this screen shows; the base fragments call it in onAttach.
     */
    CongressInfo getCongressSettings();
}
