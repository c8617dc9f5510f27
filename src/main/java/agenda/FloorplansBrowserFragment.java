/*
 * Shows one floor plan at a time from a list passed in the argument bundle, and the previous and
 * next buttons step through it. onCreate restores the list and the current position, and
 * onCreateView wires the buttons and draws the start position. Every move goes through show, which
 * clamps the position, updates the title and picture, and enables or disables the buttons. The
 * position is saved with the instance state, so a recreated fragment reopens on the same plan.
 */
package agenda;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.base.ImageLoader;
import floorplans.Floorplan;
import pl.bramevex.interspeech2022.R;

/**
 * Browses the venue's floor plans one at a time (title and picture, previous/next), starting at a
 * given index. The plans come from the gallery activity that loaded them.
 */
public class FloorplansBrowserFragment extends Fragment {

    private static final String FLOORPLANS = "floorplans";
    private static final String INDEX = "index";

    private ArrayList<Floorplan> floorplans;
    /**
     * The current position in floorplans. Whenever the list is non-empty, show keeps it within 0
     * to size - 1, and onSaveInstanceState saves it.
     */
    private int index;
    private TextView titleView;
    private ImageView imageView;
    private Button previousButton;
    private Button nextButton;

    /** @param gallery the activity that loaded the plans; the fragment is added to it */
    public static FloorplansBrowserFragment newInstance(ArrayList<Floorplan> floorplans, int startIndex,
                                                        FragmentActivity gallery) {
        FloorplansBrowserFragment fragment = new FloorplansBrowserFragment();
        Bundle args = new Bundle();
        args.putSerializable(FLOORPLANS, floorplans);
        args.putInt(INDEX, startIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        floorplans = (ArrayList<Floorplan>) getArguments().getSerializable(FLOORPLANS);
        // A saved position takes precedence over the start index in the arguments, so after a
        // rotation the user stays on the plan they had reached.
        index = savedInstanceState != null ? savedInstanceState.getInt(INDEX) : getArguments().getInt(INDEX);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.floorplans_browser_view, container, false);
        titleView = (TextView) view.findViewById(R.id.floorplans_browser_title);
        imageView = (ImageView) view.findViewById(R.id.floorplans_browser_image);
        previousButton = (Button) view.findViewById(R.id.floorplans_browser_previous);
        nextButton = (Button) view.findViewById(R.id.floorplans_browser_next);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(index - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(index + 1);
            }
        });
        // This first call draws the start plan and also clamps a start index that is out of range.
        // For example, a start of 7 with 3 plans becomes 2.
        show(index);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(INDEX, index);
    }

    /**
     * Clamps the requested position: the previous button on plan 0 asks for -1, which becomes 0.
     * With no plans, it shows a placeholder title, hides the picture and leaves index unchanged.
     */
    private void show(int position) {
        int count = floorplans == null ? 0 : floorplans.size();
        if (count == 0) {
            titleView.setText(R.string.floorplans_none);
            imageView.setVisibility(View.GONE);
        } else {
            index = Math.max(0, Math.min(position, count - 1));
            Floorplan floorplan = floorplans.get(index);
            titleView.setText(floorplan.getTitle());
            Drawable picture = ImageLoader.loadDrawable(floorplan.getImage(), getActivity());
            imageView.setImageDrawable(picture);
            // When the loader returns null the picture view is hidden, so a plan without a usable
            // image shows only its title.
            imageView.setVisibility(picture == null ? View.GONE : View.VISIBLE);
        }
        // Example: with 3 plans and index 2, previous is enabled and next is disabled because 2 is
        // not below 2.
        previousButton.setEnabled(index > 0);
        nextButton.setEnabled(index < count - 1);
    }
}
