/*
 * Stands in for a native crash bridge that becomes available later through a DeferredProvider. The
 * constructor registers a listener that stores the bridge in an AtomicReference once it arrives.
 * openSession and discardSession register their own listeners and call the bridge from the
 * deferred value they are handed. getFileProvider and hasCrashData instead read the reference at
 * once, and fall back to an empty file provider or false while it is still unset.
 */
package crash.nativebridge;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import deferred.DeferredProvider;
import deferred.DeferredValue;
import session.SessionSettings;

public final class DeferredNativeCrashBridge implements NativeCrashBridge {

    /**
     * Stays null until onNativeBridgeReady runs; the two query methods read it directly.
     */
    private final AtomicReference<NativeCrashBridge> nativeBridge = new AtomicReference<>(null);
    private final DeferredProvider<NativeCrashBridge> deferredBridge;

    /**
     * One shared instance, returned for every session while no bridge is stored.
     */
    private static final NativeFileProvider emptyFileProvider = new EmptyFileProvider();

    /**
     * Every file getter returns null, so callers get a non-null provider that has no files.
     */
    private static final class EmptyFileProvider implements NativeFileProvider {

        @Override
        public File getMinidumpFile() {
            return null;
        }

        @Override
        public File getMetadataFile() {
            return null;
        }

        @Override
        public File getSessionFile() {
            return null;
        }


        @Override
        public File getAppFile() {
            return null;
        }

        @Override
        public File getDeviceFile() {
            return null;
        }

        @Override
        public File getOsFile() {
            return null;
        }
    }

    public DeferredNativeCrashBridge(DeferredProvider<NativeCrashBridge> deferredBridge) {
        this.deferredBridge = deferredBridge;
        deferredBridge.addListener(deferredValue -> onNativeBridgeReady(deferredValue));
    }

    private static void discardSessionNow(String sessionId, DeferredValue<NativeCrashBridge> deferredValue) {
        deferredValue.get().discardSession(sessionId);
    }
    private void onNativeBridgeReady(DeferredValue<NativeCrashBridge> deferredValue) {
        Logger2.getLogger().debug("Crashlytics native component now available.");
        nativeBridge.set((NativeCrashBridge) deferredValue.get());
    }

    private static void openSessionNow(String sessionId, String sessionDir, long startedAt, SessionSettings sessionSettings, DeferredValue<NativeCrashBridge> deferredValue) {
        deferredValue.get().openSession(sessionId, sessionDir, startedAt, sessionSettings);
    }

    @Override
    public void discardSession(@NonNull String sessionId) {
        // Goes through addListener instead of nativeBridge, so it does not depend on
        // nativeBridge already being set.
        deferredBridge.addListener(deferredValue -> discardSessionNow(sessionId, deferredValue));
    }

    @Override
    @NonNull
    public NativeFileProvider getFileProvider(@NonNull String sessionId) {
        // Reads the reference once, so the null check and the call use the same bridge.
        NativeCrashBridge bridge = this.nativeBridge.get();
        return bridge == null ? emptyFileProvider : bridge.getFileProvider(sessionId);
    }

    @Override
    public void openSession(@NonNull String sessionId, @NonNull String sessionDir, long startedAt, @NonNull SessionSettings sessionSettings) {
        Logger2.getLogger().info("Deferring native open session: " + sessionId);
        deferredBridge.addListener(deferredValue -> openSessionNow(sessionId, sessionDir, startedAt, sessionSettings, deferredValue));
    }

    /**
     * Returns false while no bridge is stored; otherwise returns the bridge's answer for the
     * session.
     */
    @Override
    public boolean hasCrashData(@NonNull String sessionId) {

        boolean has = false;
        NativeCrashBridge bridge = this.nativeBridge.get();

        if (bridge != null && bridge.hasCrashData(sessionId)) {
            has = true;
        }

        return has;
    }
}
