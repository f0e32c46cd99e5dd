package contract;

import mvp.IMvpPresenter;

/** What the open-screen view asks of its presenter. */
public interface OpenScreenPresenter extends IMvpPresenter {
    void initData();

    void clickWebpAnim();

    void onStop();

    void playEndingWebpAnimAfterDuration(int durationTime);
}
