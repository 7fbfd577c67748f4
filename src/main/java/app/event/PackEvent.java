/*
 * A pack row in open_pack_event: the base columns, followed by an event count, the highest event
 * id and two JSON arrays stored as text. Its JSON form, built by fillJson and returned by
 * toEventJson, carries the event ids but not the event data list.
 */
package app.event;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackEvent extends EventRecord {
    public int eventCount;
    public long maxEventId;
    public JSONArray eventIds;
    public JSONArray eventDataList;

    @Override
    public int readFromCursor(Cursor cursor) {
        int index = super.readFromCursor(cursor);
        // The base read ends at index 4, so these calls read columns 4 to 7 and the method returns
        // 8.
        this.eventCount = cursor.getInt(index++);
        this.maxEventId = cursor.getLong(index++);
        // Text that does not parse as a JSON array is rethrown unchecked, as an
        // IllegalStateException, and passes out through queryEvents.
        try {
            this.eventIds = new JSONArray(cursor.getString(index++));
            this.eventDataList = new JSONArray(cursor.getString(index++));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return index;
    }

    @Override
    public void fillValues(ContentValues cv) {
        super.fillValues(cv);
        cv.put("event_count", this.eventCount);
        cv.put("max_event_id", this.maxEventId);
        // Both arrays must be set before an insert; a null one throws a NullPointerException here.
        cv.put("event_ids", this.eventIds.toString());
        cv.put("event_data", this.eventDataList.toString());
    }

    @Override
    public String getTableName() {
        return "open_pack_event";
    }

    @Override
    public List<String> getColumns() {
        List<String> columns = super.getColumns();
        columns.add("event_count");
        columns.add("integer");
        columns.add("max_event_id");
        columns.add("integer");
        columns.add("event_ids");
        columns.add("text");
        columns.add("event_data");
        columns.add("text");
        return columns;
    }

    @Override
    public JSONObject toEventJson() throws JSONException {
        return fillJson(new JSONObject());
    }

    @Override
    public JSONObject fillJson(JSONObject jsonObject) throws JSONException {
        super.fillJson(jsonObject);
        jsonObject.put("event_count", this.eventCount);
        jsonObject.put("max_event_id", this.maxEventId);
        jsonObject.put("event_ids", this.eventIds);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "PackEvent{id=" + id + ", appId=" + appId + ", eventCount=" + eventCount + ", maxEventId=" + maxEventId + "}";
    }
}
