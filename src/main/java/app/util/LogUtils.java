/*
 * Passes straight through to Android's Log, one method per level; the three-argument error also
 * logs the throwable.
 */
package app.util;

import android.util.Log;

public final class LogUtils {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
