/*
 * Callback interface that hands a BaseTips result to a listener.
 */
package app.callback2;

import tips.BaseTips;

/**
 * Tips 回调监听
 */
public interface ResultListener {

    void onResult(BaseTips tips);
}
