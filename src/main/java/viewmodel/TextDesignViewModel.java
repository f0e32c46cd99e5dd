package viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The text design screen's selection: the template and the background picked (-1 for none).
 */
public class TextDesignViewModel extends ViewModel {
    private final MutableLiveData<Long> selectedTemplateId = new MutableLiveData<>();
    private final MutableLiveData<Long> selectedBackgroundId = new MutableLiveData<>();

    public MutableLiveData<Long> getSelectedTemplateId() {
        return selectedTemplateId;
    }

    public MutableLiveData<Long> getSelectedBackgroundId() {
        return selectedBackgroundId;
    }
}
