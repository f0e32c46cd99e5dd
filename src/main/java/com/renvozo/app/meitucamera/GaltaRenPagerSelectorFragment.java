/*
 * Turns the camera-sticker category data into a row of tabs and a matching pager of sticker lists.
 * It then keeps the sticker adjustment seek bar in step with the selected face sticker. Data
 * arrives through onCategoryDataChanged. preprocessData flattens every subcategory's materials
 * into materialList and builds keyed lists from it. The builders run in a fixed order and each
 * sorts the shared list in place. Tabs are then made in the order of the stored tab names, for
 * keys that have a non-empty list. Finally refreshAfterPreprocess, posted to the UI thread, gives
 * the same tab list to the tab bar and the pager and can jump to the tab that holds a requested
 * material.
 */
package com.renvozo.app.meitucamera;

import am.MaterialSelectionCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import galtaren.StickerPagerController;
import galtaren.StickerTabBar;

import app.camera.ui.CompositeController;

import org.json.JSONArray;
import org.json.JSONObject;

import app.camera.settings.CameraSettings;

import app.material.MaterialDataManager;

import animation.ViewAnimationUtils;

import prefs.PrefsHelper;

public class GaltaRenPagerSelectorFragment extends BaseCameraFragment
    implements MaterialDataManager.MaterialDataCallback, MaterialSelectionCallback {
  /**
   * String form of the sticker submodule id, passed as the key when fetching the
   * SubModuleDataManager in onViewCreated.
   */
  public static final String CAMERA_STICKER_MODULE_ID =
      String.valueOf(SubModule.CAMERA_STICKER.getSubModuleId());
  private View stickerTabContainer;
  private StickerTabBar tabAdapter;
  private StickerPagerController pagerAdapter;
  private View seekBarLayout;
  /**
   * Tab order shown in both the tab bar and the pager; index i here is tab i and page i.
   */
  private List<StickerTabBar.TabEntity> tabEntities = new ArrayList<>();
  /**
   * Working copy of all materials; each build step re-sorts it in place, so its order depends on
   * which builder ran last.
   */
  private List<MaterialEntity> materialList = new ArrayList<>();
  private List<SubCategoryEntity> subCategoryList = new ArrayList<>();
  private View recyclerBgView;
  private int selectedTabIndex = 0;
  @SuppressLint("HashMapInitialCapacity")
  private LinkedHashMap<Integer, List<MaterialEntity>> materialsByTab = new LinkedHashMap<>();
  private ActivityCamera cameraActivity;
  private SubModuleDataManager dataManager;
  private Fragment currentFragment;

  private static int compareByCreateAt(MaterialEntity e1, MaterialEntity e2) {
    // Argument order is swapped (e2 against e1), so sorting gives newest first; the same holds for
    // the three comparators below, each descending on its own field.
    return e2.getCreateAt().compareTo(e1.getCreateAt());
  }

  private static int compareByArSort(MaterialEntity e1, MaterialEntity e2) {
    return e2.getArSort().compareTo(e1.getArSort());
  }

  private static int compareByHotNess(MaterialEntity e1, MaterialEntity e2) {
    return e2.getHotNess().compareTo(e1.getHotNess());
  }

  private static int compareByMaterialSort(MaterialEntity e1, MaterialEntity e2) {
    return e2.getMaterialSort().compareTo(e1.getMaterialSort());
  }

  public static GaltaRenPagerSelectorFragment newInstance() {
    return new GaltaRenPagerSelectorFragment();
  }

  private LinkedHashMap<Integer, String> loadTabNames() {
    // The tab list is a JSON array of objects with an integer id and a name, read from
    // preferences.
    String json = PrefsHelper.getString("MelteNorTable", "preferences_ar_table_name", null);
    LinkedHashMap<Integer, String> tabNames = new LinkedHashMap<>();
    try {
      JSONArray jsonArray = new JSONArray(json);

      for(int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");
        tabNames.put(id, name);
      }

    } catch (Exception e) {
      PugLog.log("FragmentGaltaRenPagerSelector", "网络异常 getTabName: e :" + e.toString());
    }
    return tabNames;
  }

  private void buildUpToDateList(LinkedHashMap<Integer, List<MaterialEntity>> categorized) {
    // Newest first, because compareByCreateAt is descending.
    Collections.sort(materialList, (m1, m2) -> compareByCreateAt(m1, m2));

    List<MaterialEntity> upToDataList = new ArrayList<>();
    for (MaterialEntity materialEntity : materialList) {
      // Material 200199999 is left out of this list, and only materials in the sticker category's
      // default subcategory are kept.
      if (materialEntity.getMaterialId() != 200199999L &&
          materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
        if (materialEntity.getMaterialId() == 200199998L) {
          // Material 200199998 goes to the front whatever its date.
          upToDataList.add(0, materialEntity);
        }else {
          upToDataList.add(materialEntity);
        }
      }
    }
    PugLog.log("materialSize", "upToDataList:" + upToDataList.size());
    // A list with a single entry gets no -1 key, so it never becomes a tab.
    if (upToDataList.size() > 1) {
      categorized.put(-1, upToDataList);
    }
  }

  private void buildRegionTypeLists(LinkedHashMap<Integer, List<MaterialEntity>> categorized) {
    Collections.sort(materialList, (m1, m2) -> compareByArSort(m1, m2));
    for (MaterialEntity materialEntity : materialList) {

      // Groups every material by region type, with no subcategory filter; within each group the
      // order follows the arSort sort above.
      List<MaterialEntity> tmpList = categorized.get(materialEntity.getRegionType());
      if (tmpList == null) {
        tmpList = new ArrayList<>();
      }
      tmpList.add(materialEntity);
      categorized.put(materialEntity.getRegionType(), tmpList);
    }
  }

  private void buildPopularList(LinkedHashMap<Integer, List<MaterialEntity>> categorized) {
    Collections.sort(materialList, (m1, m2) -> compareByHotNess(m1, m2));
    List<MaterialEntity> popularList = new ArrayList<>();
    for (MaterialEntity materialEntity : materialList) {
      if (materialEntity.getMaterialId() != 200199999L &&
          materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
        if (materialEntity.getMaterialId() == 200199998L) {
          popularList.add(0, materialEntity);

        }else {
          popularList.add(materialEntity);
        }
      }
    }
    PugLog.log("materialSize", "popularList:" + popularList.size());
    // Same rule as the newest list: the -2 list needs at least two entries.
    if (popularList.size() > 1) {
      categorized.put(-2, popularList);
    }
  }

  private void buildMaterialList(LinkedHashMap<Integer, List<MaterialEntity>> categorized) {
    Collections.sort(materialList, (m1, m2) -> compareByMaterialSort(m1, m2));
    List<MaterialEntity> tempList = new ArrayList<>();

    for (MaterialEntity materialEntity : materialList) {
      if (materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
        // Material 200199998 is placed at index 0 when met. Material 200199999 goes to index 1, or
        // 0 if the list is empty, which puts it right after the head at the time it is met.
        if (materialEntity.getMaterialId() == 200199998L) {
          tempList.add(0, materialEntity);
        }else if (materialEntity.getMaterialId() == 200199999L) {
          if (tempList.size() == 0) {
            tempList.add(0, materialEntity);
          }else {
            tempList.add(1, materialEntity);
          }
        }else {
          tempList.add(materialEntity);
        }
      }
    }
    int tempListSize = tempList.size();
    List<MaterialEntity> materialList;
    // Keeps the first 251 entries. Example: 300 entries, 10 of them past position 251 with
    // download status 2, give a list of 261.
    if (tempListSize > 251) {
      materialList = tempList.subList(0, 251);
    }else {
      materialList = tempList;
    }
    if (tempListSize > 251) {
      // Keep downloaded materials beyond the size limit
      List<MaterialEntity> needMoveList = new ArrayList<>(tempList.subList(251, tempListSize));
      for (MaterialEntity materialEntity : needMoveList) {
        if (materialEntity.getDownloadStatus() == 2) {
          materialList.add(materialEntity);
        }
      }
    }

    // The -3 list is stored even when empty, but addTabEntity later skips empty lists.
    categorized.put(-3, materialList);
  }

  /**
   * Synchronized with refreshAfterPreprocess, so the tab fields are not rebuilt while the UI
   * thread hands them to the adapters.
   */
  private synchronized void preprocessData() {
    PugLog.log("FragmentGaltaRenPagerSelector", "preprocessedData:start");

    if (subCategoryList != null && subCategoryList.size() != 0) {
      List<MaterialEntity> tmpList = new ArrayList<>();

      for (SubCategoryEntity subCategoryEntity : subCategoryList) {
        List<MaterialEntity> materials = subCategoryEntity.getMaterials();
        if (materials == null || materials.size() == 0) {
          continue;
        }
        tmpList.addAll(materials);
      }
      PugLog.log("preprocessedDataSize", "mSubCategoryEntities:" + tmpList.size());

      // A rebuild happens only when the combined material count grows. With the same or fewer
      // materials, the existing tabs and lists stay as they are.
      if (tmpList.size() > materialList.size()) {
        materialList.clear();
        // New objects are made rather than cleared, so lists already handed to the adapters are
        // not emptied in place.
        tabEntities = new ArrayList<>();
        materialsByTab = new LinkedHashMap<>();
        materialList.addAll(tmpList);

        PugLog.log("preprocessedDataSize", "preprocessedData:" + materialList.size());

        if (materialList != null && materialList.size() != 0) {
          LinkedHashMap<Integer, List<MaterialEntity>> categorized = new LinkedHashMap<>();
          // 加载“贴纸”页
          buildMaterialList(categorized);
          // 加载“热门”页
          buildPopularList(categorized);
          // 加载“最新”页
          buildUpToDateList(categorized);
          buildRegionTypeLists(categorized);

          LinkedHashMap<Integer, String> tabNames = loadTabNames();
          // Tab order and labels come from the stored names; a built list whose key has no stored
          // name gets no tab.
          for (Map.Entry<Integer, String> entry : tabNames.entrySet()) {
            List<MaterialEntity> entities = categorized.get(entry.getKey());
            if (entities != null) {
              addTabEntity(entry.getKey(), entry.getValue(), entities);
            }
          }
          PugLog.log("FragmentGaltaRenPagerSelector", "stickerTabEntityList length:" + tabEntities.size());

          // View changes are posted to the UI thread, because this method can run on the caller's
          // thread.
          runOnUiThreadSafely(() -> updateTabContainerVisibility());

          // Looks up the tab holding the last used AR material, by its id.
          long id = CameraSettings.lastArId.getValue().dataAddress;
          findTabForMaterials(new long[]{id});
        }
      }
    }
    PugLog.log("MaterialRedirectPager", "preprocessedData:end");
  }

  private void updateTabContainerVisibility() {
    // The tab strip hides only when there is exactly one tab; it shows for zero or for two or
    // more.
    if (materialsByTab.size() == 1) {
      stickerTabContainer.setVisibility(View.GONE);
    } else {
      stickerTabContainer.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void runOnUiThreadSafely(@NonNull Runnable action) {
    // The action is dropped if there is no live ActivityCamera host.
    Activity activity = getCameraActivity();
    if (activity != null) {
      activity.runOnUiThread(action);
    }
  }

  private void addTabEntity(int type, String label, List<MaterialEntity> entities) {
    // Empty lists add neither a map entry nor a tab, so the two structures stay the same size.
    if (entities.size() < 1) {
      return;
    }
    materialsByTab.put(type, entities);
    StickerTabBar.TabEntity tabEntity = new StickerTabBar.TabEntity(type, label, false);
    tabEntities.add(tabEntity);
  }

  void updateBgVisibilityByAspect() {
    // Exact float comparison with 16/9. The background is hidden only at that ratio and shown for
    // every other ratio.
    if (CameraSettings.ratioConfig.getValue() == 16f / 9f) {
      if (recyclerBgView != null) recyclerBgView.setVisibility(View.GONE);
    } else {
      if (recyclerBgView != null) recyclerBgView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onNewCountChanged(Category category, int newCount) {
    runOnUiThreadSafely(() -> updateStickerTabState(newCount));
  }

  private void updateStickerTabState(int newCount) {
    // Sets the new-content flag on the tab bar, which the following onHide call then applies.
    tabAdapter.hasNew = newCount > 0;
    tabAdapter.onHide();
  }

  public void pauseTabs() {
    if (tabAdapter != null) {
      tabAdapter.onShow();
    }
  }

  /**
   * Linear scan by material id; a null list counts as not containing it.
   */
  private boolean containsMaterial(List<MaterialEntity> materialEntities, long materialId) {
    if (materialEntities != null) {
      for (MaterialEntity materialEntity : materialEntities) {
        if (materialEntity.getMaterialId() == materialId)
          return true;
      }
    }
    return false;
  }

  public StickerPagerController getPagerAdapter() {
    return pagerAdapter;
  }

  @Override
  public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategoryEntities) {

  }

  @Override
  public boolean onCategoryDataChanged(boolean isNetIncluded, long categoryId, List<SubCategoryEntity> subCategoryEntities) {
    // The data is processed at once on the calling thread, and the adapter refresh is posted to
    // the UI thread after it.
    subCategoryList = subCategoryEntities;
    preprocessData();
    runOnUiThreadSafely(() -> refreshAfterPreprocess());
    return false;
  }

  public StickerTabBar getTabAdapter() {
    return tabAdapter;
  }

  private synchronized void refreshAfterPreprocess() {
    // Both adapters get the same list, so a tab index and a page index always refer to the same
    // tab.
    tabAdapter.setTabs(tabEntities);
    pagerAdapter.setTabs(tabEntities);
    // Jumps to a material only when the activity was opened for the camera sticker category.
    if ((cameraActivity != null) && (cameraActivity.categoryId == Category.CAMERA_STICKER.getCategoryId())) {
      selectTabForMaterial(cameraActivity.typeId, cameraActivity.materialIds);
    }
  }

  private void selectTabForMaterial(long categoryId, long[] materialIds) {
    // Needs a non-zero category id and an id array; otherwise the current selection stays.
    if ((categoryId != 0L) && (materialIds != null))
    {
      int tabId = findTabForMaterials(materialIds);
      Iterator<StickerTabBar.TabEntity> iterator = tabEntities.iterator();
      while (iterator.hasNext()) {
        StickerTabBar.TabEntity tabEntity = iterator.next();
        if (tabEntity.getCategoryId() == tabId) {
          // The tab id is turned into a position, and the tab bar and pager are both moved to that
          // same position. If no tab has the returned id, nothing is selected.
          selectedTabIndex = tabEntities.indexOf(tabEntity);
          tabAdapter.selectTab(selectedTabIndex, false);
          pagerAdapter.selectPage(selectedTabIndex);
          // Tells the activity to show this selector when it is not yet visible.
          if ((cameraActivity != null) && !isVisible())
            cameraActivity.onSubFragmentSelected("FragmentGaltaRenPagerSelector", false);
          return ;
        }
      }
    }
  }

  /**
   * Only the first material id is looked up. The saved tab index wins when it is in range and that
   * tab holds the material. Otherwise the first tab in map order that holds it is used, and 0 if
   * none does. Example: the saved index is 2 and the tab ids are [-3,-2,-1]. If tab -1 lacks the
   * id and both -3 and -2 hold it, -3 is returned.
   */
  private int findTabForMaterials(long[] materialIds) {

    if (materialIds.length <= 0) {
      return 0;
    }
    int tabId = 0;
    int index = CameraSettings.arTab.getInt();
    if (index >= 0 && index < tabEntities.size()) {
      int currentTabId = tabEntities.get(index).getCategoryId();
      if (containsMaterial(materialsByTab.get(currentTabId), materialIds[0])) {
        return currentTabId;
      }
    }
    for (Map.Entry<Integer, List<MaterialEntity>> tab : materialsByTab.entrySet()) {
      List<MaterialEntity> materialEntities = materialsByTab.get(tab.getKey());
      if (containsMaterial(materialEntities, materialIds[0])) {
        return tab.getKey();
      }
    }
    return tabId;
  }

  public MaterialDataManager getStickerManager() {
    // Returns null until onViewCreated has fetched the data manager.
    if (dataManager == null) {
      return null;
    }
    return dataManager.getLoader();
  }

  protected ActivityCamera getCameraActivity() {
    Activity a = getHostActivity();
    // Returns null when there is no host, or the host is finishing, destroyed or not an
    // ActivityCamera.
    if ((a != null) && (!a.isFinishing())) {
      if (a.isDestroyed()) {
        return null;
      }
      if ((a instanceof ActivityCamera)) {
        return (ActivityCamera) a;
      }
    }
    return null;
  }

  @Override
  public void onLoadError(int errorCode) {

  }

  @Override
  public void onDataLoaded(boolean isNetIncluded) {

  }

  @Override
  public boolean canHandleMaterials(long categoryId, long[] materialIds) {
    PugLog.log("FragmentGaltaRenPagerSelector", "doMaterialRedirect");
    if (materialIds == null) {
      return false;
    }
    if (pagerAdapter != null) {
      // Hands the redirect to every child sticker page; this method itself returns false whatever
      // they do.
      ArrayList<StickerSelectorFragment> fragmentArrayList = pagerAdapter.getFragments();
      for (int i = 0; i < fragmentArrayList.size(); i++) {
        fragmentArrayList.get(i).canHandleMaterials(categoryId, materialIds);
      }
    }
    return false;
  }

  @Override
  public void onSingleMaterialRefreshed(long subcategoryId, int categoryIndex, int subCategoryIndex, @NonNull MaterialEntity material) {

  }

  @Override
  public void onMaterialInserted(long subcategoryId, int categoryIndex, int subCategoryIndex, @NonNull MaterialEntity material) {

  }

  @Override
  public void onMaterialRemoved(long subcategoryId, int categoryIndex, int subCategoryIndex, @NonNull MaterialEntity material) {

  }

  @Override
  public void onSubCategoryUpdated(long id, long subCategoryId, int categoryIndex, SubCategoryEntity subCategoryEntity) {

  }

  @Override
  public boolean isLoadingBlocked(boolean isNetIncluded) {
    return false;
  }

  @Override
  public void onMaterialDownloaded(long subCategoryId, MaterialEntity material) {

  }

  @Override
  public void onSubCategoryInserted(long id, long subCategoryId, int categoryIndex, SubCategoryEntity subCategoryEntity) {
    PugLog.log("FragmentGaltaRenPagerSelector", "onMaterialManagerSubCategoryInserted");
  }

  @Override
  public void onSubCategoryNewStateChanged(long id, long subCategoryId, int categoryIndex, SubCategoryEntity subCategoryEntity) {

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Builds the tab bar on the tab RecyclerView and the pager controller on the ViewPager. The
    // seek bar layout is shared with the pager controller.
    View view = inflater.inflate(R.layout.meitu_camera__fragment_ar_sticker_pager_selector, container, false);
    RecyclerView tabView = view.findViewById(R.id.ar_sticker_tab);
    tabAdapter = new StickerTabBar(view, this, tabView);
    stickerTabContainer = view.findViewById(R.id.ly_sticker_tab);
    seekBarLayout = view.findViewById(R.id.rlayout_seekbar);
    recyclerBgView = view.findViewById(R.id.sticker_recyclerview_bg);
    ViewPager stickerView = view.findViewById(R.id.ar_sticker_material);
    pagerAdapter = new StickerPagerController(this, stickerView, seekBarLayout);
    // The background is set once here from the current ratio; later ratio changes need another
    // call.
    updateBgVisibilityByAspect();
    return view;
  }



  @Override
  public void onDestroy() {
    super.onDestroy();
    if (dataManager != null) {

      // Unregisters so the data manager stops calling into this fragment after it is destroyed.
      dataManager.removeListener(this);
    }
    pauseTabs();
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Runs only when the fragment becomes visible again and its view exists.
    if (!hidden && tabAdapter != null) {
      tabAdapter.onHide();
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    if (isAdded()) {
      // The host must be an ActivityCamera, or this cast throws.
      cameraActivity = (ActivityCamera) getContext();
    }
    dataManager = SubModuleDataManager.getInstance(SubModule.CAMERA_STICKER, CAMERA_STICKER_MODULE_ID);
    // The listener is registered only after onCreateView has made the adapters, so the data
    // callbacks find them set.
    dataManager.addListener(this);
  }

  public void onStickerSelectionChanged() {

  }

  public void selectFragment(StickerSelectorFragment fragment) {
    currentFragment = fragment;
    // Needs cameraActivity, which onViewCreated sets, before it is called.
    cameraActivity.setArOperateSelector(fragment);
  }

  void refreshSeekBar() {
    updateSeekBar(true);
  }

  void updateSeekBar(boolean needShowTips) {
    // Returns early until the host is known, then re-reads the host, which may now be null.
    if (cameraActivity == null) {
      return;
    }
    ActivityCamera activity = (ActivityCamera) getHostActivity();
    cameraActivity = activity;
    if (activity == null) {
      return;
    }
    // The current face sticker is fetched through the CompositeController found by its class-name
    // tag.
    CompositeController compositeController = (CompositeController) activity
        .getFragmentByTag(CompositeController.class.getName());
    if (compositeController == null) {
      return;
    }
    CameraSticker stickerCacheData = compositeController.getFaceSticker();

    if (seekBarLayout != null) {
      boolean makeupEffectEdited = false;
      boolean arSkeletonEdited = false;

      // Material 200199998 never counts as face-lift adjustable, even when its flag is set.
      if (stickerCacheData != null && stickerCacheData.getMaterialId() != 200199998L) {
        makeupEffectEdited = stickerCacheData.isFaceLiftParamAdjustable();
      }
      if (stickerCacheData != null && stickerCacheData.isSkeletonLengthAdjustable()) {
        arSkeletonEdited = true;
      }

      // Only the case with both settings adjustable passes true as the first argument. The seek
      // bar is shown in every case except when neither is adjustable, where it fades out.
      if (makeupEffectEdited && arSkeletonEdited) {
        cameraActivity.setArBottomAdjust(true, true);
        ViewAnimationUtils
            .showWithAnimation(seekBarLayout, R.anim.uxkit_anim__fade_in_quick50, 0L);
      } else if (arSkeletonEdited) {
        cameraActivity.setArBottomAdjust(false, true);
        ViewAnimationUtils
            .showWithAnimation(seekBarLayout, R.anim.uxkit_anim__fade_in_quick50, 0L);
      } else if (makeupEffectEdited) {
        cameraActivity.setArBottomAdjust(false, false);
        ViewAnimationUtils
            .showWithAnimation(seekBarLayout, R.anim.uxkit_anim__fade_in_quick50, 0L);
      } else {
        cameraActivity.setArBottomAdjust(false, false);
        ViewAnimationUtils
            .hideWithAnimation(seekBarLayout, R.anim.uxkit_anim__fade_out_quick50, 0L);
      }
    }
  }
}
