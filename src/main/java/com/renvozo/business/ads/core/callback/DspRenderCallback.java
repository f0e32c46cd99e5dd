/*
 * Three signals from one DSP render: success, failure, and a separate end-of-render notice that
 * BaseDspHandler sends last.
 */
package com.renvozo.business.ads.core.callback;

public interface DspRenderCallback {
    void onRenderSuccess();

    void onRenderFailed();

    void onFinished();
}
