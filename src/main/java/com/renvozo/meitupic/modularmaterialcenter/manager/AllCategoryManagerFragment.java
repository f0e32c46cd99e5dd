/*
 * Hosts the material manager's category screen. It uses a ViewPager that always holds a routine
 * category page. When member space is enabled and the fetched catalog yields sub-categories, a
 * member-space page and a two-tab bar are placed in front of that page. Both loaders fetch a
 * HomeCatalog through MaterialDataControl and then, on the UI thread, name each module entry from
 * its Module resource. They hand the module entries to the routine fragment, give the flattened
 * special-topic sub-categories to the member-space fragment, and tell updatePages whether any
 * sub-category arrived. loadDataWithDialog runs when setPageVisible(false) is called, while
 * loadData is the silent reload that scheduleLoad throttles. onViewCreated must run before either
 * loader, because it builds the views, the dialog and the child fragments they use.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renvozo.library.uxkit.widget.TabLayoutHelper;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.Module;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SpecialTopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.MaterialCategoryFragment;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.common.RecycleViewCacheFragment;
import com.renvozo.mtxx.global.config.AppConfig;
import app.material.MaterialDataControl;
import app.system.android.ResourceUtils;
import display.DensityUtils;
import meltenor.ui.TitledFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class AllCategoryManagerFragment extends BaseMaterialManagerFragment implements View.OnClickListener {

    /**
     * Routine category page, always placed last in the pager. It receives the tab controller from
     * initChildFragments or setTabController, whichever runs once both exist.
     */
    private CategoryManagerFragment routineFragment;
    /**
     * Last fetched catalog, or null when the fetch returned something other than a HomeCatalog.
     */
    private HomeCatalog categoryData;
    /**
     * Overwritten in onCreateView from the arguments bundle and passed to
     * CategoryManagerFragment.newInstance.
     */
    private boolean fromMelteNor = true;
    /**
     * Fixed at construction from AppConfig.isGoogleChannel(). When it is false, no member-space
     * fragment is created, the pager only ever holds the routine page and setupTabs is never
     * reached.
     */
    private boolean memberSpaceEnabled = AppConfig.isGoogleChannel();
    private ViewPager viewPager;
    private TitledFragmentPagerAdapter pagerAdapter;
    /**
     * Custom tab views, inflated once by setupTabs and reapplied by index after setupWithViewPager
     * rebuilds the tabs from the adapter.
     */
    private List<View> tabViews = new ArrayList<>();
    boolean chooseMode = false;
    private MaterialCategoryFragment.OnLayoutReadyListener categoryReadyListener;
    /**
     * Chooses the page setupTabs opens: true selects index 0 (member space) and false selects
     * index 1 (routine). It is updated on every page change and on the first load.
     */
    private boolean memberSpaceSelected = false;
    private MaterialPackageFragment memberSpaceFragment;
    private ActivityMaterialManager.TopBarController materialManager2;
    private TabLayout tabLayout;
    private View tabDivider;
    /**
     * Time in ms of the last loadRunnable run, from which scheduleLoad measures its 500 ms
     * spacing. It starts at 0, so the first request runs at once.
     */
    private long lastLoadTime;
    /**
     * Cleared only by the first updatePages call while member space is enabled, so it stays true
     * forever when member space is disabled.
     */
    private boolean firstLoad = true;
    /**
     * Rebuilt together with titles by updatePages and kept index-aligned for the pager adapter.
     */
    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();
    private WaitingDialog waitingDialog;
    /**
     * Set by loadData and cleared by its callbacks, sometimes directly on the callback thread and
     * sometimes inside UI-thread Runnables, hence volatile.
     */
    private volatile boolean loading = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; scheduleLoad posts
     * loadRunnable here.
     */
    private Handler handler = new Handler();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadData();
            lastLoadTime = System.currentTimeMillis();
        }
    };

    /**
     * Skips when a fetch is already in flight, when the views are not built yet (null dialog), or
     * while the dialog load is showing its dialog. This keeps the silent reload from overlapping a
     * foreground load.
     */
    private void loadData() {
        if (loading || waitingDialog == null || waitingDialog.isShowing()) {
            return;
        }
        loading = true;
        MaterialDataControl.asyncFetch(new HomeCatalog(), 16, 0L, new MaterialDataControl.FetchDataListener() {

            @Override
            public void onPreFetched(final ModuleCatalog catalog) {
            }

            @Override
            public void onFailure(int code) {
                // Only failure code 4 clears the routine list; other codes leave the current pages
                // as they are. The member-space list is not touched on this path.
                if (code == 4) {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            if (routineFragment != null) {
                                routineFragment.setCategories(null);
                                onLoadFinished();
                            }
                        }
                    });
                }
                // Cleared at once for every code, even while the code-4 UI work is still queued.
                loading = false;
            }

            @Override
            public void onSuccess(final ModuleCatalog catalog) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Anything other than a HomeCatalog, including null, takes the no-data
                        // branch below.
                        if (catalog instanceof HomeCatalog) {
                            categoryData = (HomeCatalog) catalog;
                        } else {
                            categoryData = null;
                        }
                        boolean hasData = false;
                        if (categoryData != null) {
                            List<ModuleEntry> modules = categoryData.getModuleEntities();
                            if (modules != null) {
                                // Replaces each entry's name with the localized module name.
                                // Entries whose id maps to no Module keep their existing name.
                                for (ModuleEntry m : modules) {
                                    Module module = Module.getModuleByModuleId(m.getModuleId());
                                    if (module != null) {
                                        m.setName(ResourceUtils.getString(module.getModuleNameResId()));
                                    }
                                }
                            }
                            if (routineFragment != null) {
                                // Passed even when null, so a catalog without a module list
                                // empties the routine page.
                                routineFragment.setCategories(modules);
                            }
                            // hasData can only become true inside this block, so it stays false
                            // when the member-space fragment was never created.
                            if (memberSpaceFragment != null) {
                                // Sub-categories of all topics are flattened into one list,
                                // skipping topics whose list is null. For example, topics holding
                                // 2, null and 3 sub-categories give a list of 5, and hasData
                                // becomes true.
                                List<SpecialTopicEntity> topics = categoryData.getSpecialTopics();
                                if (topics != null) {
                                    List<SubCategoryEntity> subCategoryEntities = new ArrayList<>();
                                    for (SpecialTopicEntity topic : topics) {
                                        List<SubCategoryEntity> subCategories = topic.getSubCategoryEntities();
                                        if (subCategories != null) {
                                            subCategoryEntities.addAll(subCategories);
                                        }
                                    }
                                    memberSpaceFragment.setSubCategories(subCategoryEntities);
                                    if (subCategoryEntities.size() > 0) {
                                        hasData = true;
                                    }
                                }
                            }
                        } else {
                            if (routineFragment != null) {
                                routineFragment.setCategories(null);
                            }
                            if (memberSpaceFragment != null) {
                                memberSpaceFragment.setSubCategories(null);
                            }
                        }
                        onLoadFinished();
                        loading = false;
                        // hasData decides whether the member-space page and tabs get added; see
                        // updatePages.
                        updatePages(hasData);
                    }
                });
            }

            @Override
            public void onProcessing(boolean isProcessing) {
                // The fetcher can only set the flag here. The success and failure callbacks
                // clear it.
                if (isProcessing) {
                    loading = true;
                }
            }
        });

    }

    /**
     * Called from the pager listener, so both swipes and tab taps update memberSpaceSelected.
     * Index 0 is member space only when two pages exist.
     */
    private void onTabSelected(int index) {
        if (index == 0) {//tab0
            memberSpaceSelected = true;
        } else {
            memberSpaceSelected = false;
        }
    }

    /**
     * Use this factory. onCreateView reads the "fromMelteNor" argument and needs the
     * arguments bundle to be set.
     */
    public static AllCategoryManagerFragment newInstance(boolean fromMelteNor) {

        Bundle args = new Bundle();
        args.putBoolean("fromMelteNor", fromMelteNor);

        AllCategoryManagerFragment fragment = new AllCategoryManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Foreground load. It neither reads nor changes loading; instead, the showing dialog makes
     * loadData return early until the dialog is dismissed. Requires initViews to have run, since
     * the dialog is used without a null check.
     */
    private void loadDataWithDialog() {
        waitingDialog.show();
        MaterialDataControl.asyncFetch(new HomeCatalog(), 16, 0L, new MaterialDataControl.FetchDataListener() {
            @Override
            public void onPreFetched(ModuleCatalog catalog) {
            }

            @Override
            public void onFailure(int code) {
                // Every failure code clears both pages and calls updatePages(false), unlike
                // loadData, which reacts only to code 4.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (routineFragment != null) {
                            routineFragment.setCategories(null);
                        }
                        if (memberSpaceFragment != null) {
                            memberSpaceFragment.setSubCategories(null);
                        }
                        onLoadFinished();
                        // The dialog may already be gone, because onProcessing(false) can dismiss
                        // it first; the isShowing check makes this a no-op then.
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        updatePages(false);
                    }
                });
            }

            @Override
            public void onSuccess(final ModuleCatalog catalog) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (catalog instanceof HomeCatalog) {
                            categoryData = (HomeCatalog) catalog;
                        } else {
                            categoryData = null;
                        }
                        boolean hasData = false;
                        if (categoryData != null) {
                            List<ModuleEntry> modules = categoryData.getModuleEntities();
                            if (modules != null) {
                                for (ModuleEntry m : modules) {
                                    Module module = Module.getModuleByModuleId(m.getModuleId());
                                    if (module != null) {
                                        m.setName(ResourceUtils.getString(module.getModuleNameResId()));
                                    }
                                }
                            }
                            if (routineFragment != null) {
                                routineFragment.setCategories(modules);
                            }
                            if (memberSpaceFragment != null) {
                                List<SpecialTopicEntity> topics = categoryData.getSpecialTopics();
                                if (topics != null) {
                                    List<SubCategoryEntity> subCategoryEntities = new ArrayList<>();
                                    for (SpecialTopicEntity topic : topics) {
                                        List<SubCategoryEntity> subCategories = topic.getSubCategoryEntities();

                                        if (subCategories != null) {
                                            subCategoryEntities.addAll(subCategories);
                                        }
                                    }
                                    memberSpaceFragment.setSubCategories(subCategoryEntities);
                                    if (subCategoryEntities.size() > 0) {
                                        hasData = true;
                                    }
                                }

                            }
                        } else {
                            if (routineFragment != null) {
                                routineFragment.setCategories(null);
                            }
                            if (memberSpaceFragment != null) {
                                memberSpaceFragment.setSubCategories(null);
                            }
                        }
                        onLoadFinished();
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        updatePages(hasData);
                    }
                });
            }

            @Override
            public void onProcessing(boolean isProcessing) {
                // Dismisses the dialog as soon as the fetcher reports that processing has stopped,
                // without waiting for the success or failure callback.
                if (!isProcessing && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
        });

    }

    /**
     * Creates each child only if it is absent, so a recreated view reuses the existing fragments;
     * the saved state is not read. The controller is forwarded only if setTabController already
     * ran; otherwise setTabController forwards it later.
     */
    private void initChildFragments(Bundle savedInstanceState) {
        if (routineFragment == null) {
            routineFragment = CategoryManagerFragment.newInstance(fromMelteNor);
        }
        if (materialManager2 != null) {
            routineFragment.setTabController(materialManager2);
        }
        if (memberSpaceEnabled) {
            if (memberSpaceFragment == null) {
                memberSpaceFragment = new MaterialPackageFragment();
            }
        }
    }

    /**
     * Reached only from updatePages when member space is enabled and has data, so the pager then
     * holds exactly the two pages that match the two tabs built here. Returns without change when
     * the fragment is detached.
     */
    private void setupTabs() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.setBackgroundColor(Color.WHITE);
        // Tabs are inflated only while the layout is empty; later calls reuse tabViews.
        if (tabLayout.getTabCount() == 0) {
            LayoutInflater inflater = activity.getLayoutInflater();
            for (int i = 0; i < 2; i++) {
                TabLayout.Tab tab = tabLayout.newTab();
                View customView = inflater.inflate(R.layout.meitu_material_center__category_tab, null);
                View newTip = customView.findViewById(R.id.tab_new);
                TextView tabText = (TextView) customView.findViewById(R.id.tab_text);
                newTip.setVisibility(View.INVISIBLE);
                // Tab 0 is member space and tab 1 is routine, matching the page order updatePages
                // builds.
                if (i == 0) {
                    tabText.setText(getString(R.string.meitu_material_center__member_space));
                } else {
                    tabText.setText(getString(R.string.meitu_material_center__routine_category));
                }
                tab.setCustomView(customView);
                tabViews.add(customView);
                tabLayout.addTab(tab);
            }
        }
        // Repopulates the tabs from the adapter's titles, which is why the custom views are
        // reattached by index right after.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount() && i < tabViews.size(); i++) {
            TabLayout.Tab pagerTab = tabLayout.getTabAt(i);
            if (pagerTab != null) {
                pagerTab.setCustomView(tabViews.get(i));
            }
        }
        if (!memberSpaceSelected) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
        TabLayoutHelper.configure(tabLayout, R.id.tab_text, DensityUtils.dp2px(2f));
        int dp5 = DensityUtils.dp2px(2f);
        tabLayout.setElevation(dp5);
        tabDivider.setVisibility(View.GONE);
        // The listener is notified only here, so it is never called when member space is disabled
        // or has no data.
        if (categoryReadyListener != null) {
            categoryReadyListener.onLayoutReady();
        }
    }

    /**
     * The pager starts with an empty adapter, and pages appear only when a load reaches
     * updatePages.
     */
    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.all_category_tab_layout);
        tabDivider = view.findViewById(R.id.all_category_tab_divider);
        waitingDialog = new WaitingDialog(getContext());
        viewPager = (ViewPager) view.findViewById(R.id.tab_view_pager);

        pagerAdapter = new TitledFragmentPagerAdapter<>(getChildFragmentManager(), null, null);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * After the first load, pages are rebuilt only when data arrives while the tab layout is still
     * hidden, which adds member space once. Example: a first load with no sub-categories shows
     * routine only and sets memberSpaceSelected to false. A later load with sub-categories passes
     * both checks, puts member space at 0 and routine at 1, and shows tabs. Loads after that
     * return early.
     */
    private void updatePages(boolean hasData) {
        if (!firstLoad) {
            if (!hasData) {
                return;
            } else {
                if (tabLayout == null || tabLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
            }
        }
        // The first load with member space enabled picks the initial page: member space if it has
        // data, otherwise routine.
        if (firstLoad && memberSpaceEnabled) {
            firstLoad = false;
            if (hasData) {
                memberSpaceSelected = true;
            } else {
                memberSpaceSelected = false;
            }
        }
        fragments.clear();
        titles.clear();
        if (memberSpaceEnabled) {
            if (hasData) {
                fragments.add(memberSpaceFragment);
                titles.add(getString(R.string.meitu_material_center__member_space));
            }
        }
        // Routine is always appended last, so it sits at index 1 when member space is present and
        // at index 0 otherwise.
        fragments.add(routineFragment);
        titles.add(getString(R.string.meitu_material_center__routine_category));
        pagerAdapter.updateData(titles, fragments);
        pagerAdapter.notifyDataSetChanged();
        if (memberSpaceEnabled) {
            if (hasData) {
                setupTabs();
            }
        }
    }

    /**
     * An entity with download status 2 triggers a throttled reload and is reported as contained.
     * Every other status returns false and loads nothing. The entity must be non-null.
     */
    @Override
    public boolean containsEntity(MaterialEntity entity) {
        if (entity.getDownloadStatus() != 2) {
            return false;
        }
        scheduleLoad();
        return true;
    }

    @Override
    public void onDataChanged(ModuleCatalog catalog) {//nothing to do

    }

    @Override
    protected ListType getListType() {
        return ListType.CATEGORIES;
    }

    @Override
    public boolean hasPendingChanges() {
        // Returns false only when the routine fragment exists and no existing child has pending
        // changes. A missing member-space fragment has no pending changes.
        if (memberSpaceFragment == null || !memberSpaceFragment.hasPendingChanges()) {
            if (routineFragment != null && !routineFragment.hasPendingChanges()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setInteractive(boolean enabled) {
        //do nothing
    }

    @Override
    public void refreshCurrentPage() {

    }

    /**
     * Keeps the controller in this class's own field, because the base setter is not called, and
     * the base materialManager stays unset. initChildFragments forwards it if the routine fragment
     * is created later.
     */
    @Override
    public void setTabController(ActivityMaterialManager.TopBarController controller) {
        this.materialManager2 = controller;
        if (routineFragment != null) {
            routineFragment.setTabController(controller);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the category-center button is handled; clicks on other views are ignored.
        if (id == R.id.btn_go_center) {
            if (callback != null) {
                callback.onCategoryCenterClicked();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to true when the key is missing from the bundle.
        fromMelteNor = getArguments().getBoolean("fromMelteNor", true);
        return inflater.inflate(R.layout.meitu_material_center__fragment_all_category_manager, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // An exception from the superclass view setup is printed and ignored, so the views below
        // are still built.
        try {
            super.onViewCreated(view, savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initViews(view);
        // Creates the children but loads nothing; pages appear only once a load calls updatePages.
        initChildFragments(savedInstanceState);
        if (callback != null) {
            // Reports the current mode, which stays false until setPageVisible changes it.
            callback.onChooseModeChanged(chooseMode);
        }
    }

    /**
     * Coalesces requests by removing any pending run, then starts the next run no sooner than 500
     * ms after the previous one. Example: a call 200 ms after the last run gives diff 300, so the
     * load is delayed 300 ms. A call 800 ms after gives diff -300, so the load is posted at once.
     */
    public void scheduleLoad() {
        long diff = 500L - (System.currentTimeMillis() - lastLoadTime);
        handler.removeCallbacks(loadRunnable);
        if (diff <= 0L) {
            handler.post(loadRunnable);
        } else {
            handler.postDelayed(loadRunnable, diff);
        }
    }

    @Override
    public void setPageVisible(boolean chooseMode) {
        this.chooseMode = chooseMode;
        if (!chooseMode) {
            loadDataWithDialog();
            onLoadFinished();
            if (callback != null) {
                callback.setTitle(getString(R.string.material_manager));
            }
        } else {
            if (callback != null) {
                callback.setTitle(getString(R.string.meitu_material_center__category_choose));
            }
        }

        if (routineFragment != null) {
            routineFragment.setPageVisible(chooseMode);
        }
        if (memberSpaceFragment != null) {
            memberSpaceFragment.setPageVisible(chooseMode);
        }
    }


    /**
     * The listener is called at the end of setupTabs, once the tabs are laid out.
     */
    public void setOnCategoryReadyListener(MaterialCategoryFragment.OnLayoutReadyListener listener) {
        this.categoryReadyListener = listener;
    }

    public void onLoadFinished() {
    }

}
