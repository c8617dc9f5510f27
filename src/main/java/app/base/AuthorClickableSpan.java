/*
 * Makes a person's name inside styled text tappable: the span holds the person's id and the drawer
 * activity, and on a tap asks that activity to show a new person detail fragment.
 */
package app.base;

import android.text.style.ClickableSpan;
import android.view.View;

import agenda.PersonDetailFragment;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;

/** A person's name in a text: a tap opens that person's screen in the host's detail pane. */
public class AuthorClickableSpan extends ClickableSpan {

    private final int personId;
    private final MainDrawerActivity activity;
    private final String name;

    public AuthorClickableSpan(int personId, MainDrawerActivity activity, String name) {
        this.personId = personId;
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onClick(View widget) {
        // A tap does nothing unless the activity is a FragmentHost. The fragment goes into the
        // speakers detail container under the tag "Child".
        if (activity instanceof FragmentHost)
            ((FragmentHost) activity).showFragment(R.id.speakers_detail_fragment,
                    PersonDetailFragment.newInstance(personId, null, null, 0), 0, "Child");
    }

    @Override
    public String toString() {
        // The span reads as the person's name wherever it is turned into a string.
        return name;
    }
}
