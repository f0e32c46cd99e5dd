package com.renvozo.core.MvVideoBeauty;

/**
 * The object the video beauty engine is handed (MTVbExEffectManager.setCallbackObject) to call back
 * from its native side.
 */
public interface VideoBeautyCallback {
}
