package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import app.network.NetworkClient;
import app.server.UploadServer;

/**
 * Each test has an app1 engine with batch size 2 whose first scheduled run is an hour away, so
 * only explicit sendPackEvents calls send.
 */
@RunWith(RobolectricTestRunner.class)
public class EventLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private UploadServer server;
    private SendEngine engine;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = new UploadServer("app1");
        System.setProperty(NetworkClient.BASE_PROPERTY, server.address());
        engine = start("app1", 3_600_000L);
        // Keeps the real active network so that setNetwork(true) can restore it.
        network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        // The scheduler keeps firing, but a disabled engine's runs do nothing.
        engine.appInfo.disabled = true;
        server.stop();
    }

    private SendEngine start(String appId, long defaultTime) {
        SendEngine.Config config = new SendEngine.Config();
        config.batchSize = 2;
        config.defaultTime = defaultTime;
        config.interval = 50L;
        return new SendEngine(context, appId, "user1", config);
    }

    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(connected ? network : null);
    }

    private List<EventRecord> rows(EventRecord record) {
        List<EventRecord> rows = new ArrayList<>();
        try (Cursor cursor = engine.dbStoreLazy.getValue().getHelper().getReadableDatabase()
                .rawQuery("SELECT * FROM " + record.getTableName() + " ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                // A fresh record for each row, since readFromCursor overwrites the one it is
                // given.
                EventRecord row = record instanceof PackEvent ? new PackEvent() : new CommonEventRecord(null, null);
                row.readFromCursor(cursor);
                rows.add(row);
            }
        }
        return rows;
    }

    private String eventNames() {
        StringBuilder names = new StringBuilder();
        for (EventRecord row : rows(new CommonEventRecord(null, null))) {
            names.append(((CommonEventRecord) row).eventName).append(' ');
        }
        return names.toString().trim();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 × 50 ms = 5 s, then asserts, so a timeout fails on the final state.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void record(int count) {
        for (int i = 0; i < count; i++) {
            EventTracker.instance.track("click", "{\"n\":" + i + "}");
        }
    }

    @Test
    public void trackStoresCommonEventRowReadBackInColumnOrder() throws Exception {
        EventTracker.instance.track("open", "{\"page\":\"home\"}");
        EventDbStore store = engine.dbStoreLazy.getValue();
        // Names and params coming back as tracked show that the table's column order matches
        // readFromCursor's indexes.
        EventDbStore.QueryResult result = store.queryEvents(store.getHelper().getReadableDatabase(),
                new CommonEventRecord(null, null), 10, 10, null);
        JSONObject event = result.items.get(0).eventData;
        assertEquals("open", event.getString("event_name"));
        assertEquals("{\"page\":\"home\"}", event.getString("event_params"));
        assertEquals("app1", rows(new CommonEventRecord(null, null)).get(0).appId);
    }

    @Test
    public void packsSnapshotInBatchesAndKeepsThemWithoutNetwork() {
        setNetwork(false);
        record(5);
        // Offline, the round returns false. Five events in batches of 2 make packs of ids [1,2],
        // [3,4] and [5].
        assertFalse(engine.worker.sendPackEvents("test"));
        List<EventRecord> packs = rows(new PackEvent());
        assertEquals(3, packs.size());
        PackEvent first = (PackEvent) packs.get(0);
        assertEquals(2, first.eventCount);
        assertEquals(2L, first.maxEventId);
        assertEquals("[1,2]", first.eventIds.toString());
        assertEquals("click", first.eventDataList.optJSONObject(1).optString("event_name"));
        assertEquals(1, ((PackEvent) packs.get(2)).eventCount);
        // Only the to_pack records made after the snapshot are left, one per pack.
        assertEquals("to_pack to_pack to_pack", eventNames());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void failedPackSaveRollsBackAndEndsRound() throws Exception {
        record(1);
        // Without the pack table, saving a pack fails partway through the round.
        engine.dbStoreLazy.getValue().getHelper().getWritableDatabase().execSQL("DROP TABLE open_pack_event");
        // Starts true, so a round that never reaches the check fails the test.
        AtomicBoolean inTransaction = new AtomicBoolean(true);
        Thread round = new Thread(() -> {
            engine.worker.sendPackEvents("test");
            // Checked on the round's own thread, because an open SQLite transaction belongs to the
            // thread that began it.
            inTransaction.set(engine.dbStoreLazy.getValue().getHelper().getWritableDatabase().inTransaction());
        });
        round.setDaemon(true);
        round.start();
        // The 5 s cap turns a hanging round into a failure instead of a stuck run.
        round.join(5_000L);
        assertFalse(round.isAlive());
        assertFalse(inTransaction.get());
        assertEquals("click", eventNames());
    }

    @Test
    public void uploadsPacksCommitsThemAndRemovesSentOnes() throws Exception {
        record(3);
        // Three events in batches of 2 make two packs and two uploads. Sending goes on in the
        // background, hence waitFor.
        assertTrue(engine.worker.sendPackEvents("test"));
        waitFor(() -> engine.worker.sentIds.size() == 2 && rows(new PackEvent()).isEmpty());
        JSONObject upload = new JSONObject(server.received.get(0));
        assertEquals("app1", upload.getString("app_id"));
        assertEquals("user1", upload.getString("user_unique_id"));
        assertEquals("click", upload.getJSONArray("events").getJSONObject(0).getString("event_name"));
        assertEquals(2, server.received.size());
        assertEquals("to_pack to_pack send_success send_success", eventNames());
    }

    @Test
    public void failedRequestKeepsPackForNextRound() throws Exception {
        // With the server stopped, the connection fails and gives code -1, so the pack is marked
        // send_fail and kept.
        server.stop();
        record(1);
        assertTrue(engine.worker.sendPackEvents("test"));
        waitFor(() -> eventNames().equals("to_pack send_fail"));
        assertTrue(engine.worker.sendingIds.isEmpty());
        assertEquals(1, rows(new PackEvent()).size());
    }

    @Test
    public void refusedStatusFailsAndKeepsPackForNextRound() throws Exception {
        // The new engine replaces app1's in EventTracker, so events carry app id "other", which
        // the server answers with status_code 1.
        engine = start("other", 3_600_000L);
        record(1);
        assertTrue(engine.worker.sendPackEvents("test"));
        waitFor(() -> eventNames().equals("to_pack send_fail"));
        assertTrue(ShadowLog.getLogsForTag("SendWorker").stream()
                .anyMatch(log -> log.msg.contains("statusCode=1 statusMsg=unknown app_id")));
        assertTrue(engine.worker.sendingIds.isEmpty());
        assertEquals(1, rows(new PackEvent()).size());
    }

    @Test
    public void packWithoutEventsFailsWithoutRequest() throws Exception {
        PackEvent empty = new PackEvent();
        // Empty arrays, since fillValues needs both. A pack with no events must fail without
        // reaching the server.
        empty.eventIds = new org.json.JSONArray();
        empty.eventDataList = new org.json.JSONArray();
        engine.dbStoreLazy.getValue().insertEvent(empty);
        assertTrue(engine.worker.sendPackEvents("test"));
        waitFor(() -> eventNames().equals("send_fail"));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void engineRetriesOnItsOwnScheduleUntilSent() throws Exception {
        // The setUp engine is disabled so that only the new one, retrying on 100 ms steps, acts.
        // Offline runs raise attempt; once back online, a sent round resets it to 0.
        engine.appInfo.disabled = true;
        setNetwork(false);
        engine = start("app1", 100L);
        record(1);
        waitFor(() -> engine.worker.attempt >= 2);
        setNetwork(true);
        waitFor(() -> !engine.worker.sentIds.isEmpty() && engine.worker.attempt == 0);
    }

    @Test
    public void getTimeFollowsResetRetryAndWindow() {
        PackEventWorker worker = engine.worker;
        SendEngine.Config config = engine.getConfig();
        // With offset 5: at attempt 0, defaultTime + 5 = 3_600_005; at attempt 1, interval + 5 =
        // 55. resetPending gives 0 and clears both offset and flag.
        worker.offset = 5L;
        assertEquals(3_600_005L, worker.getTime());
        worker.attempt = 1;
        assertEquals(55L, worker.getTime());
        worker.resetPending = true;
        assertEquals(0L, worker.getTime());
        assertEquals(0L, worker.offset);
        assertFalse(worker.resetPending);
        // A window that starts and ends at lastTime makes getNextTime return lastTime.
        config.windowStart = worker.lastTime;
        config.windowEnd = worker.lastTime;
        assertEquals(worker.lastTime, worker.getNextTime());
    }
}
