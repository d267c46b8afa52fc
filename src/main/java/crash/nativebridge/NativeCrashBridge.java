/*
 * Contract for a native crash component: session files, session and availability checks, and
 * opening a session.
 */
package crash.nativebridge;

import report.SessionData;

public interface NativeCrashBridge {

    NativeSessionFiles getSessionFiles(String sessionId);
    boolean hasNativeSession(String sessionId);
    boolean isNativeAvailable();
    void openSession(String sessionId, String sessionPath, long sessionStartTime, SessionData sessionData);
}
