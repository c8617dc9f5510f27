package base;

import com.squareup.otto.Bus;

/**
 * The app's one event bus. Otto enforces the main thread: register, unregister and post there.
 */
public final class BusProvider {

    /**
     * Built once at class load, so every poster and subscriber meets on this bus.
     */
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getBus() {
        return BUS;
    }
}
