/*
 * Getters for one native session's settings, directory, reports directory and its metadata,
 * user-data, minidump and events files.
 */
package crash.nativebridge;

import report.CrashReport;

import java.io.File;

public interface NativeSessionFiles {

    CrashReport.SessionSettings getSessionSettings();
    File getMetadataFile();
    File getUserDataFile();
    File getMinidumpFile();
    File getEventsFile();
    File getSessionDir();
    File getReportsDir();
}
