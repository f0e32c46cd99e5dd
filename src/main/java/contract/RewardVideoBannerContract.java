/*
 * Declares what the banner shown under a rewarded video asks of its presenter: setting it up with
 * load parameters, ad data and a click action, handling clicks, and reporting when and how the
 * video ended.
 */
package contract;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.rewardvideoad.rewardvideo.mtdownload.bean.ParamBean;
import java.util.List;
import mvp.IMvpPresenter;

/** What the banner under a rewarded video asks of its presenter. */
public interface RewardVideoBannerContract extends IMvpPresenter {
    void initData(SyncLoadParams syncLoadParams, AdDataBean adDataBean, String clickAction);

    ParamBean parseParamBean(String url);

    void handleClick();

    void onVideoFinish(boolean playFinish);

    void reportPlayEnd();

    void setTrackUrls(List<String> trackUrls);
}
