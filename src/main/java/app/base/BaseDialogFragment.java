package app.base;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

import id.CongressInfo;

/**
 * Parent of the congress dialogs. On attach it takes the congress of its host
 * ({@link CongressInfoProvider}, else the stored current congress) as {@link #session}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected CongressInfo session;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        session = BaseFragment.congressOf(context);
    }
}
