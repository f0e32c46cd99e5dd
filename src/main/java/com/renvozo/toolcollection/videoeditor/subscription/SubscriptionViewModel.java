/*
 * Gives the subscription UI purchase actions and state by forwarding to SubscriptionRepository.
 * The nested factory is how a ViewModelProvider gets an instance that holds that repository.
 * PlanDetails bundles the title, price and description LiveData of one sku with its icon.
 */
package com.renvozo.toolcollection.videoeditor.subscription;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.HashMap;
import java.util.Map;

/** 訂閱界面的 ViewModel */
public class SubscriptionViewModel extends ViewModel {
    private final SubscriptionRepository repository;

    /** Map of skus to their corresponding icons resource. */
    private static final Map<String, Integer> planIcons = new HashMap<>();

    static {
        planIcons.put("test_forever_premium", R.drawable.buy_gas);
        planIcons.put("premium1", R.drawable.upgrade_app);
        planIcons.put("test_month_premium", R.drawable.get_infinite_gas);
        planIcons.put("test_yearly_premium", R.drawable.get_infinite_gas);
    }

    /** SubscriptionViewModel 的工廠類 */
    public static class SubscriptionViewModelFactory implements ViewModelProvider.Factory {
        private final SubscriptionRepository repository;

        public SubscriptionViewModelFactory(SubscriptionRepository repository) {
            this.repository = repository;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // isAssignableFrom also accepts supertypes such as ViewModel.class; any other class
            // gets the exception below.
            if (modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
                return (T) new SubscriptionViewModel(repository);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

    /** 構造方法 */
    public SubscriptionViewModel(@NonNull SubscriptionRepository repository) {
        this.repository = repository;
    }

    /** Launches the purchase flow for the given sku. */
    public void purchase(Activity activity, String skuId) {
        repository.purchase(activity, skuId);
    }

    public LiveData<Boolean> isPurchased(String sku) {
        // For "test_forever_premium" this is the repository's merged LiveData; for other skus it
        // is billing's state directly.
        return this.repository.getPurchaseState(sku);
    }

    public LiveData<Boolean> getSubscriptionState() {
        return this.repository.getPremiumState();
    }

    /** Builds the display details (title, price, description, icon) of the given sku. */
    public PlanDetails getPlanDetails(String sku) {
        // A new PlanDetails each call, its LiveData fields fetched from the repository at
        // construction.
        return new PlanDetails(sku, this.repository);
    }

    /** Detailed information about the  skus. */
    public static class PlanDetails {
        @NonNull
        public final String sku;
        public final LiveData<String> title;
        public final LiveData<String> price;
        public final LiveData<String> description;
        public final int iconRes;

        PlanDetails(@NonNull String sku, SubscriptionRepository repository) {
            this.sku = sku;
            this.title = repository.getTitleLive(sku);
            this.price = repository.getPriceLive(sku);
            this.description = repository.getDescriptionLive(sku);
            // The icon is looked up by sku in planIcons, which has entries for four skus.
            this.iconRes = planIcons.get(sku);
        }
    }

    public LiveData<Boolean> isSkuAvailable(String sku) {
        // Returns the repository's purchase-state LiveData for the sku, the same stream
        // buildVipState reads.
        return this.repository.getPurchasedLive(sku);
    }
}
