/*
 * Shows a hint text and a drawable, both taken from the arguments, in an empty detail pane.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.bramevex.interspeech2022.R;

/** What an empty detail pane shows: a hint and a picture. */
public class PlaceholderFragment extends Fragment {

    /**
     * The text and the drawable resource id go into the arguments, so the fragment can be rebuilt
     * with them after recreation.
     */
    public static PlaceholderFragment newInstance(String text, int drawable) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putInt("drawable", drawable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.placeholder_fragment, container, false);
        ((TextView) root.findViewById(R.id.placeholder_text)).setText(getArguments().getString("text"));
        ((ImageView) root.findViewById(R.id.placeholder_image)).setImageResource(getArguments().getInt("drawable"));
        return root;
    }
}
