/*
 * Base for scheduled workers: subclasses supply a next time, retry intervals and a send step, and
 * getTime combines them with an offset.
 */
package app.event;

public abstract class SyncWorker {
    // 重试次数
    public int attempt;
    public long offset;
    public boolean resetPending;

    public abstract long getNextTime();

    public abstract String getName();

    public abstract long[] getIntervals();

    public boolean isEnabled() {
        return false;
    }

    /**
     * A pending reset wins once, returning 0 and zeroing offset; otherwise attempts cycle the
     * intervals, so three intervals and attempt 4 pick index 1.
     */
    public final long getTime() {
        long nextTime = this.getNextTime();
        if (this.resetPending) {
            nextTime = 0L;
            this.offset = 0L;
            this.resetPending = false;
        } else {
            if (this.attempt > 0) {
                long[] intervals = this.getIntervals();
                nextTime = intervals[this.attempt % intervals.length];
            }
        }
        return this.offset + nextTime;
    }

    public abstract boolean sendPackEvents(String from);
}
