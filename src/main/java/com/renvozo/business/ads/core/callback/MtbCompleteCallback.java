/*
 * Receives an ad's completion: position, a failure flag, DSP, idea id, and a width and height.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbCompleteCallback {
    void onAdComplete(String adPositionId, boolean isFailed, String dspName, String ideaId, int width, int height);
}
