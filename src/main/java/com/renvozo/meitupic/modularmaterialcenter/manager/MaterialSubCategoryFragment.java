/*
 * Shows one sub-module's categories as tabbed pages, each a material manager page, and loads the
 * material catalog for them. The factory methods pack the sub-module id, the fromMelteNor flag, an
 * optional category id and a scrollable-tab flag into the arguments. onCreateView reads these back
 * and picks the layout, then onViewCreated builds the dialog and adapter, fills the tabs and
 * starts the fetch, in that order. Fetch callbacks hand a catalog, or null on failure, to every
 * page through the adapter and close the loading dialog. The MaterialPageActions calls are relayed
 * to the adapter's pages, so they need onViewCreated to have run.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.material.MaterialDataControl;
import app.system.android.ResourceUtils;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import meltenor.ui.MaterialTabsController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 二级分类页面
 */
public class MaterialSubCategoryFragment extends Fragment implements MaterialPageActions{


    /**
     * Defaults to true and is overwritten in onCreateView from the arguments, again true when
     * absent; false allows setupTabs to narrow to the requested category, and the value is passed
     * on to each page.
     */
    private boolean fromMelteNor = true;

    /**
     * This is the pager adapter, which provides the pages to the view pager widget.
     */
    private MaterialTabsController  pagerAdapter;

    /**
     * 加载对话框
     */
    private WaitingDialog loadingDialog;

    /**
     * 二级分类
     */
    private SubModule subModule;

    /**
     * 起始的素材模块
     */
    private ModuleCatalog initialMaterial;

    /**
     * Both lists are final and reused; setupTabs clears them before refilling so a repeated call
     * does not pile up pages or titles.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Category> categories = new ArrayList<>();


    /**
     * 分类id
     */
    private long typeId = -1;

    /**
     * Chooses, in onSuccess, between initialMaterial and the catalog created in requestMaterials
     * as the object handed to every page.
     */
    private boolean hasInitialMaterial = false;

    /**
     * May stay null, in which case setupTabs leaves the top bar elevation alone, so it must be set
     * before onViewCreated to take effect.
     */
    protected ActivityMaterialManager.TopBarController tabController;

    /**
     * 请求素材数据
     */
    private void requestMaterials() {
        // Every callback path except onPreFetched and a valid onProcessing dismisses this dialog,
        // each guarded by isShowing.
        loadingDialog.show();

        final ModuleCatalog catalog = new ModuleCatalog();

        // UI work in the callbacks is routed through MainThreadSecureUtil.runIfAlive with the
        // current activity rather than touching views directly.
        MaterialDataControl.asyncFetch(catalog, 32, subModule.getSubModuleId(), new MaterialDataControl.FetchDataListener() {

            @Override
            public void onPreFetched(ModuleCatalog catalog) {
            }

            @Override
            public void onProcessing(boolean validate) {
                // An invalid result only closes the dialog; the pages are not notified on this
                // path.
                if(!validate) {
                    MainThreadSecureUtil.runIfAlive(getActivity(), new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(ModuleCatalog serverCatalogToSync) {
                MainThreadSecureUtil.runIfAlive(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // Pages receive catalog, the object created before the fetch, rather than
                        // serverCatalogToSync, unless hasInitialMaterial is set.
                        if (hasInitialMaterial) {
                            pagerAdapter.notifyAllFragments(initialMaterial);
                        } else {
                            pagerAdapter.notifyAllFragments(catalog);
                        }
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int i) {
                MainThreadSecureUtil.runIfAlive(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        // Null is what every page gets on failure; the failure code is not used.
                        pagerAdapter.notifyAllFragments(null);
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
        });

    }

    /**
     * Needs subModule and pagerAdapter, so it can only run after onCreateView and initViews.
     */
    private void setupTabs(Bundle savedInstanceState) {
        categories.clear();
        categories.addAll(Arrays.asList(subModule.getSubCategoryTypes()));

        fragments.clear();
        final int count = categories.size();
        // Narrowing needs more than one category and fromMelteNor false: with category ids 1, 2, 3
        // and typeId 2 the list shrinks to the one with id 2; with typeId left at -1 and no match,
        // all three stay.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                if (categories.get(i).getCategoryId() == typeId && !fromMelteNor) {
                    final Category category = categories.get(i);
                    categories.clear();
                    categories.add(category);
                    break;
                }
            }
        }
        // A single remaining tab elevates the top bar and several do not; after the narrowing
        // example above, the one tab gives true.
        if (tabController != null) {
            if (categories.size() > 1) {
                tabController.setTopBarElevated(false);
            } else {
                tabController.setTopBarElevated(true);
            }
        }
        for (int i = 0, size = categories.size(); i < size; i++) {
            final Category category = categories.get(i);
            Fragment fragment = null;
            // On recreation the adapter is first asked for the page at index i, and a new
            // MaterialManagerFragment is built only when that yields null.
            if (savedInstanceState != null) {
                fragment = (Fragment) pagerAdapter.instantiateItem(i);
            }
            if (fragment == null) {
                fragment = MaterialManagerFragment.newInstance(category.getCategoryId(), subModule.getSubModuleId(), null, fromMelteNor);
            }
            fragments.add(fragment);
            // For this sub-module only the first category gets a page; the title loop stops at the
            // same point so titles and pages match in count.
            if (subModule == SubModule.CAMERA_ADVANCED_FILTER) {
                break;
            }
        }

        List<String> titles = new ArrayList<>();
        for (Category category : categories) {
            String title = ResourceUtils.getString(category.getCategoryNameResId());
            // 去掉标题中的“边框”字样
            if (title.length() > 2 && title.contains("边框")) {
                // Every occurrence is removed, but only when the title is longer than two
                // characters, so a title made of just that literal keeps its text.
                title = title.replace("边框","");
            }
            titles.add(title);
            if (subModule == SubModule.CAMERA_ADVANCED_FILTER) {
                break;
            }
        }

        // Titles and fragments are passed as parallel lists, index i of one belonging to index i
        // of the other.
        pagerAdapter.setData(titles, fragments);
        if (fragments != null && fragments.size() > 0) {
            // The first tab is selected whenever at least one page exists.
            pagerAdapter.setCurrentItem(0);
        }
    }

    private void initViews(View view, Bundle state) {
        // The dialog can be cancelled with back but not by a touch outside it.
        loadingDialog = new WaitingDialog(getContext());
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);

        // Built on the child fragment manager, so the pages belong to this fragment.
        pagerAdapter = new MaterialTabsController<>(getActivity(), getChildFragmentManager());
    }


    public static MaterialSubCategoryFragment newInstance(long subModuleId, boolean fromMelteNor) {
        MaterialSubCategoryFragment fragment = new MaterialSubCategoryFragment();
        Bundle args = new Bundle();
        // Only this sub-module gets the scrollable-tab flag that onCreateView uses to pick the
        // layout.
        if (subModuleId == SubModule.NEW_PUZZLE_POSTER.getSubModuleId()) {
            args.putBoolean("intent_extra_use_scrollable_tab", true);
        }
        args.putLong("subModuleId", subModuleId);
        args.putBoolean("fromMelteNor", fromMelteNor);
        fragment.setArguments(args);
        return fragment;
    }

    public static MaterialSubCategoryFragment newInstanceForCategory(long categoryId, boolean fromMelteNor) {
        // Returns null when no sub-module owns the category id, so callers must check the result.
        SubModule subModule = SubModule.getSubModuleByCategoryId(categoryId);
        if (subModule == null) {
            return null;
        }
        MaterialSubCategoryFragment fragment = newInstance(subModule.getSubModuleId(), fromMelteNor);
        if (fragment != null) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
            }
            // typeId joins the same arguments; setupTabs uses it to narrow the tabs when
            // fromMelteNor is false.
            args.putLong("typeId", categoryId);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public boolean containsEntity(MaterialEntity entity) {
        // True if any page holds the entity, checked in adapter order and stopping at the first
        // hit; a null page list gives false.
        List<BaseMaterialManagerFragment> fragmentList = pagerAdapter.getFragments();
        if (fragmentList == null) {
            return false;
        }
        for (BaseMaterialManagerFragment fragment : fragmentList) {
            if (fragment.containsEntity(entity)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasPendingChanges() {
        // Same short-circuit scan: one page with pending changes makes the whole sub-category
        // report true.
        List<BaseMaterialManagerFragment> fragmentList = pagerAdapter.getFragments();
        if (fragmentList == null) {
            return false;
        }
        for (BaseMaterialManagerFragment fragment : fragmentList) {
            if (fragment.hasPendingChanges()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setInteractive(boolean isInteractive) {
        // Only the current page is switched, and only if it also implements MaterialPageActions;
        // other pages keep their state.
        final Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment instanceof MaterialPageActions) {
            ((MaterialPageActions) fragment).setInteractive(isInteractive);
        }
    }

    @Override
    public void setTabController(ActivityMaterialManager.TopBarController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void refreshCurrentPage() {
        // Refreshes just the current page, with the same type check as setInteractive.
        final Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment instanceof MaterialPageActions) {
            ((MaterialPageActions) fragment).refreshCurrentPage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Reads the arguments without a null check, which the two factory methods always satisfy
        // by setting them.
        fromMelteNor = args.getBoolean("fromMelteNor", true);
        final long subModuleId = args.getLong("subModuleId");
        // With no typeId argument the field keeps -1.
        typeId = args.getLong("typeId", typeId);
        subModule = SubModule.getSubModule(subModuleId);
        View view;
        if (args.getBoolean("intent_extra_use_scrollable_tab", false)) {
            view = inflater.inflate(R.layout.meitu_material_center__fragment_material_sub_category_manager_scrollable_tab, container, false);
            view.setBackgroundDrawable(null);
        } else {
            view = inflater.inflate(R.layout.meitu_material_center__fragment_material_sub_category_manager, container, false);
            view.setBackgroundDrawable(null);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);

        // Order matters: initViews creates the dialog and adapter that setupTabs and
        // requestMaterials then use.
        initViews(view, state);
        setupTabs(state);
        requestMaterials();
    }

    @Override
    public void setPageVisible(boolean isPageVisible) {
        // Visibility goes to the current page alone, not to the other tabs.
        final Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment instanceof MaterialPageActions) {
            ((MaterialPageActions) fragment).setPageVisible(isPageVisible);
        }
    }

}
