package app.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import fc.CongressEntry;
import id.CongressInfo;
import id.CongressPrefs;

/**
 * Parent of the congress screens' main fragments (days, my agenda, venue, exhibition, inbox,
 * notes, news). On attach it takes the congress of its host ({@link CongressInfoProvider}, else
 * the stored current congress) and keeps it under the names the subclasses use.
 * <p>
 * The loading checks (isDataLoaded, shouldSkipLoading, shouldSkipLoad, isRefreshBlocked) are one
 * rule: a fragment instance kept over a configuration change still holds its data and skips the
 * reload, until the congress data changes ({@link #dataChanged}). {@link #isLoading} tells whether
 * a load thread of the fragment runs now.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set when the congress database was replaced; kept fragments then load again, and the resume
     * after that reload clears it.
     */
    public static boolean dataChanged = false;

    /** Set on the main thread as a load thread is started, cleared by that thread as it ends. */
    protected volatile boolean loading;

    /**
     * The same congress object sits under every name below; state also carries the user id.
     */
    protected CongressInfo host;
    protected State state;
    protected CongressInfo config;
    protected CongressInfo congressInfo;
    protected CongressInfo conferenceManager;
    protected CongressInfo dataProvider;

    /**
     * Set in onStop and read by isDataLoaded; it stays false for a fragment created fresh.
     */
    private boolean keptOverConfigurationChange;

    /** The congress a fragment in this context shows. */
    static CongressInfo congressOf(Context context) {
        // The host's own congress comes first, so a screen for a non-current congress shows that
        // one.
        if (context instanceof CongressInfoProvider) {
            return ((CongressInfoProvider) context).getCongressSettings();
        }
        return CongressPrefs.getCongressInfo(context);
    }

    /** The user's id for the congress in numeric form (0 when the installation has none yet). */
    static int userIdOf(Context context, CongressInfo congress) {
        String userId = CongressPrefs.getUserId(context, congress.getKey());
        // A null id maps to 0. Any other id maps to its String.hashCode(), so the same id string
        // always gives the same number.
        return userId == null ? 0 : userId.hashCode();
    }

    /** The congress with the user's id, as {@link #state} gives it. */
    public static class State {
        private final CongressInfo congress;
        private final int userId;

        State(Context context, CongressInfo congress) {
            this.congress = congress;
            this.userId = userIdOf(context, congress);
        }

        public CongressEntry getCongress() {
            return congress.getCongress();
        }

        public int getUserId() {
            return userId;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        CongressInfo congress = congressOf(context);
        host = congress;
        // State reads the user id once, here; it is not refreshed while the fragment stays
        // attached.
        state = new State(context, congress);
        config = congress;
        congressInfo = congress;
        conferenceManager = congress;
        dataProvider = congress;
    }

    @Override
    public void onResume() {
        super.onResume();
        // dataChanged is static, so this post clears it for every fragment, not only this one.
        if (keptOverConfigurationChange) {
            // Cleared after this resume has run, so the subclass's own checks in it still skip
            // (or reload, for changed data, which has then been reloaded).
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    keptOverConfigurationChange = false;
                    dataChanged = false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity activity = getActivity();
        // Only a retained instance survives the configuration change with its fields. A
        // non-retained one is rebuilt empty and must load, so the flag is false for it.
        keptOverConfigurationChange = activity != null && activity.isChangingConfigurations()
                && getRetainInstance();
    }

    /** True while this instance still holds the data it loaded before a configuration change. */
    public boolean isDataLoaded() {
        // Changed data overrides the kept state, so a kept fragment still reloads after the
        // database was replaced.
        return keptOverConfigurationChange && !dataChanged;
    }

    public boolean shouldSkipLoading() {
        return isDataLoaded();
    }

    public boolean shouldSkipLoad() {
        return isDataLoaded();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isRefreshBlocked() {
        return isDataLoaded();
    }

    /** Marks the fragment as the one of the selected tab: only then its menu items show. */
    public void setSelected(boolean selected) {
        setMenuVisibility(selected);
    }
}
