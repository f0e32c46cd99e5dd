/*
 * Told when the start ad activity is created and, separately, when it is destroyed.
 */
package com.renvozo.business.ads.core.callback;

public interface MtbStartAdLifecycleCallback {
    void onStartAdActivityCreate();

    void onStartAdActivityDestroy();
}
