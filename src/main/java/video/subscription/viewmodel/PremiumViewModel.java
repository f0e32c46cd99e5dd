/*
 * Exposes the subscription repository's state to the UI as LiveData and is built through its
 * nested factory, which passes the same repository into each model it creates. The count stream
 * comes from buildVipState, and getHasSubscription maps it to true when the count is above zero.
 * isPremium asks for the purchase state of one fixed product id.
 */
package video.subscription.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionRepository;

public class PremiumViewModel extends ViewModel {

  private final SubscriptionRepository repository;

  public PremiumViewModel(@NonNull SubscriptionRepository repository) {
    this.repository = repository;
  }

  private static Boolean isPositive(Integer integer) {
    return integer > 0;
  }

  public LiveData<Boolean> getHasSubscription() {
    // Each call wraps a fresh getCount result in a new mapped LiveData. Callers should keep and
    // observe one returned instance rather than calling this repeatedly.
    return Transformations.map(getCount(), integer -> isPositive(integer));
  }

  public void refresh() {
    repository.showVipMessageOnce();
  }

  public LiveData<Integer> getCount() {
    return repository.buildVipState();
  }

  public LiveData<Boolean> isPremium() {
    return repository.getPurchasedLive("premium1");
  }

  public static class ViewModelFactory implements ViewModelProvider.Factory {

    private final SubscriptionRepository repository;

    public ViewModelFactory(SubscriptionRepository repository) {
      this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
      if (modelClass.isAssignableFrom(PremiumViewModel.class)) {
        return (T) new PremiumViewModel(repository);
      }
      throw new IllegalArgumentException("Unknown ViewModel class");
    }
  }
}
