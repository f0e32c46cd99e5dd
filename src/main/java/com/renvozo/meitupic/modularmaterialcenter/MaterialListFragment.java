/*
 * Shows the material center's module list in a RecyclerView, either as one column with an optional
 * ad header or as two columns. Modules and topics passed to setModulesAndTopics are stored, and
 * initRecyclerView in onViewCreated builds the adapter from them together with the current mode
 * and ad layout. Clicks on submodules and subcategories open other screens, with the target chosen
 * by submodule id. Package exposures come from adapter callbacks and throttled scroll scans into a
 * set, which onPause reports and clears. The ad layout is started in onStart and paused in
 * onPause.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMelteNor;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.meitupic.modularmaterialcenter.manager.MaterialManageAdapter;
import com.renvozo.meitupic.modularmaterialcenter.widget.viewpager.ScrollableTopChecker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import app.material.MaterialDataControl;

public class MaterialListFragment extends RecycleViewCacheFragment implements ScrollableTopChecker.ScrollableViewProvider {

    /**
     * Assigned together with adapter in initRecyclerView, so code that finds adapter non-null can
     * use this view too.
     */
    private RecyclerView recyclerView7;
    private MaterialManageAdapter adapter;
    private List<ModuleEntry> modules;
    private List<SpecialTopicEntity> specialTopics;

    @Nullable
    private MtbBaseLayout adLayout;
    /**
     * Read when the adapter is built and by getListType, so it should be set before onViewCreated
     * for the layout, background and header to match.
     */
    private boolean twoColumnMode = false;
    /**
     * Gathers id pairs seen since the last pause. onPause reports them and then empties the set.
     */
    private HashSet<MaterialCategoryFragment.IdPair> shownPackages = new HashSet<>();
    /**
     * Holds the wall-clock time of the last scroll-triggered scan. Starting at 0 lets the first
     * scroll scan at once.
     */
    private long lastScrollTime = 0;

    private void initRecyclerView() {
        recyclerView7 = this.getRecyclerView();
        if (twoColumnMode) {
            recyclerView7.setBackgroundColor(Color.WHITE);
        }
        adapter = new MaterialManageAdapter(getContext(), twoColumnMode);
        // The ad header is added only in one-column mode and only if an ad layout was set before
        // the view was built. Later layouts come in through setAdLayout.
        if (!twoColumnMode && adLayout != null) {
            adapter.addHeaderView(adLayout);
        }
        recyclerView7.setLayoutManager(adapter.createLayoutManager());
        // expandAll runs after setData so every group shows its children from the start.
        adapter.setData(modules, specialTopics);
        adapter.expandAll();
        recyclerView7.setAdapter(adapter);
        adapter.setListener(new MaterialManageAdapter.OnItemActionListener() {
            @Override
            public void onSubModuleClick(SubModuleEntity subModuleEntity) {
                // The click is reported with the submodule id before the screen is opened.
                EventReporter.onEvent("material_typeclick", "分类点击", String.valueOf(subModuleEntity.getSubModuleId()));
                MaterialListFragment.this.onSubModuleClick(subModuleEntity, true);
            }

            @Override
            public void onSubCategoryClick(SubCategoryEntity subCategoryEntity) {
                openSubCategory(subCategoryEntity);

            }

            @Override
            public void onExposure(MaterialCategoryFragment.IdPair idPair) {
                if (idPair != null) {
                    shownPackages.add(idPair);
                }
            }

            @Override
            public void loadImage(String url, ImageView view, boolean blur, int materialId) {
                // Two-column cells load rounded images, while one-column cells load with a
                // placeholder and pass the material id along.
                if (twoColumnMode) {
                    loadRoundedImage(url, view, blur);

                } else {
                    loadImageWithPlaceholder(url, view, blur, false, materialId);
                }
            }


        });
        recyclerView7.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                long now = System.currentTimeMillis();
                // record exposures at most once every 300 ms
                if (now - lastScrollTime < 300) {
                    return;
                }
                // The time is updated only when a scan runs. With a scan at 1000 ms, an event at
                // 1200 ms is skipped and one at 1350 ms scans again.
                lastScrollTime = now;
                MaterialListFragment.this.recordVisibleExposures();


            }
        });

    }

    private void openSubCategory(SubCategoryEntity subCategoryEntity) {
        if (subCategoryEntity == null) {
            return;
        }
        // Opens the materials screen for the subcategory, passing its id under both the submodule
        // and subcategory keys, along with show type 2 and the VIP special-topic flag.
        Intent intent = new Intent(getHostActivity(), ActivityMaterialsView.class);
        intent.putExtra("extra_title", subCategoryEntity.getName());
        intent.putExtra("intent_extra_sub_module_id", subCategoryEntity.getSubCategoryId());
        intent.putExtra("intent_extra_sub_category_id", subCategoryEntity.getSubCategoryId());
        intent.putExtra("key_enter_from_value_for_show_type", 2);
        intent.putExtra("intent_extra_is_vip_special_topic", true);
        startActivity(intent);
    }

    private void onSubModuleClick(SubModuleEntity subModuleEntity, boolean clearNewFlag) {
        if (subModuleEntity == null) {
            return;
        }
        // For the filter submodule, opens the filter screen and clears the stored new mark on a
        // background thread. It also clears the in-memory mark so the list redraws without it.
        if (subModuleEntity.getSubModuleId() == SubModule.FILTER.getSubModuleId()) {
            ActivityFilterMelteNor.start(getHostActivity());
            BackgroundExecutor.execute(() -> markSubModuleViewed(subModuleEntity));
            subModuleEntity.setNew(false);
            adapter.notifyDataSetChanged();
            return;
        }
        // For every other submodule only the in-memory new mark is cleared, and the list is
        // redrawn before navigating.
        subModuleEntity.setNew(false);
        adapter.notifyDataSetChanged();
        if (subModuleEntity.getSubModuleId() == SubModule.STICKER.getSubModuleId()) {
            ActivityArtistMelteNor.openArtistMain(getHostActivity(), new Intent(), true);
        } else if (subModuleEntity.getSubModuleId() == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
            // The host activity starts this screen for a result with request code 376, so the
            // result is delivered to the activity, not to this fragment.
            Activity activity = getHostActivity();
            if (activity != null) {
                Bundle extras = new Bundle();
                extras.putInt("extra_from_module", 3);
                Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(getHostActivity());
                intent.putExtras(extras);
                activity.startActivityForResult(intent, 376);
            }
        } else {
            Intent intent = new Intent(getHostActivity(), ActivityMaterialsView.class);
            // Only the new puzzle poster submodule asks the materials screen for scrollable tabs.
            if (subModuleEntity.getSubModuleId() == SubModule.NEW_PUZZLE_POSTER.getSubModuleId()) {
                intent.putExtra("intent_extra_use_scrollable_tab", true);
            }
            intent.putExtra("extra_title", subModuleEntity.getName());
            intent.putExtra("intent_extra_sub_module_id", subModuleEntity.getSubModuleId());
            intent.putExtra("key_enter_from_value_for_show_type", 0);
            startActivity(intent);
        }
    }

    /**
     * Persists the cleared new mark for this submodule id. It is called off the main thread from
     * onSubModuleClick.
     */
    private static void markSubModuleViewed(SubModuleEntity subModuleEntity) {
        MaterialDataControl.setSubModuleNew(subModuleEntity.getSubModuleId(), false);
    }

    @Override
    protected FetcherType getFetcherType() {
        return FetcherType.NET_FETCHER;
    }

    @Override
    protected ListType getListType() {
        // Follows the mode at the time of the call, so it matches the adapter only if the mode was
        // set before the view was built.
        if (twoColumnMode) {
            return ListType.MATERIALS_2C;
        } else {
            return ListType.MATERIALS_1C;
        }
    }

    /**
     * Handles only a GridLayoutManager, and any other manager records nothing. Position -1 means
     * no rows are laid out. Visible positions are walked inclusively, so first 3 and last 7 check
     * five holders. Exceptions are caught and printed so a failed scan cannot break scrolling.
     */
    public void recordVisibleExposures() {
        if (recyclerView7 == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView7.getLayoutManager();
        if (layoutManager == null) {
            return;
        }
        if (layoutManager instanceof GridLayoutManager) {
            try {
                GridLayoutManager manager = (GridLayoutManager) layoutManager;
                int i = manager.findFirstVisibleItemPosition();
                if (i == -1) {
                    return;
                }
                int last = manager.findLastVisibleItemPosition();
                for (; i <= last; i++) {
                    RecyclerView.ViewHolder viewHolder = recyclerView7.findViewHolderForAdapterPosition(i);
                    MaterialCategoryFragment.IdPair pair = adapter.getExposureData(viewHolder);
                    if (pair != null) {
                        shownPackages.add(pair);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshList() {
        // Redraws only in two-column mode, and does nothing before the adapter exists.
        if (adapter != null && twoColumnMode) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getScrollableView() {
        return recyclerView7;
    }

    public void setAdLayout(MtbBaseLayout adLayout) {
        // Once the list exists, a new ad layout takes the old one's header place.
        if (adapter != null && !twoColumnMode && this.adLayout != adLayout) {
            adapter.removeHeaderView(this.adLayout);
            adapter.addHeaderView(adLayout);
            // Setting the adapter again drops the holder that still wraps the old header view.
            recyclerView7.setAdapter(adapter);
        }
        this.adLayout = adLayout;
    }

    /**
     * After the view exists this changes only the adapter's package mode. The background, header
     * and list type keep the values they were built with.
     */
    public void setTwoColumnMode(boolean twoColumnMode) {
        this.twoColumnMode = twoColumnMode;
        if (this.adapter != null) {
            this.adapter.setPackageMode(twoColumnMode);
        }
    }

    /**
     * The lists are always stored so a later initRecyclerView uses them. If the adapter already
     * exists, it is refilled and expanded, and an exposure scan is posted to the view so it runs
     * after the current work, once the new rows can be laid out.
     */
    public void setModulesAndTopics(List<ModuleEntry> modulesAndTopics, List<SpecialTopicEntity> topicEntities) {
        this.modules = modulesAndTopics;
        this.specialTopics = topicEntities;
        if (this.adapter != null) {
            this.adapter.setData(modules, topicEntities);
            this.adapter.notifyDataSetChanged();
            this.adapter.expandAll();
            recyclerView7.post(new Runnable() {
                                   @Override
                                   public void run() {
                                       MaterialListFragment.this.recordVisibleExposures();
                                   }
                               }
            );
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_material_center__material_list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends one event per collected pair, with its first and second ids under two keys. The
        // set is then cleared so the next visible period starts empty.
        for (MaterialCategoryFragment.IdPair pair : shownPackages) {
            HashMap<String, String> event = new HashMap<>();
            event.put("专题ID", pair.getFirst());
            event.put("素材包ID", pair.getSecond());
            EventReporter.onEvent("sczx_vipmaterial_show", event);
        }
        shownPackages.clear();

        // Paused here and started again in onStart with the host activity.
        if (adLayout != null) {
            adLayout.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (adLayout != null) {
            adLayout.start(getHostActivity());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRecyclerView();
    }


    @Override
    protected int getRoundedCornerRadius() {
        return 6;
    }
}
