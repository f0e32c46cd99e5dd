/*
 * Host-side calls a makeup fragment makes: loading, dirty flag, timeout, applying, refreshing and
 * notifications.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

public interface MakeupCallback {

    void setDirty(boolean dirty);

    void setTimeout(long millis);

    void showLoading3();

    void hideLoading3();

    void applyChanges();

    void refreshFace(int index);

    void onViewBound();

    void onAnimationFinished();

}
