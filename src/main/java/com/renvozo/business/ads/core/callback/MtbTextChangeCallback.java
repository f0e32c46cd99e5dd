/*
 * Receives a change of visibility as a single boolean.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbTextChangeCallback {
    void visibleChange(boolean visible);
}
