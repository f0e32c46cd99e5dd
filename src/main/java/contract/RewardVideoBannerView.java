package contract;

import mvpview.IMvpView;

/** What the banner presenter asks of the banner view under a rewarded video. */
public interface RewardVideoBannerView extends IMvpView<RewardVideoBannerContract> {
    boolean isVideoFinished();
}
