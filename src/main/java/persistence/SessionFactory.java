package persistence;

import android.database.sqlite.SQLiteDatabase;

import events.DropReason;

import java.util.Iterator;

/**
 * The store of upload events: its database, the count of events dropped per transport, and
 * writes run against it.
 */
public final class SessionFactory {
    public final SQLiteDatabase database;

    public SessionFactory(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * "(3,7,9)" for the ids 3, 7 and 9.
     */
    public static String toInClause(Iterable ids) {
        StringBuilder builder = new StringBuilder("(");
        for (Iterator iterator = ids.iterator(); iterator.hasNext(); ) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(',');
            }
        }
        return builder.append(')').toString();
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void recordDropped(int count, DropReason reason, String transportName) {
        database.execSQL("INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?)",
                new Object[]{transportName, reason.ordinal(), count});
    }

    public void execute(Write write) {
        write.writeTo(database);
    }

    /**
     * A write that the store runs on its database.
     */
    public interface Write {
        void writeTo(SQLiteDatabase database);
    }
}
