/*
 * Holds the editor's cross-thread flags as volatile booleans, so each read sees the latest write
 * made from any thread.
 */
package app.media.timeline2;

import app.player.util.MTMVLog;

public class MVEditorState {
    private volatile boolean nativeFrameworkInitialized;
    /**
     * Set by the builder's autoPlay or by an apply made too early; the native creation callback
     * reads it to start the deferred apply.
     */
    private volatile boolean initNeedApplyAsync;
    private volatile boolean applying;

    public boolean isInitNeedApplyAsync() {
        return initNeedApplyAsync;
    }

    public boolean isNativeFrameworkInitialized() {
        return nativeFrameworkInitialized;
    }

    public void setInitNeedApplyAsync(boolean initNeedApplyAsync) {
        MTMVLog.logDebug("MVEditorState", "setIsInitNeedApplyAsync:" + initNeedApplyAsync);
        this.initNeedApplyAsync = initNeedApplyAsync;
    }

    public void setNativeFrameworkInitialized(boolean nativeFrameworkInitialized) {
        MTMVLog.logDebug("MVEditorState", "setIsNativeFrameworkInitialized:" + nativeFrameworkInitialized);
        this.nativeFrameworkInitialized = nativeFrameworkInitialized;
    }

    public void setApplying(boolean applying) {
        this.applying = applying;
    }
}
