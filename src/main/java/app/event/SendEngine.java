package app.event;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * The start of the library: the host creates one with its Context, app id, user id and settings.
 * It hands itself to EventTracker and runs one PackEventWorker on its own background schedule.
 */
public final class SendEngine {
    public final Context context;
    public final AppInfo appInfo;
    public final Lazy<EventDbStore> dbStoreLazy;
    public final PackEventWorker worker;
    private final Config config;
    private final Clock clock = System::currentTimeMillis;
    /**
     * One thread, so two runs never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public SendEngine(Context context, String appId, String userId, Config config) {
        this.context = context;
        this.appInfo = new AppInfo(appId, userId);
        this.config = config;
        // The database opens on first use, either the first track or the first run.
        this.dbStoreLazy = LazyKt.lazy(() -> new EventDbStore(context, appId));
        // The last engine made receives all tracked events. track reads clock, appInfo and
        // dbStoreLazy, which are all set above; worker is still null here.
        EventTracker.instance.engine = this;
        this.worker = new PackEventWorker(this, "pack_event");
        schedule();
    }

    private void schedule() {
        // A one-shot task that is re-armed after every run, so each delay is taken afresh from
        // getTime.
        this.scheduler.schedule(this::run, this.worker.getTime(), TimeUnit.MILLISECONDS);
    }

    // A run that sent nothing counts as a failed attempt, so getTime picks the next retry interval.
    private void run() {
        try {
            if (this.worker.isEnabled()) {
                // 0 after a round that sent something; otherwise one more than before.
                this.worker.attempt = this.worker.sendPackEvents("schedule") ? 0 : this.worker.attempt + 1;
            }
        } finally {
            // In finally, so a run that throws still books the next one. A disabled engine keeps
            // firing runs that do nothing.
            schedule();
        }
    }

    public Clock getClock() {
        return this.clock;
    }

    public Config getConfig() {
        return this.config;
    }

    public interface Clock {
        long now();
    }

    /** Times in milliseconds. */
    public static final class Config {
        public long interval = 30_000L;
        public long windowStart;
        public long windowEnd;
        public long defaultTime = 60_000L;
        public int batchSize = 50;
        public int queryLimit = 10;
    }

    public static final class AppInfo {
        /**
         * Written from any thread, for example by the host, and read on the scheduler thread.
         */
        public volatile boolean disabled;
        public final Lazy<String> userId;
        private final String appId;

        AppInfo(String appId, String userId) {
            this.appId = appId;
            this.userId = LazyKt.lazyOf(userId);
        }

        public String getAppId() {
            return this.appId;
        }
    }
}
