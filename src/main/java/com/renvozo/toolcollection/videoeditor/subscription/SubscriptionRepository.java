/*
 * Sits between BillingDataSource and the subscription UI. Newly purchased skus from billing and
 * ids sent through postMessage both end up in messageState as string resource ids for the UI.
 * buildVipState combines the month and year purchase states into 0, 1 or 2 and writes the result
 * back into VipStateModel. purchase starts the billing flow, passing the other subscription plan
 * as the old sku.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.renvozo.toolcollection.videoeditor.subscription.billing.BillingDataSource;
import com.renvozo.toolcollection.videoeditor.subscription.db.VipStateModel;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * 訂閱相關的業務管理類
 * 1.購買的方法：purchase()
 * 2.顯示用戶購買狀態：showVipMessageOnce()
 */
public class SubscriptionRepository {
    /**
     * Log tag used by forwardPurchase.
     */
    static final String TAG = "Subscription:" + SubscriptionRepository.class.getSimpleName();

    /** 這裡區分了三類不同的物品 */
    static final String[] inAppSkus = {};
    /**
     * These two ids are the ones handlePurchases, purchase and buildVipState switch on;
     * AppContainer passes them to BillingDataSource.
     */
    static final String[] subscriptionSkus = {
            "test_month_premium",
            "test_yearly_premium"
    };
    static final String[] consumableSkus = {};


    final BillingDataSource billing;
    final VipStateModel vipState;

    /**
     * Receives ids from postMessage; it is a source of messageState, which copies each value
     * across.
     */
    final MediatorLiveData<Integer> toastMessage;
    /**
     * The single stream the UI reads through getMessageLive; created at declaration, so it exists
     * before setupSources runs.
     */
    final MediatorLiveData<Integer> messageState = new MediatorLiveData<>();
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** 構造函數傳入 BillingDataSource 和 VipStateModel */
    public SubscriptionRepository(BillingDataSource billing, VipStateModel vipState) {
        this.billing = billing;
        this.vipState = vipState;
        // Must be created before setupSources, which registers it as a source of messageState.
        toastMessage = new MediatorLiveData<>();
        setupSources();
    }

    /**
     * Posts a message resource id to the message LiveData.
     */
    final public void postMessage(int message) {
        // postValue can be called from any thread; the value is set later on the main thread, and
        // if several are posted first only the last arrives.
        toastMessage.postValue(message);
    }

    /**
     * 這個方法只是將 toastMessage 和 billing.getNewPurchases() 添加對應的監聽以及相應的處理邏輯
     * 這是一個初始化方法，在構造函數中調用，用來設置對應的初始state
     */
    void setupSources() {
        LiveData<List<String>> purchases = billing.getNewPurchases();

        // Sources only deliver while messageState has an active observer, so messages pass through
        // only while the UI observes getMessageLive.
        messageState.addSource(toastMessage, messageState::setValue);
        messageState.addSource(
                purchases,
                purchaseList -> handlePurchases(purchaseList));
    }

    /** Process purchases. */
    private void handlePurchases(List<String> purchases) {
        // Each recognised sku sets one message id; unknown skus are skipped, and an empty list
        // sets nothing.
        for (String sku : purchases) {
            switch (sku) {
                case "premium1":
                    messageState.setValue(R.string.message_premium);
                    break;

                case "test_month_premium":
                case "test_yearly_premium":
                    // VIP 會員分為 : [ 月會員、年會員]
                    billing.onSubscriptionPurchased();
                    messageState.setValue(R.string.message_subscribed);
                    break;

                case "test_forever_premium":
                    messageState.setValue(R.string.message_more_gas_acquired);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 購買的核心方法
     * 1. 可以通過訂閱的方式來購買，類型有：[月會員、年會員]
     * 2. 可以通過一次性購買的方式來購買，類型有：[ ]
     */
    public void purchase(Activity activity, String sku) {
        // Example: purchase(activity, "test_month_premium") calls launchBillingFlow(activity,
        // "test_month_premium", "test_yearly_premium"); any other sku keeps oldSku null and uses
        // the two-argument flow.
        String oldSku = null;

        switch (sku) {
            case "test_month_premium":
                // A subscription purchase passes the other subscription plan as the old sku.
                oldSku = "test_yearly_premium";
                break;
            case "test_yearly_premium":
                oldSku = "test_month_premium";
                break;
        }
        if (oldSku != null) {
            billing.launchBillingFlow(activity, sku, oldSku);
        } else {
            billing.launchBillingFlow(activity, sku);
        }
    }

    /** Returns the purchase state of the sku. */
    public LiveData<Boolean> getPurchaseState(String sku) {
        // Only "test_forever_premium" gets a merged LiveData; every other sku returns billing's
        // isPurchased directly.
        switch (sku) {
            case "test_forever_premium":
                MediatorLiveData<Boolean> canPerformAction = new MediatorLiveData<>();
                LiveData<Integer> vipState = buildVipState();
                LiveData<Boolean> skuPurchased = billing.isPurchased(sku);

                // A change from either source re-forwards the sku's current purchase flag;
                // observing vipState also keeps buildVipState's sources active.
                canPerformAction.addSource(vipState, state -> forwardVipState(canPerformAction, skuPurchased, state));
                canPerformAction.addSource(skuPurchased, purchased -> forwardPurchaseState(canPerformAction, skuPurchased, purchased));

                return canPerformAction;
            default:
                break;
        }
        return billing.isPurchased(sku);
    }

    private void forwardVipState(MediatorLiveData<Boolean> canPerformAction, LiveData<Boolean> skuPurchased, Integer vipState) {
        forwardPurchase(canPerformAction, skuPurchased);
    }

    private void forwardPurchaseState(MediatorLiveData<Boolean> canPerformAction, LiveData<Boolean> skuPurchased, Boolean b1) {
        forwardPurchase(canPerformAction, skuPurchased);
    }

    private void forwardPurchase(MediatorLiveData<Boolean> canPerformAction, LiveData<Boolean> skuPurchased) {
        // Nothing is forwarded until billing has reported a value for the sku.
        if (skuPurchased.getValue() == null) {
            return;
        }
        Log.d(TAG, "GetPurchase: " + skuPurchased.getValue() + " GasTankLevel: ");

        canPerformAction.setValue(skuPurchased.getValue());
    }

    /** Consumes the "premium1" purchase. */
    public final void consumePremium() {
        billing.consumePurchase("premium1");
    }

    /** Posts a message for the current vip state once. */
    public void showVipMessageOnce() {
        // A fresh merged state is built for this call; observeForever keeps it active with no
        // lifecycle owner until the first non-null value.
        LiveData<Integer> vipState = buildVipState();
        vipState.observeForever(new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (integer == null) {
                    return;
                }
                // Maps 0, 1 and 2 to the not-VIP, month and year messages; any other value falls
                // back to message_you_drove.
                switch (integer) {
                    case 0:
                        postMessage(R.string.message_vip_no);
                        break;
                    case 1:
                        postMessage(R.string.message_month);
                        break;
                    case 2:
                        postMessage(R.string.message_year);
                        break;
                    default:
                        postMessage(R.string.message_you_drove);
                        break;
                }
                // 這個監聽只需要監聽一次，不需要長時間的監聽，所以在回調後移除監聽
                vipState.removeObserver(this);
            }
        });
    }

    public final LiveData<Boolean> getPremiumState() {
        return billing.getPremiumState();
    }

    public final LiveData<Integer> getMessageLive() {
        return messageState;
    }

    public final LiveData<String> getPriceLive(String sku) {
        return billing.getSkuPrice(sku);
    }

    public final LiveData<String> getDescriptionLive(String sku) {
        return billing.getSkuDescription(sku);
    }

    public final LiveData<String> getTitleLive(String sku) {
        return billing.getSkuTitle(sku);
    }

    /**
     * 合併已保存的 VIP 狀態與月、年訂閱的購買狀態:
     *      0 = 非 VIP 會員, 1 = 月會員, 2 = 年會員
     */
    public LiveData<Integer> buildVipState() {
        // Each call builds a new mediator, so separate callers get independent LiveData over the
        // same sources.
        MediatorLiveData<Integer> canPlay = new MediatorLiveData<>();

        LiveData<Integer> vipState = this.vipState.getVipStateLive();
        LiveData<Boolean> purchaseStateMonth = getPurchasedLive("test_month_premium");
        LiveData<Boolean> purchaseStateYear = getPurchasedLive("test_yearly_premium");

        // A change from any of the three sources re-runs the same calculation on the current month
        // and year values.
        canPlay.addSource(vipState, state -> updateVipFromState(canPlay, purchaseStateMonth, purchaseStateYear, state));
        canPlay.addSource(purchaseStateMonth, b -> updateVipFromMonth(canPlay, purchaseStateMonth, purchaseStateYear, b));
        canPlay.addSource(purchaseStateYear, b -> updateVipFromYear(canPlay, purchaseStateMonth, purchaseStateYear, b));
        return canPlay;
    }

    private void updateVipFromState(MediatorLiveData<Integer> merger, LiveData<Boolean> purchaseStateMonth, LiveData<Boolean> purchaseStateYear, Integer state) {
        updateVipState(merger, purchaseStateMonth, purchaseStateYear);
    }

    private void updateVipFromMonth(MediatorLiveData<Integer> merger, LiveData<Boolean> purchaseStateMonth, LiveData<Boolean> purchaseStateYear, Boolean b) {
        updateVipState(merger, purchaseStateMonth, purchaseStateYear);
    }

    private void updateVipFromYear(MediatorLiveData<Integer> merger, LiveData<Boolean> purchaseStateMonth, LiveData<Boolean> purchaseStateYear, Boolean b) {
        updateVipState(merger, purchaseStateMonth, purchaseStateYear);
    }

    private void updateVipState(MediatorLiveData<Integer> merger, LiveData<Boolean> purchaseStateMonth, LiveData<Boolean> purchaseStateYear) {
        Boolean month = purchaseStateMonth.getValue();
        Boolean year = purchaseStateYear.getValue();

        // Nothing is emitted or saved until billing has reported both plans.
        if (month == null || year == null) { return;}
        // Month takes precedence: month true and year true gives 1, month false and year true
        // gives 2, both false gives 0. Each branch also saves the state into VipStateModel.
        if (month) { // 只要有一個狀態為 true，就可以判定為 vip
            vipState.setVipStateMonth();
            merger.setValue(1);
        } else if (year) {
            vipState.setVipStateYear();
            merger.setValue(2);
        } else {
            vipState.setVipStateNoVip();
            merger.setValue(0); // 這裡表示你不是 VIP
        }
    }

    /**
     * Returns the purchase state LiveData of the sku.
     */
    public LiveData<Boolean> getPurchasedLive(String sku) {
        // Same LiveData billing gives for the sku; buildVipState uses it for the two subscription
        // plans.
        return billing.getPurchaseStateLive(sku);
    }

    /** Getter method to make connections to lifecycle. */
    public final LifecycleObserver getBillingObserver() {
        // The BillingDataSource itself is returned as the observer to attach to a lifecycle.
        return billing;
    }
}
