/*
 * Declares what a material list page in the selector must handle: a host gives it a listener and
 * the loaded catalog, then calls it back for empty loads, refresh, first display, hiding,
 * selection changes and download status updates. Only the enabled flag and the empty onPageHidden
 * have behavior here; subclasses implement every other callback.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;

/**
 * 为素材选择器中的素材列表提供操作接口
 *
 */
public abstract class BaseMaterialFragment extends RecycleViewCacheFragment {
    /**
     * Starts true; only the getter and setter below read or change it.
     */
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public abstract void setListener4(MaterialTabPagerAdapter listener);
    //加载列表成功,会将数据填充到baseMaterialFragment
    public abstract void bindItem(ModuleCatalog categories);

    public abstract void onLoadEmpty();

    public abstract void onRefresh();

    public void onPageHidden() {
    }

    public abstract void onFirstShow(); //fragment首次可见回调

    public abstract void onMaterialsSelected(ActivityMaterialsView.RightNaviController selection);

    public abstract void onEventPageDownloadStatusChanged(@NonNull MaterialDownloadManager.CollectionCompleteEvent event);

    public abstract void onEventMaterialEntityDownloadStatusChanged(@NonNull MaterialEntity entity);
}
