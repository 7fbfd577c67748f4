/*
 * Base of every stored event type, holding the four shared columns. Subclasses extend
 * readFromCursor, fillValues, getColumns and fillJson by calling the base version first and then
 * handling their own columns. That keeps the column order the same in the table, the cursor and
 * the JSON.
 */
package app.event;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventRecord {
    public long id;
    public long eventTime;
    public long createTime;
    public String appId;

    public int readFromCursor(Cursor cursor) {
        // Reads by position, so the cursor's columns must follow the order in getColumns. The
        // returned 4 is the index where a subclass continues.
        this.id = cursor.getLong(0);
        this.eventTime = cursor.getLong(1);
        this.createTime = cursor.getLong(2);
        this.appId = cursor.getString(3);
        return 4;
    }

    public void fillValues(ContentValues cv) {
        cv.put("event_time", this.eventTime);
        cv.put("create_time", this.createTime);
        cv.put("app_id", this.appId);
    }

    public abstract String getTableName();

    /**
     * Builds a new list of name/type pairs on each call, so a subclass can append its own.
     */
    public List<String> getColumns() {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("integer primary key autoincrement");
        columns.add("event_time");
        columns.add("integer");
        columns.add("create_time");
        columns.add("integer");
        columns.add("app_id");
        columns.add("varchar");
        return columns;
    }

    public abstract JSONObject toEventJson() throws JSONException;

    public JSONObject fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("_id", this.id);
        jsonObject.put("event_time", this.eventTime);
        jsonObject.put("create_time", this.createTime);
        jsonObject.put("app_id", this.appId);
        return jsonObject;
    }
}
