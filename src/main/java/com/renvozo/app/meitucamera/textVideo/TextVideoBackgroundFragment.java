/*
 * Shows the text-video background materials in a horizontal list and reports each chosen
 * background to the hosting activity through Callback2. It plugs into BaseMaterialFragment by
 * supplying factories: an adapter that draws each item with its download state, a selector tied to
 * the category's default subcategory, a click customer that sends applied materials to
 * selectBackground, and category actions that open the material manager or the more-materials
 * screen. onCreate loads the drawable that every item view uses before onCreateView builds the
 * list. onCreateView stores the RecyclerView in panelAnimator, and the click handlers later read
 * positions and items from it. The listener is set in onAttach only when the context implements
 * Callback2, and no background is chosen while it is null.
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
import com.renvozo.app.meitucamera.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextVideoBackground;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;

import java.util.List;

import clickutil.RapidActionGuard;
import app.async.BackgroundExecutor;
import app.async.CameraLauncher;
import logging.Logger2;
import app.material.MaterialDataControl;
import app.bridge.MelteNorLauncher;
import app.selector.data.SelectableViewHolder;
import bm.MaterialClickListener;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import toast.ToastUtil;
import app.material.dialog.UpdateVersionDialogManager;
import view.anim.SiblingViewAnimator;

public class TextVideoBackgroundFragment extends BaseMaterialFragment implements View.OnClickListener {


    /**
     * Set from onNewCountChanged only for the text-video background category, and reset to 0 just
     * before the more-materials screen is launched.
     */
    private int selectedPosition;
    /**
     * Index into the items list (adapter position minus the material start) of the last tapped
     * item. It starts at -1, so the first tap on any valid item counts as a new item for the click
     * event.
     */
    private int lastClickedPosition = -1;
    /**
     * Loaded once in onCreate. It is set as the background of every icon view and also passed to
     * displayThumbnail with each bean.
     */
    private Drawable defaultBg;
    /**
     * Host activity, captured in onAttach only when it implements Callback2. While it is null,
     * selectBackground returns false without touching the selector.
     */
    private Callback2 listener;


    /**
     * The arguments tell the base fragment that there is no subcategory list UI and that the
     * involved sub module is TEXT_VIDEO_BACKGROUND. They also set the animate-materials-prepared
     * flag to false.
     */
    public static Fragment newInstance() {
        Fragment fm = new TextVideoBackgroundFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.TEXT_VIDEO_BACKGROUND.getSubModuleId());
        bundle.putBoolean("arg_key_animate_materials_prepared", false);
        fm.setArguments(bundle);
        return fm;
    }


    /**
     * Marks the bean as selected in the material selector (flag false, where a tap passes true)
     * and then hands it to the listener. It returns true only when a listener exists and the bean
     * is non-null, because instanceof is false for null. Both applyMaterial and onItemSelected go
     * through here.
     */
    public boolean selectBackground(final TextVideoBackground bean) {
        if (bean instanceof TextVideoBackground && listener != null) {
            getMaterialSelector().selectMaterialInternal(bean, false);
            listener.onBackgroundChosen(bean);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCategoryDataChanged(boolean refresh, long categoryId, List<SubCategoryEntity> entityList) {
        // The base result is returned unchanged; the loop only adds side work. It finds the first
        // subcategory whose category id matches TEXT_VIDEO_BACKGROUND, registers its materials
        // with scrollListener, and stops, so any later match is ignored.
        boolean isSuccerLogic = super.onCategoryDataChanged(refresh, categoryId, entityList);
        if (entityList != null) {
            for (SubCategoryEntity entity : entityList) {
                if (entity != null && entity.getCategoryId() == Category.TEXT_VIDEO_BACKGROUND.getCategoryId()) {
                    List<MaterialEntity> list = entity.getMaterials();
                    scrollListener.putMaterials(entity.getCategoryId(), list);
                    break;
                }
            }
        }
        return isSuccerLogic;
    }

    @Override
    public void onNewCountChanged(Category category, int pos) {
        super.onNewCountChanged(category, pos);

        // Other categories only pass through the base handler.
        if (category.equals(Category.TEXT_VIDEO_BACKGROUND)) {
            selectedPosition = pos;
        }
    }

    private void initRecyclerView(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.mosaic_list_view);
        // Stored before any item can be clicked, because isClickEnabled and onFooterClick read the
        // recycler and its adapter through panelAnimator.
        panelAnimator.materialRecycler = recyclerView;
        recyclerView.setItemViewCacheSize(1);
        //关闭Item的变更动画
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // The instanceof check is needed because only SimpleItemAnimator exposes
        // setSupportsChangeAnimations. With change animations off, rebinding an item for selection
        // or progress redraws it in place instead of cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.setScrollDuration(500.0F);
        recyclerView.setLayoutManager(layoutManager);

        // The same scrollListener gets its current tab in onCreate and its materials in
        // onCategoryDataChanged.
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void initExtraViews(View rootView) {

    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int categoryId) {
        // Each subcategory entity gets its own BackgroundAdapter, built with the category id the
        // base passes in.
        return new BackgroundAdapter(subCategoryEntity, categoryId);
    }

    /**
     * 素材操作的统计上报
     */
    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        // Builds on EmptyMaterialCallback. The footer handler keeps the base behaviour and then
        // reports an event, while the more and apply handlers only report an event and skip super.
        return new EmptyMaterialCallback() {
            @Override
            public void onCategoryFooter(Category category) {
                super.onCategoryFooter(category);
                EventReporter.onEvent("mh_illmanage", "按钮点击", "马赛克");
            }

            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "马赛克");
            }

            @Override
            public void onMaterialApply(MaterialEntity materialEntity) {
                EventReporter.onEvent("materialdownloadentrance", "下载入口", "单个素材选择栏");
            }
        };
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // findSubCategoryIdFor returns -1 for every category id. The default subcategory always
        // comes from Category.TEXT_VIDEO_BACKGROUND.
        return new MaterialSelectorBase(this) {
            @Override
            public void onMaterialRemoved(long subCategoryId, int pos, int sum, @NonNull MaterialEntity materialEntity) {
                super.onMaterialRemoved(subCategoryId, pos, sum, materialEntity);
            }

            @Override
            public long findSubCategoryIdFor(long categoryId) {
                return -1L;
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.TEXT_VIDEO_BACKGROUND.getDefaultSubCategoryId();
            }
        };
    }

    /**
     * 当选中这个条目的时候，这里做的处理
     */
    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Every material applied here is cast to TextVideoBackground, so another type would throw
        // ClassCastException. The result of selectBackground becomes the apply result.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(final MaterialEntity material) {
                return selectBackground((TextVideoBackground) material);
            }
        };
    }

    /**
     * 重载设置点击进入更多素材与查看更多素材
     */
    @NonNull
    @Override
    public CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(final Category category, final long subCategoryId) {
                // Both handlers return false without building an intent when the fragment has no
                // host activity.
                if (getHostActivity() == null) {
                    return false;
                }
                //未下载过素材时不允许进入素材中心
                final GroupedMaterialAdapter adapter = (GroupedMaterialAdapter) panelAnimator.materialRecycler.getAdapter();
                boolean isHasDownloadedMaterial = false;
                if (adapter != null && adapter.getItems() != null) {
                    // Every adapter item is cast to TextVideoBackground. The scan stops at the
                    // first online item with download status 2. A null or empty item list leaves
                    // the flag false, so the toast is shown and false is returned.
                    for (Object item : adapter.getItems()) {
                        TextVideoBackground material = (TextVideoBackground) item;
                        if (material.isOnline() && material.getDownloadStatus() == 2) {
                            isHasDownloadedMaterial = true;
                            break;
                        }
                    }
                }
                if (!isHasDownloadedMaterial) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(com.renvozo.meitupic.modularembellish.R.string.material_manager_no_material_toast));
                    return false;
                }

                Intent intent = new Intent();
                String typeId = String.valueOf(1007L);
                if (!TextUtils.isEmpty(typeId)) {
                    intent.putExtra("fromMelteNor", false);
                    try {
                        intent.putExtra("typeId", Long.parseLong(typeId));
                    } catch (Exception e) {
                        Logger2.logException(e);
                    }
                    intent.putExtra("key_enter_from_value_for_statistics", 65537);

                    // Request code 238 marks the reply from the material manager screen.
                    boolean jumped = MelteNorLauncher.startMaterialManagerForResultFromFragment(TextVideoBackgroundFragment.this, intent, 238);
                    // When the launcher reports that it could not start, only a short toast is
                    // shown, and the handler still returns true.
                    if (!jumped) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }
                return true;
            }

            @Override
            public boolean onMoreClick(final Category category, final long subCategoryId) {
                if (getHostActivity() == null) {
                    return false;
                }
                // The intent carries the clicked category's id as typeId, but its sub module id
                // and title resource are those of MOSAIC.
                Intent intent = new Intent();
                intent.putExtra("source", false);
                intent.putExtra("typeId", category.getCategoryId());
                intent.putExtra("extra_title", getString(com.renvozo.meitupic.modularembellish.R.string.mainmenu_mosaic));
                intent.putExtra("intent_extra_request_more_material", true);
                intent.putExtra("intent_extra_sub_module_id", SubModule.MOSAIC.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                intent.putExtra("key_enter_from_value_for_show_type", 1);
                // Reset before launching, whether or not the launch succeeds.
                selectedPosition = 0;

                // Request code 237 marks the reply from the more-materials screen. A failed launch
                // shows a toast and still returns true.
                boolean jumped = MelteNorLauncher.startMaterialsViewForResult(TextVideoBackgroundFragment.this, intent, 237);
                if (!jumped) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                return true;
            }
        };
    }


    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> entities, int position) {
        return new SubCategoryListAdapter(entities, position);
    }


    @Override
    public boolean canHandleMaterials(final long pClickId, final long[] pNewDownloadId) {
        // The listener is told after the base call, whatever that call returned.
        boolean isSuccess = super.canHandleMaterials(pClickId, pNewDownloadId);
        if (listener != null) {
            listener.onMaterialsChanged();
        }
        return isSuccess;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves listener null, which turns selectBackground into a no-op.
        if (context instanceof Callback2) {
            listener = (Callback2) context;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the rl_drawer view, registered in onCreateView, triggers the album picker.
        if (v.getId() == R.id.rl_drawer) {
            openMaterialPicker();
        }
    }

    private void openMaterialPicker() {
        // Launches the album from the current activity with fixed arguments.
        CameraLauncher.launchAlbum(getActivity(), null
                , 0, -1, 6
                , false, false, 56, false, null);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here so it exists before onCreateView inflates any item views that use it.
        defaultBg = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera_text_video_background_item_default_bg);
        scrollListener.setCurrentTab(Category.TEXT_VIDEO_BACKGROUND.getCategoryId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_camera__fragment_text_video_background_selector, container, false);
        // initRecyclerView stores the list in panelAnimator, which the item and category
        // listeners read later.
        initRecyclerView(view);
        initExtraViews(view);
        // Routes drawer taps to onClick, which opens the album picker.
        view.findViewById(com.renvozo.meitupic.modularembellish.R.id.rl_drawer).setOnClickListener(this);
        return view;
    }


    /**
     * 背景素材的回调接口
     */
    public interface Callback2 {

        /**
         * Called after every canHandleMaterials pass, even when the base call returns false.
         */
        void onMaterialsChanged();

        /**
         * Receives the bean after the selector has already marked it as selected.
         */
        void onBackgroundChosen(TextVideoBackground bean);
    }

    /**
     * Holds one item's views. downloadStateHelper switches between the download-available view and
     * the progress view.
     */
    private static class BackgroundViewHolder extends SelectableViewHolder {

        ImageView selectedMark;
        ImageView iconView;

        View downloadAvailableView;
        CircleProgressBar progressView;

        ImageView statusBarView;
        ImageView colorChooserView;

        /**
         * Built in onCreateView with the two download views wrapped, so showOnly can show one of
         * them, or neither when given null.
         */
        SiblingViewAnimator downloadStateHelper;

        BackgroundViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }

    }


    /**
     * Inner class, so it reads the fragment's panelAnimator, defaultBg, lastClickedPosition and
     * selectBackground directly.
     */
    private class BackgroundAdapter extends GroupedMaterialAdapter {

        BackgroundAdapter(SubCategoryEntity subEntity, int categoryId) {
            super(subEntity, categoryId);
        }


        /**
         * One listener instance is shared by every holder this adapter creates.
         */
        private View.OnClickListener itemListener = new ClickListener() {
            @Override
            public boolean isClickEnabled(final View v) {
                // Rapid taps are rejected. Otherwise this returns true even when the position
                // falls outside the items.
                if (RapidActionGuard.isRapidTap()) {
                    return false;
                }
                final int adapterPosition = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                // Example: with getMaterialStart() of 1 and the tapped child at adapter position
                // 3, pos is 2, the third item.
                final int pos = adapterPosition - getMaterialStart();
                if (pos >= 0 && pos < getItems().size()) {
                    TextVideoBackground mosaicEntity = (TextVideoBackground) (panelAnimator.materialAdapter.getItems().get(pos));
                    if (mosaicEntity != null) {
                        //点击的是当前选中的则不上报
                        if (UpdateVersionDialogManager.checkVersionRange(mosaicEntity)) {
                            if (lastClickedPosition != pos) {
                                EventReporter.onEvent("mh_mosaicclick", "素材ID", String.valueOf(mosaicEntity.getMaterialId()));
                            }
                        }
                        // The selection happens whether or not the event was reported, and
                        // lastClickedPosition is updated after the check so repeated taps on one
                        // item do not report again.
                        getMaterialSelector().selectMaterialInternal(mosaicEntity, true);
                        lastClickedPosition = pos;
                    }
                }
                return true;
            }

            @Override
            public void onItemSelected(View v, final int pos, GroupedMaterialAdapter adapter, boolean forceUpdate) {
                if (adapter == null) {
                    return;
                }
                TextVideoBackground material = (TextVideoBackground) getMaterialSelector().getSelectedMaterial();
                // Only forced updates apply, and only when the selected material is offline or has
                // download status 2. For example, an online item with status 1, which shows the
                // progress view, is not sent to the listener.
                if (forceUpdate && material != null && (!material.isOnline() || material.getDownloadStatus() == 2)) {
                    selectBackground(material);
                }
            }
        };

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_camera__text_video_background_item, parent, false);
            // Cleared so the item's look comes only from its child views.
            itemView.setBackgroundDrawable(null);
            BackgroundViewHolder holder = new BackgroundViewHolder(itemView, itemListener);

            holder.selectedMark = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.view_selected);
            holder.iconView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_mosaic_icon);
            holder.iconView.setBackgroundDrawable(defaultBg);
            holder.progressView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.download_progress_view);
            holder.progressView.setSurroundingPathColor(Color.parseColor("#FD4965"));
            holder.progressView.setSurroundingPathType(2);

            // Views competing within the same place holder
            holder.downloadAvailableView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_download_available);
            holder.statusBarView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_status_bar);//状态栏
            holder.colorChooserView = itemView.findViewById(com.renvozo.meitupic.modularembellish.R.id.iv_color_chooser);//取色器

            (holder.downloadStateHelper = new SiblingViewAnimator(holder.toString()))
                    .wrapUi(com.renvozo.meitupic.modularembellish.R.id.iv_download_available, holder.downloadAvailableView)
                    .wrapUi(com.renvozo.meitupic.modularembellish.R.id.download_progress_view, holder.progressView);


            // The status bar and color chooser views are looked up but are not wrapped by
            // downloadStateHelper.
            return holder;
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }


        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            // super runs first, so the tag, selection mark and download views set below override
            // whatever it bound.
            super.onBindViewHolder(holder, position);
            final View itemView = holder.itemView;
            if (itemView != null) {
                itemView.setTag(position);
            }
            final BackgroundViewHolder vh = (BackgroundViewHolder) holder;
            // Items are indexed by position minus getMaterialStart(), so this assumes the position
            // is at or after the material start.
            final TextVideoBackground bean = (TextVideoBackground) getItems().get(position - getMaterialStart());

            // INVISIBLE rather than GONE keeps the mark's space in the layout, so items don't
            // shift when selection changes.
            if (position == getSelectedPosition()) {
                vh.selectedMark.setVisibility(View.VISIBLE);
            } else {
                vh.selectedMark.setVisibility(View.INVISIBLE);
            }
            // Offline items and items with status 2 show neither download view. Statuses -1, 0 and
            // 3 show the download-available view, status 1 shows the progress view, and any other
            // status changes neither.
            if (!bean.isOnline() || bean.getDownloadStatus() == 2) {
                vh.downloadStateHelper.showOnly(null);
            } else {
                switch (bean.getDownloadStatus()) {
                    case -1:
                    case 0: {
                        vh.downloadStateHelper.showOnly(vh.downloadAvailableView);
                    }
                    break;
                    case 1: {
                        vh.progressView.setProgress(bean.getDownloadProgress());
                        vh.downloadStateHelper.showOnly(vh.progressView);
                        // For material type 0 at progress 100, markMaterialUsed runs on the
                        // background executor. It runs again on each rebind while both conditions
                        // hold.
                        if (bean.getMaterialType() == 0 && bean.getDownloadProgress() == 100) {
                            // 进度完成后写入使用记录
                            BackgroundExecutor.execute(() -> markMaterialUsed(bean));
                        }
                    }
                    break;
                    case 3: {
                        vh.downloadStateHelper.showOnly(vh.downloadAvailableView);
                    }
                    break;
                }
            }
            // defaultBg is passed along with the bean for every item.
            displayThumbnail(vh.iconView, bean, defaultBg);
        }

        private static void markMaterialUsed(@NonNull TextVideoBackground material) {
            MaterialDataControl.markMaterialUsed(material.getMaterialId());
        }

    }


}
