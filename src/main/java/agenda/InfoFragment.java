/*
 * Lists the congress's information categories, one row per info type in its venue_info entries. A
 * tap asks the host activity to show a VenueExtraInfoFragment for that type. onViewCreated fills
 * two parallel lists under the database read lock, and the click handler takes from both lists at
 * the tapped row position.
 */
package agenda;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.base.CongressInfoProvider;
import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;
import navigation.FragmentHost;
import pl.bramevex.interspeech2022.R;

/**
 * The congress's information topics (the kinds of its venue_info entries, e.g. transport or
 * restaurants); a tap shows the entries of that kind through the host activity.
 */
public class InfoFragment extends ListFragment {
    /**
     * These are parallel lists: entry i of infoTypes and entry i of categories come from the same
     * result row and match list position i.
     */
    private final List<Integer> infoTypes = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CongressInfo congress = ((CongressInfoProvider) requireActivity()).getCongressSettings();
        String dbName = congress.getEntry().getDatabaseName();
        // Both lists are cleared before the query, so a recreated view does not append a second
        // copy of the rows.
        infoTypes.clear();
        categories.clear();
        Lock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(requireContext(), dbName);
        try {
            SQLiteDatabase db = helper.getDatabase();
            // Grouping gives one row per info type, and the category text comes from one of that
            // type's rows. Types are ordered by their smallest position, with ties broken by type
            // number.
            Cursor cursor = db.rawQuery("SELECT info_type, category FROM venue_info WHERE congress_id = ?"
                    + " GROUP BY info_type ORDER BY MIN(position), info_type", new String[]{String.valueOf(congress.getEntry().getCongressId())});
            try {
                while (cursor.moveToNext()) {
                    infoTypes.add(cursor.getInt(0));
                    categories.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        } finally {
            helper.release();
            lock.unlock();
        }
        // Only the category names are shown. The matching types stay in infoTypes for the click
        // handler.
        setListAdapter(new ArrayAdapter<>(requireContext(), R.layout.simple_list_row, R.id.simple_list_text, categories));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Only a host that implements FragmentHost can show the entries; elsewhere the tap does
        // nothing. The new fragment goes into the venue_other_fragment container under the tag
        // Child.
        if (getActivity() instanceof FragmentHost) {
            ((FragmentHost) getActivity()).showFragment(R.id.venue_other_fragment,
                    VenueExtraInfoFragment.newInstance(infoTypes.get(position), categories.get(position)),
                    FragmentTransaction.TRANSIT_FRAGMENT_OPEN, "Child");
        }
    }
}
