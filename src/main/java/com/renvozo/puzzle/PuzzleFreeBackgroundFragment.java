/*
 * Shows the free-layout puzzle backgrounds as a horizontal list and applies the one the user
 * picks. newInstance packs the settings, onCreate reads the picture count, onCreateView builds the
 * RecyclerView, and onViewCreated takes the callback and preview controller from the host
 * activity. FreeBackgroundAdapter binds each row to its material's badges, download state and
 * preview. A row click passes through isClickEnabled and onItemSelected to selectMaterial, which
 * hands the background to the callback. New-material counts update a red dot on the main thread,
 * and the new-subcategory flags are queried on a background thread and then posted back to the UI.
 */
package com.renvozo.puzzle;

import app.weather.LocationHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleBackgroundEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleFreeEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.puzzle.core.PuzzleFragmentsController;
import com.renvozo.puzzle.core.PuzzlePreviewController;
import com.renvozo.util.ActivityStateUtils;

import java.util.ArrayList;
import java.util.List;

import app.abtest.AdConfig;
import analytics.AnalyticsUtil;
import view.anim.SiblingViewAnimator;
import app.bridge.MelteNorLauncher;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.async.BackgroundExecutor;
import frame.GlideRequestsFactory;
import bm.MaterialClickListener;
import logging.Logger2;
import app.material.MaterialDataControl;
import puzzle.util.PuzzleEntities;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import toast.ToastUtil;

/**
 * <p>拼图-自由边框素材选择Fragment</p>
 */
public class PuzzleFreeBackgroundFragment extends BaseMaterialFragment implements View.OnClickListener {
    LocationHelper helper;

    /**
     * 默认空素材
     */
    private Drawable defaultThumb;

    /**
     * 拼图页面
     */
    private PuzzleFragmentsController.PuzzleFragmentCallback callback;
    /**
     * Set in onViewCreated only when the host is ActivityPuzzle. While it is null or processing,
     * isClickEnabled returns false, so list clicks are refused.
     */
    private PuzzlePreviewController previewController;
    private PuzzleFragmentsController puzzleHelper;

    /**
     * 抽屉入口+更多边框新tag
     */
    private View drawerView;
    /**
     * Null until onCreateView inflates it, so every write goes through setDotVisible, which checks
     * for null.
     */
    private View newMaterialsDot;//显示有新素材角标

    /**
     * 当前选中picture数量
     */

    private int pictureNumber;
    /*
     * 存储点击的背景entity
     */
    private NewPuzzleFreeEntity selectedEntity;
    /**
     * Written by onNewCountChanged and reset to 0 by onMoreClick. It is read when the dot is shown
     * and when a type 4 row is bound, so it also carries the count across to a view created later.
     */
    private int newMaterialCount;//新素材个数

    /**
     * Builds the argument Bundle before the fragment is attached. The picture count stored here is
     * read back in onCreate, which falls back to 1 when the key is absent.
     */
    public static PuzzleFreeBackgroundFragment newInstance(int pictureNumber) {
        PuzzleFreeBackgroundFragment fragment = new PuzzleFreeBackgroundFragment();

        Bundle args = new Bundle();
        //隐藏子类
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        //设置区域类型：拼图-自由边框
        args.putLong("long_arg_key_involved_sub_module", SubModule.NEW_PUZZLE_FREE_BACKGROUND.getSubModuleId());
        //素材互斥
        args.putLongArray("long_arg_key_exclusive_sub_modules",
                new long[]{SubModule.NEW_PUZZLE_TEMPLATE.getSubModuleId(), SubModule.NEW_PUZZLE_POSTER.getSubModuleId(), SubModule.NEW_PUZZLE_JOINT.getSubModuleId()});
        //显隐独立
        args.putBoolean("arg_key_initial_visibility_independent", true);
        //设置默认二级tab
        args.putLong("arg_key_initial_selected_subcategory_id", Category.NEW_PUZZLE_FREE_BACKGROUND.getDefaultSubCategoryId());
        //传递选中图片张数
        args.putInt("key_puzzle_selected_picture_number", pictureNumber);
        //自由边框默认不选中任何边框
        args.putBoolean("arg_key_select_nothing_on_init", true);

        // Arguments must be set before the fragment is added. Android rejects setArguments once
        // the fragment's state has been saved.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns null when the activity is not available. Otherwise the cast requires the host to be
     * ActivityPuzzle and throws ClassCastException if it is not. Its only caller is the analytics
     * report in selectMaterial.
     */
    @Nullable
    private ArrayList<ImageInfo> getSelectedImages() {
        if (ActivityStateUtils.isActivityAvailable(getActivitySafe())) {
            return ((ActivityPuzzle) getActivitySafe()).getImageInfos();
        }
        return null;
    }


    /**
     * Adds two rows around the grouped materials: a head row of type 6 and a tail row of type 2.
     * Material rows are mapped to item indexes through getMaterialStart.
     */
    private class FreeBackgroundAdapter extends GroupedMaterialAdapter<MaterialViewHolder> {

        //首尾加两个占位
        @Override
        public int getItemCount() {
            // For example, if super reports 5, the count is 7. getItemViewType then gives type 6
            // at position 0, type 2 at position 6 and type 3 at positions 1 to 5.
            return super.getItemCount() + 2;
        }

        //控制素材与选中的对应
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 6;
            } else if (position == getItemCount() - 1) {
                return 2;
            } else {
                return 3;
            }
        }

        FreeBackgroundAdapter(@Nullable SubCategoryEntity subCategoryEntity,
                              int currentSelectedPosition) {
            super(subCategoryEntity, currentSelectedPosition);
        }

        /**
         * One listener shared by every holder that onCreateViewHolder creates, so the adapter
         * position has to be worked out from the clicked view each time.
         */
        private final View.OnClickListener itemClickListener = new BaseMaterialFragment.ClickListener() {

            @Override
            public void onItemSelected(View view, int position, GroupedMaterialAdapter adapter, boolean isSelected) {
                if (adapter == null) {
                    return;
                }

                // For a material row it applies the selector's current selection, not the item at
                // this position. It does so only when that material is local or downloaded (status
                // 2) and the click left it selected.
                if (adapter.getItemViewType(position) == 3) {
                    NewPuzzleBackgroundEntity currentBackground = (NewPuzzleBackgroundEntity) getMaterialSelector().getSelectedMaterial();

                    //只有当素材已经下载或者素材非线上素材,素材点击时才会回调
                    if (currentBackground != null && (!currentBackground.isOnline() || currentBackground.getDownloadStatus() == 2) && isSelected) {
                        //点击选中边框
                        selectMaterial(currentBackground);
                    }

                } else if (adapter.getItemViewType(position) == 4) {
                    MaterialViewHolder holder = (MaterialViewHolder) panelAnimator.materialRecycler.getChildViewHolder(view);
                    //隐藏新素材提示红点
                    if (holder.newMaterialsIcon.getVisibility() == View.VISIBLE) {
                        holder.newMaterialsIcon.setVisibility(View.GONE);
                    }

                } else if (adapter.getItemViewType(position) == 6) {
                    // The head row cancels the edit through the callback and does nothing while no
                    // callback is bound.
                    if (callback != null)
                        callback.onEditCancelled();
                }
            }

            @Override
            public boolean isClickEnabled(View view) {
                // getChildAdapterPosition returns a negative value for a view with no adapter
                // position, and the check that follows skips the usage step in that case.
                int position = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (position >= 0 && panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                    // Turns the adapter row into an index in getItems by subtracting the offset of
                    // the leading row.
                    NewPuzzleBackgroundEntity nbe = (NewPuzzleBackgroundEntity) getItems().get(position - getMaterialStart());
                    // Usage is recorded on every click attempt on a material row, even when the
                    // return value below refuses the click.
                    handleMaterialUsage(nbe, true);
                }
                // A click is allowed only when the preview controller is bound and not processing.
                return previewController != null && !previewController.isProcessing();
            }
        };


        /**
         * 素材标记成"已使用"
         *
         * @param nbe 当前选中素材，标记成已读
         */
        private static void markNewMaterialShown(NewPuzzleBackgroundEntity nbe) {
            // Records the material id as used. onBindViewHolder calls it on the BackgroundExecutor
            // rather than the main thread.
            MaterialDataControl.markMaterialUsed(nbe.getMaterialId());
        }

        @Override
        public void onBindViewHolder(MaterialViewHolder holder, int position) {

            super.onBindViewHolder(holder, position);

            // The position goes in the untagged slot and the material id goes in the keyed slot
            // further down, so the two tags do not overwrite each other.
            holder.itemView.setTag(position);

            int itemViewType = getItemViewType(position);

            if (itemViewType == 3) {
                //tag for Analysis
                NewPuzzleBackgroundEntity nbe = (NewPuzzleBackgroundEntity) getItems().get(position - getMaterialStart());
                if (holder.itemView != null)
                    holder.itemView.setTag(R.id.tag_material_show_materialid, nbe.getMaterialId());

                // The check mark follows the itemView's selected state. INVISIBLE keeps its space
                // so the layout does not shift.
                if (holder.itemView.isSelected())
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                else
                    holder.selectedIcon.setVisibility(View.INVISIBLE);

                boolean showNewMaterialsDotOnThisItem = false;

                //设置新素材相关的UI
                if (position != 0) {

                    // Type 0 gets the new badge when either new flag is set, type 1 only when
                    // isNew is true, and type 2 always gets the limit badge. Any other type gets
                    // no badge.
                    switch (nbe.getMaterialType()) {

                        case 0:

                            if (nbe.isMelteNorNew() || nbe.isNew()) {
                                holder.statusBar.setBackgroundResource(R.drawable.material_new);
                                showNewMaterialsDotOnThisItem = true;
                            }

                            break;

                        case 1:

                            if (nbe.isNew()) {
                                holder.statusBar.setBackgroundResource(R.drawable.material_new);
                                showNewMaterialsDotOnThisItem = true;
                            }

                            break;

                        case 2:

                            holder.statusBar.setBackgroundResource(R.drawable.material_limit);
                            showNewMaterialsDotOnThisItem = true;

                            break;

                    }
                }


                //设置动态图标可见
                if (nbe != null && nbe.getIsDynamic() == 1) {
                    // The dynamic marker is shown only when getIsDynamic returns exactly 1.
                    holder.dynamicIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.dynamicIcon.setVisibility(View.GONE);
                }


                //设置新角标是否可见
                if (showNewMaterialsDotOnThisItem) {
                    holder.statusBar.setVisibility(View.VISIBLE);
                } else {
                    holder.statusBar.setVisibility(View.GONE);
                }

                //非线上素材或已下载时不显示下载状态

                if (!nbe.isOnline() || nbe.getDownloadStatus() == 2) {

                    // Passing null to showOnly is used here to hide both the download icon and the
                    // progress ring.
                    holder.uiWrapper.showOnly(null);

                } else {

                    // Statuses -1, 0 and 3 show the download icon and status 1 shows the progress
                    // ring. Any other value leaves the wrapper as the last bind set it.
                    switch (nbe.getDownloadStatus()) {

                        case -1://下载失败
                        case 0://尚未下载

                            holder.uiWrapper.showOnly(holder.downloadIcon);
                            break;

                        case 1://下载中

                            // The ring takes the progress value as reported, so a value of 100
                            // shows a full ring while the status is still 1.
                            holder.progressBar.setProgress(nbe.getDownloadProgress());
                            holder.uiWrapper.showOnly(holder.progressBar);

                            // At 100 percent a type 0 material is marked used in the background.
                            // This runs on every rebind while the status is still 1, so the mark
                            // can be written more than once.
                            if (nbe.getMaterialType() == 0
                                    && nbe.getDownloadProgress() == 100) {

                                //更新素材控制为"已使用"状态(异步)
                                BackgroundExecutor.execute(() -> markNewMaterialShown(nbe));
                            }

                            break;

                        case 3://下载更新

                            holder.uiWrapper.showOnly(holder.downloadIcon);
                            break;

                    }
                }

                // The preview is loaded whatever the download state, with defaultThumb as the
                // placeholder.
                loadPreview(holder.frameIcon, nbe, defaultThumb);

            } else if (getItemViewType(position) == 4) {


                //设置新素材提示可见
                if (holder.newMaterialsIcon != null)
                    holder.newMaterialsIcon.setVisibility(newMaterialCount > 0 ? View.VISIBLE : View.INVISIBLE);

            }
        }

        /**
         * View type 4 inflates the new-materials entry, type 2 the manage entry and type 6 the
         * user-picture entry. Every other type falls through to the material item. Only that last
         * branch fills the preview, progress and badge fields, and onBindViewHolder touches those
         * fields only for type 3.
         */
        @Override
        public MaterialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            MaterialViewHolder holder;

            if (viewType == 4) {
                View view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__goto_meltenor, null);
                holder = new MaterialViewHolder(view, itemClickListener);
                // Only this holder gets newMaterialsIcon. The binding code checks it for null
                // before setting its visibility.
                holder.newMaterialsIcon = view.findViewById(R.id.has_new_materials);

            } else if (viewType == 2) {
                View view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_manage, null);
                holder = new MaterialViewHolder(view, itemClickListener);
            } else if (viewType == 6) {
                //自定义添加照片
                View view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__choose_user_pic, null);
                holder = new MaterialViewHolder(view, itemClickListener);

            } else {
                View view = View.inflate(parent.getContext(), R.layout.meitu_puzzle__material_item, null);
                holder = new MaterialViewHolder(view, itemClickListener);

                holder.dynamicIcon = view.findViewById(R.id.iv_dynamic);
                holder.selectedIcon = view.findViewById(R.id.view_selected);

                holder.frameIcon = view.findViewById(R.id.iv_frame_icon);//预览图
                holder.progressBar = view.findViewById(R.id.download_progress_view);//下载进度圆环
                // The ring colour is parsed from a hex string each time a material holder is
                // created.
                holder.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
                holder.progressBar.setSurroundingPathType(2);
                holder.downloadIcon = view.findViewById(R.id.iv_download_available);//提示待下载
                holder.statusBar = view.findViewById(R.id.iv_status_bar);//素材状态--标示


                // Wraps the download icon and the progress ring so that showOnly can show one of
                // them, or neither, in a single call.
                holder.uiWrapper = new SiblingViewAnimator(holder.toString());
                holder.uiWrapper
                        .wrapUi(R.id.iv_download_available, holder.downloadIcon)//下载图标
                        .wrapUi(R.id.download_progress_view, holder.progressBar);//下载进度条
            }

            return holder;
        }

    }

    /**
     * Fields stay null unless onCreateViewHolder fills them for that view type.
     */
    private static class MaterialViewHolder extends SelectableViewHolder {
        ImageView frameIcon;//素材预览图
        View downloadIcon;//下载icon
        CircleProgressBar progressBar;//下载进度条
        ImageView statusBar;//状态栏
        SiblingViewAnimator uiWrapper;

        MaterialViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }

        ImageView newMaterialsIcon;//新素材提示
        ImageView dynamicIcon;
        ImageView selectedIcon;
    }

    /**
     * 显示默认更多按钮动画
     *
     * @param rootView "选择背景"根布局View
     */
    private void initMoreButton(View rootView) {
        // The Lottie animation is replaced only when the config value is 1. Otherwise the button
        // keeps the animation set in the layout.
        LottieAnimationView btBgManage = rootView.findViewById(R.id.iv_more);
        if (AdConfig.melteNorIcon.getValue() == 1) {
            btBgManage.setAnimation("lottie/meitu_app__material_center_icon.json");
            //注意：如果动画文件里需要图片，请添加动画文件专用路径至setImageAssetsFolder
            btBgManage.setImageAssetsFolder("lottie/images");
        }

        // Passes playAnimation to the base fragment as its scroll runnable.
        setScrollRunnable(btBgManage::playAnimation);
    }

    /**
     * 抽屉入口点击
     */
    private void onDrawerClicked(View view) {
        // Reports the "more" event first and then opens the material view for the selector's
        // category and its default subcategory.
        Category category = getMaterialSelector().getCategory();
        getMaterialActions().onCategoryMore(null);
        getCategoryActions().onMoreClick(
                category,
                category.getDefaultSubCategoryId());
    }


    /**
     * 在主线程刷新新素材角标
     */
    private void updateDotVisibility() {
        // This touches a view, so it must run on the main thread. Before the dot view is inflated
        // it does nothing, and onCreateView shows the stored count.
        setDotVisible(newMaterialCount > 0);
    }

    /**
     * 刷新tag
     *
     * @param showNewTag          有否新标
     * @param showNewTagPip       拼图边框新标
     * @param showNewTagSplicture 拼接边框新标
     */
    private void updateDot(boolean showNewTag, boolean showNewTagPip, boolean showNewTagSplicture) {
        // Drops the update when no callback is bound. postDotUpdate can run before onViewCreated
        // has set the callback.
        if (callback != null) {
            Logger2.debug("FragmentPuzzleFreeSelector", "start update dot,new count:" + newMaterialCount);
            callback.onPanelToggled(showNewTag, showNewTagPip, showNewTagSplicture);
        }
    }

    /**
     * 于后台线程查询新标逻辑，然后切换到主线程更新UI
     */
    private void postDotUpdate() {
        // Must run off the main thread because it does three lookups. The first category id is the
        // picture count plus a fixed offset: with 2 pictures it queries 3012.
        boolean showNewTag = MaterialDataControl.hasNewSubCategories(pictureNumber + 3010);
        boolean showNewTagPip = MaterialDataControl.hasNewSubCategories(
                Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
        boolean showNewTagSplicture = MaterialDataControl.hasNewSubCategories(
                Category.NEW_PUZZLE_JOINT.getCategoryId());

        // The three flags are captured as values and applied on the UI thread.
        runOnUiThread(() -> updateDot(showNewTag, showNewTagPip, showNewTagSplicture));
    }


    /**
     * INVISIBLE rather than GONE, so hiding the dot does not change the drawer's layout.
     */
    private void setDotVisible(boolean visible) {
        if (newMaterialsDot == null) {
            return;
        }
        newMaterialsDot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Reacts only to the free-background category. It stores the count, refreshes the dot on the
     * UI thread, then queues the new-tag lookups on the BackgroundExecutor.
     */
    @Override
    public void onNewCountChanged(Category category, int count) {
        super.onNewCountChanged(category, count);

        if (category.equals(Category.NEW_PUZZLE_FREE_BACKGROUND)) {
            newMaterialCount = count;
            runOnUiThread(this::updateDotVisibility);
            BackgroundExecutor.execute(this::postDotUpdate);
        }
    }


    @Override
    public boolean onCategoryDataChanged(boolean afterNetworkFetch, long subCategoryId, List<SubCategoryEntity> list) {

        // The base result is returned unchanged. The loop below only feeds the scroll listener.
        boolean isDataAvailable = super.onCategoryDataChanged(afterNetworkFetch, subCategoryId, list);

        if (list != null) {

            for (SubCategoryEntity subCategory : list) {
                //只检查本子模块的第一个子分类
                if (subCategory != null && subCategory.getCategoryId() == Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId()) {
                    List<MaterialEntity> mes = subCategory.getMaterials();

                    // Hands the materials of the first matching subcategory to the scroll
                    // listener, keyed by category id. The break ignores any later matches.
                    scrollListener.putMaterials(subCategory.getCategoryId(), mes);

                    break;
                }
            }
        }
        return isDataAvailable;
    }

    /**
     * Only the first id in materialIds is used. Apart from a null entity at the found position,
     * which returns false, the super result is returned whether or not a material was selected.
     */
    @Override
    public boolean canHandleMaterials(long subModuleId, long[] materialIds) {

        boolean result = super.canHandleMaterials(subModuleId, materialIds);

        //定位到当前素材分类
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null && materialIds != null) {
            getMaterialSelector().setSelectedMaterialId(materialIds[0]);
            Logger2.debug("MaterialRedirectPager", " doMaterialRedirect null");

            long itemId = materialIds[0];
            // Looks up the id among the adapter's items. isValidPosition guards the select step
            // against a result outside the list.
            int position =
                    GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), itemId, true);
            if (panelAnimator.materialAdapter.isValidPosition(position)) {
                Logger2.debug("MaterialRedirectPager", " doMaterialRedirect2 null");
                MaterialEntity m = (MaterialEntity) panelAnimator.materialAdapter.getItems().get(position);
                if (m == null) {
                    return false;
                }
                // Prepares the entity's extra fields before selectMaterial casts and applies it.
                m.initExtraFieldsIfNeed();

                selectMaterial(m);
            }
        }
        return result;
    }

    /**
     * Returns false when no callback is bound or the entity is null. Otherwise it records usage,
     * builds a new free entity sized by pictureNumber on every call, and passes the material as a
     * NewPuzzleBackgroundEntity. That cast throws for any other MaterialEntity type.
     */
    public boolean selectMaterial(MaterialEntity materialEntity) {
        if (callback != null && materialEntity != null) {
            handleMaterialUsage(materialEntity, false);
            selectedEntity = PuzzleEntities.createFreeEntity(pictureNumber);
            callback.onBackgroundApplied(selectedEntity, (NewPuzzleBackgroundEntity) materialEntity, false);
            AnalyticsUtil.reportMixedTryInfo("自由",
                    String.valueOf(materialEntity.getMaterialId()), getSelectedImages());
            return true;
        }
        return false;
    }


    /**
     * 加载素材预览图
     *
     * @param imageView     保存预览图片的ImageView
     * @param materialEntity 素材数据
     * @param defaultThumb  默认加载图片
     */
    public void loadPreview(@NonNull ImageView imageView, @NonNull MaterialEntity materialEntity, @Nullable Drawable defaultThumb) {
        // Local materials use displayThumbnail. An online material with an empty preview URL
        // matches neither branch, so the ImageView keeps whatever it showed before.
        if (!materialEntity.isOnline()) {//本地素材
            displayThumbnail(imageView, materialEntity, defaultThumb);

        } else if (!TextUtils.isEmpty(materialEntity.getPreviewUrl()) && materialEntity.isOnline()) {//线上素材
            //common settings
            RequestOptions requestOptions = new RequestOptions();
            // optionalTransform applies FitCenter to animated WebP frames as well, so a WebP
            // preview is scaled like a still image.
            requestOptions.optionalTransform(WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
            //load build
            GlideRequestsFactory
                    .with(getContext())
                    .load(materialEntity.getPreviewUrl())
                    .placeholder(defaultThumb)
                    .apply(requestOptions)
                    .error(defaultThumb)
                    .into(imageView);

            //record current status
            imageView.setTag(com.renvozo.framework.R.id.tag_material_preview_url, materialEntity.getPreviewUrl());
        }
    }


    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity selectedSubCategoryEntity, int melteNorClickListener) {
        return new FreeBackgroundAdapter(selectedSubCategoryEntity, melteNorClickListener);
    }


    //生命周期 start////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //缺省素材
        defaultThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_frames__frame_default_thumb);
        // getArguments is dereferenced without a check, so the fragment must be created through
        // newInstance or given arguments some other way.
        pictureNumber = getArguments().getInt("key_puzzle_selected_picture_number", 1);
        Category category = Category.NEW_PUZZLE_FREE_BACKGROUND;
        // The tab is set here, before onCreateView attaches the listener to the RecyclerView.
        scrollListener.setCurrentTab(category.getCategoryId());
        helper = new LocationHelper();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.meitu_puzzle__fragment_materials_selector, container, false);
        panelAnimator.materialRecycler = rootView.findViewById(R.id.puzzle_list_view);

        // Caches a single off-screen row beyond the RecyclerView's recycled pool.
        panelAnimator.materialRecycler.setItemViewCacheSize(1);
        //关闭item动画
        if (panelAnimator.materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) panelAnimator.materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Horizontal list. The speed factor is passed to this custom layout manager and tunes its
        // scrolling.
        MTLinearLayoutManager linearLayoutManager = new MTLinearLayoutManager(getActivitySafe());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        linearLayoutManager.setSpeedFactor(500.0F);
        panelAnimator.materialRecycler.setLayoutManager(linearLayoutManager);
        // scrollListener follows scrolling so it can see which materials become visible. Its
        // category is set in onCreate.
        panelAnimator.materialRecycler.addOnScrollListener(scrollListener);

        // The dot takes the stored count at once, because onNewCountChanged may run before the
        // view exists and setDotVisible ignores calls while the dot is null.
        drawerView = rootView.findViewById(R.id.rl_drawer);        newMaterialsDot = rootView.findViewById(R.id.has_new_materials);
        setDotVisible(newMaterialCount > 0);
        drawerView.setOnClickListener(this::onDrawerClicked);

        //加载按钮资源
        initMoreButton(rootView);
        return rootView;
    }


    /**
     * The callback and both controllers come from the host context only when it implements the
     * matching type. Otherwise they stay null, and the click, apply and dot paths check for that.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            Context activityCallbackContext = getContext();
            if (activityCallbackContext instanceof PuzzleFragmentsController.PuzzleFragmentCallback) {
                callback = (PuzzleFragmentsController.PuzzleFragmentCallback) activityCallbackContext;
            }

            if (activityCallbackContext instanceof ActivityPuzzle) {
                previewController = ((ActivityPuzzle) activityCallbackContext).getPreviewController();
                puzzleHelper = ((ActivityPuzzle) activityCallbackContext).getUiHelper();
            }
        }
    }


    //生命周期 end////////////////////////////////


    public void attachDotLayoutListener() {
        // Does nothing before onCreateView. The listener removes itself on its first layout pass,
        // so the tips popup is scheduled at most once per call.
        if (drawerView == null) {
            return;
        }
        drawerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private void showTipsPopup() {
                if (MaterialTipsPopup.shouldShow()) {
                    MaterialTipsPopup materialTipsPopup = new MaterialTipsPopup(getActivitySafe(), R.string.meitu_app__more_material_tips);
                    materialTipsPopup.showAboveView(drawerView, drawerView.getWidth() / 2);

                }
            }

            @Override
            public void onGlobalLayout() {
                drawerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Waits 250 ms after layout before showing the popup, which is anchored at half
                // the drawer's width, the horizontal centre of drawerView.
                drawerView.postDelayed(this::showTipsPopup, 250);
            }
        });

    }

    /** 素材相关埋点 */
    @NonNull
    @Override
    public BaseMaterialFragment.MaterialActionListener createMaterialActions() {
        // Each override only reports an analytics event. Methods that are not overridden keep
        // EmptyMaterialCallback's behaviour.
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity entity) {
                EventReporter.onEvent("materialdownloadentrance", "下载入口-拼图", "单个素材选择栏");
            }
            /*
            素材管理点击
             */
            @Override
            public void onCategoryFooter(Category category) {
                EventReporter.onEvent("pt_illmanage", "按钮点击", "自由");
            }
            /*
            更多素材点击
             */
            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("pt_ftmoresource", "更多素材点击", "自由");
            }
        };
    }

    /** 素材中心入口Click */
    @NonNull
    @Override
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        // Opens the material manager only if some adapter item is both online and downloaded.
        // Every adapter item is cast to MaterialEntity during the check.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category category, long subCategoryId) {
                if (PuzzleFreeBackgroundFragment.this.getActivitySafe() == null) {
                    return false;
                }
                SelectableAdapter adapter = (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                boolean isValidMaterial = false;
                if (adapter != null && adapter.getItems() != null) {
                    for (Object item : adapter.getItems()) {
                        MaterialEntity m = (MaterialEntity) item;
                        //判断是否有效素材
                        if (m.isOnline() && m.getDownloadStatus() == 2) {
                            isValidMaterial = true;
                            break;
                        }
                    }
                }

                //如果没有有效素材(素材缺席)，不进入素材中心，并提示
                if (!isValidMaterial) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    // Returns false after the toast when no downloaded online material is found,
                    // and the launch is skipped.
                    return false;
                } else {
                    //进入素材中心，跳转对应分类
                    Intent intent = new Intent();
                    String categoryId = String.valueOf(Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
                    if (!TextUtils.isEmpty(categoryId)) {
                        intent.putExtra("fromMelteNor", false);
                        try {
                            intent.putExtra("typeId", (long) Long.parseLong(categoryId));
                        } catch (Exception e) {
                            Logger2.error(e);
                        }

                        intent.putExtra("key_enter_from_value_for_statistics", 65537);
                        // Uses request code 238 for the manager. The method still returns true
                        // when the launcher reports failure and the toast is shown.
                        if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(PuzzleFreeBackgroundFragment.this, intent, 238)) {
                            ToastUtil.showShortToast("素材中心模块不存在");
                        }
                    }
                }
                return true;
            }

            // Clears the stored count and hides the dot before launching, so the dot stays off
            // even if the launch fails. Request code 237 is used for the materials view.
            @Override
            public boolean onMoreClick(Category category, long categoryId) {
                if (PuzzleFreeBackgroundFragment.this.getActivitySafe() == null) {
                    return false;
                }
                Intent intent = new Intent();

                intent.putExtra("source", false);
                intent.putExtra("typeId", category.getCategoryId());
                intent.putExtra("extra_title", PuzzleFreeBackgroundFragment.this.getString(R.string.sub_module_puzzle_frame_freedom_name));


                intent.putExtra("intent_extra_request_more_material", true);

                //子模块ID
                intent.putExtra("intent_extra_sub_module_id", SubModule.NEW_PUZZLE_FREE_BACKGROUND.getSubModuleId());

                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                //重置红点信息
                newMaterialCount = 0;
                setDotVisible(false);

                //组装结束，执行跳转
                boolean success = MelteNorLauncher.startMaterialsViewForResult(PuzzleFreeBackgroundFragment.this, intent, 237);
                if (!success) ToastUtil.showShortToast("素材中心模块不存在");
                return true;
            }
        };
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_drawer) {
            // Same drawer action as onDrawerClicked but in the reverse order: the view opens first
            // and the analytics event follows.
            getCategoryActions().onMoreClick(Category.NEW_PUZZLE_FREE_BACKGROUND, getMaterialSelector().getDefaultSubCategoryId());
            getMaterialActions().onCategoryMore(null);
        }
    }

    /** 素材交互Click */
    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean canApply() {
                // With no callback bound, applying is always allowed. Otherwise the callback
                // decides for this fragment and category.
                return callback == null || callback.onCategoryChecked(PuzzleFreeBackgroundFragment.this, Category.NEW_PUZZLE_FREE_BACKGROUND.getCategoryId());
            }

            @Override
            public boolean applyMaterial(MaterialEntity entity) {
                // Every apply goes through selectMaterial, so its false results also cover the
                // null-callback and null-entity cases.
                return selectMaterial( entity );
            }
        };
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The selector uses the free-background default subcategory.
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                return Category.NEW_PUZZLE_FREE_BACKGROUND.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long id) {
                // Returns the same subcategory id whatever id is passed in.
                return 3003000001L;
            }
        };
    }


    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int clickListener) {
        // Uses the shared SubCategoryListAdapter for this fragment's subcategory list.
        return new SubCategoryListAdapter(subCategories, clickListener);
    }


}
