package app.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import id.CongressInfo;

/**
 * Parent of the congress dialogs. On attach it takes the congress of its host
 * ({@link CongressInfoProvider}, else the stored current congress) as {@link #session}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected Session session;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built on every attach, so the user id is read again if a recreated dialog attaches to a
        // new host.
        session = new Session(context, BaseFragment.congressOf(context));
    }

    /**
     * The congress of a dialog as its subclasses use it: getCongress().getId() is the congress's
     * database name (the key of its lock and helper), getUserId() the user's id in numeric form.
     */
    public static class Session {
        private final CongressInfo congress;
        private final int userId;

        Session(Context context, CongressInfo congress) {
            this.congress = congress;
            this.userId = BaseFragment.userIdOf(context, congress);
        }

        /**
         * Returns itself so that subclasses can write getCongress().getId() and
         * getCongress().getUserId().
         */
        public Session getCongress() {
            return this;
        }

        public String getId() {
            // The database name is the key DatabaseLocks and DatabaseHelper use for this congress.
            return congress.getEntry().getDatabaseName();
        }

        public int getUserId() {
            return userId;
        }
    }
}
