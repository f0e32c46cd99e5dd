/*
 * Builds the subscription objects once per process and gives static access to them. getInstance
 * creates the singleton, whose AppContainer wires VipStateModel, BillingDataSource and
 * SubscriptionRepository in that order and publishes them in static fields. isVip reads those
 * statics, so getInstance must have run first.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;
import com.renvozo.toolcollection.videoeditor.subscription.db.VipStateModel;

public class SubscriptionManager {
    /**
     * volatile so the double-checked lock in getInstance never hands another thread a partly built
     * instance.
     */
    private static volatile SubscriptionManager INSTANCE;
    public static AppContainer appContainer;

    private SubscriptionManager(Application application) {
        // Only the first getInstance call builds the container; the Application passed to later
        // calls is ignored.
        appContainer = new AppContainer(application);
    }

    /** 實例化單例類 */
    public static SubscriptionManager getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (SubscriptionManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SubscriptionManager(application);
                }
            }
        }
        return INSTANCE;
    }

    /** 判斷是否是 VIP */
    public static boolean isVip() {
        LiveData<Integer> vipStateLive = AppContainer.vipStateModel.getVipStateLive();
        if (vipStateLive == null) {
            return false;
        }
        int state = vipStateLive.getValue();
        // 1 and 2 are the month and year states that buildVipState in SubscriptionRepository
        // produces; 0 means not VIP.
        return state == 1 || state == 2; // 如果數據有變化，注意修改這裡
    }

    public static class AppContainer {
        public static VipStateModel vipStateModel;

        final Application application;
        final BillingDataSource billingDataSource;
        public final SubscriptionRepository repository;

        public AppContainer(Application application) {
            this.application = application;

            vipStateModel = new VipStateModel(application);
            // The repository's three sku lists go to the billing source, and both the billing
            // source and vipStateModel must exist before the repository is built.
            this.billingDataSource = BillingDataSource.getInstance(
                    application, SubscriptionRepository.inAppSkus, SubscriptionRepository.subscriptionSkus,
                    SubscriptionRepository.consumableSkus);
            this.repository = new SubscriptionRepository(billingDataSource, vipStateModel);

        }
    }
}
