package report;

/**
 * A crash report; its session settings are what NativeSessionFiles hands on.
 */
public class CrashReport {

    public static class SessionSettings {
    }
}
