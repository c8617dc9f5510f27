package locks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One read/write lock per congress database name: readers of a congress database hold its read
 * lock, the installer of a new copy holds its write lock.
 */
public class DatabaseLocks {

    private static final ConcurrentHashMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

    public static ReentrantReadWriteLock getLock(String dbName) {
        // computeIfAbsent gives concurrent callers with the same name one shared lock, never two.
        return locks.computeIfAbsent(dbName, name -> new ReentrantReadWriteLock());
    }

    /**
     * get and forDatabase are the same lookup as getLock.
     */
    public static ReentrantReadWriteLock get(String dbName) {
        return getLock(dbName);
    }

    public static ReentrantReadWriteLock forDatabase(String dbName) {
        return getLock(dbName);
    }
}
