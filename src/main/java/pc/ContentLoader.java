/*
 * Loads, off the UI thread, whether VenueQueries.hasInfo finds info for this congress in its
 * database. It holds the database's read lock for the whole query.
 */
package pc;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.concurrent.locks.Lock;

import database.DatabaseHelper;
import id.CongressInfo;
import locks.DatabaseLocks;
import venue.VenueQueries;

/** Reads off the UI thread whether the congress has info entries (venue_info rows). */
public class ContentLoader extends AsyncTaskLoader<Boolean> {
    private final CongressInfo congress;

    public ContentLoader(Context context, CongressInfo congress) {
        super(context);
        this.congress = congress;
    }

    @Override
    protected void onStartLoading() {
        // Starts a fresh background load on every start; no earlier result is kept and delivered
        // instead.
        forceLoad();
    }

    @Override
    public Boolean loadInBackground() {
        String dbName = congress.getEntry().getDatabaseName();
        // The read lock is taken before the helper is opened, so the installer's write lock cannot
        // swap the database in mid-query.
        Lock lock = DatabaseLocks.getLock(dbName).readLock();
        lock.lock();
        DatabaseHelper helper = DatabaseHelper.getInstance(getContext(), dbName);
        try {
            return VenueQueries.hasInfo(getContext(), congress.getEntry().getCongressId(), helper.getDatabase());
        } finally {
            // Releases in reverse order: the helper first, then the lock.
            helper.release();
            lock.unlock();
        }
    }
}
