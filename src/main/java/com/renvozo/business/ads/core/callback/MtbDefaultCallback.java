/*
 * Asked to show the default UI, with the same arguments a completion carries: position, failure
 * flag, DSP, idea id, width, height.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbDefaultCallback {
    void showDefaultUi(String adPositionId, boolean isFailed, String dspName, String ideaId, int width, int height);
}
