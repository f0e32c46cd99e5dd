/*
 * Exposes static getters that each call StubSupport.onStubCalled() and then return a fixed
 * constant: zero from every int getter, null from getIcon, true from isLoopEnabled, isAutoPlay and
 * isMuted, and false from isFullscreen, isLooping and isHidden. No getter reads shared state, so
 * results never depend on call order. The only mutable state is the two public static flags,
 * enabled and sdkAgreementFull, which start false and are not written anywhere in this class.
 */
package account.config;

import android.graphics.drawable.Drawable;

import stub.StubSupport;

public class DefaultSettings {
    public static int getLimit() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getTimeout() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getBufferSize() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getFrameRate() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getBitrate() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getVolume() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getDuration() {
        StubSupport.onStubCalled();
        return 0;
    }

    /**
     * Returns null rather than a Drawable, so a caller that draws or measures the result must
     * check for null first.
     */
    public static Drawable getIcon() {
        StubSupport.onStubCalled();
        return null;
    }

    public static int getPriority() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getRetryCount() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getLayerCount() {
        StubSupport.onStubCalled();
        return 0;
    }

    /**
     * Returns true while isLooping returns false; both are independent constants, and neither is
     * derived from the other.
     */
    public static boolean isLoopEnabled() {
        StubSupport.onStubCalled();
        return true;
    }

    public static int getIndex() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getWidth() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getHeight() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getPadding() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getOpacity() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getRotation() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getScale() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getColorDepth() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static int getQuality() {
        StubSupport.onStubCalled();
        return 0;
    }

    public static boolean isAutoPlay() {
        StubSupport.onStubCalled();
        return true;
    }

    public static boolean isMuted() {
        StubSupport.onStubCalled();
        return true;
    }

    public static boolean isFullscreen() {
        StubSupport.onStubCalled();
        return false;
    }

    /**
     * Public, non-final and false by default; no method in this class reads or writes it, so it
     * holds whatever a caller last assigned.
     */
    public static boolean enabled;

    /** Set once the full SDK agreement page has been opened from the login screen. */
    public static boolean sdkAgreementFull;

    public static boolean isLooping() {
        StubSupport.onStubCalled();
        return false;
    }

    public static boolean isHidden() {
        StubSupport.onStubCalled();
        return false;
    }
}
