package app.event;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtils;

/** Records events as common_event rows in the store of the last SendEngine created. */
public final class EventTracker {
    public static final EventTracker instance = new EventTracker();

    /**
     * Written by the SendEngine constructor and read by track on any thread.
     */
    volatile SendEngine engine;

    /** data is stored as a string; a record such as a PackEvent as its fillJson text. */
    public void track(String name, Object data) {
        // Read once, so one call uses a single engine even if a new one replaces it. With no
        // engine yet, the next line throws NullPointerException.
        SendEngine engine = this.engine;
        try {
            String params = data instanceof EventRecord
                    ? ((EventRecord) data).fillJson(new JSONObject()).toString() : String.valueOf(data);
            CommonEventRecord record = new CommonEventRecord(name, params);
            // Both times are the moment of recording.
            record.eventTime = record.createTime = engine.getClock().now();
            record.appId = engine.appInfo.getAppId();
            engine.dbStoreLazy.getValue().insertEvent(record);
        } catch (JSONException e) {
            LogUtils.error("EventTracker", "track " + name + " failed", e);
        }
    }
}
