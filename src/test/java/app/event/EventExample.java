package app.event;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.network.NetworkClient;
import app.server.UploadServer;

/**
 * The host's part, run by the README's example command: records the events given in -Devents
 * (name=params, space separated) with app id -Dapp and batch size -Dbatch, lets the engine pack and
 * upload them to the stand-in server (which knows app id "demo"), then prints what is left.
 */
@RunWith(RobolectricTestRunner.class)
public class EventExample {
    @Test
    public void run() throws Exception {
        // Sends the engine's log lines to stdout along with the printed results.
        ShadowLog.stream = System.out;
        UploadServer server = new UploadServer("demo");
        // Every request goes to the local server, through NetworkClient's base property.
        System.setProperty(NetworkClient.BASE_PROPERTY, server.address());
        SendEngine.Config config = new SendEngine.Config();
        config.batchSize = Integer.parseInt(System.getProperty("batch", "50"));
        // The first run comes after 1 s instead of the default 60 s.
        config.defaultTime = 1000L;
        SendEngine engine = new SendEngine(RuntimeEnvironment.getApplication(), System.getProperty("app", "demo"), "user-1", config);
        String[] events = System.getProperty("events", "open=home").trim().split("\\s+");
        for (String event : events) {
            // A limit of 2 keeps any later "=" in the params: "a=b=c" gives name a and params
            // "b=c". A bare name gets empty params.
            String[] nameParams = event.split("=", 2);
            EventTracker.instance.track(nameParams[0], nameParams.length > 1 ? nameParams[1] : "");
        }
        // The engine's first run comes after defaultTime; stop it once the packs reached the server.
        int packs = (events.length + config.batchSize - 1) / config.batchSize;
        // Waits at most 100 × 100 ms = 10 s. For example, 5 events with batch 2 make (5 + 1) / 2 =
        // 3 packs.
        for (int i = 0; i < 100 && server.received.size() < packs; i++) {
            Thread.sleep(100);
        }
        engine.appInfo.disabled = true;
        // A disabled engine sends no more; this gives a round already running time to end before
        // the tables are read.
        Thread.sleep(500);
        for (String body : server.received) {
            System.out.println("server received: " + body);
        }
        SQLiteDatabase db = engine.dbStoreLazy.getValue().getHelper().getReadableDatabase();
        for (String table : new String[]{"common_event", "open_pack_event"}) {
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
                System.out.println(table + " rows left: " + DatabaseUtils.dumpCursorToString(cursor));
            }
        }
        server.stop();
    }
}
