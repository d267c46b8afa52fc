/*
 * Lets crash-reporting code use a native crash component that arrives later through a Firebase
 * Deferred. The constructor registers a callback that stores the component in an atomic reference
 * once it is available. Until then, the query methods answer with defaults: no-op files and false.
 * openSession is instead queued on the Deferred, so the session still opens when the component
 * arrives.
 */
package crash.nativebridge;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import report.CrashReport;
import report.SessionData;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards calls to the native crash component once it has become available.
 */
public final class NativeCrashController implements NativeCrashBridge {

    /**
     * Null until onNativeAvailable runs; each reader copies it to a local once, so the null check
     * and the call after it use the same instance even if it is set in between.
     */
    private final AtomicReference<NativeCrashBridge> nativeBridge = new AtomicReference<>(null);
    private final Deferred<NativeCrashBridge> nativeComponentProvider;
    /**
     * One shared instance handed out for every session while no component is present; all its
     * getters return null, so callers must handle null files and settings.
     */
    private static final NativeSessionFiles NO_OP_FILES = new NoOpSessionFiles();

    private static final class NoOpSessionFiles implements NativeSessionFiles {

        @Override
        public CrashReport.SessionSettings getSessionSettings() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getUserDataFile() {
            return null;
        }

        @Override
        public File getMinidumpFile() {
            return null;
        }

        @Override
        public File getEventsFile() {
            return null;
        }

        @Override
        public File getSessionDir() {
            return null;
        }

        @Override
        public File getReportsDir() {
            return null;
        }
    }

    /**
     * Gets the component at the moment it becomes available and opens the session on it.
     */
    private static void openSessionOnNative(final String sessionId, final String sessionPath, final long sessionStartTime, final SessionData sessionData, final Provider<NativeCrashBridge> component) {
        // Reads the component from the given provider rather than from nativeBridge, so opening
        // does not depend on onNativeAvailable having run first.
        component.get().openSession(sessionId, sessionPath, sessionStartTime, sessionData);
    }

    public NativeCrashController(final Deferred<NativeCrashBridge> nativeComponentProvider) {
        this.nativeComponentProvider = nativeComponentProvider;
        // set a listener so when the deferred component is fetched, the bridge is initialized.
        nativeComponentProvider.whenAvailable(provider -> onNativeAvailable(provider));
    }

    @Override
    public  NativeSessionFiles getSessionFiles(String sessionId) {
        final NativeCrashBridge bridge = nativeBridge.get();
        return bridge == null ? NO_OP_FILES : bridge.getSessionFiles(sessionId);
    }

    @Override
    public boolean hasNativeSession(String sessionId) {
        final NativeCrashBridge bridge = nativeBridge.get();
        return bridge != null && bridge.hasNativeSession(sessionId);
    }

    @Override
    public boolean isNativeAvailable() {
        final NativeCrashBridge bridge = nativeBridge.get();
        return bridge != null && bridge.isNativeAvailable();
    }

    @Override
    public void openSession(final String sessionId, final String sessionPath, final long sessionStartTime, final SessionData sessionData) {
        // Each call registers its own callback, so every session opened before availability is
        // opened later, each with the arguments it was given.
        CrashLogger.getLogger().verbose("Deferring native open session: " + sessionId);
        // Waits until the native component is available, then opens the session
        nativeComponentProvider.whenAvailable(given -> openSessionOnNative(sessionId, sessionPath, sessionStartTime, sessionData, given));
    }

    private void onNativeAvailable(final Provider<NativeCrashBridge> component) {
        CrashLogger.getLogger().debug("Crashlytics native component now available.");
        nativeBridge.set(component.get());
    }
}
