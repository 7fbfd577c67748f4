/*
 * Keeps event records in the SQLite database app_event.db, with one table per record type. Each
 * table is built from its type's name/type column list when the database is first created.
 * insertEvent writes through the helper's writable database. queryEvents reads from a database the
 * caller supplies, refills one record object from each row, and keeps that row's id and JSON.
 * updateEventStatus deletes a pack's row only after a successful send.
 */
package app.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventDbStore {
    public final String appId;
    // The record types whose tables are packed; each also reads its rows in queryEvents.
    public final List<EventRecord> baseEventList = Collections.singletonList(new CommonEventRecord(null, null));
    private final SQLiteOpenHelper helper;

    public EventDbStore(Context context, String appId) {
        this.appId = appId;
        // onCreate runs only when the database file does not exist yet, so a changed column list
        // does not reach an existing table.
        this.helper = new SQLiteOpenHelper(context, "app_event.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (EventRecord ev : baseEventList) {
                    createTable(db, ev);
                }
                createTable(db, new PackEvent());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static void createTable(SQLiteDatabase db, EventRecord record) {
        List<String> columns = record.getColumns();
        StringBuilder sb = new StringBuilder("CREATE TABLE " + record.getTableName() + " (");
        // columns alternates name and type, so the loop steps by two. For PackEvent the statement
        // starts "CREATE TABLE open_pack_event (_id integer primary key autoincrement, event_time
        // integer, ...". A list of odd length throws at get(i + 1).
        for (int i = 0; i < columns.size(); i += 2) {
            sb.append(i == 0 ? "" : ", ").append(columns.get(i)).append(' ').append(columns.get(i + 1));
        }
        db.execSQL(sb.append(')').toString());
    }

    public SQLiteOpenHelper getHelper() {
        return this.helper;
    }

    /** Ends a transaction this thread left open on db; the shared connection stays open for other threads. */
    public void closeDatabase(SQLiteDatabase db) {
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    public long insertEvent(EventRecord record) {
        ContentValues cv = new ContentValues();
        record.fillValues(cv);
        // fillValues leaves _id out, so SQLite assigns it. The result is the new row id, or -1
        // when the insert fails.
        return this.helper.getWritableDatabase().insert(record.getTableName(), null, cv);
    }

    /** Reads up to limit rows of record's table in _id order, only _id <= maxId when maxId is given. */
    public QueryResult queryEvents(SQLiteDatabase db, EventRecord record, int batchSize, int limit, Long maxId)
            throws JSONException {
        QueryResult result = new QueryResult();
        try (Cursor cursor = db.query(record.getTableName(), null, maxId != null ? "_id<=?" : null,
                maxId != null ? new String[]{String.valueOf(maxId)} : null, null, null, "_id", String.valueOf(limit))) {
            // The same record object is overwritten by each row, so each item keeps only the id
            // and the JSON built for that row. maxId starts at 0: rows 3, 5 and 9 give 9, and no
            // rows leave it at 0.
            while (cursor.moveToNext()) {
                record.readFromCursor(cursor);
                result.items.add(new EventItem(record.id, record.toEventJson()));
                result.maxId = Math.max(result.maxId, record.id);
            }
        }
        return result;
    }

    public String buildPackQuery(String table, int limit) {
        return "SELECT * FROM " + table + " ORDER BY _id LIMIT " + limit;
    }

    /** A sent pack is removed; a failed one stays for the next round. */
    public void updateEventStatus(PackEvent pack, boolean success) {
        if (success) {
            // Deletes the row whose _id is pack.id, so pack must have been read from this table;
            // an unknown id deletes nothing.
            this.helper.getWritableDatabase().delete(pack.getTableName(), "_id=?", new String[]{String.valueOf(pack.id)});
        }
    }

    public static final class EventItem {
        public final long eventId;
        public final JSONObject eventData;

        EventItem(long eventId, JSONObject eventData) {
            this.eventId = eventId;
            this.eventData = eventData;
        }
    }

    public static final class QueryResult {
        public final List<EventItem> items = new ArrayList<>();
        public long maxId;
    }
}
