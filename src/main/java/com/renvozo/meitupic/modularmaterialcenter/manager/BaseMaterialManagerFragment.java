/*
 * Base for the material manager's pages. It resolves a MaterialManagerCallback when attached,
 * stores the top-bar controller and an enabled flag, and declares the entity lookup and
 * data-change hooks that subclasses implement. The nested interface is how pages report title,
 * selection, count, mode and loading changes to their host.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;

import java.util.List;

/**
 * 素材管理页中碎片父类
 */
public abstract class BaseMaterialManagerFragment extends RecycleViewCacheFragment implements MaterialPageActions {
    /**
     * Assigned only by setTabController in this class; a subclass that overrides that setter
     * without calling super leaves it unset.
     */
    protected ActivityMaterialManager.TopBarController materialManager;
    protected MaterialManagerCallback callback;
    /**
     * Defaults to true. setEnabled only stores the value, and getEnabled is the only reader here.
     */
    private boolean enabled = true;

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * 启用/停用本页
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected FetcherType getFetcherType() {
        // Pages fetch from the network unless a subclass overrides this.
        return FetcherType.NET_FETCHER;
    }

    @Override
    public void setTabController(ActivityMaterialManager.TopBarController tabController) {
        this.materialManager = tabController;
    }

    /**
     * The hosting context takes precedence, and the parent fragment is used only when the context
     * does not implement the callback. When neither does, callback keeps its previous value, which
     * is null on first attach, so subclasses check it before each use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MaterialManagerCallback) {
            callback = (MaterialManagerCallback) context;
        } else {
            Fragment parent = getParentFragment();
            if (parent != null && parent instanceof MaterialManagerCallback) {
                callback = (MaterialManagerCallback) parent;
            }
        }
    }

    /**
     * 判断本页是否包含了指定的素材
     *
     * @param entity
     * @return
     */
    @Override
    abstract public boolean containsEntity(MaterialEntity entity);

    /**
     * 更新数据
     *
     * @param catalog
     */
    public abstract void onDataChanged(ModuleCatalog catalog);

    /**
     * 素材管理页的回调
     */
    public interface MaterialManagerCallback {
        /**
         * 设置标题
         *
         * @param title 标题
         */
        void setTitle(String title);

        /**
         * 进入素材中心
         */
        void onCategoryCenterClicked();

        /**
         * 素材选中变化时需要调用的接口
         *
         * @param entities 选中项
         */
        void onMaterialsSelected(List<MaterialEntity> entities);

        /**
         * 数量变化时需要调用的接口
         *
         * @param operationType 操作类型
         * @param currentNumber 当前数量
         */
        void onCountChanged(int operationType, int currentNumber);

        /**
         * 模式改变回调
         *
         * @param chooseMode 是否选择模式
         */
        void onChooseModeChanged(boolean chooseMode);

        /**
         * @return 是否正在加载数据
         */
        boolean isLoading();

        /**
         * 加载状态改变
         *
         * @param isLoading 是否正在加载
         */
        void onLoadingChanged(boolean isLoading);
    }
}
