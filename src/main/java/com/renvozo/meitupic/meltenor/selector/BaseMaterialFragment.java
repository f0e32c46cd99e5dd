/*
 * Runs the material selector panel for one sub module. In onCreate it reads the sub module, the
 * initial or saved selection and the panel flags from its arguments. In onViewCreated it wires a
 * click listener, a MaterialDownloadController, limit tips and a SubModuleDataManager, which then
 * calls back into this fragment. Most data callbacks go straight to the MaterialSelectorBase from
 * instantiateMaterialSelector, which keeps the selected sub category and material ids. Item clicks
 * go through the inner IdClickListener or ClickListener: they sort the item by adapter view type,
 * hold back online materials that aren't downloaded, and then select through the selector. New and
 * used material ids are written back through MaterialDataControl on BackgroundExecutor threads,
 * with a final flush when the fragment detaches.
 */
package com.renvozo.meitupic.meltenor.selector;

import androidx.fragment.app.FragmentActivity;
import am.MaterialSelectionCallback;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import utils.ToastUtils;

import bm.MaterialClickListener;
import bm.MaterialDataListener;
import bm.MaterialDownloadListener;
import bm.MaterialEventCallback;

import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.account.AccountEvent;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import app.material.dialog.UpdateVersionDialogManager;

import app.material.scroll.MaterialScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import app.material.unlock.MaterialAdsDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.material.MaterialDataControl;
import app.material.MaterialDataManager;

import app.material.observer.PrefOption;

import display.DensityUtils;

import frame.GlideRequestsFactory;
import frame.ImageRequest;

import utils.NetworkUtils;

import app.async.BackgroundExecutor;

import app.material.login.MaterialLoginDialog;

public abstract class BaseMaterialFragment extends Fragment implements MaterialDataManager.MaterialDataCallback, MaterialSelectionCallback, MaterialDataListener, MaterialDownloadListener, MaterialEventCallback, MaterialDownloadController.DownloadResultListener {
    //消息what标记
    public static final int UI_MESSAGE_WHAT = AbsUIController.allocateUniqueMessageWhat();

    /**
     * Stays null until onViewCreated runs with a sub module. The click handlers check it for null
     * before starting a download.
     */
    protected MaterialDownloadController downloadController;//下载控制器
    /**
     * Filled by readSubModuleArgs, or lazily by getMaterialSelector, from the
     * "long_arg_key_involved_sub_module" argument; only ids above zero are looked up.
     */
    @Nullable protected SubModule subModule;//所属模块
    /**
     * One entry per id in the "long_arg_key_exclusive_sub_modules" argument, in the same order.
     * Passed with subModule to AbsRedirectModuleActivity.matchesModules to decide whether a
     * redirect owns the initial selection.
     */
    @Nullable protected SubModule[] exclusiveSubModules; //排它模块列表

    /**
     * Gives the tab offset in onDataLoaded and collects the new and used ids that
     * flushMaterialStates writes back.
     */
    protected MaterialScrollListener scrollListener = new MaterialScrollListener();
    /**
     * Filled only when this fragment implements PrefOption.OptionListener. Being a set, an option
     * added twice is stored once, and onDestroy removes this listener from each stored option.
     */
    protected final Set<PrefOption> prefOptions = new HashSet<>();
    /**
     * Posts scrollRunnable in schedulePendingRunnable; onPause removes those posts again.
     */
    private Handler mainHandler = new Handler();
    /**
     * Becomes true once the selected material counts as applied. While auto apply is on and this
     * is false, each data change retries the apply in onMaterialDataChanged.
     */
    private boolean applied = false;

    /**
     * Read in onViewCreated, so a subclass must clear it before then to skip the material list
     * scroll listener.
     */
    protected boolean scrollListenerEnabled = true; //默认添加滚动监听器
    /**
     * Read in onDetach; when false, the new and used ids gathered by scrollListener are not
     * written back.
     */
    protected boolean syncOnDetach = true; //默认在Detach的时候同步新素材状态

    /**
     * Only setRedirectPending sets it, and nothing in this class sets it back to false. While it
     * is set, reportNewMaterials marks the selected sub category's new materials as seen.
     */
    private boolean mRedirectPending;
    /**
     * Set by subclasses through setScrollRunnable. Posted twice on every onResume and removed on
     * onPause.
     */
    private Runnable scrollRunnable;

    /**
     * Holds the recycler views, the quick scroll button and the flags copied from the arguments.
     * Subclasses must set materialRecycler and categoryRecycler before onViewCreated when the
     * related "has ... ui" arguments are true.
     */
    @NonNull public final SelectorPanelAnimator panelAnimator = new SelectorPanelAnimator();

    /**
     * Created at most once, by restoreSelection during onCreate or lazily by getMaterialSelector,
     * whichever runs first.
     */
    private MaterialSelectorBase materialSelector; //素材选择器
    /**
     * Created in onViewCreated only when a sub module is set. Until then applySelectedMaterial
     * does nothing.
     */
    private MaterialClickListener clickListener;
    /**
     * Set in onCreate from createMaterialActions, so getMaterialActions returns null before that.
     */
    private MaterialActionListener materialActions;
    /**
     * Created lazily by getCategoryActions or in onViewCreated. The click handlers also read the
     * field directly in places.
     */
    private CategoryActionListener categoryActions;
    /**
     * Taken from SubModuleDataManager.getInstance with the sub module and panelAnimator.panelKey
     * in onViewCreated; this fragment is added and removed as its listener.
     */
    private SubModuleDataManager dataManager;
    /**
     * Built lazily, with the activity of the moment, by getUpdateDialogManager or by either click
     * handler when a material fails UpdateVersionDialogManager.checkVersionRange.
     */
    private UpdateVersionDialogManager updateDialogManager;

    /**
     * Created in onViewCreated. Every tip path checks it for null first, so no tips show before
     * the view exists or without a sub module.
     */
    private LimitTipsHelper limitTips;

    /**
     * Synchronized because flushMaterialStates fills and reads it on a BackgroundExecutor thread.
     */
    private List<Long> newMaterialIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Same threading as newMaterialIds. Holds the ids of used materials that flushMaterialStates
     * passes to markMaterialsUsed.
     */
    private List<Long> usedMaterialIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * One-way switch: after this call reportNewMaterials takes effect.
     */
    public void setRedirectPending() {
        mRedirectPending = true;
    }

    /**
     * Drops the action without running it when getActivitySafe returns null, that is, when the
     * activity is gone, finishing or destroyed.
     */
    @Override
    public void runOnUiThread(@NonNull Runnable action) {
        Activity activity = getActivitySafe();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /*将当前子分类中的新素材标记为已读*/
    protected void reportNewMaterials() {
        // Does nothing unless a redirect is pending and a sub category is selected. For materials
        // 5 (new), 6 (not new) and 7 (new), the ids [5, 7] are collected and marked not new on a
        // background thread.
        if (mRedirectPending && materialSelector.getSelectedSubCategory() != null) {
            List<MaterialEntity> materialEntityList = materialSelector.getSelectedSubCategory().getMaterials();
            if (materialEntityList != null) {
                List<Long> idList = new ArrayList<>();
                for (MaterialEntity materialEntity : materialEntityList) {
                    if (materialEntity.isMelteNorNew()) {
                        idList.add(materialEntity.getMaterialId());
                    }
                }
                // A sub category with no new materials starts no background task.
                if (idList.size() > 0) {
                    BackgroundExecutor.execute(() -> markNewMaterialsSeen(idList));
                }
            }
        }
    }

    /*素材标为已读*/
    private static void markNewMaterialsSeen(List<Long> materialIds) {
        // Runs on a BackgroundExecutor thread and receives a list built only for this call.
        MaterialDataControl.markMaterialsNotNewByList(materialIds);
    }

    /**
     * 添加选项并注册监听
     */
    public BaseMaterialFragment addOption(PrefOption option) {
        // A null option, or a fragment that doesn't implement OptionListener, is ignored. Returns
        // this either way, so calls can be chained.
        if (option != null && this instanceof PrefOption.OptionListener) {
            option.addListener((PrefOption.OptionListener) this);
            prefOptions.add(option);
        }
        return this;
    }

    /**
     * Only a material whose type is 2 triggers a limit tip. The field is copied to a local so the
     * null check and the call see the same helper.
     */
    @Override
    public void onMaterialResult(@NonNull MaterialEntity materialEntity) {
        if (materialEntity.getMaterialType() == 2) {
            //限制说明
            LimitTipsHelper limitTips = this.limitTips;
            if (limitTips != null) {
                limitTips.showMaterialTip(getActivitySafe(), materialEntity);
            }
        }
    }

    /**
     * Called by subclasses when a sub category is picked. Nothing happens before onViewCreated has
     * created limitTips, or for a null sub category.
     */
    protected void onSubCategoryClick(SubCategoryEntity selectedSubCategory) {
        if (limitTips == null || selectedSubCategory == null) {
            return;
        }
        //限制说明
        limitTips.showSubCategoryTip(getActivity(), selectedSubCategory);
    }

    /**
     * Subclasses whose selector asks for a grouped adapter must override this; the default throws
     * on every call.
     */
    @Nullable
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> visibleSubCategories, int visibleCount) {
        throw new IllegalStateException("You are trying to use a null material adapter. Do you forget to override instantiateMaterialAdapter ?");
    }

    /** No sub category list of its own: the selector then shows an empty list adapter. */
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int start) {
        return null;
    }

    /** No adapter for one sub category's materials: the selector then shows an empty one. */
    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int start) {
        return null;
    }

    /**
     * 开启静默下载
     *
     * @param is
     */
    public void setAutoDownload(boolean is) {
        // Ignored before a selector exists. onDestroy turns silent download off through this
        // method.
        if (materialSelector != null) {
            materialSelector.setAutoDownloadSelect(is);
        }
    }

    @Override
    @CallSuper
    public void onLoadError(int errCode) {
        materialSelector.onLoadError(errCode);
    }

    /**
     * Posts the same runnable twice, so it runs at 1000 ms and again at 2500 ms after each
     * onResume. Both posts are dropped together by removeCallbacks in onPause.
     */
    public void schedulePendingRunnable() {
        if (scrollRunnable != null) {
            mainHandler.postDelayed(scrollRunnable, 1000L);
            mainHandler.postDelayed(scrollRunnable, 2500L);
        }
    }

    /**
     * Only stores the runnable; it first runs on the next schedulePendingRunnable or onResume.
     */
    protected void setScrollRunnable(Runnable scrollRunnable) {
        this.scrollRunnable = scrollRunnable;
    }

    /**
     * Handles a material of type 1 and one of type 0 differently. Type 1 is recorded as used only
     * when it is new and isFocus is false. Type 0 with either flag clears MelteNorNew and marks it
     * not new in storage, records a use if isNew, and always sets hasUsed. The in-memory flags
     * change on the calling thread before the background writes run.
     */
    public void handleMaterialUsage(MaterialEntity materialEntity, boolean isFocus) {
        if (!isFocus && 1 == materialEntity.getMaterialType() && materialEntity.isNew()) {
            //使用了之前标记为新的素材
            materialEntity.setHasUsed(true);
            BackgroundExecutor.execute(() -> markMaterialUsed(materialEntity));
        }

        // Example: a type 0 material with isMelteNorNew true and isNew true gets both background
        // writes, markMaterialsNotNew and markMaterialUsed.
        if (0 == materialEntity.getMaterialType() && (materialEntity.isMelteNorNew() || materialEntity.isNew())) {
            if (materialEntity.isMelteNorNew()) {
                //使用了之前标记为新的素材
                materialEntity.setMelteNorNew(false);
                BackgroundExecutor.execute(() -> markMaterialNotNew(materialEntity));
            }

            if (materialEntity.isNew()) {
                BackgroundExecutor.execute(() -> markMaterialUsedAgain(materialEntity));
            }

            materialEntity.setHasUsed(true);
        }
    }

    /**
     * Each of these three static helpers wraps one MaterialDataControl call for a lambda posted to
     * BackgroundExecutor. markMaterialUsed and markMaterialUsedAgain make the same call.
     */
    private static void markMaterialUsed(MaterialEntity materialEntity) {
        MaterialDataControl.markMaterialUsed(materialEntity.getMaterialId());
    }

    private static void markMaterialNotNew(MaterialEntity materialEntity) {
        MaterialDataControl.markMaterialsNotNew((materialEntity.getMaterialId()));
    }

    private static void markMaterialUsedAgain(MaterialEntity materialEntity) {
        MaterialDataControl.markMaterialUsed((materialEntity.getMaterialId()));
    }

    /**
     * Like the insert, remove and new-count callbacks below, this only forwards to the selector
     * with its arguments unchanged.
     */
    @CallSuper
    @Override
    public void onSingleMaterialRefreshed(long subCategoryId, int start, int position, @NonNull MaterialEntity sourceMaterial) {
        materialSelector.onSingleMaterialRefreshed(subCategoryId, start, position, sourceMaterial);
    }

    @Override
    @CallSuper
    public void onMaterialInserted(long subCategoryId, int visibleStart, int visibleIndex, @NonNull MaterialEntity materialEntity) {
        materialSelector.onMaterialInserted(subCategoryId, visibleStart, visibleIndex, materialEntity);
    }

    @Override
    @CallSuper
    public void onMaterialRemoved(long subCategoryId, int visibleStart, int visibleIndex, @NonNull MaterialEntity sourceMaterial) {
        materialSelector.onMaterialRemoved(subCategoryId, visibleStart, visibleIndex, sourceMaterial);
    }


    @Override
    @CallSuper
    public void onNewCountChanged(Category category, int count) {
        materialSelector.onNewCountChanged(category, count);
    }

    @Override
    public void onSubCategoryNewStateChanged(long categoryId, long subCategoryId, int position, SubCategoryEntity subCategory) {
        materialSelector.onSubCategoryNewStateChanged(categoryId, subCategoryId, position, subCategory);
    }

    @Override
    public boolean isLoadingBlocked(boolean isLoading) {
        return materialSelector.isLoadingBlocked(isLoading);
    }

    @Override
    public void onSubCategoryUpdated(long rootCategoryId, long currentSubCategoryId, int index, SubCategoryEntity updatedCategory) {
        materialSelector.onSubCategoryUpdated(rootCategoryId, currentSubCategoryId, index, updatedCategory);
    }

    @Override
    public void onSubCategoryInserted(long rootCategoryId, long currentSubCategoryId, int index, SubCategoryEntity insertedCategory) {
        materialSelector.onSubCategoryInserted(rootCategoryId, currentSubCategoryId, index, insertedCategory);
    }

    @Override
    @CallSuper
    public void onSubCategoryRemoved(long rootCategoryId, long currentSubCategoryId, int index, SubCategoryEntity removedCategory) {
        materialSelector.onSubCategoryRemoved(rootCategoryId, currentSubCategoryId, index, removedCategory);
    }

    @CallSuper
    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> existingSubCategories) {
    }

    @Override
    public void onSubCategoryChanged(@NonNull SubCategoryEntity subCategory) {
    }

    @Override
    public void onMaterialCollectionChanged(@NonNull MaterialCollectionFacade facade) {
    }

    /**
     * Applies whatever the selector has selected, which may be null. Does nothing until
     * onViewCreated has created clickListener.
     */
    public void applySelectedMaterial() {
        if (clickListener != null) {
            PugLog.recordLevel1("---mtmu---", "MTMaterialBaseFragment#applySelectedMaterial#applyMaterial");
            clickListener.applyMaterial(materialSelector.getSelectedMaterial());
        }
    }

    /**
     * No progress bar and no radius, so loadThumbnail applies no corner transform.
     */
    public void displayThumbnail(@NonNull ImageView imageView, @NonNull MaterialEntity model, @Nullable Drawable error) {
        displayThumbnailWithBar(imageView, model, error, null);
    }

    /**
     * A radius of 0 makes loadThumbnail skip the CenterCrop and RoundedCorners transform.
     */
    public void displayThumbnailWithBar(@NonNull ImageView imageView, @NonNull MaterialEntity model, @Nullable Drawable error, @Nullable ProgressBar progressBar) {
        loadThumbnail(imageView, model, error, progressBar, 0.0f);
    }

    /**
     * The radius is in dp; loadThumbnail converts it to pixels.
     */
    public void displayThumbnailWithRadius(@NonNull ImageView imageView, @NonNull MaterialEntity model, @Nullable Drawable error, float radius) {
        loadThumbnail(imageView, model, error, null, radius);
    }

    /**
     * Returns early when the fragment isn't added, because each branch needs getContext. There are
     * three sources: a text material's local thumbnailPath, an online preview URL with a
     * placeholder and progress listener, or an asset thumbnail with the asset prefix. The local
     * sources skip the disk cache.
     */
    public void loadThumbnail(@NonNull ImageView imageView, @NonNull MaterialEntity model, @Nullable Drawable error, @Nullable final ProgressBar progressBar, float radius) {
        if (!isAdded()) {
            PugLog.recordLevel4("MTMaterialBaseFragment", "displayThumbnail isAdded == false!!");
            return;
        }
        ImageRequest<Drawable> request;
        if (model.isOnline()) {
            // Materials in sub category 10127777 are cast to TextEntity and load its
            // thumbnailPath, not a preview URL, even when online.
            if (model.getSubCategoryId() == 10127777L) {
                request = GlideRequestsFactory
                        .with(Objects.requireNonNull(getContext()))
                        .load(((TextEntity) model).thumbnailPath)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(error);
            } else {
                request = GlideRequestsFactory
                        .with(Objects.requireNonNull(getContext()))
                        .load(model.getPreviewUrl())
                        .placeholder(error)
                        .error(error)
                        .listener(new RequestListener<Drawable>() {
                            // Returning false in both callbacks lets Glide still put the error
                            // drawable or the resource into the target. The listener only changes
                            // the progress bar's visibility.
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e,
                                                        Object model, Target<Drawable> target, boolean isFirstResource) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource,
                                                           Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                                return false;
                            }
                        });
            }
        } else {
            // The asset prefix added by MyAppGlideModule.withAssetPrefix lets Glide read a bundled
            // thumbnail through the same load call as a URL.
            String localThumbPath = MyAppGlideModule.withAssetPrefix(model.getThumbnailPath());

            // 非中文环境下该素材使用 _en 后缀的缩略图
            if (10149000L == model.getMaterialId()) {
                int appLanguage = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true);
                if (appLanguage != 1) {
                    localThumbPath += "_en";
                }
            }

            request = GlideRequestsFactory
                    .with(Objects.requireNonNull(getContext()))
                    .load(localThumbPath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(error);
        }

        // Only a positive radius adds CenterCrop and then RoundedCorners. For example, radius 8 dp
        // becomes DensityUtils.dpToPx(8) pixels of corner radius.
        if (radius > 0.0f) {
            request = request.transform(
                    new CenterCrop(),
                    new RoundedCorners(DensityUtils.dpToPx(radius)));
        }
        request.into(imageView);
        // The view's tag is kept in step with its current model, so a view reused for a local item
        // has its earlier preview URL cleared.
        if (model.isOnline()) {
            imageView.setTag(R.id.tag_material_preview_url, model.getPreviewUrl());
        } else {
            imageView.setTag(R.id.tag_material_preview_url, null);
        }
    }

    /**
     * Default callbacks from EmptyMaterialCallback; subclasses override this to receive apply and
     * header, footer or more notifications.
     */
    @NonNull
    public MaterialActionListener createMaterialActions() {
        return new EmptyMaterialCallback();
    }

    /**
     * Default NoOpMaterialFilter. Created lazily by getCategoryActions or in onViewCreated.
     */
    @NonNull
    public CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter();
    }

    /**
     * Valid only after onCreate, which sets the field.
     */
    @NonNull
    protected final MaterialActionListener getMaterialActions() {
        return materialActions;
    }

    /**
     * Reads through dataManager, which onViewCreated sets only when a sub module is known.
     */
    @NonNull
    public final MaterialDataManager getMaterialDataManager() {
        return dataManager.getLoader();
    }

    /**
     * The selector is updated first. The scroll listener then gets the adapter's material start as
     * its tab offset, so its positions can skip leading non-material rows.
     */
    @CallSuper
    @Override
    public void onDataLoaded(boolean empty) {
        materialSelector.onDataLoaded(empty);
        if (scrollListener != null && panelAnimator.materialAdapter != null) {
            scrollListener.setTabOffset(panelAnimator.materialAdapter.getMaterialStart());
        }
    }

    /**
     * Forwards the downloaded material to the selector, which updates its list state.
     */
    @CallSuper
    @Override
    public void onMaterialDownloaded(long materialId, MaterialEntity materialEntity) {
        materialSelector.onMaterialDownloaded(materialId, materialEntity);
    }

    /**
     * With lazy initial resolution ("arg_key_resolve_initial_material_lazy"), the first data
     * change picks the starting sub category and material here instead of in restoreSelection. The
     * pick is skipped when a redirect activity claims this module. The selector then handles the
     * data, and onMaterialDataChanged runs on the UI thread after a first run, a failure, or once
     * materials are loaded.
     */
    @Override
    @CallSuper
    public boolean onCategoryDataChanged(boolean isFirstRun, long currentCategoryId, List<SubCategoryEntity> visibleSubCategories) {

        PugLog.recordLevel1("---mtmu---", "MTMaterialBaseFragment#onMaterialManagerDataSetChanged#categoryId:" + currentCategoryId);
        PugLog.recordLevel1("---mtmu---", "isFirstRun:" + isFirstRun);
        // The same sub category id is used for both the material's and the selected sub category,
        // and its Category is looked up from it. The value findSubCategoryIdFor returns for that
        // sub category becomes the selected material id.
        if (isFirstRun && panelAnimator.animating && !(getActivity() instanceof AbsRedirectModuleActivity && ((AbsRedirectModuleActivity) getActivity()).matchesModules(subModule, exclusiveSubModules))) {
            long selectedSubCategoryId = materialSelector.resolveSubCategoryId();
            materialSelector.setMaterialSubCategoryId(selectedSubCategoryId);
            materialSelector.setSelectedSubCategoryId(selectedSubCategoryId);
            materialSelector.setCategory(Category.getCategoryBySubCategory(selectedSubCategoryId));
            long defaultSelectedMaterialId = materialSelector.findSubCategoryIdFor(selectedSubCategoryId);
            materialSelector.setSelectedMaterialId(defaultSelectedMaterialId);
            PugLog.recordLevel1("MTMaterialBaseFragment", "## 初始素材分类: " + selectedSubCategoryId + " 初始素材: " + defaultSelectedMaterialId);
        }

        boolean success = materialSelector.onCategoryDataChanged(isFirstRun, currentCategoryId, visibleSubCategories);

        // Other data changes skip the apply step. For example, a later successful run while
        // materials are still loading returns without posting anything.
        if (isFirstRun || !success || materialSelector.isMaterialsLoaded()) {
            runOnUiThread(() -> onMaterialDataChanged(success, isFirstRun));
        }

        return success;
    }

    /**
     * Applies the selected material when auto apply is on and nothing is applied yet, or when the
     * selector reported failure. applied becomes true if the listener can't apply, the selector
     * needs no reselect, or applyMaterial returns true. A false applyMaterial leaves it false, so
     * the next data change tries again. With a single list argument (dirty) the list then scrolls
     * to the selection.
     */
    private void onMaterialDataChanged(boolean success, boolean isFirstRun) {
        final MaterialEntity materialEntity = materialSelector.getSelectedMaterial();
        if (materialEntity != null && ((panelAnimator.enabled && !applied) || !success)) {
            PugLog.recordLevel1("---mtmu---", "MTMaterialBaseFragment#onMaterialManagerDataSetChanged#isFirstRun:" + isFirstRun);
            PugLog.recordLevel1("---mtmu---", "MTMaterialBaseFragment#onMaterialManagerDataSetChanged#mMaterialCustomer.applyMaterial");
            applied = !clickListener.canApply() || !materialSelector.shouldReselect() || clickListener.applyMaterial(materialEntity);
            if (panelAnimator.dirty) {
                materialSelector.scrollToSelectedMaterial(false, false);
            }
        }
    }

    /**
     * Posts through the recycler so the visible positions are read after the pending layout pass.
     */
    private void postScrollUpdate(LinearLayoutManager layoutManager) {
        panelAnimator.materialRecycler.post(() -> updateVisibleRange(layoutManager));
    }

    /*通知选择器当前完整可见的素材范围*/
    private void updateVisibleRange(LinearLayoutManager layoutManager) {
        // Converts adapter positions into material indexes by subtracting the material start,
        // clamping negatives to 0. With material start 2 and fully visible positions 1 to 9, the
        // selector gets 0 to 7. When nothing is fully visible both positions are -1 and become 0.
        // It then clears the scroll direction and schedules the fade out.
        GroupedMaterialAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null) {
            int materialStart = adapter.getMaterialStart();
            int first = layoutManager.findFirstCompletelyVisibleItemPosition() - materialStart;
            int last = layoutManager.findLastCompletelyVisibleItemPosition() - materialStart;
            getMaterialSelector().onVisibleRangeChanged(first < 0 ? 0 : first, last < 0 ? 0 : last);
        }
        panelAnimator.scrollOffset = 0;
        panelAnimator.scheduleFadeOut();
    }

    /*快速滑动到列表尾部*/
    private void onQuickScrollEnd(View view) {
        // Jumps to the adapter's last item, cancels any pending fade out of the quick scroll
        // button, and hides the button.
        RecyclerView materialRecycler = panelAnimator.materialRecycler;
        if (materialRecycler != null) {
            materialRecycler.scrollToPosition(materialRecycler.getAdapter().getItemCount() - 1);
            panelAnimator.animatedView.removeCallbacks(panelAnimator.fadeOutRunnable);
            panelAnimator.animatedView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Null before onViewCreated, or when the fragment has no sub module.
     */
    public final MaterialDownloadController getDownloadController() {
        return downloadController;
    }

    /**
     * Creates the actions on first use, so this getter never returns null, unlike the field read
     * directly.
     */
    @NonNull
    public final CategoryActionListener getCategoryActions() {
        if (categoryActions == null) {
            categoryActions = createCategoryActions();
        }
        return categoryActions;
    }

    /**
     * Null arguments leave subModule untouched without error. Arguments without a positive module
     * id (getLong returns 0 when the key is missing), or with an id SubModule.getSubModule doesn't
     * resolve, throw. The exclusive ids are resolved one to one into an array of the same length.
     */
    protected void readSubModuleArgs(Bundle arguments) {
        if (arguments != null) {
            //通过Module的id索引出Module
            long moduleId = arguments.getLong("long_arg_key_involved_sub_module");
            if (moduleId > 0) {
                this.subModule = SubModule.getSubModule(moduleId);
            }
            if (this.subModule == null) {
                throw new IllegalStateException("A SubModule id must be specified in fragment arguments to make a material fragment work.");
            }

            long[] ids = arguments.getLongArray("long_arg_key_exclusive_sub_modules");
            if (ids != null) {
                exclusiveSubModules = new SubModule[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    exclusiveSubModules[i] = SubModule.getSubModule(ids[i]);
                }
            }
        }
    }

    /**
     * Null until onViewCreated has run with a sub module.
     */
    public final SubModuleDataManager getSubModuleDataManager() {
        return dataManager;
    }

    /**
     * Returns null rather than an activity that is finishing or destroyed. Callers such as
     * runOnUiThread and the tip helpers rely on this null to skip their work.
     */
    public Activity getActivitySafe() {
        Activity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    /**
     * 创建素材选择器
     */
    @NonNull
    public abstract MaterialSelectorBase instantiateMaterialSelector();

    /**
     * Called from onViewCreated only when a sub module is set and no listener exists yet.
     */
    @NonNull
    public abstract MaterialClickListener instantiateMaterialCustomer();

    /**
     * @return 获取已配置好的素材选择器
     */
    @NonNull
    public final MaterialSelectorBase getMaterialSelector() {
        // restoreSelection may already have created the selector without a sub module. The first
        // call here then copies the fragment's sub module into it, reading the argument again and
        // throwing when no sub module can be found.
        if (materialSelector == null) {
            materialSelector = instantiateMaterialSelector();
            if (materialSelector.subModule == null) {
                long moduleId = getArguments() != null ? getArguments().getLong("long_arg_key_involved_sub_module") : -1L;
                if (moduleId > 0) {
                    this.subModule = SubModule.getSubModule(moduleId);
                }
                if (this.subModule == null) {
                    throw new IllegalStateException("A SubModule id must be specified in fragment arguments to make a material fragment work.");
                }
                materialSelector.subModule = subModule;
            }
        }
        return materialSelector;
    }

    /** The selector under the names its subclasses call it by. */
    @NonNull
    public final MaterialSelectorBase getSelector() {
        return getMaterialSelector();
    }

    @NonNull
    public final MaterialSelectorBase getMaterialPresenter() {
        return getMaterialSelector();
    }

    @NonNull
    public final MaterialSelectorBase getRedirectHelper() {
        return getMaterialSelector();
    }

    /** A host's tab showing (true) or leaving (false) this selector tells the selector its visibility. */
    public void setTabSelected(boolean selected) {
        // Before the selector exists the call is ignored; after that it goes through
        // onVisibilityChanged, which also updates a CentralController host.
        if (materialSelector != null) {
            onVisibilityChanged(selected);
        }
    }

    /** Starts the sub module's loading, or replays what it has loaded, to this fragment. */
    public void loadMaterials() {
        // Adds this fragment as a listener again. Before onViewCreated has created dataManager the
        // call does nothing.
        if (dataManager != null) {
            dataManager.addListener(this);
        }
    }

    @Nullable
    public final SubModule getSubModule() {
        return subModule;
    }


    /**
     * Created once with the activity present at first use, then reused.
     */
    public UpdateVersionDialogManager getUpdateDialogManager() {
        if (updateDialogManager == null) {
            updateDialogManager = new UpdateVersionDialogManager(getActivity());
        }
        return updateDialogManager;
    }

    /**
     * 恢复选中状态
     */
    protected void restoreSelection(Bundle savedInstanceState, Bundle arguments) {
        // Saved state takes precedence over arguments, and each missing key falls back to the
        // selector's default sub category id. On a fresh start both sub category ids take the
        // initial argument. The material id is -1L when a matching redirect activity or
        // "arg_key_select_nothing_on_init" applies. Otherwise it is the
        // "arg_key_initial_selected_material_id" argument, falling back to findSubCategoryIdFor of
        // that sub category.
        if (materialSelector == null) {
            materialSelector = instantiateMaterialSelector();
        }

        if (savedInstanceState != null) {
            long subCategoryId = savedInstanceState.getLong("state_key_subcategory_id_of_selected_subcategory", materialSelector.getDefaultSubCategoryId());
            materialSelector.setSelectedSubCategoryId(subCategoryId);
            long activeSubCategoryId = savedInstanceState.getLong("state_key_subcategory_id_of_selected_material", materialSelector.getDefaultSubCategoryId());
            materialSelector.setMaterialSubCategoryId(activeSubCategoryId);
            materialSelector.setCategory(Category.getCategoryBySubCategory(subCategoryId));
            materialSelector.setSelectedMaterialId(savedInstanceState.getLong("state_key_material_id_of_selected_material", materialSelector.findSubCategoryIdFor(materialSelector.getMaterialSubCategoryId())));
        } else {
            long subCategoryId = arguments != null ? arguments.getLong("arg_key_initial_selected_subcategory_id", materialSelector.getDefaultSubCategoryId()) : materialSelector.getDefaultSubCategoryId();
            materialSelector.setMaterialSubCategoryId(subCategoryId);
            materialSelector.setSelectedSubCategoryId(subCategoryId);
            materialSelector.setCategory(Category.getCategoryBySubCategory(subCategoryId));
            long autoAllocateSubCategoryId = materialSelector.findSubCategoryIdFor(subCategoryId);
            if (getActivity() instanceof AbsRedirectModuleActivity && ((AbsRedirectModuleActivity) getActivity()).matchesModules(subModule, exclusiveSubModules)) {
                materialSelector.setSelectedMaterialId(-1L);
            } else if (arguments != null && arguments.getBoolean("arg_key_select_nothing_on_init")) {
                materialSelector.setSelectedMaterialId(-1L);
            } else {
                long effectiveMid = arguments != null ? arguments.getLong("arg_key_initial_selected_material_id", autoAllocateSubCategoryId) : autoAllocateSubCategoryId;
                materialSelector.setSelectedMaterialId(effectiveMid);
            }
        }
    }

    /**
     * While a material is being repaired the host's controls are held: a CentralController host
     * turns its UI off, and on again once done. Any thread may call this.
     */
    public void setLoadingVisible(boolean visible) {
        // Posted with runOnUiThread, so the toggle is lost if the activity is already gone.
        runOnUiThread(() -> {
            if (getActivity() instanceof CentralController && !getActivity().isFinishing()) {
                ((CentralController) getActivity()).setUiEnabled(!visible);
            }
        });
    }

    /**
     * Reflects the last apply attempt in onMaterialDataChanged or the last setAppliedMaterial
     * call.
     */
    public boolean isMaterialApplied() {
        return applied;
    }

    /**
     * The selector is told first. A CentralController host is then enabled when visible, or
     * enabled after 200 ms if silent fetching is on, and disabled when hidden. For such hosts the
     * method returns true whatever the selector returned.
     */
    @Override
    @CallSuper
    public boolean onVisibilityChanged(boolean isVisible) {
        boolean outerUpdated = materialSelector.onVisibilityChanged(isVisible);
        if (getActivity() instanceof CentralController && !getActivity().isFinishing()) {
            CentralController controller = ((CentralController) getActivity());
            if (isVisible) {
                if (panelAnimator.running) {
                    controller.setUiDelay(200L);
                } else {
                    controller.setUiEnabled(true);
                }
            } else {
                controller.setUiEnabled(false);
            }
            return true;
        }
        return outerUpdated;
    }

    /**
     * Loops once per material id, or once with material id 0 when there are no ids but a module
     * id. An online material not yet downloaded (status other than 2) returns false at once. A
     * found material replaces moduleId with its own sub category id and supplies the category. If
     * nothing gets selected, the previous selection is restored. The result is true on a
     * selection, or when neither a module nor ids were given.
     */
    @Override
    public boolean canHandleMaterials(long moduleId, long[] materialIds) {
        PugLog.recordLevel1("MTMaterialBaseFragment", "## doMaterialRedirect: " + moduleId + " material id: " + (materialIds != null && materialIds.length > 0 ? materialIds[0] : null));
        final int size = materialIds != null ? materialIds.length : moduleId > 0 ? 1 : 0;
        boolean flag = false;
        long absCategoryId = 0;
        for (int i = 0; i < size; ++i) {
            final long materialId = materialIds != null && materialIds.length > 0 ? materialIds[i] : 0;
            final MaterialDataManager manager = dataManager != null ? dataManager.getLoader() : null;
            if (materialId > 0) {
                final MaterialEntity materialEntity = manager != null ? manager.findMaterial(materialId, false) : null;
                if (materialEntity != null) {
                    if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                        //跳转到未下载的素材
                        return false;
                    }
                    absCategoryId = materialEntity.getCategoryId();
                    moduleId = materialEntity.getSubCategoryId();
                }
            }
            if (moduleId > 0) {
                absCategoryId = absCategoryId > 0 ? absCategoryId : manager != null ? manager.getCategoryIdBySubCategoryId(moduleId, false) : 0;
                if (absCategoryId > 0) {
                    final AtomicBoolean downloadTriggered = new AtomicBoolean(false);
                    // With no material id, the value findSubCategoryIdFor gives for the sub
                    // category is the material to select. If selection fails but downloadTriggered
                    // was set, the method reports success at once, because the material is now
                    // being fetched.
                    flag = materialSelector.selectMaterialInCategory(absCategoryId, moduleId, materialId > 0 ? materialId : materialSelector.findSubCategoryIdFor(moduleId), downloadTriggered);
                    if (!flag && downloadTriggered.get()) {
                        return true;
                    }
                }
            }
        }
        if (!flag) {
            // Without a material adapter there is nothing to restore, so the request counts as
            // handled.
            if (panelAnimator.materialAdapter == null) {
                return true;
            }
            flag = materialSelector.restoreMaterialSelection(null);
        }
        //应用成功，显示限制提示
        if (limitTips != null && flag) {
            limitTips.showMaterialTip(getActivitySafe(), getMaterialSelector().getSelectedMaterial());
        }
        return flag || (moduleId <= 0 && materialIds == null);
    }

    /**
     * 接收点击事件，根据被点击View的id区分选择与反馈
     */
    public abstract class IdClickListener implements View.OnClickListener {
        /**
         * Walks up the parent chain until it finds the view with the container id, the item's root
         * in the recycler. It returns the clicked view itself when that view already has the
         * container id, and null once the chain leaves the view hierarchy.
         */
        private View findAncestorWithId(View v) {
            if (v.getId() == getContainerViewId()) {
                return v;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof View) {
                return findAncestorWithId(((View) parent));
            } else {
                PugLog.recordLevel4("MTMaterialBaseFragment", "不在view hierarchy中！");
                return null;
            }
        }

        /**
         * Final, so subclasses change behaviour only through the abstract id and selection hooks.
         * A click on the feedback or select child is mapped up to its item root before the adapter
         * position is read.
         */
        @Override
        public final void onClick(View v) {
            if (!isClickEnabled(v)) {
                return;
            }

            if (panelAnimator.materialRecycler == null) {
                return;
            }

            // Example: tapping the feedback view resolves to the item root; tapping the select
            // view also resolves to the root; any other view is used as it is.
            View segmentReminderView = v.getId() == getFeedbackViewId() ? findAncestorWithId(v) : v;
            View selectView = v.getId() == getSelectViewId() ? findAncestorWithId(v) : segmentReminderView;

            final int visibleIndex = panelAnimator.materialRecycler.getChildAdapterPosition(selectView);

            // A negative position means the view isn't a bound child of the recycler, so the click
            // is ignored.
            if (visibleIndex < 0) {
                return;
            }

            if (panelAnimator.materialAdapter == null || panelAnimator.materialAdapter.getItems() == null) {
                PugLog.recordLevel4("MTMaterialBaseFragment", "Material adapter is null or empty");
                return;
            }

            // View types 1, 2 and 4 are handled as the category header, footer and more rows. Each
            // notifies the material and category actions with the first sub category's category,
            // then calls onItemSelected with changed false.
            if (panelAnimator.materialAdapter.getItemViewType(visibleIndex) == 1) {
                getMaterialActions().onCategoryHeader(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                getCategoryActions().onHeaderClick(materialSelector.getSelectedSubCategoryId(), Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            }
            if (panelAnimator.materialAdapter.getItemViewType(visibleIndex) == 2) {
                getMaterialActions().onCategoryFooter(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                categoryActions.onFooterClick(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()), materialSelector.getSelectedSubCategoryId());
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            }
            if (panelAnimator.materialAdapter.getItemViewType(visibleIndex) == 4) {
                getMaterialActions().onCategoryMore(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                categoryActions.onMoreClick(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()), materialSelector.getSelectedSubCategoryId());
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            }

            // Item positions include the leading rows, so the material index is visibleIndex minus
            // the material start. With material start 1, position 4 reads materials[3].
            final List<?> materialObjects = panelAnimator.materialAdapter.getAllMaterials();
            final MaterialEntity materialEntity = (MaterialEntity) materialObjects.get(visibleIndex - panelAnimator.materialAdapter.getMaterialStart());
            if (materialEntity != null) {
                if (v.getId() == getSelectViewId()) {//点击素材
                    // A material outside the supported version range only opens the update dialog
                    // and is never selected.
                    if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                        if (null == updateDialogManager) {
                            updateDialogManager = new UpdateVersionDialogManager(getActivity());
                        }
                        updateDialogManager.showDialog();
                        return;
                    }

                    // An online material whose download status isn't 2 is never selected here.
                    // With status 1 the click does nothing; otherwise the controller may start a
                    // download, and the apply notice is sent only when checkAndDownload returns
                    // true.
                    if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                        if (materialEntity.getDownloadStatus() != 1) {
                            if (downloadController != null
                                    && downloadController.checkAndDownload(getActivitySafe(), materialEntity, panelAnimator.callback)) {
                                getMaterialActions().onMaterialApply(materialEntity);
                            }
                        }
                        return;
                    }

                    // The selector can refuse a material; the refused click then has no effect.
                    if (!materialSelector.isMaterialSelectable(materialEntity)) {
                        return;
                    }

                    // A material whose extra fields can't be initialized is reported as invalid
                    // through MTMaterialProcessor and not selected.
                    if (!MTMaterialProcessor.tryInitExtraFields(materialEntity)) {
                        MTMaterialProcessor.reportInvalidMaterial(panelAnimator.materialAdapter, visibleIndex, materialEntity, BaseMaterialFragment.this);
                        return;
                    }

                    // changed is the selector's answer on whether the selection moved, passed on
                    // so subclasses can skip work when the same item is tapped again.
                    final boolean changed = materialSelector.selectMaterialAt(visibleIndex - panelAnimator.materialAdapter.getMaterialStart(), false, true);
                    onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, changed);

                    if (limitTips != null) {
                        //根据选中素材显示限制说明
                        limitTips.showMaterialTip(getActivitySafe(), materialEntity);
                    }
                } else if (v.getId() == getFeedbackViewId()) {//点击反馈
                    materialEntity.initExtraFieldsIfNeed();
                    // The guard's checkAndDownload runs before startDownload. startDownload then
                    // shows a network error through the panel callback, or a toast when there is
                    // none, or sends the feedback through clickListener when the network is up.
                    new NonWifiDownloadGuard(subModule) {
                        @Override
                        public void startDownload(MaterialEntity material) {
                            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                                if (panelAnimator.callback != null) {
                                    panelAnimator.callback.show(R.string.material_center_feedback_error_network);
                                } else {
                                    ToastUtils.showShort(BaseApplication.getApplication().getString(R.string.material_center_feedback_error_network));
                                }
                            } else {
                                clickListener.feedbackMaterial(materialEntity);
                            }
                        }
                    }.checkAndDownload(getActivitySafe(), materialEntity, panelAnimator.callback);
                }
            }
        }

        /**
         * 是否可以响应点击事件
         *
         * @return
         */
        public abstract boolean isClickEnabled(View v);

        /**
         * The id of the child view that sends feedback instead of selecting.
         */
        public abstract int getFeedbackViewId();

        /**
         * The id of the item root that findAncestorWithId looks for.
         */
        public abstract int getContainerViewId();

        /**
         * The id of the child view whose click selects the material.
         */
        public abstract int getSelectViewId();

        /**
         * Called after header, footer and more rows with changed false, and after a material
         * selection with the selector's result.
         */
        public abstract void onItemSelected(View itemView, int visibleIndex, GroupedMaterialAdapter oldAdapter, boolean changed);
    }

    /**
     * Handles clicks on whole item views; unlike IdClickListener it reads the position straight
     * from the clicked view.
     */
    public abstract class ClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            if (!isClickEnabled(v)) {
                return;
            }

            // Without a material recycler, or for a view it doesn't hold, the click is dropped.
            final RecyclerView recyclerView = panelAnimator.materialRecycler;
            if (recyclerView == null) {
                return;
            }
            final int visibleIndex = recyclerView.getChildAdapterPosition(v);
            if (visibleIndex < 0) {
                return;
            }

            if (panelAnimator.materialAdapter == null || panelAnimator.materialAdapter.getItems() == null) {
                PugLog.recordLevel4("MTMaterialBaseFragment", "Material adapter is null or empty");
                return;
            }

            // Types 1 and 2 behave as in IdClickListener. Type 4 sends onCategoryMore only when
            // the category actions' onMoreClick returns true. Types 5 and 6 only reach
            // onItemSelected. Every other type is treated as a material.
            final int adapterType = panelAnimator.materialAdapter.getItemViewType(visibleIndex);
            if (adapterType == 1) {
                getMaterialActions().onCategoryHeader(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                categoryActions.onHeaderClick(materialSelector.getSelectedSubCategoryId(), Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            } else if (adapterType == 2) {
                getMaterialActions().onCategoryFooter(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                categoryActions.onFooterClick(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()), materialSelector.getSelectedSubCategoryId());
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            } else if (adapterType == 4) {
                if (categoryActions.onMoreClick(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()), materialSelector.getSelectedSubCategoryId())) {
                    getMaterialActions().onCategoryMore(Category.getCategory(panelAnimator.materialAdapter.getFirstSubCategory().getCategoryId()));
                }
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            } else if (adapterType == 5
                    || adapterType == 6) {
                onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, false);
                return;
            }

            onItemClick(v, visibleIndex);
        }

        /**
         * Public so other code can re-run a click for a known position, as the unlock path below
         * does.
         */
        public void onItemClick(View v, final int visibleIndex) {
            final MaterialEntity materialEntity;
            // Any failure finding the material, such as an index outside the list or a null
            // adapter, is logged and the click is dropped.
            try {
                materialEntity = (MaterialEntity) panelAnimator.materialAdapter.getAllMaterials().get(visibleIndex - panelAnimator.materialAdapter.getMaterialStart());
            } catch (Throwable t) {
                PugLog.recordThrowable("MTMaterialBaseFragment", t);
                return;
            }

            System.out.println("findErrorMateriam : " + materialEntity.getMaterialId());

            // Same version gate as IdClickListener; the update dialog manager is created on first
            // need.
            if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                if (null == updateDialogManager) {
                    updateDialogManager = new UpdateVersionDialogManager(getActivity());
                }
                updateDialogManager.showDialog();
                return;
            }


            // An online material not yet downloaded is never selected here. A status of 1 does
            // nothing. A material with threshold 1 while the account helper is disabled shows a
            // preview instead of downloading. Any other status may start a download through the
            // controller.
            if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                if (materialEntity.getDownloadStatus() != 1) {
                    //需要登录的素材，未登录时先展示预览
                    if (1 == materialEntity.getThreshold() && !AccountLoginHelper.isAccountEnabled()) {
                        showPreview(v, materialEntity, visibleIndex);
                        return;
                    }

                    if (downloadController != null
                            && downloadController.checkAndDownload(getActivitySafe(), materialEntity, panelAnimator.callback)) {
                        getMaterialActions().onMaterialApply(materialEntity);
                    }
                }
                return;
            }

            if (!materialSelector.isMaterialSelectable(materialEntity)) {
                return;
            }
            // A CameraSticker with its unlock status set opens the ads dialog. Only on success
            // does it store threshold status 1 and re-run this method with the same view and
            // index.
            if (materialEntity instanceof CameraSticker && null != getActivity() && materialEntity.isUnlockStatus()) {
                MaterialAdsDialogFragment.Launcher.showDialog(getActivity(), materialEntity, 0L, new MaterialAdsDialogFragment.OnSuccessListener() {
                    @Override
                    public void onSuccess() {
                        materialEntity.setThresholdPass(Boolean.TRUE);
                        MaterialDataControl.updateThresholdStatus(materialEntity.getMaterialId(), 1);
                        //解锁后重新处理点击
                        onItemClick(v, visibleIndex);
                    }
                });
                return;
            }
            // A material in sub category 10127777 is cast to TextEntity and must have both its
            // background image and thumbnail files on disk. Other materials run tryInitExtraFields
            // only when they aren't already the selected material.
            if (materialEntity.getSubCategoryId() == 10127777L) {
                // 文字素材需要检查本地资源文件
                TextEntity textEntity = ((TextEntity) materialEntity);
                if (!new File(textEntity.backgroundImagePath).exists() || !new File(textEntity.thumbnailPath).exists()) {
                    MTMaterialProcessor.reportInvalidMaterial(panelAnimator.materialAdapter, visibleIndex, materialEntity, BaseMaterialFragment.this);
                    return;
                }
            } else if (materialEntity != getMaterialSelector().getSelectedMaterial()) {
                if (!MTMaterialProcessor.tryInitExtraFields(materialEntity)) {
                    MTMaterialProcessor.reportInvalidMaterial(panelAnimator.materialAdapter, visibleIndex, materialEntity, BaseMaterialFragment.this);
                    return;
                }
            }
            // The selector gets the material index, not the adapter position, as in
            // IdClickListener.
            final int materialStart = panelAnimator.materialAdapter.getMaterialStart();
            final boolean changed = materialSelector.selectMaterialAt(visibleIndex - materialStart, false, true);

            onItemSelected(v, visibleIndex, panelAnimator.materialAdapter, changed);

            if (limitTips != null) {
                //根据选中素材显示限制说明
                limitTips.showMaterialTip(getActivitySafe(), materialEntity);
            }
        }

        /**
         * Shows the login preview over the first child of the activity's content view. Nothing
         * happens without an activity, without the content view, or when that child isn't a
         * ViewGroup.
         */
        protected void showPreview(View v, MaterialEntity materialEntity, int visibleIndex) {
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }

            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (rootView == null) {
                return;
            }

            View view = rootView.getChildAt(0);

            if (view instanceof ViewGroup) {
                MaterialLoginDialog.showPreviewDialog(activity, v,
                        (ViewGroup) view, materialEntity, visibleIndex);
            }
        }

        /**
         * 是否可以响应点击事件
         *
         * @return
         */
        public abstract boolean isClickEnabled(View v);

        /**
         * item被点击的回调
         */
        public abstract void onItemSelected(View itemView, int visibleIndex, GroupedMaterialAdapter oldAdapter, boolean changed);
    }

    /**
     * Empty hook called on the main thread for each AccountEvent, with the material held by
     * MaterialLoginDialog.
     */
    protected void onAccountEvent(MaterialEntity model, AccountEvent accountEvent) {
    }

    /**
     * Stays true once setRedirectPending has been called.
     */
    public boolean isRedirectPending() {
        return mRedirectPending;
    }

    /**
     * readSubModuleArgs must run before restoreSelection, because the redirect check there passes
     * subModule to matchesModules. The EventBus registration here is undone in onDestroy.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        readSubModuleArgs(arguments);
        restoreSelection(savedInstanceState, arguments);
        restoreViewModelArgs(arguments);
        materialActions = createMaterialActions();

        EventBus.getDefault().register(this);
    }

    /**
     * Copies the arguments into panelAnimator with per-key defaults. The no-arguments branch sets
     * the same defaults directly. A missing store case id becomes a random UUID, which
     * onViewCreated passes to SubModuleDataManager.getInstance as the panel key.
     */
    private void restoreViewModelArgs(Bundle arguments) {
        if (arguments != null) {
            panelAnimator.panelKey = arguments.getString("string_arg_key_material_store_case_id", UUID.randomUUID().toString());
            panelAnimator.enabled = arguments.getBoolean("boolean_arg_key_auto_apply", true);
            panelAnimator.running = arguments.getBoolean("arg_key_fetch_material_silently", true);

            panelAnimator.loaded = arguments.getBoolean("arg_key_category_materials_use_single_list", false);
            // dirty is true when either single-list argument is set. For example, the category one
            // true and the sub category one false still gives true.
            panelAnimator.dirty = arguments.getBoolean("arg_key_subcategory_materials_use_single_list", false) | panelAnimator.loaded;

            panelAnimator.scrolled = arguments.getBoolean("arg_key_sort_subcategories_across_categories", false);
            ArrayList<Integer> categoriesInvolved = arguments.getIntegerArrayList("arg_key_categories_involved");
            if (categoriesInvolved != null) {
                // The involved categories are appended to whatever selectedPositions already
                // holds.
                panelAnimator.selectedPositions.addAll(categoriesInvolved);
            }

            panelAnimator.animating = arguments.getBoolean("arg_key_resolve_initial_material_lazy", false);
            panelAnimator.hidden = arguments.getBoolean("arg_key_download_on_non_wifi", false);
            panelAnimator.selectable = arguments.getBoolean("arg_key_support_quick_scroll_end", false);
            panelAnimator.autoRefresh = arguments.getBoolean("arg_key_animate_materials_prepared", true);
            panelAnimator.pending = arguments.getBoolean("arg_key_initial_visibility_independent", false);

            panelAnimator.attached = arguments.getBoolean("boolean_arg_key_has_material_list_ui", true);
            panelAnimator.animateEnabled = arguments.getBoolean("boolean_arg_key_has_subcategory_list_ui", true);
        } else {
            // These match the per-key defaults above; selectedPositions is left as it is.
            panelAnimator.panelKey = UUID.randomUUID().toString();
            panelAnimator.enabled = true;
            panelAnimator.running = true;
            panelAnimator.dirty = false;

            panelAnimator.loaded = false;
            panelAnimator.scrolled = false;

            panelAnimator.animating = false;
            panelAnimator.hidden = false;
            panelAnimator.selectable = false;
            panelAnimator.autoRefresh = true;
            panelAnimator.pending = false;

            panelAnimator.attached = true;
            panelAnimator.animateEnabled = true;
        }
    }

    /**
     * Undoes what onCreate and onViewCreated set up: option listeners, the download controller's
     * receiver and listeners, the data manager listener, silent download and the EventBus
     * registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this instanceof PrefOption.OptionListener && prefOptions.size() > 0) {
            for (PrefOption prefOption : prefOptions) {
                prefOption.removeListener((PrefOption.OptionListener) this);
            }
        }

        releaseDownloadController();

        if (dataManager != null) {
            dataManager.removeListener(this);
        }

        setAutoDownload(false);

        EventBus.getDefault().unregister(this);
    }

    /**
     * Leaves the controller object in place but unregisters its network receiver and clears both
     * listeners. onViewCreated calls it before making a new controller, so a recreated view
     * doesn't keep the old controller's receiver registered.
     */
    private void releaseDownloadController() {
        if (downloadController != null) {
            downloadController.unregisterNetworkReceiver(getActivity());
            downloadController.setStateListener(null);
            downloadController.setResultListener(null);
        }
    }


    /**
     * The write-back runs on a BackgroundExecutor thread after detach and uses only fields, not
     * the view.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (syncOnDetach) {
            BackgroundExecutor.execute(() -> flushMaterialStates());
        }
    }

    /**
     * 同步新素材与已使用素材的状态
     */
    private void flushMaterialStates() {
        // scrollListener fills the two lists first, and both are then written through
        // MaterialDataControl in that order.
        scrollListener.collectNewMaterials(newMaterialIds, usedMaterialIds);
        MaterialDataControl.markMaterialsNotNewByList(newMaterialIds);
        MaterialDataControl.markMaterialsUsed(usedMaterialIds);
    }

    /**
     * Delivered on the main thread by EventBus while this fragment is registered, between onCreate
     * and onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent accountEvent) {
        onAccountEvent(MaterialLoginDialog.material, accountEvent);
    }

    /**
     * Removes every pending post of the runnable, including both delays from
     * schedulePendingRunnable.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (scrollRunnable != null) {
            mainHandler.removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Posts scrollRunnable again on each resume, when one is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        schedulePendingRunnable();
    }

    /**
     * Saves the keys that restoreSelection reads back. It needs the selector, which onCreate has
     * already created.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("state_key_subcategory_id_of_selected_subcategory", materialSelector.getSelectedSubCategoryId());
        outState.putLong("state_key_subcategory_id_of_selected_material", materialSelector.getMaterialSubCategoryId());
        outState.putLong("state_key_material_id_of_selected_material", materialSelector.getSelectedMaterialId());
    }

    /**
     * Subclasses must set up the recyclers and the quick scroll button before calling super.
     * Whatever this method wires up depends on a sub module being set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each required view is checked against its argument flag, so a missing view fails here
        // and not later in a click or scroll handler.
        if (panelAnimator.attached && panelAnimator.materialRecycler == null) {
            throw new IllegalStateException("If the module has material list ui, make sure field 'materialRecyclerView' of materialViewModel initialized before Fragment#onViewCreated call." +
                    " Otherwise, explicitly declare that you don't need material list ui by setting Fragment argument: " + "boolean_arg_key_has_material_list_ui to false.");
        }

        if (panelAnimator.animateEnabled && panelAnimator.categoryRecycler == null) {
            throw new IllegalStateException("If the module has material subcategory list ui, " +
                    "Make sure field 'subCategoryRecyclerView' of materialViewModel initialized before Fragment#onViewCreated call." +
                    " Otherwise, explicitly declare that you don't need subcategory list ui by setting Fragment argument: "
                    + "boolean_arg_key_has_subcategory_list_ui to false.");
        }

        //快速滑动到尾部的按钮
        if (panelAnimator.selectable) {
            // The quick scroll feature ("arg_key_support_quick_scroll_end") requires the button
            // view. It throws when the view is missing.
            if (panelAnimator.animatedView != null) {
                panelAnimator.animatedView.setOnClickListener(v -> onQuickScrollEnd(v));
            } else {
                throw new IllegalStateException("指定了支持快速滑动到尾部但是没有初始化快速滑动的视图");
            }
        }


        //监听素材列表滑动
        RecyclerView materialRecycler = panelAnimator.materialRecycler;
        // Scrolling is what drives the visible-range updates and the fade out of the quick scroll
        // button.
        if (materialRecycler != null && scrollListenerEnabled) {
            materialRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newPageIndex) {
                    super.onScrollStateChanged(recyclerView, newPageIndex);
                    // newPageIndex receives RecyclerView's scroll state. Idle (0) posts a
                    // visible-range update and clears expanded; dragging (1) cancels the pending
                    // fade out.
                    panelAnimator.pageIndex = newPageIndex;
                    switch (newPageIndex) {
                        case 0:
                            final RecyclerView.LayoutManager layoutManager = panelAnimator.materialRecycler.getLayoutManager();
                            if (layoutManager instanceof LinearLayoutManager) {
                                postScrollUpdate((LinearLayoutManager) layoutManager);
                                panelAnimator.expanded = false;
                            }
                            break;
                        case 1:
                            panelAnimator.cancelFadeOut();
                            break;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    final RecyclerView.LayoutManager layoutManager = panelAnimator.materialRecycler.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                        if (linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                            // scrollOffset records the direction: 2 for right or down, 1 for left
                            // or up. It is left unchanged on a zero delta and reset to 0 by
                            // updateVisibleRange. Every scroll event also posts a range update.
                            if (dx > 0) {
                                //向右滚动
                                panelAnimator.scrollOffset = 2;
                            } else if (dx < 0) {
                                //向左滚动
                                panelAnimator.scrollOffset = 1;
                            }
                        } else {
                            if (dy > 0) {
                                //向下滑动
                                panelAnimator.scrollOffset = 2;
                            } else if (dy < 0) {
                                //向上滑动
                                panelAnimator.scrollOffset = 1;
                            }
                        }
                        postScrollUpdate(linearLayoutManager);
                    }
                }
            });
        }

        // Without a sub module no click listener, download controller, limit tips or data manager
        // is created, and the related getters return null.
        if (subModule != null) {
            if (clickListener == null) {
                clickListener = instantiateMaterialCustomer();
                PugLog.recordLevel1("---mtmu---", "MTMaterialBaseFragment#instantiateMaterialCustomer");
            }
            // The selector receives the same listener that applySelectedMaterial and the feedback
            // path use.
            materialSelector.setListener3(clickListener);

            if (categoryActions == null) {
                categoryActions = createCategoryActions();
            }

            // Any earlier controller is released before the new one registers its receiver with
            // the current activity.
            releaseDownloadController();
            downloadController = new MaterialDownloadController(subModule);
            downloadController.setStateListener(materialSelector);
            downloadController.setResultListener(this);
            // The confirmed state comes from "arg_key_download_on_non_wifi", read into
            // panelAnimator.hidden.
            downloadController.setConfirmed(panelAnimator.hidden);
            downloadController.registerNetworkReceiver(getActivity());

            limitTips = new LimitTipsHelper(panelAnimator);

            // Adding the listener is the step that starts data flowing into the callbacks above.
            dataManager = SubModuleDataManager.getInstance(subModule, panelAnimator.panelKey);
            dataManager.addListener(this);
        }

        panelAnimator.headerView = view;
        if (panelAnimator.materialRecycler != null) {
            // Item animations are turned off for the material list.
            panelAnimator.materialRecycler.setItemAnimator(null); // 禁用动画
        }


        //隐藏并等待素材准备好后显示
        if (panelAnimator.autoRefresh && !panelAnimator.pending) {
            // Applies when "arg_key_animate_materials_prepared" is true and
            // "arg_key_initial_visibility_independent" is false.
            panelAnimator.headerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Notifications for the host. The default is EmptyMaterialCallback, and both click handlers
     * call it for header, footer, more and download-started events.
     */
    public interface MaterialActionListener {
        void onMaterialApply(MaterialEntity material);

        /**
         * 分类列表头部
         */
        void onCategoryHeader(Category effect);

        /**
         * 分类列表尾部
         */
        void onCategoryFooter(Category effect);

        void onCategoryMore(Category effect);
    }

    /**
     * Only ClickListener uses a result, from onMoreClick, to decide whether onCategoryMore is also
     * sent; the other boolean results are ignored in this class.
     */
    public interface CategoryActionListener {
        boolean onHeaderClick(long selectedSubCategoryId, Category... availableCategories);

        boolean onFooterClick(Category selectedCategory, long selectedSubCategoryId);

        boolean onMoreClick(Category currentCategory, long selectedSubCategoryId);
    }

    /** The panel of this fragment's material list, told when a requested material isn't in it. */
    public SelectorPanelAnimator panelController() {
        return panelAnimator;
    }

    /** The host activity while it is neither finishing nor destroyed; else null. */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) getActivitySafe();
    }

    // embellish-tools: the video scene page's call.

    /** Marks a material as applied by the page itself (null: none); with notify the lists redraw their selection. */
    public void setAppliedMaterial(@Nullable MaterialEntity material, boolean notify) {
        // Setting a material marks the fragment as applied, so onMaterialDataChanged stops
        // auto-applying; passing null lets it apply again on the next data change.
        applied = material != null;
        if (notify) {
            materialSelector.refreshSelection();
        }
    }
}
