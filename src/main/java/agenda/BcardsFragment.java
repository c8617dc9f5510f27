/*
 * Fills a list with the business cards BcardsGateway returns for the current congress's settings,
 * read once when the view is created; each row shows the name with company and e-mail on two lines
 * under it.
 */
package agenda;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.base.CongressInfoProvider;
import app.bcards.BcardsGateway;
import pl.bramevex.interspeech2022.R;

/** The business cards the congress publishes: name, company and e-mail address. */
public class BcardsFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity must implement CongressInfoProvider, or this cast throws.
        setListAdapter(new ArrayAdapter<BcardsGateway.Bcard>(requireContext(), R.layout.two_line_row, R.id.two_line_title,
                BcardsGateway.getCards(requireContext(), ((CongressInfoProvider) requireActivity()).getCongressSettings())) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // The base adapter has set the title from the card's toString(); the next line
                // replaces it with the name.
                BcardsGateway.Bcard card = getItem(position);
                ((TextView) row.findViewById(R.id.two_line_title)).setText(card.name);
                ((TextView) row.findViewById(R.id.two_line_subtitle)).setText(card.company + "\n" + card.email);
                return row;
            }
        });
    }
}
