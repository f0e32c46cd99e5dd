/*
 * Reports whether a generator step succeeded or failed, with no detail either way.
 */
package com.renvozo.business.ads.core.callback;

public interface GeneratorCallback {
    void onGeneratorSuccess();

    void onGeneratorFail();
}
