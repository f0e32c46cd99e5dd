/*
 * Stand-in for the app's link to the app store's billing service (no store here): it answers
 * unpaid. Every sku reads as not purchased, a billing flow buys nothing, and there are no prices;
 * only a test's own call to setPurchasedForTest marks a sku paid.
 */
package com.renvozo.toolcollection.videoeditor.subscription.billing;

import android.app.Activity;
import android.app.Application;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingDataSource implements LifecycleObserver {
    private static volatile BillingDataSource instance;

    private final Map<String, MutableLiveData<Boolean>> purchased = new HashMap<>();
    private final MutableLiveData<List<String>> newPurchases = new MutableLiveData<>();
    private final MutableLiveData<Boolean> premium = new MutableLiveData<>();

    private BillingDataSource() {
        premium.setValue(false);
    }

    public static BillingDataSource getInstance(Application application, String[] inAppSkus,
                                                String[] subscriptionSkus, String[] consumableSkus) {
        if (instance == null) {
            synchronized (BillingDataSource.class) {
                if (instance == null) {
                    instance = new BillingDataSource();
                }
            }
        }
        return instance;
    }

    /** Skus bought since the last delivery. */
    public LiveData<List<String>> getNewPurchases() {
        return newPurchases;
    }

    public LiveData<Boolean> isPurchased(String sku) {
        return state(sku);
    }

    public LiveData<Boolean> getPurchaseStateLive(String sku) {
        return state(sku);
    }

    public LiveData<Boolean> getPremiumState() {
        return premium;
    }

    /** No store: the flow ends without a purchase. */
    public void launchBillingFlow(Activity activity, String sku, String... upgradeSkus) {
    }

    public void onSubscriptionPurchased() {
        premium.postValue(true);
    }

    public void consumePurchase(String sku) {
        state(sku).postValue(false);
    }

    public LiveData<String> getSkuPrice(String sku) {
        return new MutableLiveData<>();
    }

    public LiveData<String> getSkuDescription(String sku) {
        return new MutableLiveData<>();
    }

    public LiveData<String> getSkuTitle(String sku) {
        return new MutableLiveData<>();
    }

    /** For tests only: the store reports sku as bought. */
    public void setPurchasedForTest(String sku) {
        state(sku).postValue(true);
        List<String> list = new ArrayList<>();
        list.add(sku);
        newPurchases.postValue(list);
    }

    private synchronized MutableLiveData<Boolean> state(String sku) {
        MutableLiveData<Boolean> live = purchased.get(sku);
        if (live == null) {
            live = new MutableLiveData<>();
            live.setValue(false);
            purchased.put(sku, live);
        }
        return live;
    }
}
