package agenda;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.bramevex.interspeech2022.R;

/**
 * Builds the fragment that shows a child item (an exhibition's child entry) in the agenda: its
 * title and description in the given layout, which holds the views child_title and
 * child_description (0: the default layout).
 */
public class AgendaFragmentFactory {

    /**
     * congressKey and congressId go into the arguments, but ChildFragment reads only title,
     * description and layoutId.
     */
    public static Fragment newInstance(String title, int congressKey, int congressId, String description, int layoutId) {
        ChildFragment fragment = new ChildFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("congressKey", congressKey);
        args.putInt("congressId", congressId);
        args.putString("description", description);
        args.putInt("layoutId", layoutId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must stay public static with the default constructor so the framework can recreate it; its
     * state lives only in the arguments.
     */
    public static class ChildFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            int layoutId = args.getInt("layoutId");
            // 0, also the value when the key is missing, picks the default layout.
            View v = inflater.inflate(layoutId != 0 ? layoutId : R.layout.agenda_child_view, container, false);
            TextView title = (TextView) v.findViewById(R.id.child_title);
            TextView description = (TextView) v.findViewById(R.id.child_description);
            // Either view may be missing from a custom layout; its text is then skipped.
            if (title != null)
                title.setText(args.getString("title"));
            if (description != null)
                description.setText(args.getString("description"));
            return v;
        }
    }
}
