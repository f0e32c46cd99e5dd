package com.renvozo.immersive.ad.util;

/** Whether the immersive ad pages may open: only after the SDK's init. */
public final class ImmersiveConfig {
    private static final ImmersiveConfig INSTANCE = new ImmersiveConfig();
    private volatile boolean enabled;

    private ImmersiveConfig() {
    }

    public static ImmersiveConfig getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAvailable() {
        return enabled;
    }
}
