/*
 * Base view model that reads its data type from the subclass's generic argument and lazily creates
 * a loader via createLoader on first load. The loader posts Resource states to the LiveData here
 * and calls back onDataLoaded and onDataUpdated.
 */
package app.data.loader;

import androidx.annotation.MainThread;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.renvozo.meitupic.meltenor.data.Resource;

import java.lang.reflect.ParameterizedType;

public abstract class ResourceViewModel<T> extends ViewModel {

    private ResourceLoader loader;

    private Class<T> dataClass;

    private MutableLiveData<Resource<T>> liveData;

    @SuppressWarnings("unchecked")
    public ResourceViewModel() {
        // Needs the concrete class to extend ResourceViewModel directly with a concrete type
        // argument.
        dataClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    @MainThread
    public void load() {
        if (loader == null) {
            loader = createLoader();
        }

        loader.load(this, dataClass);
    }

    protected abstract void onDataLoaded(T data);

    protected void onDataUpdated(T oldT, T newT) {

    }

    protected abstract ResourceLoader createLoader();

    /**
     * Synchronized so the background loader and the main thread share one lazily created instance.
     */
    public synchronized MutableLiveData<Resource<T>> getLiveData() {
        if (liveData == null) {
            liveData = new MutableLiveData<>();
        }

        return liveData;
    }
}
