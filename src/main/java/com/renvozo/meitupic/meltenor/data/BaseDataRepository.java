package com.renvozo.meitupic.meltenor.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import app.data.loader.ResourceLoader;
import app.data.loader.ResourceViewModel;

/**
 * A list repository over a ResourceViewModel: the loader brings the bean B (stored copy first,
 * then the server's), a newer bean is merged with the stored one and sorted, and the data D that
 * the bean holds is handed on through getFontsLiveData.
 */
public abstract class BaseDataRepository<B, D> extends ResourceViewModel<B> {

    private LiveData<Resource<D>> dataLiveData;

    /** The loader of the bean: its request to the server. */
    protected abstract ResourceLoader buildRequest();

    /** The data that bean holds. */
    protected abstract D extractData(B bean);

    /** Merges the stored bean into the newer one, in place. */
    protected void mergeFontBeans(B original, B newBean) {
    }

    /** Puts the bean's data in order, in place. */
    protected void sortFonts(B bean) {
    }

    @Override
    protected ResourceLoader createLoader() {
        return buildRequest();
    }

    @Override
    protected void onDataUpdated(B oldBean, B newBean) {
        if (oldBean != null && newBean != null) {
            mergeFontBeans(oldBean, newBean);
        }
    }

    @Override
    protected void onDataLoaded(B bean) {
        if (bean != null) {
            sortFonts(bean);
        }
    }

    public void loadFonts() {
        load();
    }

    /** The loaded data, with the status, message and flag of each load. */
    public LiveData<Resource<D>> getFontsLiveData() {
        if (dataLiveData == null) {
            dataLiveData = Transformations.map(getLiveData(), resource -> new Resource<>(resource.status,
                    resource.data == null ? null : extractData(resource.data), resource.message, resource.extra));
        }
        return dataLiveData;
    }
}
