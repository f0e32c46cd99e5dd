/*
 * Shows text-video templates as a horizontal, selectable list built on the shared
 * material-selection framework. newInstance packs the arguments, onCreateView builds the list, and
 * the create and instantiate hooks supply the adapters, selector and handlers that the base
 * fragment works with. A tap reaches TemplateAdapter's click listener, which marks the template
 * selected in the selector. Once the selected template is local or has download status 2,
 * selectTemplate passes it to the host activity captured in onAttach. Each row also draws its own
 * download state and progress.
 */
package com.renvozo.app.meitucamera.textVideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoBackground;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoTemplate;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import bm.MaterialClickListener;
import app.material.MaterialDataControl;
import app.bridge.MelteNorLauncher;
import app.selector.data.SelectableViewHolder;
import app.async.BackgroundExecutor;
import app.material.dialog.UpdateVersionDialogManager;
import clickutil.RapidActionGuard;
import logging.Logger2;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;

import java.util.List;

/**
 * Selections reach nothing unless the host context implements OnTemplateSelectListener, because
 * selectTemplate refuses to act without a listener.
 */
public class TextVideoTemplateFragment extends BaseMaterialFragment {

    /**
     * Assigned only in onAttach, and only when the context implements the interface, so it can
     * stay null for the fragment's whole life.
     */
    private OnTemplateSelectListener listener;
    /**
     * Index into the material items, not the adapter position, of the last tapped template.
     * Starting at -1 means the first tap on any valid index always passes the "different from
     * last" check in isClickEnabled.
     */
    private int lastClickedPosition = -1;

    /**
     * Loaded in onCreate, which runs before onCreateView creates any view holder, so it is set by
     * the time rows use it as icon background and thumbnail placeholder.
     */
    private Drawable defaultBackground;

    /**
     * The argument keys are plain string literals, so a typo here compiles but leaves the setting
     * unread. The arguments turn off the sub-category list UI, name the text-video template
     * sub-module, and turn off the prepared-materials animation.
     */
    public static Fragment newInstance() {
        Fragment fragment = new TextVideoTemplateFragment();
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.TEXT_VIDEO_TEMPLATE.getSubModuleId());
        args.putBoolean("arg_key_animate_materials_prepared", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(com.renvozo.app.meitucamera.R.layout.meitu_camera__fragment_text_video_templete_selector, container, false);
        setupRecyclerView(v);
        setupViews(v);
        return v;
    }

    private void setupViews(final View v) {

    }

    private void setupRecyclerView(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(com.renvozo.app.meitucamera.R.id.mosaic_list_view);
        // The footer handler and the click listener read the adapter and child positions through
        // panelAnimator.materialRecycler, so it must be set before any row can be tapped.
        panelAnimator.materialRecycler = recyclerView;
        recyclerView.setItemViewCacheSize(1);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, a row refreshed through notifyItemChanged is redrawn in
        // place instead of cross-fading between old and new content.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager linearLayoutManager = new MTLinearLayoutManager(getHostActivity());
        linearLayoutManager.setOrientation(MTLinearLayoutManager.HORIZONTAL);//水平滚动，默认为RecyclerView.VERTICAL；
        linearLayoutManager.m(500.0F);

        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {

            }
        });

    }


    @Override
    public void onNewCountChanged(Category category, int count) {
        super.onNewCountChanged(category, count);
        category.equals(Category.TEXT_VIDEO_TEMPLATE);
    }

    /**
     * A null argument fails the instanceof test, so null input and a missing listener both return
     * false without touching the selector. This path passes false to selectMaterialInternal, while
     * the tap path in isClickEnabled passes true.
     */
    public boolean selectTemplate(TextVideoTemplate textVideoTemplate) {
        if(textVideoTemplate instanceof TextVideoTemplate && listener != null){
            getMaterialSelector().selectMaterialInternal(textVideoTemplate, false);
            listener.onTemplateSelected(textVideoTemplate);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCategoryDataChanged(final boolean isCache, final long subModuleId, final List<SubCategoryEntity> subCategoryEntities) {
        // The base result is computed first and returned unchanged; the loop below only adds the
        // template materials to the scroll listener.
        boolean baseResult = super.onCategoryDataChanged(isCache,subModuleId,subCategoryEntities);
        if(subCategoryEntities != null){
            for (SubCategoryEntity entity : subCategoryEntities) {
                // Only the first non-null entity whose category id matches the text-video template
                // category is used; break skips any later match, and a null list skips the loop
                // entirely.
                if(entity!= null && entity.getCategoryId() == Category.TEXT_VIDEO_TEMPLATE.getCategoryId()){
                    List<MaterialEntity> materials = entity.getMaterials();
                    scrollListener.putMaterials(entity.getCategoryId(), materials);
                    break;
                }
            }
        }
        return baseResult;
    }

    @NonNull
    @Override
    public CategoryActionListener createCategoryActions() {
        // onFooterClick returns false only when there is no host activity or no downloaded
        // template; otherwise it returns true even if the launch fails.
        return new NoOpMaterialFilter(){
            @Override
            public boolean onFooterClick(Category category, long subCategoryId) {
                if (getHostActivity() == null) {
                    return false;
                }

                //检测有无已下载的素材，若无，则提示并返回
                final GroupedMaterialAdapter groupedMaterialAdapter =
                        (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                // Every adapter item is cast to TextVideoTemplate, so the adapter must hold only
                // that type. The scan stops at the first online item whose download status is 2.
                boolean hasDownloadedMaterial = false;
                if (groupedMaterialAdapter != null && groupedMaterialAdapter.getItems() != null) {
                    for (Object item : groupedMaterialAdapter.getItems()) {
                        TextVideoTemplate background = (TextVideoTemplate) item;
                        if (background.isOnline() == true && background.getDownloadStatus() == 2) {
                            hasDownloadedMaterial = true;
                            break;
                        }
                    }
                }

                // With no such item the user gets a toast and the material manager is not opened;
                // an adapter that is null or has no items ends up here too.
                if (hasDownloadedMaterial == false) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                            BaseApplication.getApplication().getString(com.renvozo.meitupic.modularembellish.R.string.material_manager_no_material_toast));
                    return false;
                }

                Intent intentLaunchMaterialManager = new Intent();
                String moreMaterialsCategoryId = String.valueOf(1007L);
                if (!TextUtils.isEmpty(moreMaterialsCategoryId)) {
                    intentLaunchMaterialManager
                            .putExtra("fromMelteNor", false);

                    // A parse failure is logged and the intent is sent without a typeId extra
                    // rather than aborting the launch.
                    try {
                        intentLaunchMaterialManager.putExtra("typeId", Long.parseLong(moreMaterialsCategoryId));
                    } catch (Exception e) {
                        Logger2.log(e);
                    }
                    intentLaunchMaterialManager.putExtra("key_enter_from_value_for_statistics", 65537);
                    // Started for a result with request code 238; when the launcher reports
                    // failure, a short toast is shown instead.
                    if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(TextVideoTemplateFragment.this, intentLaunchMaterialManager, 238)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }
                return true;
            }

            // Builds a request for more materials in the clicked category and starts it for a
            // result with request code 237. It fails only when there is no host activity.
            @Override
            public boolean onMoreClick(Category category, long subCategoryId) {
                if (getHostActivity() == null) {
                    return false;
                }
                Intent intent = new Intent();
                intent.putExtra("source", false);
                intent.putExtra("typeId", category.getCategoryId());
                intent.putExtra("extra_title",getString(com.renvozo.meitupic.modularembellish.R.string.mainmenu_mosaic));
                intent.putExtra("intent_extra_request_more_material", true);
                intent.putExtra("intent_extra_sub_module_id", SubModule.MOSAIC.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                if (!MelteNorLauncher.startMaterialsViewForResult(TextVideoTemplateFragment.this, intent, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                return true;
            }
        };
    }

    @Override
    public boolean canHandleMaterials(long categoryId, long[] ids) {
        return super.canHandleMaterials(categoryId, ids);
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // The cast requires every applied material to be a TextVideoTemplate; the result is
        // selectTemplate's, so it is false when no listener is attached.
        return new DefaultMaterialFilter(){
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                return selectTemplate((TextVideoTemplate) materialEntity);
            }
        };
    }

    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        // These callbacks only report analytics events; the footer callback runs the inherited
        // behaviour first.
        return new EmptyMaterialCallback(){
            @Override
            public void onMaterialApply(MaterialEntity materialEntity) {
                EventReporter.onEvent("materialdownloadentrance","下载入口","单个素材选择栏");
            }
            @Override
            public void onCategoryFooter(Category onCategoryClick) {
                super.onCategoryFooter(onCategoryClick);
                EventReporter.onEvent("mh_illmanage","按钮点击","马赛克");
            }
            @Override
            public void onCategoryMore(Category onCategoryClick) {
                EventReporter.onEvent("mh_ftmoresource","更多素材点击","马赛克");
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryEntities, int categoryId) {
        return new SubCategoryListAdapter(subCategoryEntities, categoryId);
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int categoryId) {
        return new TemplateAdapter(subCategoryEntity, categoryId);
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The default sub-category comes from the template category, while findSubCategoryIdFor
        // ignores its argument and returns one fixed id for every sub-module.
        return new MaterialSelectorBase(this) {
            @Override
            public void onMaterialRemoved(long selectedCategoryId, int materialId, int index, @NonNull MaterialEntity materialEntity) {
                super.onMaterialRemoved(selectedCategoryId, materialId, index, materialEntity);
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.TEXT_VIDEO_TEMPLATE.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long subModuleId) {
                return 220110001L;
            }

        };
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTemplateSelectListener) {
            this.listener = (OnTemplateSelectListener) context;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        defaultBackground = ContextCompat.getDrawable(BaseApplication.getApplication(),com.renvozo.app.meitucamera.R.drawable.meitu_camera_text_video_background_item_default_bg);

        // Set in onCreate, before any view or category data exists, so materials given to the
        // scroll listener later land under the template tab.
        scrollListener.setCurrentTab(Category.TEXT_VIDEO_TEMPLATE.getCategoryId());

    }

    /**
     * Draws each template row with selection, download state and thumbnail, and turns taps into
     * selector updates.
     */
    private class TemplateAdapter extends GroupedMaterialAdapter {

        TemplateAdapter(SubCategoryEntity subCategoryEntities, int categoryId) {
            super(subCategoryEntities,categoryId);
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(com.renvozo.app.meitucamera.R.layout.meitu_camera__text_video_background_item, parent, false);
            // The item background is cleared because selection is shown through selectedView,
            // whose visibility onBindViewHolder toggles.
            itemView.setBackgroundDrawable(null);
            TemplateViewHolder vh = new TemplateViewHolder(itemView, itemClickListener);
            vh.selectedView = (ImageView) itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.view_selected);
            vh.iconView = (ImageView) itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_mosaic_icon);
            vh.iconView.setBackgroundDrawable(defaultBackground);
            vh.progressBar = (CircleProgressBar) itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.download_progress_view);
            // Only the progress ring's surrounding path is styled here; the progress value itself
            // is set on each bind.
            vh.progressBar.setSurroundingPathColor(Color.parseColor("#FD4965"));
            vh.progressBar.setSurroundingPathType(2);
            vh.downloadAvailableView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_download_available);
            vh.statusBarView = (ImageView) itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_status_bar);
            vh.colorChooserView = (ImageView) itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_color_chooser);
            (vh.downloadWrapper = new SiblingViewAnimator(vh.toString()))
                    .wrapUi(com.renvozo.meitupic.modularembellish.R.id.iv_download_available, vh.downloadAvailableView)
                    .wrapUi(com.renvozo.meitupic.modularembellish.R.id.download_progress_view, vh.progressBar);
            // The wrapper built just above groups the download-available view and the progress bar
            // under their ids. onBindViewHolder passes showOnly one of these two views, or null
            // when neither indicator applies.
            return vh;
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public void onBindViewHolder(final SelectableViewHolder holder, final int position) {
            super.onBindViewHolder(holder,position);
            if ( holder.itemView != null ){
                // The adapter position is stored as the item view's tag on every bind, so a
                // recycled view always carries its current position.
                holder.itemView.setTag(position) ;
            }
            final TemplateViewHolder vh = (TemplateViewHolder) holder;
            // Adapter positions are offset by getMaterialStart to index the item list; for
            // example, with a material start of 1, position 3 reads item 2.
            TextVideoTemplate item = (TextVideoTemplate) getItems().get(position - getMaterialStart());
            if (position == getSelectedPosition()) {
                vh.selectedView.setVisibility(View.VISIBLE);
            } else {
                vh.selectedView.setVisibility(View.INVISIBLE);
            }
            // Local templates and templates with download status 2 hide both download indicators.
            if (item.isOnline() == false || item.getDownloadStatus() == 2) {
                vh.downloadWrapper.showOnly(null);
            } else {
                // Statuses -1, 0 and 3 show the download-available view and status 1 shows
                // progress. Any other value matches no case, so the wrapper keeps whatever the
                // recycled holder last showed.
                switch (item.getDownloadStatus()) {
                    case -1:
                    case 0:
                        vh.downloadWrapper.showOnly(vh.downloadAvailableView);
                        break;
                    case 1:
                        vh.progressBar.setProgress(item.getDownloadProgress());
                        vh.downloadWrapper.showOnly(vh.progressBar);
                        // Usage is reported off the main thread only for material type 0 while
                        // status is still 1 and progress reads 100. Each bind that meets these
                        // conditions submits one report.
                        if (item.getMaterialType() == 0 && item.getDownloadProgress() == 100) {
                            //素材使用量+1
                            BackgroundExecutor.execute(() -> reportTemplateUsage(item));
                        }
                        break;
                    case 3:
                        vh.downloadWrapper.showOnly(vh.downloadAvailableView);
                        break;
                }
            }

            // defaultBackground doubles as the placeholder passed to displayThumbnail.
            displayThumbnail(vh.iconView, item, defaultBackground);
        }

        private View.OnClickListener itemClickListener = new BaseMaterialFragment.ClickListener() {

            @Override
            public void onItemSelected(View itemView, int position, GroupedMaterialAdapter adapter, boolean isUserAction) {
                if (adapter == null) {
                    return;
                }

                final MaterialSelectorBase materialSelector = getMaterialSelector();
                // Reads whatever the selector currently holds, such as the item set by
                // selectMaterialInternal in isClickEnabled. Only user actions on a local or
                // downloaded template reach the host, so tapping a template that is not downloaded
                // selects it without notifying anyone.
                TextVideoTemplate selectedMaterial = (TextVideoTemplate) materialSelector.getSelectedMaterial();
                if (isUserAction && selectedMaterial != null && (selectedMaterial.isOnline() == false || selectedMaterial.getDownloadStatus() == 2)) {
                    //选中
                    selectTemplate(selectedMaterial);
                }

            }

            @Override
            public boolean isClickEnabled(View view) {
                // A rapid repeat tap is rejected before any selection or event happens.
                if (RapidActionGuard.isRapidTap()){
                    return false;
                }

                // getChildAdapterPosition returns -1 for a view with no position, which gives a
                // negative index and fails the range check; the method still returns true in that
                // case.
                int clickedIndex  = panelAnimator.materialRecycler.getChildAdapterPosition(view) - getMaterialStart();
                if (clickedIndex>=0 && clickedIndex<getItems().size()){

                    TextVideoTemplate item = (TextVideoTemplate)panelAnimator.materialAdapter.getItems().get(clickedIndex);
                    if (item!=null) {
                        // The click event is sent only when the version check passes and the tap
                        // lands on a different index than the last one, so repeated taps on one
                        // template report once.
                        if (UpdateVersionDialogManager.checkVersionRange(item) && lastClickedPosition != clickedIndex) {
                            EventReporter.onEvent("mh_mosaicclick","素材ID",String.valueOf(item.getMaterialId()));
                        }

                        // Selection happens whether or not the version check passed; that check
                        // only gates the analytics event.
                        getMaterialSelector().selectMaterialInternal(item, true);

                        lastClickedPosition = clickedIndex;
                    }
                }

                return true;
            }
        };

        /**
         * 统计素材使用量
         * @param entity
         */
        private void reportTemplateUsage(TextVideoTemplate entity) {
            // Runs on BackgroundExecutor from onBindViewHolder, not on the main thread.
            MaterialDataControl.markMaterialUsed(entity.getMaterialId());
        }


    }

    /**
     * The constructor only passes the view and listener to the base holder; onCreateViewHolder
     * fills every field right after construction.
     */
    private static class TemplateViewHolder extends SelectableViewHolder {

        ImageView iconView;
        ImageView selectedView;
        CircleProgressBar progressBar;
        View downloadAvailableView;
        ImageView statusBarView;
        ImageView colorChooserView;
        SiblingViewAnimator downloadWrapper;

        TemplateViewHolder(View itemView, View.OnClickListener itemListener) {
            super(itemView,itemListener);
        }
    }

    /**
     * The host activity implements this interface to receive templates that are ready to use,
     * delivered through selectTemplate.
     */
    public interface OnTemplateSelectListener {
        void onTemplateSelected(TextVideoTemplate template);
    }

}
