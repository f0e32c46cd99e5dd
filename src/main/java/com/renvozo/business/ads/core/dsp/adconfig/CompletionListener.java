/*
 * Callback for AdConfigAgent.init; the flag tells whether a non-empty config is loaded.
 */
package com.renvozo.business.ads.core.dsp.adconfig;

public interface CompletionListener {
    void onCompleted(boolean configReady);
}
