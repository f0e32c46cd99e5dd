package com.renvozo.business.ads.core.view;

/** A view that follows the window and page life of the ad layout that holds it (the skip countdown). */
public interface WindowAttachPresenter {
    void setCountDownCallback(CountDownCallback callback);

    void onAttach();

    void onDetach();

    void onStart();

    void onResume();

    void onStop();
}
