package contract;

import android.os.Bundle;
import mvp.IMvpPresenter;

/** What the rewarded video view asks of its presenter. */
public interface RewardVideoContract extends IMvpPresenter {
    void initData(Bundle bundle);

    void showConfirmDialog();

    void showRewardDialog();

    void detach();
}
