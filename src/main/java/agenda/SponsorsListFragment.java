/*
 * Lists the congress's partners by name. A tap shows a DetailFragment with the partner's text,
 * placed in a container whose id the creator passes in. onViewCreated loads the partners under the
 * database read lock and keeps them, so the click handler can find the tapped partner by its row
 * position.
 */
package agenda;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.List;
import java.util.concurrent.locks.Lock;

import app.base.CongressInfoProvider;
import app.sponsors.SponsorQueries;
import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;

/** The congress's partners; a tap shows the partner's details through the host activity. */
public class SponsorsListFragment extends ListFragment {
    /**
     * Argument key for the id of the container that receives the detail pane. It is read again on
     * each tap.
     */
    private static final String ARG_DETAIL_CONTAINER = "detailContainerId";
    private List<SponsorQueries.Sponsor> sponsors;

    public static SponsorsListFragment newInstance(int detailContainerId) {
        SponsorsListFragment fragment = new SponsorsListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_DETAIL_CONTAINER, detailContainerId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CongressInfo congress = ((CongressInfoProvider) requireActivity()).getCongressSettings();
        String dbName = congress.getEntry().getDatabaseName();
        Lock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(requireContext(), dbName);
        try {
            SQLiteDatabase db = helper.getDatabase();
            // The loaded list is kept in a field. Its order is the row order of the adapter built
            // below, which the click handler relies on.
            sponsors = SponsorQueries.getPartners(requireContext(), congress.getEntry().getCongressId(), db);
        } finally {
            helper.release();
            lock.unlock();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.simple_list_row, R.id.simple_list_text);
        // Only names go into the adapter. The full records stay in sponsors.
        for (SponsorQueries.Sponsor sponsor : sponsors) {
            adapter.add(sponsor.name);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SponsorQueries.Sponsor sponsor = sponsors.get(position);
        // Hosts that do not implement FragmentHost ignore the tap.
        if (getActivity() instanceof FragmentHost) {
            // The detail text is the name, a blank line and the description, followed by a blank
            // line and the URL when there is one. A missing description leaves two blank lines
            // between name and URL; a missing URL ends the text after the description.
            String text = sponsor.name + "\n\n" + (sponsor.description != null ? sponsor.description : "")
                    + (sponsor.url != null ? "\n\n" + sponsor.url : "");
            ((FragmentHost) getActivity()).showFragment(getArguments().getInt(ARG_DETAIL_CONTAINER),
                    DetailFragment.newInstance(text, R.drawable.news_partner_icon), FragmentTransaction.TRANSIT_FRAGMENT_OPEN, null);
        }
    }
}
