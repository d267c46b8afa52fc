/*
 * Writes verbose and debug messages to Android's log under the NativeCrash tag, through the one
 * shared instance that getLogger returns.
 */
package crash.nativebridge;

import android.util.Log;

/**
 * Logs the native bridge's messages to android.util.Log.
 */
public final class CrashLogger {

    private static final String TAG = "NativeCrash";
    private static final CrashLogger LOGGER = new CrashLogger();

    public static CrashLogger getLogger() {
        return LOGGER;
    }

    public void verbose(String message) {
        Log.v(TAG, message);
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
