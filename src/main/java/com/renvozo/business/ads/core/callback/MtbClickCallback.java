/*
 * Receives one ad click, identified by position id, DSP name and idea id.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbClickCallback {
    void onAdClick(String adPositionId, String dspName, String ideaId);
}
