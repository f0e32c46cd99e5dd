/*
 * Hosts the sticker management screen, which swaps an album list fragment and a single-material
 * fragment in one container. onCreate reads the category ID from the intent extras, restores or
 * adds the album fragment, then fetches the catalog asynchronously behind a waiting dialog. On
 * success, the first category's sub-categories are split into a sticker list and an album list and
 * pushed to whichever fragments exist. Fragment callbacks and EventBus handlers read and change
 * those two lists. albumVisible tracks which fragment is showing, so the back key can return from
 * the single-material view to the albums.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.HomeCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleCatalog;
import com.renvozo.meitupic.meltenor.core.baseentities.ModuleEntry;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.modularmaterialcenter.R;
import com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistAlbumDetail;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import callback.ManagerPageCallback;
import app.material.MaterialDataControl;
import app.router.model.RedirectInfo;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityMaterialManagerPage extends AbsRedirectModuleActivity implements SingleMaterialManagerFragment.BackListener,
        SubCategoryManagerFragment.SubCategoryPageListener, ManagerPageCallback {

    public static final int DEFAULT_VALUE = 0;

    private WaitingDialog waitingDialog9;

    private SubModule subModule;

    private HomeCatalog categoryData;

    private SubCategoryManagerFragment albumFragment;

    private SingleMaterialManagerFragment singleMaterialFragment;

    /**
     * Starts true because the album fragment is added first; onPageUpdated clears it and onBack
     * sets it again.
     */
    private boolean albumVisible = true;

    private FragmentTransaction fragmentTransaction;

    /**
     * Category ID from the typeId extra; it stays 0 when the intent has no extras, and the
     * MaterialEntity handler compares downloaded materials against it.
     */
    private long typeId2;

    /**
     * Album sub-categories from the first category of the fetched catalog, with sticker entries
     * and entries holding one material or fewer removed; null until a fetch succeeds along that
     * path.
     */
    private List<SubCategoryEntity> subCategories;

    /**
     * Only index 0 is ever read; its material list gathers downloaded stickers, custom stickers
     * and newly downloaded materials. It is created eagerly so the size checks elsewhere never
     * meet null.
     */
    private List<SubCategoryEntity> stickerCategories = new ArrayList<>();

    private boolean fromMelteNor;

    /**
     * 启动ActivityMaterialManagerPage
     *
     * @param fragment    Fragment
     * @param intent      Intent
     * @param requestCode 请求码
     */

    @ExportedMethod
    public static boolean startActivityMaterialManagerPageForResult(Fragment fragment, Intent intent, int requestCode) {
        // setClass replaces any component on the caller's intent but keeps its extras, such as
        // typeId and fromMelteNor, which onCreate reads. Always returns true.
        intent.setClass(fragment.getContext(), ActivityMaterialManagerPage.class);
        fragment.startActivityForResult(intent, requestCode);
        return true;
    }

    /**
     * 启动ActivityMaterialManagerPage
     *
     * @param activity    父Activity
     * @param intent      Intent
     * @param requestCode 请求码
     */

    @ExportedMethod
    public static boolean startActivityMaterialManagerPageForResult(Activity activity, Intent intent, int requestCode) {
        // Same as the fragment overload, but the result comes back to the given activity.
        intent.setClass(activity, ActivityMaterialManagerPage.class);
        activity.startActivityForResult(intent, requestCode);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_material_center__activity_material_manager_page);
        if (getIntent().getExtras() != null) {
            // The current value (0) serves as the default, so a missing typeId leaves the ID at 0.
            typeId2 = getIntent().getExtras().getLong("typeId", typeId2);
            // The lookup may give null; initData then falls back to the raw typeId2.
            subModule = SubModule.getSubModuleByCategoryId(typeId2);
            fromMelteNor = getIntent().getExtras().getBoolean("fromMelteNor");
        }
        // Fragments are set up before initData because initData shows the dialog created in
        // initFragments, and its callbacks push data into albumFragment.
        initFragments(savedInstanceState);
        initData();
        // Registers for the MaterialEntity and SubCategoryEntity events handled below; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Dismissing a showing dialog before destruction keeps it from staying attached to a
        // window that is going away.
        if (waitingDialog9 != null && waitingDialog9.isShowing()) {
            waitingDialog9.dismiss();
        }
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    private void initFragments(Bundle savedInstanceState) {
        waitingDialog9 = new WaitingDialog(this);
        // After recreation the fragment manager has already restored the fragments, so they are
        // looked up by tag rather than added again, which would stack a second album fragment in
        // the container.
        if (savedInstanceState != null) {
            albumFragment = (SubCategoryManagerFragment) getSupportFragmentManager().findFragmentByTag("page_album_fragment_tag");
            singleMaterialFragment = (SingleMaterialManagerFragment) getSupportFragmentManager().findFragmentByTag("page_single_material_fragment_tag");
            // 获取状态
            if (albumFragment != null) {
                // Visibility of the restored album fragment tells whether the single-material
                // fragment was on top.
                albumVisible = albumFragment.isVisible();
                // Returning skips adding a new album fragment; if none was restored, a fresh one
                // is added even after recreation.
                return;
            }
        }
        albumFragment = new SubCategoryManagerFragment();
        // The album fragment gets the activity's extras, and onPageUpdated later copies them on to
        // the single-material fragment.
        albumFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_list, albumFragment, "page_album_fragment_tag").commitAllowingStateLoss();
    }

    private void initData() {
        // The dialog stays up until one of the fetch callbacks dismisses it.
        waitingDialog9.show();
        HomeCatalog catalog = new HomeCatalog();
        // Prefers the sub-module ID; with no typeId extra and no matching sub-module, category 0
        // is requested.
        long categoryId = subModule != null ? subModule.getSubModuleId() : typeId2;
        MaterialDataControl.asyncFetch(catalog, 32, categoryId, new MaterialDataControl.FetchDataListener() {
            @Override
            public void onPreFetched(ModuleCatalog catalog) {
            }

            @Override
            public void onProcessing(boolean hasUpdated) {
                // Only here is the dialog closed when no update was found. Otherwise it stays up
                // until onSuccess or onFailure dismisses it.
                if (!hasUpdated) {
                    MainThreadSecureUtil.runIfAlive(ActivityMaterialManagerPage.this, new Runnable() {
                        @Override
                        public void run() {
                            if (waitingDialog9.isShowing()) {
                                waitingDialog9.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onSuccess(ModuleCatalog catalog) {
                MainThreadSecureUtil.runIfAlive(ActivityMaterialManagerPage.this, new Runnable() {
                    @Override
                    public void run() {
                        // A result that is not a HomeCatalog clears categoryData and only
                        // dismisses the dialog, leaving both lists and both fragments as they
                        // were.
                        if (catalog instanceof HomeCatalog) {
                            categoryData = (HomeCatalog) catalog;
                            // 获取第一模块
                            if (catalog != null && catalog.getModuleEntities().size() > 0) {
                                // Cleared before refilling so a repeated success does not
                                // duplicate sticker entries.
                                stickerCategories.clear();
                                // Only the first module, sub-module and category are read, and
                                // each level is skipped when empty.
                                ModuleEntry moduleEntry = catalog.getModuleEntities().get(0);
                                if (moduleEntry.getSubModules().size() > 0) {
                                    SubModuleEntity subModule = moduleEntry.getSubModules().get(0);
                                    if (subModule.getCategories().size() > 0) {
                                        CategoryEntity category = subModule.getCategories().get(0);
                                        subCategories = category.getAllCategoryMaterials();
                                        List<SubCategoryEntity> deletedSubCategories = new ArrayList<>();
                                        if (subCategories != null) {
                                            for (SubCategoryEntity entity : subCategories) {
                                                // An entry whose ID equals the sticker default
                                                // sub-category ID goes to the sticker list rather
                                                // than the albums.
                                                if (entity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                                                    stickerCategories.add(entity);
                                                }
                                                // 只下载了一个pkg
                                                if (entity.getMaterials().size() <= 1) {
                                                    // For example, an album holding a single material
                                                    // (size 1) is hidden, while one with 2 materials
                                                    // stays.
                                                    deletedSubCategories.add(entity);
                                                }
                                            }

                                            // Removal comes after the loop because removing from
                                            // the list inside its own for-each would throw
                                            // ConcurrentModificationException.
                                            subCategories.removeAll(stickerCategories);
                                            subCategories.removeAll(deletedSubCategories);
                                        }
                                    }
                                }
                            }

                            List<TextEntity> customizedStickers = CustomizedStickerHelper.createCutoutHelper().listEntities();
                            // 有自定义的贴纸
                            if (customizedStickers.size() > 0) {
                                // With custom stickers but no sticker sub-category, an empty
                                // SubCategoryEntity is created to hold them at index 0.
                                if (stickerCategories.size() == 0) {
                                    stickerCategories.add(new SubCategoryEntity());
                                }

                                // The custom stickers join the first sticker entry's materials,
                                // and the merged list is then sorted newest download first by
                                // compareByDownloadedTime.
                                stickerCategories.get(0).getMaterials().addAll(customizedStickers);
                                // 自定义贴纸按下载时间进行排序
                                Collections.sort(stickerCategories.get(0).getMaterials(),
                                        (entry1, entry2) -> compareByDownloadedTime(entry1, entry2));
                            }

                            // Either fragment may be null here, for example the single-material
                            // fragment before the first onPageUpdated, so each is updated only if
                            // present.
                            if (albumFragment != null) {
                                albumFragment.updateSubCategories(subCategories, stickerCategories);
                            }

                            if (singleMaterialFragment != null) {
                                singleMaterialFragment.setSubCategories(stickerCategories);
                            }
                        } else {
                            categoryData = null;
                        }

                        if (waitingDialog9.isShowing()) {
                            waitingDialog9.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode) {
                // statusCode is ignored; a failure only closes the dialog and leaves the lists
                // unchanged.
                MainThreadSecureUtil.runIfAlive(ActivityMaterialManagerPage.this, new Runnable() {
                    @Override
                    public void run() {
                        if (waitingDialog9.isShowing()) {
                            waitingDialog9.dismiss();
                        }
                    }
                });

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Masking keeps the low 16 bits, since FragmentActivity packs a fragment index into the
        // upper bits of codes started from a fragment. 237 is the code onSubCategorySelected
        // passes through albumFragment.
        int keepRc = requestCode & 0xFFFF;
        if (keepRc == 237 && resultCode == RESULT_OK) {
            // A successful album detail result is passed to this page's caller and the page
            // closes; other results are ignored.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void redirectIfAllowed(@NonNull RedirectInfo redirectInfo) {
        // When the target sub-category needs login and accounts are disabled, the redirect goes on
        // with its material IDs set to null.
        final long subCategoryId = redirectInfo.subCategoryId;
        long[] materialIds = redirectInfo.materialIds;

        // A null or empty ID array skips the login check.
        if (materialIds != null && materialIds.length != 0) {
            boolean needAccountLogin = MaterialDataControl.needLogin(subCategoryId);
            if (!AccountLoginHelper.isAccountEnabled() && needAccountLogin) {
                redirectInfo.materialIds = null;
            }
        }
        super.redirectIfAllowed(redirectInfo);
    }

    @Override
    public void onBack() {
        if (albumFragment != null) {
            // The album list returns only if there is an album or a sticker material to show; with
            // neither, the page finishes.
            if ((subCategories != null && subCategories.size() > 0) || (stickerCategories.size() > 0 && stickerCategories.get(0).getMaterials().size() > 0)) {
                albumVisible = true;
                fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_list, albumFragment,
                        "page_album_fragment_tag");
                fragmentTransaction.commitAllowingStateLoss();
                // Asks the album fragment to refresh its first item after switching back to it.
                albumFragment.notifyFirstItemChanged();
            } else { //专辑和贴纸都没有
                finish();
            }
        }
    }

    @Override
    public void onSubCategorySelected(SubCategoryEntity subCategory) {
        // Reports an analytics event with a source label and the selected sub-category ID.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("来源", "贴纸管理");
        paramsMap.put("ID", String.valueOf(subCategory.getSubCategoryId()));
        EventReporter.onEvent("mh_stickersalbumclic", paramsMap);
        // With fromMelteNor the detail page starts plainly; otherwise it starts for result through
        // albumFragment with code 237, which onActivityResult matches after masking.
        if (fromMelteNor) {
            ActivityArtistAlbumDetail.start(this, subCategory.getSubCategoryId(), Category.STICKER.getCategoryId(), fromMelteNor);
        } else {
            ActivityArtistAlbumDetail.startActivityArtistAlbumDetailForResult(albumFragment, subCategory.getSubCategoryId(), Category.STICKER.getCategoryId(), fromMelteNor,
                    237);
        }
    }

    @Override
    public void onPageUpdated() {
        // The single-material view opens only when the first sticker entry has materials;
        // otherwise a toast is shown and albumVisible is left unchanged.
        if (stickerCategories.size() > 0 && stickerCategories.get(0).getMaterials().size() > 0) {
            albumVisible = false;
            // The fragment is created once and reused; later calls replace the container's content
            // with the existing instance.
            if (singleMaterialFragment == null) {
                singleMaterialFragment = new SingleMaterialManagerFragment();
                singleMaterialFragment.setArguments(albumFragment.getArguments());
                singleMaterialFragment.setSubCategories(stickerCategories);
                // The first time it is added on top of the album fragment, so both sit in the
                // container until onBack replaces them with the album fragment alone.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_list, singleMaterialFragment, "page_single_material_fragment_tag").commitAllowingStateLoss();
            } else {
                fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragment_list, singleMaterialFragment, "page_single_material_fragment_tag");
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            ToastUtil.showToastWithDuration(getString(R.string.meitu_material_center__artist_single_material_not_exist), 0);
        }
    }

    @Override
    public void onPageRefreshRequested() {
        // Finishes when there is no sticker entry or the first one has no materials; otherwise
        // nothing happens.
        if (stickerCategories.size() <= 0 || stickerCategories.get(0).getMaterials().size() <= 0) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MaterialEntity materialEntity) {
        if (!MainThreadSecureUtil.isActivityAlive(this)) {
            return;
        }
        // Only events with download status 2 are handled; the SubCategoryEntity handler marks 2 as
        // a successful download.
        if (materialEntity == null || materialEntity.getDownloadStatus() != 2) {
            return;
        }

        //如果在单素材页
        if (singleMaterialFragment != null && singleMaterialFragment.isVisible()) {
            // While the single-material view is showing, the entity goes to that fragment instead
            // of the local sticker list.
            singleMaterialFragment.containsEntity(materialEntity);
        } else {//在首页专辑
            // Only materials of this page's category are added. They go to the front of the first
            // sticker entry, which is created empty if missing, and entries that contains already
            // finds are skipped.
            if (materialEntity.getCategoryId() == typeId2) {
                if (stickerCategories.size() < 1) {
                    stickerCategories.add(new SubCategoryEntity());
                }
                if (!stickerCategories.get(0).getMaterials().contains(materialEntity)) {
                    stickerCategories.get(0).getMaterials().add(0, materialEntity);
                }
            }
        }
        // Reached from both branches, so the album fragment refreshes its first item even when the
        // single-material view handled the event.
        albumFragment.notifyFirstItemChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SubCategoryEntity subCategoryEntity) {
        if (!MainThreadSecureUtil.isActivityAlive(this)) {
            return;
        }

        if (subCategoryEntity != null) {
            if (subCategoryEntity.getDownloadStatus() == 2) {//下载成功
                //贴纸去除默认数据后判断
                if (subCategoryEntity.getMaterials().size() > 1) {
                    // More than one material is needed, matching the size-at-most-1 filter used on
                    // fetched albums.
                    albumFragment.addSubCategory(subCategoryEntity);
                }
            } else if (subCategoryEntity.getDownloadStatus() == -1) {//删除列表
                albumFragment.removeSubCategory(subCategoryEntity);
            }

        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While albumVisible is false, a back key press goes to onBack and is consumed.
        if (!albumVisible && keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Returns -1 when entry1 is newer, so a sort puts larger download times first; for example
     * times 200 and 100 sort as 200, 100.
     */
    private static int compareByDownloadedTime(MaterialEntity entry1, MaterialEntity entry2) {
        if (entry1.getDownloadedTime() > entry2.getDownloadedTime()) {
            return -1;
        } else if (entry1.getDownloadedTime() < entry2.getDownloadedTime()) {
            return 1;
        } else {
            return 0;
        }
    }
}
