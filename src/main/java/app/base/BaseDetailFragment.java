package app.base;

import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import id.CongressInfo;

/**
 * Parent of the detail fragments (session, person, note, my-agenda day, venue info). On attach it
 * takes the congress of its host ({@link CongressInfoProvider}, else the stored current congress)
 * and keeps it under the names the subclasses use.
 */
public abstract class BaseDetailFragment extends Fragment {

    /**
     * All five fields hold the same congress object; the names differ only to match what each
     * subclass reads.
     */
    protected CongressInfo congressInfoProvider;
    protected CongressInfo dataProvider;
    protected CongressInfo conferenceManager;
    protected CongressInfo config;
    protected CongressInfo appState;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity, when it is a CongressInfoProvider, wins over the stored current
        // congress.
        CongressInfo congress = BaseFragment.congressOf(context);
        congressInfoProvider = congress;
        dataProvider = congress;
        conferenceManager = congress;
        config = congress;
        appState = congress;
    }

    /** The host's action bar; null when detached or when the host has none. */
    public ActionBar getSupportActionBar() {
        // getActivity() is null when detached, so instanceof fails and null is returned.
        if (getActivity() instanceof AppCompatActivity) {
            return ((AppCompatActivity) getActivity()).getSupportActionBar();
        }
        return null;
    }
}
