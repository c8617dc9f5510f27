/*
 * Lists the live streams from the congress database and hands a tapped stream's URL to whatever
 * app can view it. onViewCreated loads the streams under the database read lock and keeps them in
 * a field. Both the two-line adapter and the click handler index that field by row position.
 */
package agenda;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.List;
import java.util.concurrent.locks.Lock;

import app.base.CongressInfoProvider;
import app.base.Logger;
import app.streams.StreamQueries;
import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;
import pl.bramevex.interspeech2022.R;

/** The congress's live streams; a tap opens the stream in a player app. */
public class StreamsListFragment extends ListFragment {
    private List<StreamQueries.LiveStream> streams;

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
            // The helper and the lock are released in finally even if the query throws.
            streams = StreamQueries.getStreams(requireContext(), db);
        } finally {
            helper.release();
            lock.unlock();
        }
        // The adapter wraps this same list, so row i is streams.get(i). Each row shows its
        // stream's title and subtitle.
        setListAdapter(new ArrayAdapter<StreamQueries.LiveStream>(requireContext(), R.layout.two_line_row, R.id.two_line_title, streams) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.two_line_title)).setText(getItem(position).title);
                ((TextView) row.findViewById(R.id.two_line_subtitle)).setText(getItem(position).subtitle);
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        try {
            // The URL is passed on unchanged. If no app can handle it, the tap only logs the
            // error.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(streams.get(position).url)));
        } catch (ActivityNotFoundException e) {
            Logger.error(StreamsListFragment.class.getSimpleName(), e.getMessage());
        }
    }
}
