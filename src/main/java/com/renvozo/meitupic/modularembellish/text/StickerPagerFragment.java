/*
 * Drives the sticker category picker: an album strip (MelteNorPanel) and a swipeable page view
 * (StickerTabController) are kept in step with sticker data from SubModuleDataManager. The
 * fragment builds both panels in onCreateView and registers itself as a listener in onViewCreated.
 * Data callbacks may arrive off the main thread, so each one posts its panel update through
 * runOnMainThread. Sub-category lists, insertions and removals go to both panels in the same
 * order, so a position means the same category in each. Tab selection works the same way. The
 * listener is removed again in onDestroy.
 */
package com.renvozo.meitupic.modularembellish.text;

import am.MaterialSelectionCallback;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.material.MaterialDataManager;

import clickutil.RapidActionGuard;

import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.ActivityStateUtils;

import java.util.ArrayList;
import java.util.List;

import sticker.ui.MelteNorPanel;
import sticker.ui.StickerTabController;

/**
 * 贴纸分类列表
 */
public class StickerPagerFragment extends Fragment implements MaterialDataManager.MaterialDataCallback,
        MaterialSelectionCallback, View.OnClickListener {

    /**
     * 贴纸模块ID
     */
    public static final String stickerModuleId = String.valueOf(SubModule.STICKER.getSubModuleId());
    /**
     * Both panels are assigned only in onCreateView. Every helper that updates them assumes the
     * view already exists.
     */
    private StickerTabController pagerPanel;
    private MelteNorPanel albumPanel;
    private SubModuleDataManager selector;

    /**
     * Holds the latest list from onCategoryDataChanged. canHandleMaterials uses positions in this
     * list to choose the tab in both panels.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();

    /**
     * Creates the fragment with an empty arguments Bundle.
     */
    public static StickerPagerFragment newInstance() {
        Bundle args = new Bundle();

        StickerPagerFragment fragment = new StickerPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public StickerTabController getPagerPanel() {
        return pagerPanel;
    }

    /**
     * Hands the work to MainThreadSecureUtil.runIfAlive along with the current activity.
     */
    protected void runOnMainThread(final Runnable runnable) {
        MainThreadSecureUtil.runIfAlive(getActivity(), runnable);
    }

    @Override
    public void onLoadError(final int errorCode) {
    }

    public MaterialDataManager getMaterialPanel() {
        if (null == selector) {
            return null;
        }
        return selector.getLoader();
    }

    /**
     * Shows the album entry only when the reported count is above zero. For example, a count of 0
     * hides it and 3 shows it.
     */
    private void refreshRowCount(final int rowCount) {
        albumPanel.visible = rowCount > 0;
        albumPanel.updateEntryVisibility();
    }

    @Override
    public boolean isLoadingBlocked(final boolean isbackground) {
        return false;
    }

    @Override
    public void onNewCountChanged(final Category category, final int count) {
        runOnMainThread(() -> refreshRowCount(count));
    }

    private void dispatchSubCategories(final List<SubCategoryEntity> subCategories,
            final boolean show) {
        albumPanel.setSubCategories(subCategories, show);
        pagerPanel.setSubCategories(subCategories, show);
    }

    public void reloadPager() {
        pagerPanel.refresh();
    }

    /**
     * Inserts at the same index in both panels, so their positions stay aligned.
     */
    private void addSubCategory(final SubCategoryEntity entity, final int index) {
        albumPanel.onSubCategoryInserted(entity, index);
        pagerPanel.addSubCategory(entity, index);
    }

    /**
     * Despite its name, this forwards the update as a removal at that index to both panels.
     */
    private void updateSubCategory(final SubCategoryEntity entity, final int index) {
        albumPanel.onSubCategoryRemoved(entity, index);
        pagerPanel.removeSubCategory(entity, index);
    }

    @Override
    public void onMaterialDownloaded(final long subCategoryId, final MaterialEntity entity) {
    }

    @Override
    public void onSubCategoriesPrepared(final List<SubCategoryEntity> subCategories) {

    }

    private StickerPagerListener listener;

    public interface StickerPagerListener {
        void setPanelVisible(boolean visible);

        void bindSubModule(SubModule subModule, MaterialSelectionCallback callback);
    }

    public void setListener(final StickerPagerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onCategoryDataChanged(final boolean immediate, final long categoryId,
            final List<SubCategoryEntity> subCategories) {
        // Stores the list that was passed in, synchronizes on it while scanning, and collects
        // entries that are in the sticker category, have neither of the two listed sub-category
        // ids, have a recommend type other than 1 and a download status other than 2. The
        // collected entries are then removed from that same list, and what remains is posted to
        // both panels. The method always returns false.
        this.subCategories = subCategories;
        List<SubCategoryEntity> newList = new ArrayList<>();
        synchronized (subCategories) {
            for (SubCategoryEntity entity : subCategories) {
                if (entity.getCategoryId() == Category.STICKER.getCategoryId()
                        && entity.getSubCategoryId() != 1012100L
                        && entity.getSubCategoryId() != 10128888L
                        && entity.getRecommendType() != 1
                        && entity.getDownloadStatus() != 2) {
                    newList.add(entity);
                }
            }
        }

        subCategories.removeAll(newList);
        runOnMainThread(() -> dispatchSubCategories(subCategories, immediate));
        return false;
    }

    @Override
    public void onDataLoaded(final boolean cache) {
        // Once data has loaded, it binds the sticker sub-module to the host, with this fragment
        // acting as the selection callback.
        if (listener != null) {
            listener.bindSubModule(SubModule.STICKER, this);
        }
    }

    @Override
    public void onSingleMaterialRefreshed(final long subCategoryId, final int subPosition,
            final int adapterPosition, @NonNull final MaterialEntity materialEntity) {
    }

    @Override
    public void onSubCategoryNewStateChanged(final long categoryId, final long subCategoryId,
            final int index, final SubCategoryEntity entity) {

    }

    @Override
    public void onSubCategoryInserted(final long categoryId, final long subCategoryId,
            final int index, final SubCategoryEntity entity) {
        runOnMainThread(() -> addSubCategory(entity, index));
    }

    @Override
    public void onSubCategoryUpdated(final long categoryId, final long subCategoryId, final int index,
            final SubCategoryEntity entity) {
        runOnMainThread(() -> updateSubCategory(entity, index));
    }

    @Override
    public void onMaterialInserted(final long categoryId, final int position, final int payloads,
            @NonNull final MaterialEntity entity) {
    }

    @Override
    public void onMaterialRemoved(final long categoryId, final int position, final int payloads,
            @NonNull final MaterialEntity entity) {

    }

    @Override
    public boolean canHandleMaterials(final long subCategoryId, final long[] selectedMaterials) {
        // Finds the first entry with the requested sub-category id and selects that position in
        // the album and the pager, passing the chosen materials to the pager. If no entry matches,
        // nothing changes. It returns false either way.
        for (int i = 0; i < subCategories.size(); i++) {
            if (subCategories.get(i).getSubCategoryId() == subCategoryId) {
                albumPanel.selectItem(i, false);
                pagerPanel.selectTab(i, subCategoryId, selectedMaterials);
                break;
            }
        }
        return false;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onClick(final View v) {
        // Taps that come too quickly after the previous one are ignored.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_stickers__fragment_sticker_pager_selector, container, false);
        RecyclerView entryListView = (RecyclerView) view.findViewById(R.id.rv_sticker_album);
        albumPanel = new MelteNorPanel(view, this, entryListView);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.vp_sticker_material);

        pagerPanel = new StickerTabController(this, viewPager);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != selector) {
            selector.removeListener(this);
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (albumPanel != null) {
                albumPanel.updateEntryVisibility();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gets the shared sticker data manager by module id and subscribes to it. onDestroy
        // unsubscribes, but only if this has run.
        selector = SubModuleDataManager.getInstance(SubModule.STICKER, stickerModuleId);
        selector.addListener(this);
    }

    public void requestShowPanel() {
        // Does nothing once the activity is no longer alive; otherwise it asks the host to show
        // the panel.
        if (!ActivityStateUtils.isActivityAlive(getActivity())) {
            return;
        }

        if (listener != null) {
            listener.setPanelVisible(true);
        }
    }

    public MelteNorPanel getAlbumPanel() {
        return albumPanel;
    }
}
