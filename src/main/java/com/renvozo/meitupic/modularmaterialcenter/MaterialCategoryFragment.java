/*
 * Shows the material-center home: a grid of module entries and special topics, a rotating banner
 * of home-catalog banners, and an ad slot. setHomeData stores the catalog and, once the view
 * exists, calls setupBanner, which picks one of two layouts: a two-tab ViewPager (member space and
 * category) with the banner above it, or a single RecyclerView with the banner as header and the
 * ad as footer. If data arrives before the view, onViewCreated replays setupBanner through the
 * pending flag. EventBus events about package deletion and downloads update the download status
 * held in the special topics. Lifecycle callbacks start, pause, resume and stop both the ad layout
 * and the banner's auto-scroll.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.widget.TabLayoutHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.BannerEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMelteNor;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.meitupic.modularmaterialcenter.manager.MaterialManageAdapter;
import com.renvozo.meitupic.modularmaterialcenter.manager.MaterialPackageFragment;
import com.renvozo.meitupic.modularmaterialcenter.widget.viewpager.ScrollableLayout;
import com.renvozo.meitupic.modularmaterialcenter.widget.viewpager.ScrollableTopChecker;
import com.renvozo.mtxx.global.config.AppConfig;

import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import app.material.MaterialDataControl;
import app.pager.TabPagerAdapter;
import app.webhandler.CommandDispatcher;

import com.renvozo.util.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.renvozo.debug.Logger;

import display.DensityUtils;

public class MaterialCategoryFragment extends RecycleViewCacheFragment
        implements BannerWidget.BannerListener {
    /**
     * Tab index 0 is member space and 1 is category, matching the order fragments are added to the
     * pager in setupBanner.
     */
    private static final int TABS_COUNT = 2;

    private RecyclerView recyclerView6;
    private MaterialManageAdapter adapter;
    private List<ModuleEntry> moduleEntities;
    private List<SpecialTopicEntity> specialTopics;
    /**
     * Also the number of slots sortModuleEntities fills, one per known module.
     */
    private final int spanCount = 4;
    @Nullable
    private MtbBaseLayout bannerLayout;
    private HomeCatalog homeData;
    private OnLayoutReadyListener readyListener;
    /**
     * Set by setHomeData and never cleared here, so once any data has been set, every later view
     * creation rebuilds the banner layout.
     */
    private boolean pendingRefresh = false;
    private boolean hasBanner = false;
    /**
     * Starts from the app config, but setupBanner sets it to false for good when there are no
     * special topics, which also changes getListType.
     */
    private boolean useTwoColumns = AppConfig.isTwoColumnLayout();
    private String pageName = "FragmentMaterialCategory";

    private BannerWidget bannerHolder;
    private LinearLayout container;

    private TabLayout tabLayout;
    private View tabContainer;
    private ViewPager viewPager;
    private ScrollableLayout scrollableLayout;
    private TabPagerAdapter pagerAdapter;
    private List<View> tabViews = new ArrayList<>();
    /**
     * Either created in setupBanner or, after a state restore, taken back from the pager so the
     * restored instance is reused.
     */
    private MaterialListFragment memberFragment;
    private MaterialListFragment categoryFragment;

    /**
     * Null items are ignored. When hideTip is true the item's new mark is cleared in memory and
     * the grid redrawn; only the filter branch also clears the stored flag. Each sub-module id
     * opens its own screen, with the generic materials list as fallback.
     */
    private void openSubModule(SubModuleEntity item, boolean hideTip) {
        if (item == null) return;
        if (item.getSubModuleId() == SubModule.FILTER.getSubModuleId()) {
            ActivityFilterMelteNor.start(getActivity());
            if (hideTip) {
                // The stored flag is written off the main thread, while the in-memory item is
                // changed at once so the grid redraws without waiting.
                BackgroundExecutor.execute(() -> clearSubModuleNew(item));
                item.setNew(false);
                adapter.notifyDataSetChanged();
            }
        } else {
            if (hideTip) {
                item.setNew(false);
                adapter.notifyDataSetChanged();
            }
            Intent intent = null;
            if (item.getSubModuleId() == SubModule.STICKER.getSubModuleId()) {
                // The sticker branch returns early, so the generic materials screen below is not
                // also opened.
                ActivityArtistMelteNor.openArtistMain(getActivity(), new Intent(), true);
                return;
            } else if (item.getSubModuleId() == SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId()) {
                Activity activity = getActivity();
                if (null != activity) {
                    Bundle extras = new Bundle();
                    extras.putInt("extra_from_module", 3);
                    intent = MelteNorLauncher.getCameraFilterCenterIntent(getActivity());
                    intent.putExtras(extras);
                    // Started from the host activity, so the result is delivered to that activity.
                    activity.startActivityForResult(intent, 376);
                }
            } else {
                intent = new Intent(getActivity(), ActivityMaterialsView.class);
                if (item.getSubModuleId() == SubModule.NEW_PUZZLE_POSTER.getSubModuleId()) {
                    // The extras carry title, sub-module id and a show-type value of 0 to the
                    // generic materials screen.
                    intent.putExtra("intent_extra_use_scrollable_tab", true);
                }
                intent.putExtra("extra_title", item.getName());
                intent.putExtra("intent_extra_sub_module_id", item.getSubModuleId());
                intent.putExtra("key_enter_from_value_for_show_type", 0);
                startActivity(intent);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.meitu_material_center__material_category, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (bannerLayout != null) {
            bannerLayout.start(getActivity());
        }
    }

    /**
     * Covers data delivered by setHomeData before the view existed, when adapter was still null
     * and setupBanner was skipped.
     */
    private void refreshBannerIfPending() {
        if (pendingRefresh) {
            setupBanner();
        }
    }

    /**
     * Each tab gets an inflated custom view whose new mark starts invisible; the views are also
     * kept in tabViews. Tab 0 is labelled member space and tab 1 category.
     */
    private void setupTabs(TabLayout tabLayout) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < TABS_COUNT; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View customView = inflater.inflate(R.layout.meitu_material_center__category_tab, null);
            View newMark = customView.findViewById(R.id.tab_new);
            TextView tabText = customView.findViewById(R.id.tab_text);
            newMark.setVisibility(View.INVISIBLE);
            if (i == 0) {
                tabText.setText(getString(R.string.meitu_material_center__member_space));
            } else {
                tabText.setText(getString(R.string.meitu_material_center__material_category));
            }
            tab.setCustomView(customView);
            tabViews.add(customView);
            tabLayout.addTab(tab);
        }
        // Runs after all tabs are added so the helper sees the full tab set.
        TabLayoutHelper.configure(tabLayout, R.id.tab_text, DensityUtils.dpToPx(2f));
    }

    private void initViews(View view, Bundle savedInstanceState) {
        recyclerView6 = getRecyclerView();
        scrollableLayout = view.findViewById(R.id.material_list);
        container = view.findViewById(R.id.container);
        viewPager = view.findViewById(R.id.tab_view_pager);
        pagerAdapter = new TabPagerAdapter<>(getChildFragmentManager(), null, null);
        // After recreation the fragment manager has already restored the child pages;
        // instantiateItem returns those instances. A failure is logged and the field stays null,
        // so setupBanner creates a fresh page.
        if (savedInstanceState != null) {
            try {
                memberFragment = (MaterialListFragment) pagerAdapter.instantiateItem(viewPager, 0);
            } catch (Exception e) {
                Logger.error(e);
            }
            try {
                categoryFragment =
                        (MaterialListFragment) pagerAdapter.instantiateItem(viewPager, 1);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        tabContainer = view.findViewById(R.id.tab_layout);
        tabLayout = tabContainer.findViewById(R.id.tl_tab);
        setupTabs(tabLayout);
        // The adapter is built before any data; setupBanner fills it, which is why setHomeData
        // waits until it exists.
        adapter = new MaterialManageAdapter(getContext(), useTwoColumns);
        recyclerView6.setAdapter(adapter);
        recyclerView6.setLayoutManager(adapter.createLayoutManager());
        recyclerView6.setHasFixedSize(true);
        adapter.setListener(new MaterialManageAdapter.OnItemActionListener() {
            @Override
            public void onSubModuleClick(SubModuleEntity subModule) {
                // Reports the click with the sub-module id, then opens it and clears its new mark.
                EventReporter.onEvent("material_typeclick", "分类点击", String.valueOf(subModule.getSubModuleId()));
                openSubModule(subModule, true);
            }

            @Override
            public void onSubCategoryClick(SubCategoryEntity subCategoryEntity) {
                // ignore
            }

            @Override
            public void loadImage(String url, ImageView view, boolean isAnim,
                    int defaultImg) {
                // Two-column mode loads images rounded; one-column mode uses a placeholder given
                // by the adapter.
                if (useTwoColumns) {
                    loadRoundedImage(url, view, isAnim);
                } else {
                    loadImageWithPlaceholder(url, view, isAnim, false, defaultImg);
                }
            }

            @Override
            public void onExposure(IdPair idPair) {

            }
        });
    }

    /**
     * Persists the cleared new flag for one sub-module; run on the background executor.
     */
    private static void clearSubModuleNew(SubModuleEntity item) {
        MaterialDataControl.setSubModuleNew(item.getSubModuleId(), false);
    }

    private static void clearFilterNew() {
        MaterialDataControl.setSubModuleNew(Category.FILTER.getSubModuleId(), false);
    }

    /**
     * Posted from updateBannerHeight so the layout becomes visible only after the new height has
     * been applied.
     */
    private void showBanner() {
        bannerLayout.setVisibility(View.VISIBLE);
        bannerLayout.onRelayout();
    }

    /**
     * Callback target for the ad layout. When allowAD is true the slot is hidden; otherwise it is
     * sized while invisible and then shown on the next frame.
     */
    private void updateBannerHeight(int defaultBannerHeight, String adPositionId,
            boolean allowAD,
            String injectRequestInfo, String adDataJson, int nResponseHeight, int nStatusCode) {
        if (allowAD) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = bannerLayout.getLayoutParams();
            // A positive response height wins; for a response height of 0 the slot takes the
            // default, which is 80 dp converted to pixels in setupBanner.
            if (nResponseHeight > 0) {
                layoutParams.height = nResponseHeight;
            } else {
                layoutParams.height = defaultBannerHeight;
            }
            bannerLayout.setLayoutParams(layoutParams);
            bannerLayout.requestLayout();
            // Posting defers showBanner until after the layout pass requested above.
            bannerLayout.post(() -> showBanner());
        }
    }

    /**
     * Finds every sub-category with the given id across all special topics and sets its status;
     * this class passes -1 on delete, 0 when not fully downloaded and 2 when downloaded. Only the
     * two-column member page is refreshed; null topics and sub-category lists are skipped.
     */
    private void updateDownloadStatus(long pageId, int downloadStatus) {
        if (specialTopics != null) {
            for (SpecialTopicEntity page : specialTopics) {
                if (page != null) {
                    List<SubCategoryEntity> subCategories = page.getSubCategoryEntities();
                    if (subCategories != null) {
                        for (SubCategoryEntity subCategory : subCategories) {
                            if (subCategory.getSubCategoryId() == pageId) {
                                subCategory.setDownloadStatus(downloadStatus);
                                if (useTwoColumns && memberFragment != null) {
                                    memberFragment.refreshList();
                                }
                                // Leaves only this topic's loop, so the same sub-category in other
                                // topics is updated too.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reorders module entries into a fixed order of camera, beautify picture, beautify face,
     * puzzle, dropping every other module. For input [puzzle, camera, other] the slots become {0:
     * camera, 3: puzzle} and the result is [camera, puzzle]. A repeated module id keeps the last
     * entry.
     */
    private void sortModuleEntities(HomeCatalog data) {
        List<ModuleEntry> oldList = data == null ? null : data.getModuleEntities();
        List<ModuleEntry> result = new ArrayList();
        if (oldList != null) {
            HashMap<Integer, ModuleEntry> tmpValue = new HashMap();
            for (ModuleEntry entry : oldList) {
                if (entry.getModuleId() == com.renvozo.meitupic.meltenor.core.baseentities.Module.CAMERA.getId()) {
                    tmpValue.put(0, entry);
                } else if (entry.getModuleId() == com.renvozo.meitupic.meltenor.core.baseentities.Module.BEAUTIFY_PIC.getId()) {
                    tmpValue.put(1, entry);
                } else if (entry.getModuleId() == com.renvozo.meitupic.meltenor.core.baseentities.Module.BEAUTIFY_FACE.getId()) {
                    tmpValue.put(2, entry);
                } else if (entry.getModuleId() == com.renvozo.meitupic.meltenor.core.baseentities.Module.PUZZLE.getId()) {
                    tmpValue.put(3, entry);
                }

            }
            // Slots are read in index order; empty slots are skipped, so the result holds between
            // 0 and 4 entries.
            for (int i = 0; i < spanCount; i++) {
                ModuleEntry entry = tmpValue.get(i);
                if (entry != null) {
                    result.add(entry);
                }
            }
            // With a null catalog or module list, moduleEntities keeps the value setHomeData gave
            // it.
            this.moduleEntities = result;
        }
    }

    /**
     * Rebuilds the banner, ad slot and list for the current data, and may run many times. The
     * two-column package layout is used only when two-column mode is on and there are special
     * topics; otherwise the single list is used and two-column mode is switched off. hasBanner
     * records which layout was chosen and drives every step below.
     */
    private void setupBanner() {
        ViewGroup bannerParent;
        if (useTwoColumns && specialTopics != null && specialTopics.size() > 0) {
            adapter.setPackageMode(true);
            hasBanner = true;
            bannerParent = container;
        } else {
            // Once switched off here, later calls also take this branch, even if topics arrive.
            useTwoColumns = false;
            adapter.setPackageMode(false);
            hasBanner = false;
            bannerParent = recyclerView6;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View bannerView = inflater.inflate(R.layout.meitu_material_center__bannerview, bannerParent,
                false);
        // The previous banner view is kept so it can be detached from both possible parents after
        // the new holder is built.
        View oldBannerView = bannerHolder == null ? null : bannerHolder.getView();
        bannerHolder = new BannerWidget<>(getActivity(),
                R.layout.meitu_material_center__bannerview, bannerView, new AbsUIController.ImageCallback() {
            @Override
            public void loadImage(String imageUrl, ImageView view) {
                loadImageWithTransition(imageUrl, view, false, true, false);
            }
        }, this,
                3000, 0.48f);
        if (homeData != null) {
            bannerHolder.setBanners(homeData.getBanners());
        } else {
            bannerHolder.setBanners(null);
        }
        // Removed from both the list header and the container, since the earlier call may have
        // used either layout.
        if (oldBannerView != null) {
            adapter.removeHeaderView(oldBannerView);
            if (container != null) {
                container.removeView(oldBannerView);
            }
        }
        // The new banner view is attached only when there is at least one banner: as a list header
        // in single-list mode, or to the container in package mode.
        if (bannerHolder.getBanners() != null && bannerHolder.getBanners().size() > 0) {
            if (!hasBanner) {
                adapter.addHeaderView(bannerHolder.getView());
            } else {
                container.addView(bannerHolder.getView());
            }
        } else {
            if (!hasBanner) {
                adapter.removeHeaderView(bannerHolder.getView());
            }
        }
        // The previous ad layout is destroyed before being replaced, so only one is live at a
        // time.
        if (bannerLayout != null) {
            bannerLayout.destroy();
        }
        bannerLayout = new MtbBaseLayout(getActivity());
        int nDefaultBannerHeight = ActivityUtils.dip2px(getContext(), 80.0F);
        // Starts at zero height; updateBannerHeight gives it a real height once the ad callback
        // reports.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        bannerLayout.setLayoutParams(layoutParams);
        bannerLayout.setAdConfigId("material_center_banner");
        bannerLayout
                .setDefaultCallback((adPositionId, allowAD, injectRequestInfo, adDataJson,
                                nResponseHeight, nStatusCode) ->
                        updateBannerHeight(nDefaultBannerHeight, adPositionId, allowAD,
                                injectRequestInfo, adDataJson, nResponseHeight, nStatusCode));

        // In single-list mode the ad sits under the list as a footer; in package mode it is handed
        // to the category page instead.
        if (!hasBanner) {
            adapter.addFooterView(bannerLayout);
        }
        if (hasBanner) {
            int packageBannerElevation = DensityUtils.dpToPx(2f);
            if (tabContainer != null) {
                tabContainer.setElevation(packageBannerElevation);
                tabContainer.findViewById(R.id.tab_divider).setVisibility(View.GONE);
            }
            if (container != null) {
                container.setElevation(packageBannerElevation);
            }
            if (readyListener != null) {
                readyListener.onLayoutReady();
            }
        }
        // Package mode shows the scrollable tab area and hides the plain list; the else branch
        // does the opposite.
        if (hasBanner) {
            scrollableLayout.setVisibility(View.VISIBLE);
            tabContainer.setVisibility(View.VISIBLE);
            recyclerView6.setVisibility(View.GONE);

            List<Fragment> fragments = new ArrayList<Fragment>();
            List<String> titles = new ArrayList<String>();

            // Existing pages, including ones restored in initViews, are reused and only given
            // fresh data.
            if (memberFragment == null) {
                memberFragment = new MaterialListFragment();
            }
            memberFragment.setTwoColumnMode(true);
            memberFragment.setModulesAndTopics(moduleEntities, specialTopics);

            if (categoryFragment == null) {
                categoryFragment = new MaterialListFragment();
            }
            // Only the category page carries the ad slot.
            categoryFragment.setAdLayout(bannerLayout);
            categoryFragment.setTwoColumnMode(false);
            categoryFragment.setModulesAndTopics(moduleEntities, specialTopics);

            fragments.add(memberFragment);
            fragments.add(categoryFragment);
            titles.add(getString(R.string.meitu_material_center__member_space));
            titles.add(getString(R.string.meitu_material_center__material_category));

            // Titles and fragments are passed in tab order, member first.
            pagerAdapter.updateData(titles, fragments);
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);

            // The scrollable layout asks the current page whether it is scrolled to the top, so
            // the provider must follow the selected page; page 0 is the start.
            scrollableLayout.getHelper()
                    .setScrollableProvider((ScrollableTopChecker.ScrollableViewProvider) fragments.get(0));
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    scrollableLayout.getHelper()
                            .setScrollableProvider((ScrollableTopChecker.ScrollableViewProvider) fragments.get(position));
                }
            });

        } else {
            // Single-list mode: data is pushed into the adapter and all groups are expanded.
            scrollableLayout.setVisibility(View.GONE);
            tabContainer.setVisibility(View.GONE);
            recyclerView6.setVisibility(View.VISIBLE);
            adapter.setData(moduleEntities, specialTopics);
            adapter.notifyDataSetChanged();
            adapter.expandAll();
        }
    }

    @Override
    public void onBannerSelected(String entity) {
        EventReporter.onEvent("banner_show", "素材中心首页banner", entity, EventType.AUTO);
    }

    @Override
    protected FetcherType getFetcherType() {
        return FetcherType.NET_FETCHER;
    }

    /**
     * Reads the flag at call time, so it changes once setupBanner switches two-column mode off.
     */
    @Override
    protected ListType getListType() {
        return useTwoColumns ? ListType.MATERIALS_2C : ListType.MATERIALS_1C;
    }

    @Override
    public void onBannerClick(BannerEntity entity) {
        EventReporter.onEvent("banner_click", "素材中心首页banner", String.valueOf(entity.getId()));
        CommandDispatcher.handleCommandUrl(getActivity(), entity.getScheme());
    }

    /**
     * Redraws the grid and reloads the banner only when it has at least one banner.
     */
    public void refreshAdapters() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        BannerWidget bannerHolder = this.bannerHolder;
        if (bannerHolder == null) {
            return;
        }
        if (bannerHolder.getBanners() == null || bannerHolder.getBanners().size() <= 0) {
            return;
        }
        bannerHolder.reload();
    }

    /**
     * Clears the new mark of the sub-module with this id if the adapter holds it; a no-op before
     * the view exists or when no sub-module matches.
     */
    public void markSubModuleNotNew(long subModuleId) {
        if (adapter == null) {
            return;
        }
        SubModuleEntity sub = adapter.findSubModule(subModuleId);
        if (sub != null) {
            sub.setNew(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the catalog and marks a pending refresh. If the view already exists the layout is
     * rebuilt at once; otherwise onViewCreated does it. A null body clears modules, topics and
     * banners.
     */
    public void setHomeData(HomeCatalog body) {
        this.pendingRefresh = true;
        this.moduleEntities = body == null ? null : body.getModuleEntities();
        this.specialTopics = body == null ? null : body.getSpecialTopics();
        this.homeData = body;
        // Runs after the raw module list is stored, replacing it with the sorted one when the
        // catalog has modules.
        sortModuleEntities(body);
        if (adapter != null) {
            setupBanner();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 237 clears the stored new flag for the filter sub-module off the main
        // thread.
        if (requestCode == 237) {
            BackgroundExecutor.execute(() -> clearFilterNew());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the download events below reach the
        // fragment while its view is gone too.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerLayout != null) {
            bannerLayout.destroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter stops the RecyclerView from keeping it after the view is
        // destroyed.
        if (getRecyclerView() != null) {
            getRecyclerView().setAdapter(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMaterialPackageDelete(MaterialPackageFragment.DeleteSubCategoryEvent event) {
        if (event == null) {
            return;
        }
        // A deleted package gets status -1.
        updateDownloadStatus(event.getSubCategoryId3(), -1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPageAllDownloaded(PageDownloadedEvent event) {
        if (event == null) {
            return;
        }
        // Status 2 when every item of the page is downloaded, 0 otherwise.
        updateDownloadStatus(event.getPageId(), event.isDownloaded() ? 2 : 0);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventPageDownloadStatusChanged(MaterialDownloadManager.CollectionCompleteEvent
            event) {
        // Events with no entities are ignored; otherwise the collection is marked downloaded.
        if (event == null || event.entities.isEmpty()) {
            return;
        }
        updateDownloadStatus(event.collectionId, 2);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (bannerLayout != null) {
            bannerLayout.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The ad is refreshed only when this fragment is shown and the resume was not caused by a
        // hot start.
        if (bannerLayout != null && activity != null) {
            bannerLayout.resume(activity);
            boolean isFragmentVisible = isAdded() && !isHidden();
            boolean isCausedByOtherPage = MtbDataManager.HotStartupState
                    .isHotStartupCausedResume(activity.getClass().getSimpleName());
            if (isFragmentVisible && !isCausedByOtherPage) {
                bannerLayout.refresh();
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        BannerWidget bannerHolder = this.bannerHolder;
        if (bannerHolder == null) {
            return;
        }
        // Auto-scroll needs at least two banners; with one or none it is not started, and onStop
        // uses the same test so start and stop stay paired.
        if (bannerHolder.getBanners() == null || bannerHolder.getBanners().size() <= 1) {
            return;
        }
        bannerHolder.startAutoScroll();
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        // The ad presenter is stopped unless the stop comes from a hot start.
        if (activity != null && !MtbDataManager.HotStartupState
                .isHotStartupCausedStop(activity.getClass().getSimpleName()) && bannerLayout !=
                null) {
            bannerLayout.stopPresenter();
        }
        BannerWidget bannerHolder = this.bannerHolder;
        if (bannerHolder == null) {
            return;
        }
        if (bannerHolder.getBanners() == null || bannerHolder.getBanners().size() <= 1) {
            return;
        }
        bannerHolder.stopAutoScroll();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must exist before refreshBannerIfPending, because setupBanner uses the adapter and
        // containers.
        initViews(view, savedInstanceState);
        refreshBannerIfPending();
    }

    public void setReadyListener(
            OnLayoutReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    @Override
    protected int getCacheSize() {
        return 6;
    }

    public interface OnLayoutReadyListener {
        void onLayoutReady();
    }

    /**
     * Posted through EventBus and handled by onEventPageAllDownloaded on the main thread.
     */
    public static class PageDownloadedEvent {
        private boolean downloaded;
        private long pageId;

        public PageDownloadedEvent(boolean isDownloaded, long pageId) {
            this.downloaded = isDownloaded;
            this.pageId = pageId;
        }

        public long getPageId() {
            return pageId;
        }

        public boolean isDownloaded() {
            return downloaded;
        }
    }

    /**
     * A pair of string ids; hashCode requires both to parse as integers.
     */
    public static class IdPair {
        private String first;
        private String second;

        public IdPair(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public String getSecond() {
            return second;
        }

        public String getFirst() {
            return first;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when both ids of the other pair are non-null and match this pair's ids;
            // otherwise it falls back to identity.
            if (o != null && o instanceof IdPair) {
                IdPair idPair = (IdPair) o;
                if (idPair.first != null && idPair.first.equals(first) && idPair.second != null && idPair
                        .second.equals(
                        second)) {
                    return true;
                }
            }
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            // Sum of the two ids as integers, for example "12" and "3" give 15; a null or
            // non-numeric id throws NumberFormatException.
            return Integer.parseInt(first) + Integer.parseInt(second);
        }
    }
}
