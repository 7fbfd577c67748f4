/*
 * Moves stored events to the server in two stages inside one synchronized call. sendPackEvents
 * first records each event table's highest _id, then repeatedly reads up to batchSize rows,
 * bundles the common_event rows into one open_pack_event row and deletes them in the same
 * transaction, querying again after each bundle. Once a round bundles nothing, it checks the
 * network, reads stored packs and hands each pack not already in sendingIds to a background
 * SendPackTask. That task's SendTaskListener clears sendingIds and reports the outcome through
 * updateEventStatus.
 */
package app.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.bytedance.sdk.open.aweme.core.net.OpenHostRequest;
import com.bytedance.sdk.open.aweme.core.net.OpenHostResponse;
import com.bytedance.sdk.open.aweme.core.net.OpenResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.event.EventDbStore.EventItem;
import app.event.EventDbStore.QueryResult;
import app.network.NetworkClient;
import app.request.JsonRequestBody;
import app.util.LogUtils;
import app.util.NetworkUtils;
import app.util.ThreadUtils;

public final class PackEventWorker extends SyncWorker {
    /**
     * Ids of packs with an upload in flight; only keys matter, and the value is always 0. An id is
     * added just before its task is queued and removed by either listener callback, so overlapping
     * calls don't start a second upload of the same pack.
     */
    public final ConcurrentHashMap<Long, Integer> sendingIds;
    /**
     * Ids of packs the server accepted, added in onSuccess and never removed in this class.
     */
    public final ConcurrentHashMap<Long, Integer> sentIds;
    public final String workerName;
    public final SendEngine engine;
    /**
     * Set from the engine clock when the worker is built and not changed by the code here;
     * getNextTime returns it only while it lies inside the configured window.
     */
    public long lastTime;

    public PackEventWorker(SendEngine engine, String workerName) {
        this.engine = engine;
        this.workerName = workerName;
        this.lastTime = engine.getClock().now();
        this.sendingIds = new ConcurrentHashMap<>();
        this.sentIds = new ConcurrentHashMap<>();
    }

    @Override
    public String getName() {
        return this.workerName;
    }

    @Override
    public boolean isEnabled() {
        // Overrides the base default of false, so the worker runs unless the app info marks it
        // disabled.
        return !this.engine.appInfo.disabled;
    }

    @Override
    public long[] getIntervals() {
        // A single entry, so SyncWorker.getTime picks the same config interval for every retry
        // attempt, since attempt % 1 is always 0.
        return new long[]{this.engine.getConfig().interval};
    }

    @Override
    public long getNextTime() {
        long start = this.engine.getConfig().windowStart;
        long end = engine.getConfig().windowEnd;
        // Both window bounds are inclusive: with windowStart 100, windowEnd 200 and lastTime 150
        // the result is 150, while lastTime 250 falls back to defaultTime.
        if (start <= lastTime && end >= lastTime) {
            return lastTime;
        }
        return this.engine.getConfig().defaultTime;
    }

    /**
     * 发送 pack 数据到服务端
     *
     * @param from 调用来源标识
     * @return 是否发起了网络发送
     */
    @Override
    public synchronized boolean sendPackEvents(String from) {
        LogUtils.info("SendWorker", "run from " + from);
        // One store serves the snapshot, every packing round and the send tasks started below.
        EventDbStore dbStore = this.engine.dbStoreLazy.getValue();
        // batchSize caps the rows read per round across all tables together, not per table.
        int maxPackCount = this.engine.getConfig().batchSize;
        // 先记录各事件表当前的最大 _id
        HashMap<String, Long> maxIds = new HashMap<>();
        SQLiteDatabase maxIdDb = null;
        try {
            maxIdDb = dbStore.getHelper().getReadableDatabase();
            for (EventRecord ev : dbStore.baseEventList) {
                Cursor cursor = null;
                try {
                    // If a table fails here it gets no entry in maxIds, and later rounds query it
                    // with a null upper bound.
                    cursor = maxIdDb.rawQuery("SELECT  MAX(_id) FROM " + ev.getTableName(), null);
                    if (cursor.moveToNext()) {
                        maxIds.put(ev.getTableName(), cursor.getLong(0));
                    }
                } catch (Throwable e) {
                    LogUtils.error("OpenEventDBStore", "queryEventByPriority failed", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.error("OpenEventDBStore", "packData failed", e);
        } finally {
            // Runs in finally so the read handle is released even when opening or querying throws.
            dbStore.closeDatabase(maxIdDb);
        }
        // Each pass either bundles one batch and continues, or goes on to sending and returns; a
        // failed bundle write returns false at once.
        while (true) {
            HashMap<String, QueryResult> queryAllEvent = new HashMap<>(dbStore.baseEventList.size());
            SQLiteDatabase readableDb = null;
            try {
                readableDb = dbStore.getHelper().getReadableDatabase();
                // Shared by all tables: with batchSize 100 and 60 rows from the first table, the
                // second may return at most 40; once remaining reaches 0, cur stays put and the
                // loop stops.
                int remaining = maxPackCount;
                int cur = 0;
                while (remaining > 0 && cur < dbStore.baseEventList.size()) {
                    EventRecord ev = dbStore.baseEventList.get(cur);
                    Long maxId = maxIds.get(ev.getTableName());
                    QueryResult queryResult;
                    // The snapshot is the same for every round, so each query gets the bound
                    // recorded when the call began; a missing or negative maximum passes null
                    // instead.
                    if (maxId != null && maxId >= 0L) {
                        queryResult = dbStore.queryEvents(readableDb, ev, maxPackCount, remaining, maxId);
                    } else {
                        queryResult = dbStore.queryEvents(readableDb, ev, maxPackCount, remaining, null);
                    }
                    queryAllEvent.put(ev.getTableName(), queryResult);
                    remaining -= queryResult.items.size();
                    if (remaining > 0) {
                        cur++;
                    }
                }
            } catch (Throwable e) {
                LogUtils.error("OpenEventDBStore", "packData failed", e);
            } finally {
                dbStore.closeDatabase(readableDb);
            }
            // 打包数据放到 DB 中
            if (!queryAllEvent.isEmpty()) {
                // A batch is bundled only when some table returned rows; otherwise control goes
                // straight to the network check.
                boolean empty = true;
                for (Map.Entry<String, QueryResult> entry : queryAllEvent.entrySet()) {
                    if (!entry.getValue().items.isEmpty()) {
                        empty = false;
                        break;
                    }
                }
                if (!empty) {
                    // 有总事件需要打包
                    PackEvent packEvent = new PackEvent();

                    // Only common_event rows are bundled; rows returned for other tables are read
                    // but not packed or deleted here.
                    QueryResult commonEventQueryResult = queryAllEvent.get("common_event");
                    if (commonEventQueryResult != null) {
                        String appId = dbStore.appId;
                        packEvent.createTime = System.currentTimeMillis();
                        packEvent.appId = appId;
                        // 事件条数
                        packEvent.eventCount = commonEventQueryResult.items.size();
                        packEvent.maxEventId = commonEventQueryResult.maxId;
                        packEvent.eventIds = new JSONArray();
                        packEvent.eventDataList = new JSONArray();

                        for (EventItem item : commonEventQueryResult.items) {
                            if (packEvent.eventIds != null) {
                                packEvent.eventIds.put(item.eventId);
                            }
                            if (packEvent.eventDataList != null) {
                                packEvent.eventDataList.put(item.eventData);
                            }
                        }

                        SQLiteDatabase writableDb = null;
                        try {
                            // 记录打包事件
                            writableDb = dbStore.getHelper().getWritableDatabase();
                            // Insert and delete share one transaction, so the pack row and the
                            // removal of its source rows commit together or not at all.
                            writableDb.beginTransaction();

                            ContentValues cv = new ContentValues();
                            packEvent.fillValues(cv);
                            packEvent.id = writableDb.insert("open_pack_event", null, cv);
                            // SQLiteDatabase.insert returns -1 on error; throwing sends control to
                            // the catch, skipping setTransactionSuccessful so nothing is
                            // committed.
                            if (packEvent.id < 0) {
                                LogUtils.error("OpenEventDBStore", "insertPackEvent fail");
                                throw new SQLiteException("insertPackEvent fail");
                            }

                            // 删除事件
                            StringBuilder sb = new StringBuilder();
                            sb.append("DELETE FROM ");
                            sb.append("common_event");
                            sb.append(" WHERE _id<=");
                            // Deletes by id range, not by the listed ids: with maxEventId 57 every
                            // common_event row whose _id is at most 57 is removed.
                            sb.append(packEvent.maxEventId);
                            writableDb.execSQL(sb.toString());
                            LogUtils.debug("OpenEventDBStore", "deleteEventSQL maxCommonEventId=" + packEvent.maxEventId + " count=" + packEvent.eventCount);

                            writableDb.setTransactionSuccessful();
                            // Tracked after the transaction is marked successful but before the
                            // commit, which happens in the finally block.
                            EventTracker.instance.track("to_pack", packEvent);
                        } catch (Throwable e) {
                            LogUtils.error("OpenEventDBStore", "savePackAndDeleteEvent failed", e);
                            // The rows stay for the next round instead of being read again here.
                            return false;
                        } finally {
                            // Ends the transaction: committed after setTransactionSuccessful, else rolled back.
                            dbStore.closeDatabase(writableDb);
                        }
                        // 打包后重新查询剩余事件
                        continue;
                    }
                }
            }
            //如果网络不可用
            if (!NetworkUtils.isNetworkAvailable(this.engine.context)) {
                LogUtils.info("SendWorker", "sendPackEvent network not available");
                return false;
            }
            //从 DB 中取 pack 数据
            int queryPackCount = this.engine.getConfig().queryLimit;
            SQLiteDatabase db = null;
            ArrayList<PackEvent> packEvents = new ArrayList<>();
            try {
                db = dbStore.getHelper().getReadableDatabase();
                Cursor cursor = db.rawQuery(dbStore.buildPackQuery("open_pack_event", queryPackCount), null);
                while (cursor.moveToNext()) {
                    PackEvent pack = new PackEvent();
                    pack.readFromCursor(cursor);
                    packEvents.add(pack);
                }
                cursor.close();
            } catch (Throwable e) {
                LogUtils.error("OpenEventDBStore", "queryPackEventList failed", e);
            } finally {
                dbStore.closeDatabase(db);
            }
            //没有 pack 数据直接 return
            if (packEvents.isEmpty()) return false;
            // 执行发送逻辑
            for (PackEvent packEvent : packEvents) {
                // 已经在发送中了，不需要重复执行发送
                if (this.sendingIds.containsKey(packEvent.id)) {
                    // A task is still running for this pack; its listener removes the id when that
                    // request ends, so a later call can pick it up.
                    continue;
                }
                // 正式发送
                this.sendingIds.put(packEvent.id, 0);
                // 发送请求
                ThreadUtils.execute(new SendPackTask(this, packEvent, from, dbStore));
            }
            // true only means stored packs were found: it is returned even when every pack was
            // already in flight and no task was queued.
            return true;
        }
    }

    /**
     * Outcome of one pack upload; code is the HTTP code, the server's status_code, or -1 when
     * neither is available.
     */
    public interface SendListener {
        void onSuccess();

        void onFailure(int code, String errMsg);
    }

    /**
     * Bound to one task; both callbacks first drop the pack id from sendingIds, then report to
     * updateEventStatus with true or false and track the result.
     */
    private final class SendTaskListener implements SendListener {

        final SendPackTask task;

        SendTaskListener(SendPackTask task) {
            this.task = task;
        }

        @Override
        public void onFailure(int code, String msg) {
            this.task.worker.sendingIds.remove(task.packEvent.id);
            LogUtils.info("SendWorker", "sendPackEvent=" + task.packEvent.id + " fail. packEvent=" + task.packEvent);
            this.task.dbStore.updateEventStatus(task.packEvent, false);
            EventTracker.instance.track("send_fail", task.packEvent);
        }

        @Override
        public void onSuccess() {
            this.task.worker.sendingIds.remove(task.packEvent.id);
            this.task.worker.sentIds.put(task.packEvent.id, 0);
            LogUtils.info("SendWorker", "sendPackEvent=" + task.packEvent.id + "  success. packEvent=" + task.packEvent);
            task.dbStore.updateEventStatus(task.packEvent, true);
            EventTracker.instance.track("send_success", task.packEvent);
        }
    }

    /**
     * Runs on a thread from ThreadUtils.execute and uploads one pack's eventDataList; each outcome
     * checked in run ends in one listener call.
     */
    private final class SendPackTask implements Runnable {
        final PackEvent packEvent;
        final EventDbStore dbStore;
        final PackEventWorker worker;
        final String from;

        SendPackTask(PackEventWorker worker, PackEvent packEvent, String from, EventDbStore dbStore) {
            this.worker = worker;
            this.packEvent = packEvent;
            this.from = from;
            this.dbStore = dbStore;
        }

        @Override
        public final void run() {
            SendTaskListener listener = new SendTaskListener(this);
            // 组包数据
            JSONArray events = packEvent.eventDataList;
            // A missing or empty list fails at once with code -1 and no request is made.
            if (events != null && events.length() != 0) {
                String statusMsg = null;
                OpenHostResponse response = null;
                try {
                    // 全新 body 组装
                    JSONObject data = new JSONObject();
                    //用户id
                    data.put("user_unique_id", worker.engine.appInfo.userId.getValue());
                    data.put("device_model", Build.MODEL);
                    data.put("os_version", Build.VERSION.RELEASE);
                    //应用 id
                    data.put("app_id", worker.engine.appInfo.getAppId());
                    //应用程序名，空
                    data.put("app_name", "");
                    data.put("events", packEvent.eventDataList);

                    // 网络请求体
                    OpenHostRequest request = new OpenHostRequest.Builder("https://open.douyin.com/api/douyin/v1/client_event/upload_event/")
                            .post(new JsonRequestBody(data))
                            .addHostCommonParams(true)
                            .build();
                    // Any exception while building or executing leaves response null, which the
                    // next check reports as a failure with code -1.
                    response = NetworkClient.getInstance(worker.engine.context).execute(request);
                } catch (Exception e) {
                    // 请求异常时 response 为空，按发送失败处理
                }

                if (response == null || !response.isSuccessful()) {
                    LogUtils.error("SendWorker", "sendPackEvent fail", response != null ? response.throwable : null);
                    // Without a response the code is -1, and a null message is passed on as an
                    // empty string.
                    int code = response != null ? response.code : -1;
                    String message = response != null && response.message != null ? response.message : "";
                    listener.onFailure(code, message);
                } else {
                    OpenResponseBody body = response.body;
                    JSONObject json;
                    if (body != null) {
                        json = body.jsonBody();
                    } else {
                        json = null;
                    }
                    Integer statusCode;
                    if (json != null) {
                        // optInt turns an absent or non-numeric status_code into -1; a null body
                        // or JSON leaves statusCode null.
                        statusCode = json.optInt("status_code", -1);
                    } else {
                        statusCode = null;
                    }
                    if (json != null) {
                        statusMsg = json.optString("status_message");
                    }
                    // A non-zero or missing status code is a failure, so the pack is sent again on a
                    // later round.
                    if (statusCode == null || statusCode != 0) {
                        LogUtils.error("SendWorker", "sendPackEvent fail. statusCode=" + statusCode + " statusMsg=" + statusMsg);
                        // A null statusCode is reported as -1, and statusMsg may be null when
                        // there was no JSON.
                        listener.onFailure(statusCode != null ? statusCode : -1, statusMsg);
                    } else {
                        listener.onSuccess();
                    }
                }
            } else {
                listener.onFailure(-1, "uploadEvents is empty");
            }
        }
    }
}
