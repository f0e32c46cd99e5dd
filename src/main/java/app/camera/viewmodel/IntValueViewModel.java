/*
 * Holds one observable, settable Integer LiveData, which starts with no value set.
 */
package app.camera.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class IntValueViewModel extends ViewModel {

	private MutableLiveData<Integer> valueLiveData = new MutableLiveData<>();

	public MutableLiveData<Integer> getValueLiveData() {
		return valueLiveData;
	}
}
