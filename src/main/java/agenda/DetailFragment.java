/*
 * Builds a pane that shows one text and one icon. newInstance puts the text and a drawable
 * resource id into the fragment's argument bundle, and onCreateView reads both back to fill the
 * inflated layout.
 */
package agenda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import pl.bramevex.interspeech2022.R;

/** A detail pane showing one text and an icon: a hint while nothing is chosen, or a detail. */
public class DetailFragment extends BaseFragment {
    private static final String ARG_TEXT = "text";
    private static final String ARG_ICON = "icon";

    /**
     * The values go into the argument bundle, not into fields, because Android keeps arguments
     * with the fragment when it recreates it, for example after a rotation.
     */
    public static DetailFragment newInstance(String msg, int drawableRes) {
        DetailFragment fragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, msg);
        args.putInt(ARG_ICON, drawableRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The calls below need the arguments that newInstance sets, so the fragment has to be
        // created through newInstance.
        View view = inflater.inflate(R.layout.detail_fragment, container, false);
        ((TextView) view.findViewById(R.id.detail_text)).setText(getArguments().getString(ARG_TEXT));
        ((ImageView) view.findViewById(R.id.detail_icon)).setImageResource(getArguments().getInt(ARG_ICON));
        return view;
    }
}
