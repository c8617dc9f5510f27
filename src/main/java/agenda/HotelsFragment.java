/*
 * Lists the congress's hotel entries and, when a row is tapped, opens that hotel's link in a
 * viewing app. onViewCreated reads each hotel's name, description and link from the congress
 * database, under its read lock, into the hotels list. The adapter and the click handler both
 * index that same list by row position.
 */
package agenda;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.base.CongressInfoProvider;
import app.base.Logger;
import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;
import pl.bramevex.interspeech2022.R;

/** The hotels of the congress (its venue_info entries of category "hotel"); a tap opens the hotel's page. */
public class HotelsFragment extends ListFragment {
    /**
     * Each entry is {name, description, link}, in the query's column order. Entry positions match
     * list rows.
     */
    private final List<String[]> hotels = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CongressInfo congress = ((CongressInfoProvider) requireActivity()).getCongressSettings();
        String dbName = congress.getEntry().getDatabaseName();
        // The list is cleared first because onViewCreated runs again whenever the view is
        // recreated, and without clearing the rows would be appended a second time.
        hotels.clear();
        Lock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(requireContext(), dbName);
        try {
            SQLiteDatabase db = helper.getDatabase();
            // Rows are sorted by position and then by name, so hotels with the same position
            // appear alphabetically.
            Cursor cursor = db.rawQuery("SELECT name, description, link FROM venue_info WHERE category = ? AND congress_id = ? ORDER BY position, name",
                    new String[]{"hotel", String.valueOf(congress.getEntry().getCongressId())});
            try {
                while (cursor.moveToNext()) {
                    hotels.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                }
            } finally {
                cursor.close();
            }
        } finally {
            // The helper is released and the lock dropped in finally, so a failing query still
            // gives the read lock back.
            helper.release();
            lock.unlock();
        }
        setListAdapter(new ArrayAdapter<String[]>(requireContext(), R.layout.two_line_row, R.id.two_line_title, hotels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.two_line_title)).setText(getItem(position)[0]);
                String description = getItem(position)[1];
                ((TextView) row.findViewById(R.id.two_line_subtitle)).setText(description != null ? Html.fromHtml(description) : "");
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String link = hotels.get(position)[2];
        // A hotel without a link ignores the tap.
        if (link == null || link.isEmpty()) {
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.startsWith("http") ? link : "http://" + link)));
        } catch (ActivityNotFoundException e) {
            // If no app can show the link, the tap only logs the error.
            Logger.error(HotelsFragment.class.getSimpleName(), e.getMessage());
        }
    }
}
