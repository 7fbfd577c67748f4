/*
 * Event record that adds a name and a params string, stored in the common_event table's event and
 * params columns after the base columns, and written out in two JSON shapes.
 */
package app.event;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommonEventRecord extends EventRecord {
    public String eventName;
    public String params;

    public CommonEventRecord(String eventName, String params) {
        this.eventName = eventName;
        this.params = params;
    }

    @Override
    public int readFromCursor(Cursor cursor) {
        super.readFromCursor(cursor);
        // Starts at index 4 and ignores the value super.readFromCursor returns, so event and
        // params must be the fifth and sixth cursor columns; returns 6, the next free index.
        int index = 4;
        this.eventName = cursor.getString(index++);
        this.params = cursor.getString(index++);
        return index;
    }

    @Override
    public void fillValues(ContentValues cv) {
        super.fillValues(cv);
        cv.put("event", this.eventName);
        cv.put("params", this.params);
    }

    @Override
    public String getTableName() {
        return "common_event";
    }

    @Override
    public List<String> getColumns() {
        // Entries come in name, type pairs, so each column adds two items in order.
        List<String> columns = super.getColumns();
        columns.add("event");
        columns.add("varchar");
        columns.add("params");
        columns.add("varchar");
        return columns;
    }

    @Override
    public JSONObject toEventJson() throws JSONException {
        // Builds a new object with upload keys plus the inherited eventTime, unlike fillJson,
        // which extends the given object with column-named keys.
        JSONObject eventJson = new JSONObject();
        eventJson.put("event_name", this.eventName);
        eventJson.put("event_params", this.params);
        eventJson.put("event_time", this.eventTime);
        return eventJson;
    }

    @Override
    public JSONObject fillJson(JSONObject jsonObject) throws JSONException {
        super.fillJson(jsonObject);
        jsonObject.put("event", eventName);
        jsonObject.put("params", params);
        return jsonObject;
    }
}
