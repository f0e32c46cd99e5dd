/*
 * Shows the top-level material management list: a RecyclerView driven by MaterialManageAdapter,
 * whose groups come from setCategories. The list may arrive before or after the view exists.
 * setCategories stores it and sets hasData; if the adapter is already built, it also refreshes the
 * cutout sticker count, pushes the data, expands every group and updates the empty view. Otherwise
 * onViewCreated applies the stored list later. Clicking a sub-module either opens the sticker
 * manager page for a result or hands the entity to materialManager.openSubModule.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bridge.MelteNorLauncher;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialCategoryFragment;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import display.DensityUtils;

/**
 * 素材管理一级列表Fragment
 */
public class CategoryManagerFragment extends BaseMaterialManagerFragment implements View.OnClickListener {

    private RecyclerView recyclerView4;
    private MaterialManageAdapter adapter;
    boolean editMode = false;
    /**
     * Filled from the fragment arguments in onCreateView, and true when the Bundle has no such
     * key.
     */
    boolean fromMelteNor = true;
    /**
     * Stays false until setCategories runs, so a page whose data has not arrived yet shows the
     * list area rather than the empty tip.
     */
    private boolean hasData = false;
    /**
     * Starts as an empty list, and setCategories replaces a null argument with a new empty list,
     * so the adapter is never handed null from this field.
     */
    private List<ModuleEntry> categories = new ArrayList<>();
    /**
     * Number of entities listed by the cutout sticker helper, handed to the adapter as its sticker
     * count.
     */
    private int selectedCount = 0;

    private Button goCenterButton;
    private View emptyView;

    /**
     * Use this factory. onCreateView reads the fromMelteNor argument from the Bundle set
     * here and defaults to true.
     */
    public static CategoryManagerFragment newInstance(boolean fromMelteNor) {
        CategoryManagerFragment fragment = new CategoryManagerFragment();
        Bundle args = new Bundle();
        args.putBoolean("fromMelteNor", fromMelteNor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getRoundedCornerRadius() {
        // getDimension gives pixels as a float; Math.round rounds to the nearest int, e.g. 7.5
        // becomes 8 and 7.4 becomes 7.
        final Resources resources = getResources();
        final float raw = resources.getDimension(R.dimen.meitu_material_center__sub_module_bg_corner);
        return Math.round(raw);
    }

    @Override
    protected RecycleViewCacheFragment.ListType getListType() {
        return RecycleViewCacheFragment.ListType.CATEGORIES;
    }

    @Override
    public boolean containsEntity(final MaterialEntity entity) {
        // Always false: this category list never claims a single material entity.
        return false;
    }


    @Override
    public boolean hasPendingChanges() {
        // Content here means the adapter holds at least one group; before onViewCreated builds the
        // adapter this is false.
        return adapter != null && adapter.getGroupCount() > 0;
    }

    /**
     * Needs the views bound in onViewCreated; setCategories and setPageVisible only call it once
     * the adapter exists, which is created after those views are found. The empty tip and
     * go-to-center button show only when data has been delivered and there are no groups; if
     * hasData is still false, the list stays visible even with nothing in it.
     */
    public void updateEmptyView() {
        boolean hasItem = hasPendingChanges();
        if (hasData && !hasItem) {
            emptyView.setVisibility(View.VISIBLE);
            goCenterButton.setVisibility(View.VISIBLE);
            recyclerView4.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            goCenterButton.setVisibility(View.GONE);
            recyclerView4.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataChanged(final ModuleCatalog moduleCatalog) {
    }

    @Override
    public void setInteractive(boolean enabled) {
    }

    @Override
    public void refreshCurrentPage() {
    }

    @Override
    public void setPageVisible(final boolean visible) {
        // The flag is stored even before the view exists; the adapter work below is skipped until
        // onViewCreated has built it.
        this.editMode = visible;
        if (adapter != null) {
            // Hiding the page re-checks the empty state before the redraw; showing it only
            // redraws.
            if (!visible) {
                updateEmptyView();
            }
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_go_center) {
            // callback is inherited from the base class and may be null, in which case the click
            // does nothing.
            if (callback != null) {
                callback.onCategoryCenterClicked();
            }
        }
    }

    public void setCategories(List<ModuleEntry> categories) {
        hasData = true;
        this.categories = categories;
        if (this.categories == null) {
            this.categories = new ArrayList<>();
        }
        if (adapter != null) {
            // The count is read again on every delivery and set before setData and the notify, so
            // the redraw uses the current number of cutout stickers.
            selectedCount = CustomizedStickerHelper.createCutoutHelper().listEntities().size();
            adapter.setStickerCount(selectedCount);
            adapter.setData(this.categories, null);

            adapter.notifyDataSetChanged();
            // Expands every group after the data swap so categories open already expanded.
            adapter.expandAll();
            updateEmptyView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Assumes arguments were set, as newInstance does; getBoolean falls back to true when the
        // key is absent.
        fromMelteNor = arguments.getBoolean("fromMelteNor", true);
        View view = inflater.inflate(R.layout.meitu_material_center__fragment_mateiral_manager, container, false);
        ((TextView)view.findViewById(R.id.v_material_manage_no_material_tip)).setText(R.string.meitu_material_center__material_no_material);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        goCenterButton = view.findViewById(R.id.btn_go_center);
        goCenterButton.setOnClickListener(this);
        emptyView = view.findViewById(R.id.v_material_manage_no_material_tip);

        recyclerView4 = view.findViewById(android.R.id.list);
        recyclerView4.setSelected(false);
        boolean justCreateStickerCount = false;
        // The adapter survives view destruction, so this is true only on the first view creation
        // of this fragment instance; on later recreations the new adapter gets a sticker count of
        // 0.
        if (adapter == null) {
            justCreateStickerCount = true;
        }
        // A fresh adapter is built on every view creation; any previous one is dropped.
        adapter = new MaterialManageAdapter(getHostActivity(), false);
        adapter.setShowNewBadge(false);

        RecyclerView.LayoutManager layoutManager = adapter.createLayoutManager();
        recyclerView4.setLayoutManager(layoutManager);
        adapter.setListener(new MaterialManageAdapter.OnItemActionListener() {
            @Override
            public void onSubCategoryClick(final SubCategoryEntity entity) {
            }

            @Override
            public void onExposure(final MaterialCategoryFragment.IdPair idPair) {
            }

            @Override
            public void onSubModuleClick(SubModuleEntity entity) {
                // Ignores clicks on a null entity, and clicks made while no materialManager is
                // set.
                if (entity == null || materialManager == null) {
                    return;
                }
                SubModule subModule = SubModule.getSubModule(entity.getSubModuleId());
                if (subModule != null) {
                    List<Category> categories = Arrays.asList(subModule.getSubCategoryTypes());
                    // Only a sub-module whose category list is exactly [STICKER] takes the sticker
                    // manager route; for example [STICKER, another] or an unknown sub-module id
                    // falls through to openSubModule.
                    if (categories.size() == 1 && categories.get(0)
                            .getCategoryId() == Category.STICKER.getCategoryId()) {
                        Intent intent = new Intent();
                        long categoryId = Category.STICKER.getCategoryId();
                        intent.putExtra("fromMelteNor", true);
                        // These are the same keys SingleMaterialManagerFragment reads from its
                        // arguments ("typeId" and "fromMelteNor").
                        intent.putExtra("typeId", categoryId);
                        intent.putExtra("key_enter_from_value_for_statistics", 65536);
                        MelteNorLauncher.startMaterialManagerPageForResult(CategoryManagerFragment.this, intent, 237);
                        return;
                    }
                }

                materialManager.openSubModule(entity);
            }

            @Override
            public void loadImage(final String url, final ImageView imageView, final boolean rounded, final int sideSize) {
                loadRoundedImageWithPlaceholder(url, imageView, rounded, sideSize);
            }

        });
        recyclerView4.setAdapter(adapter);
        if (justCreateStickerCount) {
            selectedCount = CustomizedStickerHelper.createCutoutHelper().listEntities().size();
            adapter.setStickerCount(selectedCount);
        } else {
            adapter.setStickerCount(0);
        }
        // The field is never null given its initializer and setCategories, so stored data,
        // possibly still the initial empty list, is always pushed to the new adapter.
        if (categories != null) {
            adapter.setData(categories, null);
            adapter.notifyDataSetChanged();
            adapter.expandAll();
        }
        updateEmptyView();
    }

}
