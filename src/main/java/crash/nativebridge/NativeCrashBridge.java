/*
 * Defines native crash handling per session: open one with its directory, start time and settings,
 * discard it, check for crash data, and get its files.
 */
package crash.nativebridge;

import androidx.annotation.NonNull;

import session.SessionSettings;

public interface NativeCrashBridge {

    void discardSession(@NonNull String sessionId);

    @NonNull
    NativeFileProvider getFileProvider(@NonNull String sessionId);

    void openSession(@NonNull String sessionId, @NonNull String sessionDir, long startedAt, @NonNull SessionSettings sessionSettings);

    boolean hasCrashData(@NonNull String sessionId);

}
