/*
 * Gives a screen access to the subscription repository: a lifecycle observer taken from it for the
 * caller to register, an integer message stream, and a release call that asks the repository to
 * consume the premium purchase. The nested factory builds only this model type and throws
 * IllegalArgumentException for any other class.
 */
package video.subscription.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionRepository;

public class SubscriptionViewModel extends ViewModel {

  private final SubscriptionRepository repository;

  public SubscriptionViewModel(SubscriptionRepository repository) {
    this.repository = repository;
  }

  public void release() {
    repository.consumePremium();
  }

  public LifecycleObserver getObserver() {
    return repository.getBillingObserver();
  }

  public LiveData<Integer> getSubscriptionState() {
    return repository.getMessageLive();
  }

  public static class ViewModelFactory implements ViewModelProvider.Factory {

    private final SubscriptionRepository repository;

    public ViewModelFactory(SubscriptionRepository repository) {
      this.repository = repository;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
      // isAssignableFrom also accepts a request for a supertype of this class, such as ViewModel
      // itself.
      if (modelClass.isAssignableFrom(SubscriptionViewModel.class)) {
        return (T) new SubscriptionViewModel(repository);
      }
      throw new IllegalArgumentException("Unknown ViewModel class");
    }
  }
}
