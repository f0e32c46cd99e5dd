package contract;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import mvpview.IMvpView;

/** What the rewarded video presenter asks of its view. */
public interface RewardVideoView extends IMvpView<RewardVideoContract> {
    void showAd(SyncLoadParams syncLoadParams, AdDataBean adDataBean);

    boolean isSoundEnabled();

    void onEarphoneUnplugged();

    void finishView();

    void dismissView();
}
