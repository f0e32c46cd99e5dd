/*
 * Drives the advanced-filter strip on the camera screen: a horizontal list of filter materials
 * grouped by subcategory, a tab row of subcategories, and a shared intensity seek bar taken from
 * the parent effect fragment. The inner presenter, filter adapter and category adapter plug into
 * the base material fragment, which loads data and calls back here. Selecting, swiping or
 * redirecting to a material ends in applyMaterial, which stores the choice in the camera filter
 * setting and hands the sticker to the camera activity. Downloads of single materials or whole
 * packages can wait on login, tracked by pendingAction and resumed by an account event. Shown
 * filters and packages are collected while binding rows and reported when the fragment detaches.
 */
package com.renvozo.app.meitucamera;

import com.bumptech.glide.Glide;
import account.eventbus.AccountSdkFacade;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.snackbar.Snackbar;
import com.renvozo.library.uxkit.snackbar.enums.SnackbarType;
import com.renvozo.library.uxkit.util.codingUtil.CharacterUtils;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraFilter;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.selector.DownloadStatusFilter;
import com.renvozo.meitupic.meltenor.selector.FilterManagerFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialCollectionFacade;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.LanguageUtils;

import view.anim.SiblingViewAnimator;

import app.async.BackgroundExecutor;

import org.greenrobot.eventbus.Subscribe;

import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;

import app.camera.ui.CompositeController;

import bm.MaterialClickListener;

import display.DensityUtils;

import app.font.TypefaceLoader;

import frame.GlideRequestsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import app.bridge.MelteNorLauncher;

import logging.Logger2;

import app.material.AddressableMaterial;
import app.material.MaterialDataControl;

import utils.NetworkUtils;

import app.material.observer.PrefOption;

import org.greenrobot.eventbus.ThreadMode;

import app.selector.data.SelectableViewHolder;

import app.camera.settings.CameraSettings;

import toast.ToastUtil;

import app.material.dialog.UpdateVersionDialogManager;

/**
 * 拍摄页的高级滤镜选择
 */
public class AdvancedFilterFragment extends BaseFaceFragment implements CameraStateListener, FilterManagerFragment.FilterManagerCallback, CameraSeekBarHost {

    /**
     * Static, so every instance shares it, and onCreate overwrites it from each instance's
     * arguments; newInstance gives each fragment its own random case id.
     */
    public static String materialStoreCaseId = "case_id__advanced_camera_filter@" + UUID.randomUUID().toString();
    /**
     * Process-wide flag: once either the new-filter snackbar or the more-filters tip has been
     * shown, neither onDataLoaded nor later instances show the snackbar again.
     */
    private static boolean showMoreTipsOnce = true;

    private View downloadLayout;
    private TextView filterPackageName;
    private TextView filterPackageType;
    private ImageView previewImage, previewShader, errorLogo;
    private View filterDetailStub, interactAreaBg;
    private TextView downloadButton;
    private ImageView downloadLock;
    // 按子分类缓存遮罩的渐变背景
    private LongSparseArray<GradientDrawable> gradientCache = new LongSparseArray<>();

    private RelativeLayout categoryListContainer;
    private View moreButton;
    private ImageView newIndicator;
    /**
     * Material list layout manager; its non-null value is one of the conditions that onDataLoaded
     * and tryShowMoreTips use to decide the list is ready.
     */
    private MTLinearLayoutManager layoutManager;

    /**
     * Set in onViewCreated only when the hosting context is an ActivityCamera; many paths check it
     * for null before applying a filter or reporting.
     */
    private ActivityCamera cameraActivity;
    /**
     * Borrowed from the parent CameraEffectFragment and shared with other selectors, which is why
     * the listener checks the bar's tag before reacting.
     */
    private SeekBar seekBar;

    // 给seekbar用来显示透明度
    private PopupWindow tipPopup;
    /**
     * Text inside tipPopup, updated with the current progress while the user drags the seek bar.
     */
    private TextView tipText;
    /**
     * Read from the arguments in initViews; when true, the full-screen ratio branch in
     * updateThumbnailForRatio is skipped.
     */
    private boolean isRatio43;
    /**
     * Read from the arguments in onCreate; a value of 1 forces the dark thumbnails regardless of
     * ratio or entry page.
     */
    private int tempEffectMode = 0;

    /**
     * True when opened from the preview page; together with the ratio it picks light or dark
     * thumbnails and category text colors.
     */
    private boolean fromPreviewPage;
    /**
     * Set only by updateThumbnailForRatio; CategoryAdapter reads it to choose dark text and a dark
     * manage icon instead of white text and a light icon.
     */
    private boolean useSquareThumbs = false;
    /**
     * Drawables loaded once in onCreate; thumbDrawable and wideThumbDrawable point at either the
     * dark or the light pair depending on updateThumbnailForRatio.
     */
    private Drawable defaultThumb, thumbDrawable, darkSquareThumb, lightSquareThumb, wideThumbDrawable, darkWideThumb, lightWideThumb;

    /**
     * Starts true and is cleared once the tip has been posted or data has loaded, so
     * onStateChanged tries the more-filters tip at most until then.
     */
    private boolean needsPopupCheck = true;
    /**
     * Set by redirectMaterial and consumed by the first applyMaterial call of the material
     * customer, which then advances the sticker's inner index once.
     */
    private boolean autoApplyPending;

    /**
     * Raised by onNewCountChanged and cleared when the more button is clicked; onStateChanged uses
     * it to show the new indicator again.
     */
    private boolean hasNewData;
    /**
     * Filled with material ids while rows bind and with package subcategory ids for facade rows;
     * both sets are reported in onDetach.
     */
    private Set<Long> shownFilterIds = new HashSet<>();
    private Set<Long> shownPackageIds = new HashSet<>();

    /**
     * Last material id whose selection was reported, so applyMaterial reports a click only when
     * the selected material actually changes.
     */
    long currentMaterialId;

    /**
     * 当前显示详情的 Facade
     */
    private MaterialCollectionFacade currentFacade;

    /** 需要登录后才能下载的素材 */
    private MaterialEntity pendingEntity;

    /**
     * Pending-download kinds kept while login is in progress: none, a whole package (facade) or a
     * single material in pendingEntity.
     */
    private static final int ACTION_NONE = -1;
    private static final int ACTION_FACADE = 0;
    private static final int ACTION_SINGLE = 1;

    /** 等待登录完成后继续的下载动作 */
    private int pendingAction = ACTION_NONE;

    /**
     * 用来处理Facade的下载
     */
    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        // Runs from the download button of the package detail view; when login is needed the
        // download is deferred until onEventMainThread sees a login event, otherwise the package
        // download starts at once.
        @Override
        public void onClick(View v) {
            if (currentFacade != null) {
                FragmentActivity activity = getActivity();
                // Without an activity or network the method returns before hiding the detail view,
                // so the popup stays open after the error toast.
                if (activity == null || !NetworkUtils.isNetworkAvailable(activity)) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    return;
                }

                SubCategoryEntity subCategoryEntity = currentFacade.getSubCategoryEntity();
                if (subCategoryEntity == null)
                    return;

                // Only the first deferred action is kept; a single-material action recorded
                // earlier by isClickEnabled is not replaced by the facade action here.
                if (requiresLogin(subCategoryEntity)) {
                    // 操作将在登录完成后自动进行
                    if (pendingAction == ACTION_NONE)
                        pendingAction = ACTION_FACADE;
                    EventReporter.onEvent("camera_unlockpopupyes");
                    // Starts login with a request code and a caller tag; the outcome reaches this
                    // fragment as an AccountEvent handled in onEventMainThread.
                    AccountLoginHelper.loginWithTag(activity, 34, "FragmentAdvancedFilterSelector", 0);
                } else {
                    downloadFacade(currentFacade);
                }
            }
            // Reached both after starting a download or login and when no facade is current, so
            // the detail view closes in all those cases.
            filterDetailStub.setVisibility(View.GONE);
        }
    };


    /**
     * Loaded once per instance; used for material names, facade names and the non-Chinese more
     * label.
     */
    Typeface dinTypeface = TypefaceLoader.getTypefaceOrDefault("invite_font/DINCondensedBold.ttf");
    /**
     * Vertical gradient from a translucent black at the bottom to fully transparent, set behind
     * each sticker name so the text stays readable on any thumbnail.
     */
    GradientDrawable shadowBackground = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{Color.parseColor("#1e000000"), Color.parseColor("#00000000")}
    );
    /**
     * Two-color gradient used as the background of the more button in initViews.
     */
    GradientDrawable moreBackground = new GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{Color.parseColor("#FF8066"), Color.parseColor("#FF66AD")}
    );

    /**
     * Chooses the thumbnail pair for the list. Example: ratio config 1.7777778F (16:9) on a
     * non-horizontal, non-4:3 picture gives dark thumbs; any other ratio from the camera page also
     * gives dark; only from the preview page outside that case gives light thumbs with square
     * mode; tempEffectMode 1 then overrides everything back to dark.
     */
    @SuppressLint("deprecated")
    private void updateThumbnailForRatio(View view) {
        if (view != null) {
            Bundle args = getArguments();
            boolean isHorizontalPic = args != null && args.getBoolean("key_is_horizontal_picture", false);
            boolean isTempEffect = tempEffectMode == 1;

            // The float comparison is exact, so only the stored value 1.7777778F enters this
            // branch.
            if (CameraSettings.ratioConfig.getValue().floatValue() == 1.7777778F && !isHorizontalPic && !isRatio43) {
                // 全面屏
                useSquareThumbs = false;
                thumbDrawable = darkSquareThumb;
                wideThumbDrawable = darkWideThumb;
            } else if (!fromPreviewPage) {
                useSquareThumbs = false;
                thumbDrawable = darkSquareThumb;
                wideThumbDrawable = darkWideThumb;
            } else {
                useSquareThumbs = true;
                thumbDrawable = lightSquareThumb;
                wideThumbDrawable = lightWideThumb;
            }

            // Applied last so that the temporary-effect mode wins over both ratio and entry page.
            if (isTempEffect) {
                useSquareThumbs = false;
                thumbDrawable = darkSquareThumb;
                wideThumbDrawable = darkWideThumb;
            }
        }

    }

    /**
     * Pushes the filter's alpha into the CompositeController found by its class name; nothing
     * happens when the activity, the controller or the filter is missing.
     */
    private void applyFilterAlpha(@Nullable CameraFilter currentFilter) {
        ActivityCamera activity = cameraActivity;
        if (activity != null) {
            // The controller is looked up on every call rather than cached, so it reflects
            // whatever the activity currently holds.
            CompositeController controller = (CompositeController) activity.findControllerByTag(CompositeController.class.getName());
            if (controller != null && currentFilter != null) {
                controller.setFilterIntensity(currentFilter.getFilterAlpha());
            }
        }
    }

    /**
     * Called by the camera fragment's state observable, registered in onViewCreated; all three
     * steps run only when the flag is false.
     */
    @Override
    public void onStateChanged(boolean isCameraReady) {
        if (!isCameraReady && !isHidden() && hasNewData) {
            if (newIndicator != null)
                newIndicator.setVisibility(View.VISIBLE);
        }
        // tryShowMoreTips returns true once the tip is posted, which turns needsPopupCheck off so
        // later state changes stop retrying.
        if (!isCameraReady && !isHidden() && needsPopupCheck) {
            needsPopupCheck = !tryShowMoreTips();
        }
        // Copies the current seek bar value into the selected sticker before re-applying it, so
        // the applied filter uses the intensity the bar shows.
        if (!isCameraReady) {
            CameraSticker currentSticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
            if (currentSticker != null && seekBar != null) {
                // 应用前把当前滑杆的强度写回素材
                currentSticker.setFilterAlpha(seekBar.getProgress());
                shouldInterceptMaterial(currentSticker);
            }
        }
    }

    /**
     * 标记子分类中是否含有新素材
     */
    private void updateHasNewMaterial(SubCategoryEntity subCategoryEntity) {
        // Scans for the first material flagged new and stops there; a null list or one with only
        // null or non-new entries marks the subcategory as having no new material.
        List<MaterialEntity> allMaterials = subCategoryEntity.getMaterials();
        boolean hasNew = false;
        if (allMaterials != null) {
            for (int i = 0; i < allMaterials.size(); i++) {
                MaterialEntity materialEntity = allMaterials.get(i);
                if (materialEntity != null && materialEntity.isMelteNorNew()) {
                    hasNew = true;
                    break;
                }
            }
        }
        subCategoryEntity.setHasNewMaterial(hasNew);
    }

    /**
     * The two branches differ only in the placeholder: with it, the wide thumb shows while
     * loading; without it, the image view keeps its old content until the load finishes or fails.
     */
    private void loadPreviewImage(@NonNull ImageView imageView, @NonNull MaterialCollectionFacade facade, boolean withPlaceholder) {
        if (withPlaceholder) {
            GlideRequestsFactory.with(this).load(facade.getSubCategoryEntity().getPreviewUrl())
                    .placeholder(wideThumbDrawable)
                    .error(wideThumbDrawable)
                    .into(imageView);
        } else {
            GlideRequestsFactory.with(this).load(facade.getSubCategoryEntity().getPreviewUrl())
                    .error(wideThumbDrawable)
                    .into(imageView);
        }
    }

    /**
     * 下载指定的素材
     *
     * @param material 需要下载的素材
     */
    private void downloadMaterial(@NonNull MaterialEntity material) {
        // Downloads through the base controller with the panel animator's callback; when no
        // controller is available the call does nothing.
        MaterialDownloadController downloader = getDownloadController();
        if (downloader != null) {
            downloader.checkAndDownload(getActivitySafe(), material, panelAnimator.callback);
        }
    }

    /**
     * 下载指定的facade
     *
     * @param facade 需要下载的facade
     */
    private void downloadFacade(@NonNull MaterialCollectionFacade facade) {
        // Reports the popup click first so the event is sent even when no download controller
        // exists; the download entry event is sent only when a controller is found.
        HashMap<String, String> map = new HashMap<>(2);
        map.put("滤镜包", "" + facade.getSubCategoryEntity().getSubCategoryId());
        map.put("分类", "下载使用");
        EventReporter.onEvent("camera_filterwindowclick", map);

        MaterialDownloadController downloader = getDownloadController();
        if (downloader != null) {
            EventReporter.onEvent("sourcedownloadentrance", "相机推荐弹窗滤镜包下载",
                    "" + facade.getSubCategoryEntity().getSubCategoryId());
            downloader.checkAndDownload(getActivitySafe(), facade, panelAnimator.callback);
        }
    }

    /**
     * 刷新显示在素材列表中的facade
     *
     * @param facade 下载完成的facade
     * @param item   下载完成的素材，可为空
     */
    private void refreshAfterDownload(@NonNull MaterialCollectionFacade facade, @Nullable MaterialEntity item) {
        // Does nothing unless the material adapter exists. When a downloaded item is given, it is
        // written back at its own index and, in the same pass, online materials of non-zero type
        // that are not yet downloaded (status 2) are dropped from the subcategory list.
        if (panelAnimator.materialAdapter != null) {
            SubCategoryEntity subCategoryEntity = facade
                    .getSubCategoryEntity();
            List<MaterialEntity> materialItems = subCategoryEntity
                    .getMaterials();
            // contains and indexOf rely on the entity's equals, so an equal object replaces the
            // stored one at the same position.
            if (item != null && materialItems.contains(item)) {
                int oldPos = materialItems.indexOf(item);
                materialItems.set(oldPos, item);
            }
            // Removal goes through the iterator because the list is changed while it is walked;
            // with a null item the loop removes nothing.
            Iterator<MaterialEntity> iter = materialItems.iterator();
            while (iter.hasNext()) {
                MaterialEntity materialItem = iter.next();
                if (item != null) {
                    if (materialItem.isOnline()
                            && materialItem.getDownloadStatus() != 2
                            && materialItem.getMaterialType() != 0)
                        iter.remove();
                }
            }

            // The subcategory is re-added, keys re-sorted and the list refreshed in that order so
            // the pinned subcategories from sortKeys stay at the front.
            panelAnimator.materialAdapter.addSubCategory(subCategoryEntity, false);
            panelAnimator.materialAdapter.sortKeys();
            panelAnimator.materialAdapter.refresh();

            // Selection is restored against the rebuilt item list, then the downloaded package's
            // subcategory is selected and scrolled into view.
            MaterialSelectorBase selector = getMaterialSelector();
            selector.restoreMaterialSelection(panelAnimator.materialAdapter.getItems());
            selector.selectSubCategoryById(facade.getSubCategoryEntity().getSubCategoryId(), true);

            panelAnimator.materialAdapter.notifyDataSetChanged();
            selector.scrollFilterToSubCategoryEntity(selector.getSelectedSubCategory());
        }
    }

    /**
     * Keeps only materials whose support scope is 0 or 2 and drops any subcategory left empty; a
     * null input list is ignored.
     */
    private void removeUnsupportedMaterials(List<SubCategoryEntity> mSubModulesSortData) {
        if (mSubModulesSortData == null)
            return;
        // The index is stepped back after each removal so the element shifted into the freed slot
        // is not skipped. Example: scopes [0, 1, 2] remove the second entry at j = 1, j goes back
        // to 0, and the next check at j = 1 sees the scope-2 entry.
        for (int i = 0; i < mSubModulesSortData.size(); i++) {
            SubCategoryEntity subCategoryEntity = mSubModulesSortData.get(i);
            if (subCategoryEntity != null) {
                List<MaterialEntity> materials = subCategoryEntity.getMaterials();
                if (materials != null) {
                    for (int j = 0; j < materials.size(); j++) {
                        MaterialEntity mEntity = materials.get(j);
                        // 只保留支持范围为 0 或 2 的素材
                        if (mEntity.getSupportScope() != 0 && mEntity.getSupportScope() != 2) {
                            // remove(Object) deletes the first equal entry, which is the one just
                            // read at index j.
                            materials.remove(mEntity);
                            j--;
                        }
                    }
                }

                // 当前子分类下没有需要显示的素材,删除当前分类
                if (materials == null || materials.size() == 0) {
                    // A subcategory whose material list is null also counts as empty and is
                    // removed, with i stepped back for the same shifting reason.
                    mSubModulesSortData.remove(subCategoryEntity);
                    i--;
                }
            }
        }
    }

    /**
     * Prepares the list for the manager page: the two fixed category ids are taken out and put
     * back at positions 0 and 1, then touch items outside scopes 0 and 2 are removed and empty
     * categories dropped.
     */
    private void reorderCategories(List<SortCategory> categories) {
        Iterator<SortCategory> iterator = categories.iterator();
        SortCategory firstPinned = null;
        SortCategory secondPinned = null;
        // Iterator removal lets both fixed categories be pulled out in a single pass without index
        // bookkeeping.
        while (iterator.hasNext()) {
            SortCategory sortCategory = iterator.next();
            if (sortCategory != null) {
                if (sortCategory.id == 2007605L) {
                    iterator.remove();
                    firstPinned = sortCategory;
                }
                if (sortCategory.id == 2007629L) {
                    iterator.remove();
                    secondPinned = sortCategory;
                }
            }
        }
        // The first fixed category goes in front, then the second at index 1.
        if (firstPinned != null)
            categories.add(0, firstPinned);
        if (secondPinned != null)
            categories.add(1, secondPinned);
        // A null category ends the whole method, so categories after it keep unsupported items.
        for (int i = 0; i < categories.size(); i++) {
            SortCategory category = categories.get(i);
            if (category == null)
                return;
            List items = category.items;

            // Same step-back-after-remove scheme as removeUnsupportedMaterials; null touch items
            // are left in place.
            for (int j = 0; j < items.size(); j++) {
                TouchItem touchItem = (TouchItem) items.get(j);
                if (touchItem != null) {
                    int supportScope = touchItem.supportScope;
                    if (supportScope != 0 && supportScope != 2) {
                        items.remove(touchItem);
                        j--;
                    }
                }
            }

            // 当前分类下没有需要显示的素材,删除当前分类
            if (items.size() == 0) {
                categories.remove(category);
                i--;
            }
        }
    }

    /**
     * Packs all options into arguments so the fragment can be rebuilt by the framework; onCreate
     * and initViews read the keys back.
     */
    public static AdvancedFilterFragment newInstance(boolean fromPreviewPage, boolean isTransBg, boolean picIsHorizontal, boolean ratio43, boolean hueEffectLocked, int tempEffectMode) {
        AdvancedFilterFragment fragment = new AdvancedFilterFragment();
        Bundle argsData = new Bundle();
        // Fixes the material source to the advanced-filter submodule and its four categories, with
        // single merged lists and sorting across categories.
        argsData.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        argsData.putBoolean("boolean_arg_key_auto_apply", false);
        argsData.putBoolean("arg_key_animate_materials_prepared", false);
        argsData.putBoolean("arg_key_initial_visibility_independent", true);
        argsData.putBoolean("arg_key_subcategory_materials_use_single_list", true);
        argsData.putBoolean("arg_key_category_materials_use_single_list", true);
        argsData.putBoolean("arg_key_sort_subcategories_across_categories", true);
        // A fresh random case id per fragment; onCreate copies it into the static
        // materialStoreCaseId.
        argsData.putString("string_arg_key_material_store_case_id",
                "case_id__advanced_camera_filter@" + UUID.randomUUID().toString());
        // Category ids are narrowed to int to fit the Integer list stored in the bundle.
        ArrayList<Integer> categories = new ArrayList<>();
        categories.add((int) Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        categories.add((int) Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        categories.add((int) Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        categories.add((int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());

        argsData.putIntegerArrayList("arg_key_categories_involved", categories);

        argsData.putBoolean("key_from_preview_page", fromPreviewPage);
        argsData.putBoolean("trans_bg", isTransBg);
        argsData.putBoolean("key_is_horizontal_picture", picIsHorizontal);
        argsData.putBoolean("key_should_be_treated_as_ratio_43", ratio43);
        argsData.putBoolean("key_hue_effect_locked", hueEffectLocked);
        argsData.putInt("key_temp_effect_mode", tempEffectMode);
        fragment.setArguments(argsData);
        return fragment;
    }

    /**
     * Loads the four thumbnail drawables from the application context and starts on the dark pair;
     * updateThumbnailForRatio may switch to the light pair later.
     */
    private void initThumbDrawables() {
        darkSquareThumb = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.uxkit_icon_material_square_thumb_dark);
        lightSquareThumb = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.uxkit_icon_material_square_thumb);
        thumbDrawable = darkSquareThumb;
        darkWideThumb = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.uxkit_icon_material_wide_thumb_dark);
        lightWideThumb = ContextCompat.getDrawable(BaseApplication.getApplication(),
                R.drawable.uxkit_icon_material_wide_thumb);
        wideThumbDrawable = darkWideThumb;
    }

    /**
     * Runs only once materials have loaded; the new flags of the four categories are cleared on a
     * background thread.
     */
    @Override
    protected void clearAdvancedCategories() {
        if (getMaterialSelector().isMaterialsLoaded()) {
            List<Long> categoryIds = new ArrayList<Long>();
            categoryIds.add(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
            categoryIds.add(Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
            categoryIds.add(Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
            categoryIds.add(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
            // The list is built on the calling thread and then only read by the background task.
            BackgroundExecutor.execute(() -> updateMaterialLists(categoryIds));
        }
    }

    /**
     * Kept static so the background lambda holds no reference to the fragment.
     */
    private static void updateMaterialLists(List<Long> categories) {
        MaterialDataControl.markMaterialsNotNewByList(categories);
    }

    /**
     * Builds the combined-list adapter and attaches a download-status filter to it.
     */
    @NonNull
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> data, int startPos) {
        GroupedMaterialAdapter adapter = new FilterAdapter(data, startPos);
        adapter.setFilter(new DownloadStatusFilter());
        return adapter;
    }

    /**
     * Shortcut used by the click, swipe and selection paths: applies with click reporting switched
     * on.
     */
    public boolean applyMaterialAnimated(MaterialEntity materialEntity, boolean showFilterNameAnim) {
        return applyMaterial(materialEntity, showFilterNameAnim, true);
    }

    /**
     * Returns true only for a CameraSticker while the camera activity is attached; any other
     * entity is ignored and returns false.
     */
    public boolean applyMaterial(MaterialEntity materialEntity, boolean showFilterNameAnim, boolean addLog) {
        Logger2.logInfo("FragmentAdvancedFilterSelector", "applyMaterial  showFilterNameAnim: " + showFilterNameAnim);
        // 只有滤镜素材才响应
        if (materialEntity instanceof CameraSticker) {
            // Marks the material as selected in the selector before the camera settings are
            // written, so later lookups see the same selection.
            getMaterialSelector().selectMaterialInternal(materialEntity, false);
            // 素材变化时上报点击
            if (currentMaterialId != materialEntity.getMaterialId()) {
                // The id is remembered even when addLog is false, so a later call with logging on
                // for the same material reports nothing.
                currentMaterialId = materialEntity.getMaterialId();
                String materialId;
                // The original-image material is reported by label instead of by number.
                if (currentMaterialId == 2007601000L) {//原图素材的id
                    materialId = "原图";
                } else {
                    CameraSticker sticker = (CameraSticker) materialEntity;
                    // For a material with sub-sticker thumbnails the report adds the one-based
                    // inner index. Example: id 5000 with inner index 0 is reported as "5000.1";
                    // with no sub-thumbnails it is just "5000".
                    materialId = sticker.getSubStickerThumbnail().size() > 0
                            ? String.valueOf(currentMaterialId) + "." + (sticker.getInnerARIndex() + 1)
                            : String.valueOf(currentMaterialId);
                }
                if (addLog) {
                    PugLog.recordLevel1("FragmentAdvancedFilterSelector", "Analytics:camera_filterclickbef");
                    EventReporter.onEvent("camera_filterclickbef", "滤镜", materialId);
                }
            }
            CameraSticker currentSticker = (CameraSticker) materialEntity;
            // Extra fields are filled before the inner index is read and the sticker is passed on.
            currentSticker.initExtraFieldsIfNeed();
            MaterialSelectorBase selector = getMaterialSelector();
            long currentSubCategoryId = selector.getMaterialSubCategoryId();
            long currentIndexAddress = selector.getSelectedMaterialId();
            long currentFilterId = Category.getCategoryBySubCategory(currentSubCategoryId).getCategoryId();
            // Stores category, subcategory, selected material id and inner index in the camera
            // filter setting; onOptionChanged and the presenter read this value back.
            CameraSettings.meihuaFilter.setValue(
                    new AddressableMaterial(currentFilterId, currentSubCategoryId, currentIndexAddress, currentSticker.getInnerARIndex()),
                    false);
            // The camera activity shows the filter and, when asked, the filter-name animation.
            if (cameraActivity != null) {
                cameraActivity.applyStickerUi(currentSticker, showFilterNameAnim);
                return true;
            } else {
                Logger2.logError("FragmentAdvancedFilterSelector", "ActivityCamera is null.");
            }
        }
        return false;
    }

    /**
     * 滑动seekbar后 重新设置滤镜强度
     *
     * @param currentSticker 当前滤镜素材
     * @param progress       新的滤镜强度
     */
    public void setFilterAlphaByUser(CameraSticker currentSticker, int progress) {
        // The alpha is written to the sticker first, then to the camera filter for its current
        // inner index; when that filter is missing the engine is left unchanged.
        currentSticker.setFilterAlpha(progress);
        // The false argument matches every other lookup of the camera filter in this fragment.
        CameraFilter cameraFilter = currentSticker.getCameraFilter(currentSticker.getInnerARIndex(), false);
        if (cameraFilter == null) {
            return;
        }
        cameraFilter.setFilterAlphaByUser(progress);

        // Stored with setWithoutSave so the value is kept in memory only.
        CameraSettings.lastFilterAlpha.setWithoutSave(progress);

        // 更新引擎中的强度
        applyFilterAlpha(cameraFilter);
    }

    /**
     * Re-chooses the thumbnails for the current ratio and rebinds both lists so the rows and tabs
     * pick up the new drawables and colors.
     */
    @Override
    public void onBeautyReset() {
        View view = getView();
        if (view != null) {
            // 根据比例更新滤镜缩略图
            updateThumbnailForRatio(view);

            // Each list is refreshed only when both its RecyclerView and adapter exist, since the
            // call can arrive before the view is built.
            if (panelAnimator.materialRecycler != null && panelAnimator.materialAdapter != null) {
                panelAnimator.materialAdapter.notifyDataSetChanged();
            }
            if (panelAnimator.categoryRecycler != null && panelAnimator.subCategoryAdapter != null) {
                panelAnimator.subCategoryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Every apply request from the base fragment goes through the animated apply, which also
     * reports clicks.
     */
    @Override
    public boolean shouldInterceptMaterial(MaterialEntity materialEntity) {
        return applyMaterialAnimated(materialEntity, true);
    }

    /**
     * When the removed material is the applied one, the filter setting is moved to a fallback
     * before the base class removes it.
     */
    @Override
    public void onMaterialRemoved(long categoryId, int subCategoryId, int position, @NonNull MaterialEntity material) {
        PrefOption<AddressableMaterial> option = CameraSettings.meihuaFilter;
        long appliedMaterialId = option.getLoadedValue().dataAddress;
        // 删除的是正在使用的滤镜时，回退到默认滤镜
        if (material.getMaterialId() == appliedMaterialId) {
            // If the applied material is this fallback itself, the setting falls back further to
            // the original-image subcategory and material; otherwise it moves to the fallback
            // inside the first fixed subcategory.
            long fallbackMaterialId = 20076051317L;
            boolean isFallback = appliedMaterialId == 20076051317L;
            AddressableMaterial fallback = new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(),
                    isFallback ? 2007601L : 2007605L,
                    isFallback ? 2007601000L : fallbackMaterialId, 0);
            option.setValue(fallback, false);
            // Clears the sub-filter selector so it stops showing the removed material; this call
            // assumes the camera activity is set.
            cameraActivity.updateSubFilterSelector(null);
        }
        // The base removal runs last, after the setting already points elsewhere.
        super.onMaterialRemoved(categoryId, subCategoryId, position, material);
    }

    /**
     * Unsupported materials are removed before the base class builds adapter data, so removed
     * items never reach the list.
     */
    @Override
    public boolean onCategoryDataChanged(boolean isLocal, long categoryId, List<SubCategoryEntity> subCategories) {
        // 移除不可见素材
        removeUnsupportedMaterials(subCategories);
        // adapter设置数据
        boolean needsUpdate = super.onCategoryDataChanged(isLocal, categoryId, subCategories);
        // The new flag is computed after the base call, on the same filtered subcategories.
        if (subCategories != null) {
            for (SubCategoryEntity subCategory : subCategories) {
                updateHasNewMaterial(subCategory);
            }
        }
        // Once loaded with nothing selected in the panel, the full item list is handed to the
        // scroll listener under the filter category.
        if (panelAnimator.loaded && panelAnimator.selectedPositions.isEmpty()) {
            List materials = panelAnimator.materialAdapter.getItems();
            if (materials != null) {
                scrollListener.putMaterials(Category.FILTER.getCategoryId(), materials);
            }
        }
        return needsUpdate;
    }


    /**
     * Looks up the original-image material only when the adapter already holds items, and returns
     * null otherwise.
     */
    @Override
    public CameraSticker getOriginalSticker() {
        if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null
                && panelAnimator.materialAdapter.getItems().size() > 0) {
            return (CameraSticker) getMaterialSelector().findMaterialById(2007601000L);
        }
        return null;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Hides the package detail view when it is showing and drops any pending login download; the
     * decline event is reported only when an action was pending.
     */
    public void hideFilterDetail() {
        if (filterDetailStub != null && filterDetailStub.getVisibility() == View.VISIBLE) {
            if (pendingAction != ACTION_NONE) {
                EventReporter.onEvent("camera_unlockpopupno");
            }
            filterDetailStub.setVisibility(View.GONE);
            pendingAction = ACTION_NONE;
        }
    }

    /**
     * False until showDownloadPopup has replaced the stub with an inflated view that is visible.
     */
    public boolean isFilterDetailShown() {
        return filterDetailStub != null && filterDetailStub.getVisibility() == View.VISIBLE;
    }

    /**
     * Redirects the selector to a subcategory and material list, then handles the first material
     * id: a listed new material loses its new mark, while a material the user had dismissed is
     * restored and the redirect is run again.
     */
    public boolean redirectMaterial(final long subCategoryId, final long[] materialIds) {
        Logger2.logInfo("doMaterialRedirectImpl", "doMaterialRedirect: subCategoryId: " + subCategoryId);
        // Makes the next material-customer apply advance the sticker's inner index once.
        autoApplyPending = true;
        // Calls the base implementation directly because this class's canHandleMaterials calls
        // back into redirectMaterial.
        boolean redirected = super.canHandleMaterials(subCategoryId, materialIds);
        if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null && materialIds != null && materialIds.length > 0) {
            int pos;
            // The lookup is done under the adapter's lock so the item list is not changed while it
            // is searched.
            synchronized (panelAnimator.materialAdapter.getLock()) {
                pos = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), materialIds[0], true);
            }
            // 素材已在列表中
            if (panelAnimator.materialAdapter.isValidPosition(pos)) {
                CameraSticker targetSticker = (CameraSticker) panelAnimator.materialAdapter.getItems().get(pos);
                // Clears the new mark in storage on a background thread, then locally, and rebinds
                // just that row.
                if (targetSticker != null && targetSticker.isMelteNorNew()) {
                    BackgroundExecutor.execute(() -> markMaterialViewed(targetSticker));
                    targetSticker.setMelteNorNew(false);
                    panelAnimator.materialAdapter.notifyItemChanged(pos);
                }
            } else {
                // 被用户删除过的素材
                MaterialEntity materialEntity = MaterialDataControl.queryCameraStickerById(
                        Category.getCategoryBySubCategory(subCategoryId), materialIds[0]);
                // A material absent from the list is looked up in storage; only a sticker flagged
                // as dismissed by the user is handled further, anything else is left alone.
                CameraSticker sticker = (materialEntity instanceof CameraSticker) ? ((CameraSticker) materialEntity) : null;
                boolean dismissedByUser = sticker != null && sticker.isUserDismiss();

                // Loading shows after a 100 ms delay; downloadAndRedirect later hides it through
                // redirectAndRefresh.
                if (dismissedByUser) {
                    if (cameraActivity != null) {
                        cameraActivity.showLoadingWithDelay(100L);
                    }
                    // Restoring touches storage, so it runs in the background, which then posts
                    // the second redirect to the UI thread.
                    BackgroundExecutor.execute(() -> downloadAndRedirect(materialIds, sticker, subCategoryId));
                }
            }
        }
        return redirected;
    }

    /**
     * Restores the dismissed materials, enables this sticker in the data manager, then redirects
     * again on the UI thread; the second redirect finds the material in the list.
     */
    private void downloadAndRedirect(long[] materialIds, CameraSticker sticker, long subCategoryId) {
        MaterialDataControl.restoreDismissedMaterials(materialIds);
        getMaterialDataManager().updateSingleMaterialEnableStatus(sticker.getMaterialId(), true);
        // The adapter and views may only change on the UI thread, hence the hop back.
        runOnUiThread(() -> redirectAndRefresh(subCategoryId, materialIds));
    }


    /**
     * Static helper for the background lambda in redirectMaterial.
     */
    private static void markMaterialViewed(CameraSticker targetSticker) {
        MaterialDataControl.markMaterialsNotNew(targetSticker.getMaterialId());
    }

    /**
     * Repeats the redirect and then hides the loading indicator shown in redirectMaterial.
     */
    private void redirectAndRefresh(long subCategoryId, long[] materialIds) {
        redirectMaterial(subCategoryId, materialIds);
        if (cameraActivity != null) {
            cameraActivity.hideLoadingStatus();
        }
    }

    /**
     * May run off the UI thread, so the indicator update is posted to the activity's UI thread.
     */
    @Override
    public void onNewCountChanged(Category category, int newCount) {
        super.onNewCountChanged(category, newCount);
        Logger2.logInfo("FragmentAdvancedFilterSelector", "onMaterialManagerCategoryHasNewData :" + newCount);
        // Set regardless of newCount, so even a zero count lets onStateChanged show the indicator.
        hasNewData = true;
        if (cameraActivity != null) {
            cameraActivity.runOnUiThread(this::showNewDataIndicator);
        }
        // onDataLoaded shows the new-filter snackbar only when this count is above zero.
        newDataCount = newCount;
    }

    /**
     * Last count from onNewCountChanged; it starts at zero, so no snackbar appears before any
     * count arrives.
     */
    private int newDataCount = 0;

    /**
     * Shows the dot on the more button and the new badge on the camera's filter entry.
     */
    private void showNewDataIndicator() {
        if (newIndicator != null)
            newIndicator.setVisibility(View.VISIBLE);
        if (cameraActivity != null)
            cameraActivity.showFilterNewBadge();
    }

    /**
     * Anchors the tips popup above the more button at half its width; called through post so the
     * button has been measured.
     */
    private void showMoreTips() {
        MaterialTipsPopup popup = new MaterialTipsPopup(getActivitySafe(), R.string
                .meitu_app__more_filter_tips);
        popup.showAboveView(moreButton, moreButton.getWidth() / 2);
    }

    /**
     * Preview for a touch item: the material is looked up by the item id and shown with the
     * default thumb; nothing is drawn when it is not found.
     */
    @Override
    public void showItemPreview(ImageView targetImage, long subCategoryId, TouchItem item) {
        MaterialEntity material = this.getMaterialDataManager().findMaterial(item.id, true);
        if (material != null) {
            displayThumbnail(targetImage, material, defaultThumb);
        }
    }

    /**
     * Wires the seek bar, the tip popup and the more button; it runs at the end of onCreateView,
     * before onViewCreated sets cameraActivity.
     */
    private void initViews(View view) {
        Bundle args = getArguments();
        // Must be read before updateThumbnailForRatio below, which depends on it.
        isRatio43 = args != null && args.getBoolean("key_should_be_treated_as_ratio_43", false);
        View tipPopupContentView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        tipText = (TextView) tipPopupContentView.findViewById(R.id.pop_text);
        // Popup sized by the shared seek bar helper's thumb width and vertical offset.
        tipPopup = new SecurePopupWindow(tipPopupContentView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        // Assumes the parent is a CameraEffectFragment; the bar it returns is shared, and this
        // fragment installs its own listener on it.
        seekBar = ((CameraEffectFragment) getParentFragment()).getSeekBar();
        bindSeekBarListener();
        updateThumbnailForRatio(view);
        moreButton = view.findViewById(R.id.rl_more);
        moreButton.setBackground(moreBackground);
        moreButton.setOnClickListener(moreClickListener);
        TextView moreText = (TextView) moreButton.findViewById(R.id.more_label);
        newIndicator = (ImageView) moreButton.findViewById(R.id.iv_new);
        CharSequence text = moreText.getText();
        // Only the first character of the label decides whether it is treated as Chinese.
        boolean hasChinese = false;
        if (!TextUtils.isEmpty(text)) {
            hasChinese = CharacterUtils.isChinese(text.charAt(0));
        }

        // Language index 11 gets 8 dp, otherwise Chinese labels get 12 dp and others 14 dp; the
        // Chinese label also uses the default typeface instead of the DIN one.
        int sizeDp = LanguageUtils.getDefaultLanguageIndex() == 11 ? 8 : (hasChinese ? 12 : 14);
        moreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        moreText.setTypeface(hasChinese ? Typeface.DEFAULT : dinTypeface);
    }


    /**
     * Method reference stored once in a field so the same listener object is reused.
     */
    private View.OnClickListener moreClickListener = this::onMoreClick;

    /**
     * Clears the new state locally and in storage, reports the click, then opens the filter center
     * for a result.
     */
    private void onMoreClick(View v) {
        hasNewData = false;
        if (newIndicator != null) {
            newIndicator.setVisibility(View.GONE);
        }

        EventReporter.onEvent("camera_morefiltercilck");

        // Storage updates run in the background before the activity is started.
        BackgroundExecutor.execute(() -> resetCategoryStates());

        AbsRedirectModuleActivity activity = (ActivityCamera) getActivity();
        if (activity == null)
            return;
        Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(getActivity());
        // Request code 376 is also used by the detail link in onDetailClick.
        activity.startActivityForResult(intent, 376);
    }

    /**
     * Clears the submodule new flag and the category new count for each of the four
     * advanced-filter categories.
     */
    private static void resetCategoryStates() {
        MaterialDataControl.setSubModuleNew(Category.CAMERA_ADVANCED_FILTER_M.getSubModuleId(), false);
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        MaterialDataControl.setSubModuleNew(Category.CAMERA_ADVANCED_FILTER_T.getSubModuleId(), false);
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        MaterialDataControl.setSubModuleNew(Category.CAMERA_ADVANCED_FILTER_V.getSubModuleId(), false);
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        MaterialDataControl.setSubModuleNew(Category.CAMERA_ADVANCED_FILTER_S.getSubModuleId(), false);
        MaterialDataControl.resetCategoryNewCount(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
    }

    /**
     * Sends one show event per collected filter id and per package id; the sets are not cleared,
     * so each detach reports everything gathered so far.
     */
    private void reportShownFilters() {
        if (shownFilterIds != null) {
            for (Long materialId : shownFilterIds) {
                EventReporter.onEvent("camera_filterpackageshow", "滤镜", "" + materialId);
            }
        }
        if (shownPackageIds != null) {
            for (Long subCategoryId : shownPackageIds) {
                EventReporter.onEvent("camera_filterpackageshow", "滤镜包", "" + subCategoryId);
            }
        }
    }

    /**
     * Login is required only when the user is logged out, the subcategory's need-login value is 1
     * and the device is outside the GDPR region.
     */
    private boolean requiresLogin(SubCategoryEntity subCategoryEntity) {
        return !AccountSdkFacade.isLoggedIn() && subCategoryEntity.getNeedLogin() == 1
                && !GdprUtils.isInGdprRegion();
    }


    /**
     * 如果当前滤镜数据已加载，并且符合显示的条件，则显示tips
     *
     * @return true 如果本次显示了tips
     */
    private boolean tryShowMoreTips() {
        // Ready means the list, its layout manager and the fragment's layout manager all exist.
        boolean isLoaded = panelAnimator.materialRecycler != null
                && panelAnimator.materialRecycler.getLayoutManager() != null
                && layoutManager != null;
        if (MaterialTipsPopup.shouldShow() && isLoaded) {
            // The snackbar flag is cleared even if the more button is missing and nothing is
            // posted.
            showMoreTipsOnce = false;
            if (moreButton != null) {
                // Posted so the popup is placed after layout; true is returned only here.
                moreButton.post(this::showMoreTips);
                return true;
            }
        }
        return false;
    }

    /**
     * Guards the snackbar with the static flag so it appears once per process.
     */
    private void showFilterTipOnce() {
        if (showMoreTipsOnce) {
            showNewFilterSnackbar(categoryListContainer);
            showMoreTipsOnce = false;
        }
    }

    /**
     * Bottom-centered multi-line snackbar with a shake-in animation, shown for 1.5 s inside the
     * given container; it is skipped when there is no activity.
     */
    private void showNewFilterSnackbar(ViewGroup coordinatorLayout) {
        Activity activity = getActivitySafe();
        if (activity != null) {
            Snackbar snackbar = Snackbar.with(activity)
                    .margin(DensityUtils.dp2px(14.0F), DensityUtils.dp2px(8.0F), 0, 0)
                    .animations(R.anim.shake_up_and_down_cycle2, R.anim.fade_out)
                    .iconLeft(R.drawable.meitu_camera__icon_tips_left)
                    .position(Snackbar.SnackbarPosition.BOTTOM_CENTER)
                    .duration(1500L)
                    .maxLines(3)
                    .swipeToDismiss(false)
                    .dismissOnActionClicked(false)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.meitu_filters__new_filter_prompt);
            snackbar.width(-2);
            snackbar.show(coordinatorLayout);
        }
    }


    /**
     * After the base load, the seek bar is synced to the selection and the popup check stops, so
     * onStateChanged no longer tries the more-filters tip.
     */
    @Override
    public void onDataLoaded(boolean isLocal) {
        super.onDataLoaded(isLocal);
        // Posted to the UI thread because loading may finish elsewhere.
        updateSeekBarAsync((CameraSticker) getMaterialSelector().getSelectedMaterial());
        needsPopupCheck = false;
        boolean isLoaded = panelAnimator.materialRecycler != null
                && panelAnimator.materialRecycler.getLayoutManager() != null
                && layoutManager != null;
        // The snackbar needs a visible fragment, a ready list, the more button, a positive new
        // count and the once flag; categoryListContainer.post delays it until after layout.
        if (!isHidden() && isLoaded && moreButton != null && newDataCount > 0 && showMoreTipsOnce) {
            categoryListContainer.post(this::showFilterTipOnce);
        }
        if (isLocal) {
            ((FilterPresenter) getMaterialSelector()).reportTabEvent();
        }
    }

    /**
     * Posts the sync to the UI thread so callers on any thread can use it.
     */
    private void updateSeekBarAsync(CameraSticker sticker) {
        runOnUiThread(() -> syncSeekBarWithSticker(sticker));
    }


    /**
     * Sets the bar from the stored alpha for this sticker and inner index, and hides it for the
     * original image or while the fragment is hidden.
     */
    private void syncSeekBarWithSticker(CameraSticker sticker) {
        if (sticker != null && seekBar != null) {

            // The map key is the material id and inner index joined by a dot. Example: material
            // 5000, inner index 2 gives "5000.2"; with no entry the sticker's sub-filter alpha is
            // used.
            Integer currentAlpha = FilterSelectorFragment.filterAlphaMap.get(sticker.getMaterialId() + "." + sticker.getInnerARIndex());
            if (currentAlpha == null) {
                currentAlpha = sticker.getSubFilterAlpha();
            }
            seekBar.setProgress(currentAlpha);
            sticker.setFilterAlpha(currentAlpha);
            PugLog.recordLevel1("materialId", sticker.getMaterialId() + " :     " + seekBar.getProgress());

            // The original-image material has no intensity, so the bar is made invisible but keeps
            // its space.
            boolean originalSelected = sticker.getMaterialId() == 2007601000L;
            if (originalSelected) {
                seekBar.setVisibility(View.INVISIBLE);
            } else {
                if (!isHidden()) {
                    seekBar.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setVisibility(View.INVISIBLE);
                }
            }
            // Resets alpha after any fade from animateSeekBar.
            seekBar.setAlpha(1.0f);
        }
    }

    /**
     * The presenter is tagged with a label of its own.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new FilterPresenter(this).setTag("拍前滤镜");
    }

    /**
     * Selector logic for this strip: fixed visible count, load rules per category, tab selection
     * driven by scroll mode, defaults taken from the camera filter setting, and seek bar updates
     * after each selection.
     */
    private class FilterPresenter extends MaterialSelectorBase {

        public FilterPresenter(@NonNull BaseMaterialFragment fragment) {
            super(fragment);
        }

        /**
         * Fixed at 4 visible items.
         */
        @Override
        public int getVisibleItemCount() {
            return 4;
        }

        /**
         * Decides per category whether materials load, based on the panel animator's selected
         * positions.
         */
        @Override
        public boolean shouldLoadMaterials(long categoryId) {
            final String idStr = String.valueOf(categoryId);
            // Compares the first four digits of the id with the whole id string of the S category;
            // a match loads only when nothing is selected.
            if (idStr.length() > 4
                    && String.valueOf(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()).equals(idStr.substring(0, 4))) {
                return panelAnimator.selectedPositions.isEmpty();
            }

            // Any other category loads when nothing is selected, or when the single selected
            // position equals the S category id.
            return panelAnimator.selectedPositions.isEmpty()
                    || (panelAnimator.selectedPositions.size() == 1
                    && panelAnimator.selectedPositions.get(0) == (int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
        }

        /**
         * Scrolls the material list back to its first row.
         */
        private void scrollToTop() {
            panelAnimator.materialRecycler.scrollToPosition(0);
        }

        /**
         * After the base restore, a selection on the original-image material scrolls the list to
         * the top on the UI thread.
         */
        @Override
        public boolean restoreMaterialSelection(@Nullable List<MaterialEntity> materials) {
            boolean restored = super.restoreMaterialSelection(materials);

            MaterialEntity selected = getSelectedMaterial();
            if (selected != null && selected.getMaterialId() == 2007601000L) {
                runOnUiThread(this::scrollToTop);
            }
            return restored;
        }

        /**
         * After scrolling to a subcategory, landing on the original-image subcategory also selects
         * its first material, syncs the seek bar and applies it.
         */
        @Override
        public void scrollFilterToSubCategoryEntity(@NonNull SubCategoryEntity entity) {
            super.scrollFilterToSubCategoryEntity(entity);
            // Any failure, such as an empty material list, is recorded and swallowed so scrolling
            // still works.
            try {
                // 滚动到原图分类时直接选中并应用原图素材
                if (entity.getSubCategoryId() == 2007601L) {
                    final MaterialEntity firstFilter = (MaterialEntity) entity.getMaterials().get(0);
                    selectMaterial(firstFilter);
                    if (firstFilter instanceof CameraSticker) {
                        updateSeekBarAsync((CameraSticker) firstFilter);
                    }
                    shouldInterceptMaterial(firstFilter);
                }
            } catch (Exception e) {
                PugLog.recordThrowable("FragmentAdvancedFilterSelector", e);
            }
        }

        /**
         * Reports the tab only for smooth selections that actually changed the selected
         * subcategory.
         */
        @Override
        public boolean selectSubCategoryById(long subCategoryId, boolean smooth) {
            SubCategoryEntity prevSelected = getSelectedSubCategory();
            boolean selected = super.selectSubCategoryById(subCategoryId, smooth);
            SubCategoryEntity currentSelected = getSelectedSubCategory();
            if (currentSelected != null && smooth && !currentSelected.equals(prevSelected)) {
                reportTabEvent();
            }
            return selected;
        }

        /**
         * Uses the panel's scroll offset as a mode: 1 selects by the first visible row, 2 by the
         * last; 0 and any other value select nothing and return false.
         */
        @Override
        public boolean selectSubCategoryByMode(int firstVisible, int lastVisible) {
            int mode = panelAnimator.scrollOffset;
            if (mode != 0) {
                if (mode == 1) {
                    // A first visible row at index 0 or 1 maps to the original-image subcategory,
                    // so the first tab stays selected near the list start.
                    return selectSubCategoryById(firstVisible <= 1 ? 2007601L : getSubCategoryIdAt(firstVisible), false);
                }
                if (mode == 2) {
                    return selectSubCategoryById(getSubCategoryIdAt(lastVisible), false);
                }
            }
            return false;
        }

        /**
         * Ignores the material id and returns the stored filter's dataAddress.
         */
        @Override
        public long findSubCategoryIdFor(long materialId) {
            return CameraSettings.meihuaFilter.getLoadedValue().dataAddress;
        }

        /**
         * Returns the stored filter's indexAddress from the camera filter setting.
         */
        @Override
        public long getDefaultSubCategoryId() {
            return CameraSettings.meihuaFilter.getLoadedValue().indexAddress;
        }

        /**
         * After a successful selection with the bar present, a sticker with sub-thumbnails
         * advances its inner index before the bar is synced to it.
         */
        @Override
        public boolean selectMaterialAt(int index, boolean scroll, boolean isUserOperation) {
            boolean selected = super.selectMaterialAt(index, scroll, isUserOperation);
            MaterialEntity material = getSelectedMaterial();
            if (selected && seekBar != null && material != null) {
                CameraSticker currentSticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                if (currentSticker != null && currentSticker.getSubStickerThumbnail().size() > 0) {
                    currentSticker.updateInnerARIndex(true);
                }
                updateSeekBarAsync(currentSticker);
            }
            return selected;
        }

        /**
         * Tab reporting happens here only when the selection also scrolls.
         */
        @Override
        protected boolean selectSubCategoryAtPosition(int position, boolean smooth, boolean scroll, boolean resetCache) {
            boolean selected = super.selectSubCategoryAtPosition(position, smooth, scroll, resetCache);
            if (scroll)
                reportTabEvent();
            return selected;
        }

        /**
         * Reports the selected tab unless the camera activity is paused.
         */
        public void reportTabEvent() {
            if (cameraActivity != null && cameraActivity.isPaused()) {
                return;
            }
            SubCategoryEntity subCategoryEntity = getSelectedSubCategory();
            if (subCategoryEntity != null) {
                HashMap<String, String> map = new HashMap<>(2);
                map.put("位置", "拍前");
                // The original-image subcategory is reported by label, any other by its numeric
                // id.
                map.put("分类", "" + (subCategoryEntity.getSubCategoryId() == 2007601L
                        ? "原图"
                        : (Object) Long.valueOf(subCategoryEntity.getSubCategoryId())));
                EventReporter.onEvent("camera_filterpackagetab", map);
            }
        }
    }

    /**
     * Material list adapter that mixes sticker rows with package (facade) rows, pins fixed
     * subcategories at the front and binds download, new and selection state.
     */
    private class FilterAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {

        /**
         * Row types used in getItemViewType: 3 for a sticker row, 9 for a facade row.
         */
        private static final int TYPE_MATERIAL = 3;
        private static final int TYPE_FACADE = 9;

        FilterAdapter(SubCategoryEntity subCategory, int pos) {
            super(subCategory, pos);
        }

        FilterAdapter(List<SubCategoryEntity> subCategories, int pos) {
            super(subCategories, pos);
        }

        /**
         * Breaks names longer than three characters into two lines. Example: a five-character
         * Chinese name gets a newline at index 2; "ABCDEFGHIJ" gets one after the eighth
         * character; a Latin name of up to 8 characters is left as is.
         */
        private String wrapLongName(String nickname) {
            try {
                if (!TextUtils.isEmpty(nickname) && nickname.length() > 3) {
                    if (CharacterUtils.isChinese(nickname.charAt(0))) {
                        int midLine = nickname.length() / 2;
                        StringBuilder builder = new StringBuilder(nickname);
                        builder.insert(midLine, '\n');
                        nickname = builder.toString();
                    } else {
                        if (nickname.length() > 8) {
                            nickname = new StringBuilder(nickname).insert(8, '\n').toString();
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            return nickname;
        }

        /**
         * Negative positions from the base lookup are clamped to 0, so a missing material maps to
         * the first row.
         */
        @Override
        public int getMaterialPosition(long subCategoryId, long materialId, int beenchanged) {
            int position = super.getMaterialPosition(subCategoryId, materialId, beenchanged);
            return position < 0 ? 0 : position;
        }

        /**
         * On a finished download (status 2), the first enabled facade that contains the material
         * is disabled and its package list refreshed; the result is false in every case.
         */
        @Override
        public boolean onMaterialChanged(@NonNull MaterialEntity material) {
            super.onMaterialChanged(material);
            if (material.getDownloadStatus() == 2) {
                for (int i = 0; i < facades.size(); i++) {
                    MaterialCollectionFacade facade = facades.valueAt(i);
                    if (facade != null && facade.isEnabled() && facade.containMaterial(material)) {
                        facade.setEnabled(false);
                        refreshAfterDownload(facade, material);
                        return false;
                    }
                }
            }
            return false;
        }

        /**
         * After the base sort, the original-image key and the two fixed subcategory keys are
         * forced into positions 0, 1 and 2.
         */
        @Override
        public void sortKeys() {
            super.sortKeys();
            // Each key gets a priority near Integer.MAX_VALUE in descending order so the three
            // stay ahead if they are sorted again.
            SubCategoryKey original = new SubCategoryKey(2007601L, Integer.MAX_VALUE);
            SubCategoryKey firstPinned = new SubCategoryKey(2007605L, 2147483646);
            SubCategoryKey secondPinned = new SubCategoryKey(2007629L, 2147483645);
            subCategoryKeys.remove(original);
            subCategoryKeys.remove(firstPinned);
            subCategoryKeys.remove(secondPinned);
            // Re-added whether or not they were present before the removals.
            subCategoryKeys.add(0, original);
            subCategoryKeys.add(1, firstPinned);
            subCategoryKeys.add(2, secondPinned);

        }

        /**
         * Facade rows use the package layout; every other view type gets the sticker layout.
         */
        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                       int viewType) {
            if (viewType == TYPE_FACADE) {
                View view = View.inflate(parent.getContext(),
                        R.layout.meitu_material__universal_filters_facade, null);
                FacadeViewHolder facadeViewHolder = new FacadeViewHolder(view, facadeClickListener);
                facadeViewHolder.picView = (ImageView) view.findViewById(R.id.pic_iv);
                facadeViewHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_iv);
                facadeViewHolder.nameText = (TextView) view.findViewById(R.id.name_tv);
                facadeViewHolder.nameText.setTypeface(dinTypeface);
                return facadeViewHolder;
            } else {
                View view = View.inflate(parent.getContext(),
                        R.layout.meitu_material__recyclerview_item_universal_filter, null);
                // Each sticker holder receives the shared name shadow and the DIN typeface once at
                // creation.
                StickerViewHolder stickerViewHolder = new StickerViewHolder(view, stickerClickListener);
                stickerViewHolder.selectedMask = (ImageView) view.findViewById(R.id.selected_mask);
                stickerViewHolder.selectedIcon = (ImageView) view.findViewById(R.id.selected_iv);
                stickerViewHolder.picView = (ImageView) view.findViewById(R.id.pic_iv);
                stickerViewHolder.textSafeBg = (ImageView) view.findViewById(R.id.text_safe_bg);
                stickerViewHolder.textSafeBg.setBackground(shadowBackground);
                stickerViewHolder.nameText = (TextView) view.findViewById(R.id.tv_name_rightBottom);
                stickerViewHolder.nameText.setTypeface(dinTypeface);
                stickerViewHolder.downloadProgressView = (MaterialProgressBar) view.findViewById(R.id.download_progress_view);
                stickerViewHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_iv);
                stickerViewHolder.randomIcon = (ImageView) view.findViewById(R.id.random_iv);
                stickerViewHolder.newIndicator = (ImageView) view.findViewById(R.id.new_indicator);
                // The sibling animator wraps the download icon, progress bar and random icon so
                // showOnly displays one of them at a time.
                stickerViewHolder.divider = view.findViewById(R.id.divider);

                (stickerViewHolder.downloadHelper = new SiblingViewAnimator(stickerViewHolder.toString()))
                        .wrapUi(stickerViewHolder.downloadIcon).wrapUi(stickerViewHolder.downloadProgressView).wrapUi(stickerViewHolder.randomIcon);
                return stickerViewHolder;

            }
        }

        /**
         * Same count as the base; facade and sticker rows are both counted there.
         */
        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            // A row is a facade when its offset from the material start is in enabledStarts. Every
            // other row is a plain material.
            if (enabledStarts.contains(position - materialStart))
                return TYPE_FACADE;
            return TYPE_MATERIAL;
        }

        /**
         * The position is stored as the view tag, then the row is bound from the item at position
         * minus the material start.
         */
        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            View view = holder.itemView;
            if (view != null) {
                view.setTag(position);
            }
            if (holder instanceof StickerViewHolder) {
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                // Item index is the adapter position minus the material start offset.
                int newPos = position - getMaterialStart();
                MaterialEntity tempEntity = (MaterialEntity) getItems().get(newPos);
                if (tempEntity == null || !(tempEntity instanceof CameraSticker))
                    return;
                CameraSticker sticker = (CameraSticker) tempEntity;
                // Records the id for the show report in onDetach and tags the view with it.
                shownFilterIds.add(sticker.getMaterialId());
                if (stickerViewHolder.itemView != null) {
                    stickerViewHolder.itemView.setTag(
                            R.id.tag_material_show_materialid,
                            sticker.getMaterialId());
                }
                String text;
                // 优先显示代号名称
                if (!TextUtils.isEmpty(sticker.getCodeName())) {
                    text = sticker.getCodeName();
                } else {
                    text = sticker.getMaterialName();
                }
                stickerViewHolder.nameText.setText(text);
                // The random icon is offered only for multi-AR packages that are not the selected
                // row.
                ImageView randomOrNone = sticker.isMultipleARPackage() && position != getSelectedPosition()
                        ? stickerViewHolder.randomIcon : null;
                // Online materials not yet downloaded show state by status: -1, 0 and 3 show the
                // download icon, 1 shows progress, anything else falls back like a downloaded
                // material.
                if (sticker.isOnline() && sticker.getDownloadStatus() != 2) {
                    int downloadStatus = sticker.getDownloadStatus();
                    if (downloadStatus == -1 || downloadStatus == 0 || downloadStatus == 3) {
                        stickerViewHolder.downloadHelper.showOnly(stickerViewHolder.downloadIcon);
                    } else if (downloadStatus == 1) {
                        stickerViewHolder.downloadProgressView.setProgress(sticker
                                .getDownloadProgress());
                        stickerViewHolder.downloadHelper.showOnly(stickerViewHolder.downloadProgressView);
                    } else {
                        stickerViewHolder.downloadHelper.showOnly(randomOrNone);
                    }
                } else {
                    stickerViewHolder.downloadHelper.showOnly(randomOrNone);
                }
                // 本地素材按素材中心的新标记显示
                if (sticker.getMaterialType() != 0) {
                    if (sticker.isNew()) {
                        stickerViewHolder.newIndicator.setVisibility(View.VISIBLE);
                    } else {
                        stickerViewHolder.newIndicator.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (sticker.isMelteNorNew()) {
                        stickerViewHolder.newIndicator.setVisibility(View.VISIBLE);
                    } else {
                        stickerViewHolder.newIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                boolean isOriginal = false;

                // Downloaded online materials and local ones show their thumbnail; the
                // original-image material instead loads a bundled drawable without disk caching.
                if (sticker.isOnline() && sticker.getDownloadStatus() == 2) {
                    displayThumbnail(stickerViewHolder.picView, sticker,
                            thumbDrawable);
                } else if (sticker.getMaterialId() == 2007601000L) {
                    GlideRequestsFactory.with(AdvancedFilterFragment.this)
                            .load(R.drawable.uxkit_icon_filter_original).diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(stickerViewHolder.picView);
                    isOriginal = true;
                } else {
                    displayThumbnail(stickerViewHolder.picView, sticker,
                            thumbDrawable);
                }
                // Only the original-image name switches typeface and size by script; all other
                // names use the DIN face at 14 dp, resetting recycled views.
                if (isOriginal) {
                    boolean useChinese = !TextUtils.isEmpty(text) && CharacterUtils.isChinese(text.charAt(0));
                    stickerViewHolder.nameText.setTypeface(useChinese ? Typeface.DEFAULT : dinTypeface);
                    stickerViewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, useChinese ? 12 : 14);
                } else {
                    stickerViewHolder.nameText.setTypeface(dinTypeface);
                    stickerViewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                }
                // The name hides on the selected row and while downloading.
                int visibility = position != getSelectedPosition() && sticker.getDownloadStatus() != 1 ? View.VISIBLE : View.INVISIBLE;
                stickerViewHolder.nameText.setVisibility(visibility);
                SubCategoryEntity subCategory = getSubCategoryOf(sticker);
                // The text background color falls back to the subcategory's color when the
                // material's is zero.
                int shadowColor = sticker.getTextBackgroundColor();
                if (subCategory != null && shadowColor == 0) {
                    shadowColor = subCategory.getTextBackgroundColor();
                }
                // Keeps the RGB and forces alpha to 0xCC. Example: 0x00123456 becomes 0xCC123456,
                // about 80 percent opaque for the selected mask.
                shadowColor = (0x00FFFFFF & shadowColor) | 0xCC000000;
                if (position == getSelectedPosition()) {
                    stickerViewHolder.selectedMask
                            .setBackgroundColor(shadowColor);
                    stickerViewHolder.selectedMask.setVisibility(View.VISIBLE);
                    // The selected mark is hidden for the original-image material even when it is
                    // selected.
                    if (sticker.getMaterialId() != 2007601000L) {
                        stickerViewHolder.selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        stickerViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stickerViewHolder.selectedMask.setVisibility(View.INVISIBLE);
                    stickerViewHolder.selectedIcon.setVisibility(View.INVISIBLE);
                }
                // Checks that a previous item exists; the first item leaves the divider as it was.
                if (newPos - 1 <= getItems().size() - 1 && newPos - 1 >= 0) {
                    MaterialEntity beforeEntity = (MaterialEntity) getItems()
                            .get(newPos - 1);
                    // A null previous item ends binding early, leaving the divider as it was.
                    if (beforeEntity == null)
                        return;
                    if (beforeEntity instanceof MaterialCollectionFacade) {
                        stickerViewHolder.divider.setVisibility(View.VISIBLE);
                    } else if (beforeEntity instanceof CameraSticker) {
                        // A divider separates stickers of different subcategories and follows any
                        // facade.
                        if (beforeEntity.getSubCategoryId() != tempEntity.getSubCategoryId()) {
                            stickerViewHolder.divider.setVisibility(View.VISIBLE);
                        } else {
                            stickerViewHolder.divider.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (holder instanceof FacadeViewHolder) {
                FacadeViewHolder facadeViewHolder = (FacadeViewHolder) holder;
                // Facade rows read the same offset item and bind its package name and preview.
                MaterialEntity baseEntity = (MaterialEntity) getItems().get(
                        position - getMaterialStart());
                if (baseEntity == null || !(baseEntity instanceof MaterialCollectionFacade))
                    return;
                MaterialCollectionFacade materialItem = (MaterialCollectionFacade) baseEntity;
                String rawName = materialItem.getSubCategoryEntity().getName();

                // A wrapped name gets two lines; an unwrapped or null one gets a single line.
                String nickName = wrapLongName(rawName);
                facadeViewHolder.nameText.setText(nickName);
                boolean boldChinese = !TextUtils.isEmpty(nickName) && CharacterUtils.isChinese(nickName.charAt(0));
                facadeViewHolder.nameText.setTypeface(boldChinese ? Typeface.DEFAULT_BOLD : dinTypeface);
                facadeViewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, boldChinese ? 12 : 14);
                facadeViewHolder.nameText.setMaxLines(nickName == null || nickName.equals(rawName) ? 1 : 2);
                loadPreviewImage(facadeViewHolder.picView, materialItem, true);
                // Records the package for the show report in onDetach.
                shownPackageIds.add(materialItem.getSubCategoryId());
            }
        }

        /**
         * Facade rows are never valid material positions, so the selector skips them.
         */
        @Override
        public boolean isValidPosition(int position) {
            return super.isValidPosition(position) && getItemViewType(position) != TYPE_FACADE;
        }

        /**
         * 用来处理单个Sticker的点击
         */
        private View.OnClickListener stickerClickListener = new BaseMaterialFragment.ClickListener() {

            // For a sticker row: a new usable selection is reported, shown in the sub-filter
            // selector, given the bar's value and applied; re-tapping the same sticker re-applies
            // it and toggles the seek bar.
            @Override
            public void onItemSelected(View itemView, int position,
                                    GroupedMaterialAdapter adapter, boolean selectionChanged) {
                if (adapter == null)
                    return;
                if (adapter.getItemViewType(position) == TYPE_MATERIAL) {
                    CameraSticker currentSticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                    if (currentSticker != null) {
                        if (selectionChanged) {
                            // Usable means a local material or an online one that is already
                            // downloaded; others wait for the download.
                            if (!currentSticker.isOnline() || currentSticker.getDownloadStatus() == 2) {
                                if (cameraActivity != null) {
                                    String materialId;
                                    // Report label is the id plus the one-based inner index for
                                    // multi-thumbnail stickers, the id alone otherwise, and the
                                    // original-image label for that material.
                                    if (currentSticker.getSubStickerThumbnail().size() > 0) {
                                        materialId = currentSticker.getMaterialId() != 2007601000L
                                                ? String.valueOf(currentSticker.getMaterialId() + "." + (currentSticker.getInnerARIndex() + 1))
                                                : "原图";
                                        EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                                    } else {
                                        materialId = currentSticker.getMaterialId() != 2007601000L
                                                ? String.valueOf(currentSticker.getMaterialId())
                                                : "原图";
                                        EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                                    }
                                }
                                if (cameraActivity != null) {
                                    cameraActivity.updateSubFilterSelector(currentSticker);
                                }
                                // The bar's value is copied in before applying so the filter keeps
                                // the current intensity.
                                currentSticker.setFilterAlpha(seekBar.getProgress());
                                shouldInterceptMaterial(currentSticker);
                            }
                        } else {
                            // No name animation on re-tap; the seek bar toggles only for materials
                            // other than the original image.
                            applyMaterialAnimated(currentSticker, false);
                            if (currentSticker.getMaterialId() != 2007601000L) {
                                animateSeekBar();
                            }
                        }
                    }
                }
            }

            // Runs before selection: a sticker not yet downloaded whose subcategory needs login is
            // selected, remembered in pendingEntity and opens the package popup, and the click is
            // blocked.
            @Override
            public boolean isClickEnabled(View v) {
                int pos = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                // Negative positions, such as a view already detached, block the click.
                if (pos >= 0) {
                    if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null) {
                        if (panelAnimator.materialAdapter.getItemViewType(pos) == TYPE_MATERIAL) {
                            // The adapter position is turned into an item index by subtracting the
                            // material start, as in binding.
                            pendingEntity = (CameraSticker) panelAnimator.materialAdapter.getItems().get(pos - FilterAdapter.this.getMaterialStart());
                            if (pendingEntity != null) {
                                getMaterialSelector().selectMaterialInternal(pendingEntity, true);
                                // 先判断素材是否已经下载
                                boolean downloaded = pendingEntity.getDownloadStatus() == 2;
                                // 再检查是否需要登录才能下载
                                SubCategoryEntity subCategory = getMaterialSelector().findSubCategoryById(pendingEntity.getSubCategoryId());

                                // Already-downloaded materials never need login here.
                                if (!downloaded && subCategory != null && requiresLogin(subCategory)) {
                                    if (pendingAction == ACTION_NONE)
                                        pendingAction = ACTION_SINGLE;
                                    MaterialCollectionFacade facade = new MaterialCollectionFacade(subCategory);
                                    showDownloadPopup(facade);
                                    // The popup's download button later drives the login and
                                    // onEventMainThread downloads pendingEntity.
                                    return false;
                                }
                            }
                        }
                        // Every other row, including facade rows, is allowed through.
                        return true;
                    }
                    // Reached only when the adapter or its items are missing, which blocks the
                    // click.
                    Logger2.logError("FragmentAdvancedFilterSelector", "Material adapter is null or empty");
                }
                return false;
            }
        };

        /**
         * Facade rows open the package popup unless the package needs a newer app version or is
         * already downloading or downloaded.
         */
        private void onFacadeClick(View v) {
            int pos = panelAnimator.materialRecycler.getChildAdapterPosition(v);
            if (panelAnimator.materialAdapter.getItemViewType(pos) == TYPE_FACADE) {
                MaterialCollectionFacade facade = (MaterialCollectionFacade) panelAnimator.materialAdapter.getItems().get(pos - getMaterialStart());
                // When the version check fails, the update dialog is shown instead of the popup.
                if (!UpdateVersionDialogManager.checkVersionRange(facade)) {
                    getUpdateDialogManager().showDialog();
                    return;
                }
                // 未在下载且未下载完成时才弹出下载弹窗
                if (facade.getDownloadStatus() != 1 && facade.getDownloadStatus() != 2) {
                    // Overwrites any pending action with a facade download.
                    pendingAction = ACTION_FACADE;
                    showDownloadPopup(facade);
                }
            }
        }


        /**
         * 用来处理Facade的点击
         */
        private View.OnClickListener facadeClickListener = this::onFacadeClick;
    }

    /**
     * The detail view starts as a ViewStub; the first call inflates it and wires its buttons,
     * later calls rebind and show it.
     */
    private void showDownloadPopup(@NonNull MaterialCollectionFacade facade) {
        EventReporter.onEvent("camera_filterwindowshow", "滤镜包",
                "" + facade.getSubCategoryEntity().getSubCategoryId());

        if (filterDetailStub != null) {
            if (filterDetailStub instanceof ViewStub) {
                // ViewStub.inflate replaces the stub in the layout and returns the visible
                // inflated view, which replaces the stub in the field.
                filterDetailStub = ((ViewStub) filterDetailStub).inflate();
                filterDetailStub.findViewById(R.id.close_button)
                        .setOnClickListener(this::onCloseClick);
                downloadLock = (ImageView) filterDetailStub.findViewById(R.id.download_lock);
                downloadLayout = filterDetailStub.findViewById(R.id.ly_download);
                downloadButton = (TextView) filterDetailStub.findViewById(R.id.download_button);
                downloadLayout.setOnClickListener(downloadClickListener);
                previewImage = (ImageView) filterDetailStub.findViewById(R.id.preview);
                errorLogo = (ImageView) filterDetailStub.findViewById(R.id.iv_error_logo);

                previewShader = (ImageView) filterDetailStub.findViewById(R.id.preview_shader);
                interactAreaBg = filterDetailStub.findViewById(R.id.interact_area_bg);
                filterPackageName = (TextView) filterDetailStub.findViewById(R.id.filter_package_name);
                filterPackageType = (TextView) filterDetailStub.findViewById(R.id.filter_package_type);
                filterDetailStub.findViewById(R.id.detail_link).setOnClickListener(this::onDetailClick);
                // Bound right after inflating, so the fields are set before any binding.
                bindFacadeDetail(facade);
            } else {
                // 已经inflate过，更新数据后直接显示
                bindFacadeDetail(facade);
                // The view was hidden earlier, so it must be made visible again after rebinding.
                filterDetailStub.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closing the popup reports a decline only when a login download was pending, then drops it.
     */
    private void onCloseClick(View v) {
        if (pendingAction != ACTION_NONE) {
            EventReporter.onEvent("camera_unlockpopupno");
        }
        filterDetailStub.setVisibility(View.GONE);
        pendingAction = ACTION_NONE;
    }

    /**
     * Reports the click, opens the package detail page with the submodule and subcategory ids for
     * a result, and closes the popup; it relies on currentFacade set by bindFacadeDetail.
     */
    private void onDetailClick(View v) {
        HashMap<String, String> map = new HashMap<>(2);
        map.put("滤镜包", "" + currentFacade.getSubCategoryEntity().getSubCategoryId());
        map.put("分类", "了解滤镜详情");
        EventReporter.onEvent("camera_filterwindowclick", map);
        Activity activity = getActivity();
        if (activity == null)
            return;
        SubCategoryEntity entity = currentFacade.getSubCategoryEntity();
        Bundle bundle = new Bundle();
        bundle.putLong("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        bundle.putLong("intent_extra_sub_category_id", entity.getSubCategoryId());
        Intent intent = MelteNorLauncher.getCameraFilterDetailIntent(activity);
        // The page opens only when the launcher returns an intent; the popup closes either way
        // when an activity exists.
        if (intent != null) {
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 376);
        }
        filterDetailStub.setVisibility(View.GONE);
    }

    /**
     * Binds the popup to a package: name, type label, preview image, a gradient shader cached per
     * subcategory, accent colors and a login or download button.
     */
    private void bindFacadeDetail(@NonNull MaterialCollectionFacade facade) {
        currentFacade = facade;
        SubCategoryEntity subCategory = facade.getSubCategoryEntity();

        filterPackageName.setText(subCategory.getName());
        // Type 0, 1 and 2 pick the three labels; other types leave the previous text in place.
        if (subCategory instanceof SubCategoryAdvancedCameraFilter) {
            SubCategoryAdvancedCameraFilter item = (SubCategoryAdvancedCameraFilter) subCategory;
            if (item.getType() == 0) {
                filterPackageType.setText(R.string.meitu_material_center__filter_recommand);
            } else if (item.getType() == 1) {
                filterPackageType.setText(R.string.meitu_material_center__filter_time);
            } else if (item.getType() == 2) {
                filterPackageType.setText(R.string.meitu_material_center__filter_new);
            }
        }

        // The package color is used unchanged for the placeholder, the accent and the gradient.
        int shadowColor = subCategory.getTextBackgroundColor();
        ColorDrawable placeholderDrawable = new ColorDrawable(shadowColor);
        // The error logo stays visible unless the image loads; onResourceReady hides it.
        if (errorLogo != null) {
            errorLogo.setVisibility(View.VISIBLE);
        }
        GlideRequestsFactory.with(this)
                .load(subCategory.getListImageUrl())
                .placeholder(placeholderDrawable)
                .error(placeholderDrawable)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves Glide's normal error handling in place, which
                        // shows the placeholder drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (errorLogo != null) {
                            errorLogo.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(previewImage);


        // Reuses one gradient per subcategory id so rebinding the same package does not allocate a
        // new drawable.
        GradientDrawable drawable = gradientCache.get(subCategory.getSubCategoryId());
        //这里是给遮罩的背景赋值
        if (drawable == null) {
            drawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{shadowColor, 0x00ffffff & shadowColor}
            );
            gradientCache.put(subCategory.getSubCategoryId(), drawable);
        }
        previewShader.setImageDrawable(drawable);
        // Applies the package color to the interaction area background, the button text and the
        // lock tint.
        interactAreaBg.setBackgroundColor(shadowColor);
        downloadButton.setTextColor(shadowColor);
        downloadLock.setColorFilter(shadowColor);
        //决定是否显示登录
        if (requiresLogin(currentFacade.getSubCategoryEntity())) {
            // The lock and the login text replace the download text when login is required, and
            // the unlock-popup event is reported.
            downloadLock.setVisibility(View.VISIBLE);
            downloadButton.setText(R.string.meitu_material_center_filter_login);
            EventReporter.onEvent("camera_unlockpopup");
        } else {
            downloadLock.setVisibility(View.GONE);
            downloadButton.setText(R.string.meitu_material_center__action_download);
        }
    }


    /**
     * Holds the views of a sticker row, looked up once in onCreateViewHolder.
     */
    private static class StickerViewHolder extends SelectableViewHolder {
        ImageView selectedMask;
        ImageView selectedIcon;
        ImageView picView;
        ImageView textSafeBg;
        MaterialProgressBar downloadProgressView;
        ImageView downloadIcon;
        ImageView randomIcon;
        ImageView newIndicator;
        TextView nameText;
        View divider;
        /**
         * Shows one of the download icon, progress bar and random icon at a time.
         */
        SiblingViewAnimator downloadHelper;

        StickerViewHolder(View v, View.OnClickListener click) {

            super(v, click);

        }
    }

    /**
     * Subcategory tab adapter with one extra trailing row that opens the category manager.
     */
    public class CategoryAdapter extends SubCategoryAdapter<CategoryViewHolder> {
        private static final int TYPE_CATEGORY = 1;
        private static final int TYPE_ACTION = 2;

        private View.OnClickListener clickListener;

        /**
         * One click listener is shared by tab rows and the manage row; the view type decides the
         * action.
         */
        public CategoryAdapter(List<SubCategoryEntity> subCategories, int selection) {
            super(subCategories, selection);
            clickListener = this::onManageClick;
        }

        /**
         * A tab row selects that subcategory; the manage row opens the manager for the selected
         * subcategory, or the first fixed one when none is selected.
         */
        private void onManageClick(View v) {
            // When the list is missing, a negative position is used in place of a real one.
            int position = (panelAnimator.categoryRecycler != null) ? panelAnimator.categoryRecycler.getChildAdapterPosition(v) : -37;
            int viewType = getItemViewType(position);
            if (viewType == TYPE_CATEGORY) {
                getMaterialSelector().selectSubCategoryAt(position, false, true);
            } else if (viewType == TYPE_ACTION) {
                SubCategoryEntity subCategory = getMaterialSelector().getSelectedSubCategory();
                long subCategoryId = subCategory != null
                        ? subCategory.getSubCategoryId() : 2007605L;
                getCategoryActions().onHeaderClick(subCategoryId,
                        Category.CAMERA_ADVANCED_FILTER_M,
                        Category.CAMERA_ADVANCED_FILTER_T,
                        Category.CAMERA_ADVANCED_FILTER_V,
                        Category.CAMERA_ADVANCED_FILTER_S);
            }
        }

        /**
         * After the online sort, the three fixed subcategories that exist are moved to the front
         * in the order filterByIds returns them.
         */
        @Override
        public void sortByOnlineSort() {
            super.sortByOnlineSort();
            List mSubCategories = getSubCategories();
            // Matches the original-image subcategory and the two fixed ones.
            List<SubCategoryEntity> retainSubCategories = SubCategoryAdapter.filterByIds(mSubCategories, new long[]{
                    2007601L, 2007605L, 2007629L
            });
            if (retainSubCategories != null && !retainSubCategories.isEmpty()) {
                // 固定的子分类放在最前面
                mSubCategories.removeAll(retainSubCategories);
                mSubCategories.addAll(0, retainSubCategories);
            }
        }

        /**
         * Tab rows get name, id tag and selected indicator; every row then gets colors for the
         * current thumbnail mode.
         */
        @Override
        public void onBindViewHolder(CategoryViewHolder viewHolder, int position) {
            super.onBindViewHolder(viewHolder, position);
            viewHolder.itemView.setTag(position);
            // The selected state comes from the base binding above, so it must run first.
            boolean selected = viewHolder.itemView.isSelected();

            if (viewHolder.getItemViewType() == TYPE_CATEGORY) {
                SubCategoryEntity subCategory = (SubCategoryAdvancedCameraFilter) getItems().get(position);
                viewHolder.itemView.setTag(R.id.tag_material_show_materialid, subCategory.getSubCategoryId());
                viewHolder.nameText.setText(subCategory.getName());
                viewHolder.nameText.setSelected(selected);

                if (viewHolder.selectedIndicator != null) {
                    viewHolder.selectedIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }
            }
            // Light panels (square mode) use dark text and the dark manage icon; otherwise white
            // text and the light icon; selected text is always the accent color.
            if (useSquareThumbs) {
                viewHolder.nameText.setTextColor(getResources().
                        getColor(selected ? R.color.c_ff3960 : R.color.c_2c2e30));
                if (viewHolder.manageIcon != null) {
                    viewHolder.manageIcon.setImageResource(R.drawable.uxkit_icon_manage_dark);
                }
            } else {
                viewHolder.nameText.setTextColor(getResources().
                        getColor(selected ? R.color.c_ff3960 : android.R.color.white));
                if (viewHolder.manageIcon != null) {
                    viewHolder.manageIcon.setImageResource(R.drawable.uxkit_icon_manage_light);
                }
            }

        }

        /**
         * The manage row and tab rows use different layouts and fill different holder fields.
         */
        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                     int viewType) {
            View view;
            if (viewType == TYPE_ACTION) {
                view = View.inflate(parent.getContext(), R.layout.meitu_material__filter_manage, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.meitu_material__filter_categoy_item, null);
            }

            CategoryViewHolder viewHolder = new CategoryViewHolder(view, clickListener);
            if (viewType == TYPE_CATEGORY) {
                viewHolder.nameText = (TextView) view.findViewById(R.id.filter_category_name);
                viewHolder.selectedIndicator = view.findViewById(R.id.selected_indicator);
            } else if (viewType == TYPE_ACTION) {
                viewHolder.manageIcon = (ImageView) view.findViewById(R.id.manage_icon);
                viewHolder.nameText = (TextView) view.findViewById(R.id.manage_label);
            }
            return viewHolder;
        }

        /**
         * One more than the subcategories, for the manage row.
         */
        @Override
        public int getItemCount() {
            return super.getItemCount() + 1;
        }

        /**
         * The last row is always the manage row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == getItemCount() - 1)
                return TYPE_ACTION;
            else
                return TYPE_CATEGORY;
        }
    }

    /**
     * Holds either a tab's name and indicator or the manage row's icon and label.
     */
    private static class CategoryViewHolder extends SelectableViewHolder {

        @NonNull
        public TextView nameText;
        @Nullable
        public View selectedIndicator;
        public ImageView manageIcon;

        public CategoryViewHolder(View view, View.OnClickListener mTouchListener) {
            super(view, mTouchListener);
        }
    }

    /**
     * Holds the preview, name and download icon of a package row.
     */
    private static class FacadeViewHolder extends SelectableViewHolder {

        ImageView picView;
        TextView nameText;
        ImageView downloadIcon;

        public FacadeViewHolder(View view, View.OnClickListener mTouchListener) {
            super(view, mTouchListener);
        }
    }

    /**
     * Listener installed on the shared seek bar; it acts only on user drags while the bar is
     * tagged for this fragment.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The bar is shared with other selectors, so its tag tells which one currently owns
            // it.
            String fragmentTag = (String) seekBar.getTag();
            if (fromUser && fragmentTag.equals("FragmentAdvancedFilterSelector")) {
                //滑动中更新滤镜强度
                CameraSticker currentSticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                if (currentSticker != null) {
                    setFilterAlphaByUser(currentSticker, progress);
                }
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
                tipText.setText(String.valueOf(progress));
                // Stores the progress under the key held by FilterSelectorFragment, the same map
                // syncSeekBarWithSticker reads.
                FilterSelectorFragment.filterAlphaMap.put(FilterSelectorFragment.currentStickerKey, progress);
            }
        }

        // Shows the value popup as soon as a drag starts.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
            tipText.setText(String.valueOf(seekBar.getProgress()));
        }

        // Dismisses the value popup when the drag ends.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tipPopup.dismiss();
        }
    };

    /**
     * Re-installs this fragment's listener on the shared bar; nothing happens when the bar is
     * missing.
     */
    public void bindSeekBarListener() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekListener);
        }
    }

    /**
     * A swipe selects the neighbor material; when that succeeds the switch is reported, shown in
     * the sub-filter selector and applied.
     */
    @Override
    public void onSwipe(boolean toRight) {
        // The direction flag is passed straight to the selector.
        boolean selected = getMaterialSelector().selectAdjacentMaterial(toRight);
        CameraSticker currentSticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
        if (currentSticker != null && selected) {
            if (cameraActivity != null) {
                String materialId;
                if (currentSticker.getSubStickerThumbnail().size() > 0) {
                    materialId = currentSticker.getMaterialId() != 2007601000L
                            ? String.valueOf(currentSticker.getMaterialId() + "." + (currentSticker.getInnerARIndex() + 1))
                            : "原图";
                    EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                } else {
                    materialId = currentSticker.getMaterialId() != 2007601000L
                            ? String.valueOf(currentSticker.getMaterialId())
                            : "原图";
                    EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                }
            }
            if (cameraActivity != null) {
                cameraActivity.updateSubFilterSelector(currentSticker);
                // The bar's value is copied into the sticker only while the camera activity is
                // set.
                currentSticker.setFilterAlpha(seekBar.getProgress());
            }

            Logger2.logInfo("FragmentAdvancedFilterSelector", "onFlingPreview #applyMaterial");
            shouldInterceptMaterial(currentSticker);
        }
    }

    /**
     * Fades the bar out over 150 ms and then hides it, or makes it visible first and fades it in,
     * depending on its current visibility.
     */
    private void animateSeekBar() {
        if (seekBar.getVisibility() == View.VISIBLE) {
            seekBar.animate().alpha(0.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            seekBar.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            seekBar.animate().alpha(1.0f)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            seekBar.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategories) {
        super.onSubCategoriesPrepared(subCategories);
    }

    /**
     * Single-subcategory adapter; unlike instantiateMaterialAdapter it attaches no download-status
     * filter.
     */
    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int startPos) {
        return new FilterAdapter(subCategory, startPos);
    }

    /**
     * Tab adapter with the trailing manage row.
     */
    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int selection) {
        return new CategoryAdapter(subCategories, selection);
    }

    /**
     * Keeps the base apply behavior and additionally reports the material as applied from the
     * camera filter bar.
     */
    @NonNull
    @Override
    public BaseMaterialFragment.MaterialActionListener createMaterialActions() {
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity material) {
                super.onMaterialApply(material);
                EventReporter.onEvent("sourcedownloadentrance",
                        "相机滤镜选择栏", "" + material.getMaterialId());

            }
        };
    }

    /**
     * When the camera filter setting changes, the stored material is looked up by dataAddress,
     * synced to the bar and sub-filter selector, applied without animation or report, and its
     * alpha pushed to the engine.
     */
    @Override
    public void onOptionChanged(PrefOption option) {
        if (option == CameraSettings.meihuaFilter) {
            AddressableMaterial material = (AddressableMaterial) option.getLoadedValue();
            if (material != null) {
                // A material absent from the selector leaves everything unchanged.
                CameraSticker sticker = (CameraSticker) getMaterialSelector().getMaterialById(material.dataAddress);
                if (sticker != null) {
                    updateSeekBarAsync(sticker);
                    if (cameraActivity != null) {
                        cameraActivity.updateSubFilterSelector(sticker);
                        Logger2.logInfo("newFilter", "" + sticker.getInnerARIndex());
                    }
                    // addLog false keeps the settings-driven apply out of the click reports.
                    applyMaterial(sticker, false, false);
                    Logger2.logInfo("FragmentAdvancedFilterSelector", "onOptionChanged #applyMaterial");
                    // The alpha of the camera filter at the sticker's inner index is sent so the
                    // engine matches the stored intensity.
                    applyFilterAlpha(sticker.getCameraFilter(sticker.getInnerARIndex(), false));
                }
            }
        }
    }

    /**
     * Walks every category of the current submodule and, in the matching subcategory, removes each
     * source material with the given id.
     */
    @Override
    public void removeSourceMaterial(long sourceMaterialId, long sourceSubCategoryId) {
        SubModuleEntity currentModuleDb = getMaterialDataManager().getSubModuleEntity();
        if (currentModuleDb != null) {
            List<CategoryEntity> categories = currentModuleDb.getCategories();
            // The match is on subcategory id only, so every category holding that subcategory is
            // edited.
            for (CategoryEntity categoryEntity : categories) {
                List<SubCategoryEntity> cams = categoryEntity.getAllCategoryMaterials();
                for (SubCategoryEntity cam : cams) {
                    if (cam.getSubCategoryId() == sourceSubCategoryId) {
                        List<MaterialEntity> materials = cam.getSourceMaterials();
                        if (materials != null) {
                            Iterator<MaterialEntity> iterator = materials.iterator();
                            while (iterator.hasNext()) {
                                MaterialEntity sm = iterator.next();
                                if (sm.getMaterialId() == sourceMaterialId) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Material customer for downloads and auto-apply: syncs the bar, updates the sub-filter
     * selector and applies through shouldInterceptMaterial.
     */
    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                // The bar follows the selector's current material, not necessarily the entity
                // passed in.
                if (materialEntity != null) {
                    CameraSticker sticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                    updateSeekBarAsync(sticker);
                }
                if (cameraActivity != null) {
                    // Consumes the flag set by redirectMaterial, so only the first apply after a
                    // redirect advances the inner index.
                    if (autoApplyPending) {
                        ((CameraSticker) materialEntity).updateInnerARIndex(true);
                        autoApplyPending = false;
                    }
                    cameraActivity.updateSubFilterSelector((CameraSticker) materialEntity);
                }
                PugLog.recordLevel1("FragmentAdvancedFilterSelector", "IMaterialCustomer #applyMaterial");
                // Both this path and clicks apply through shouldInterceptMaterial.
                return shouldInterceptMaterial(materialEntity);
            }

            // Reports the switch after an automatic apply, using the same label rules as clicks.
            @Override
            public void onMaterialApplied(MaterialEntity materialEntity) {
                PugLog.recordLevel1("FragmentAdvancedFilterSelector", "onAutoApplyMaterialWhenDownloaded");
                if (materialEntity instanceof CameraSticker) {
                    CameraSticker sticker = (CameraSticker) materialEntity;
                    String materialId;
                    if (sticker.getSubStickerThumbnail().size() > 0) {
                        materialId = sticker.getMaterialId() != 2007601000L
                                ? String.valueOf(sticker.getMaterialId() + "." + (sticker.getInnerARIndex() + 1))
                                : "原图";
                        EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                    } else {
                        materialId = sticker.getMaterialId() != 2007601000L
                                ? String.valueOf(sticker.getMaterialId())
                                : "原图";
                        EventReporter.onEvent("camera_filterswitchclicbef", "滤镜", materialId);
                    }

                }
            }
        };
    }

    /**
     * The header click opens the filter manager over the camera with the prepared category list.
     */
    @NonNull
    @Override
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {
            @Override
            public boolean onHeaderClick(long selectedSubCategoryId, Category... categories) {
                // A null list from the data manager ends the action with false.
                ArrayList<SortCategory> filterCategories = getMaterialDataManager().getSortCategories(categories);
                if (filterCategories == null) {
                    return false;
                }

                // Fixed categories go first and unsupported items are removed before the list is
                // handed to the manager.
                reorderCategories(filterCategories);

                Activity context = getActivity();
                if (context != null) {
                    // Uses the parent's fragment manager when there is a parent, so the manager is
                    // placed in the parent's container.
                    FragmentManager fm = (getParentFragment() != null ? getParentFragment() : AdvancedFilterFragment.this).getFragmentManager();
                    if (fm != null) {
                        EventReporter.onEvent("camera_effectmanage");
                        FilterManagerFragment managerFragment = FilterManagerFragment.newInstance(
                                SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId(), filterCategories, selectedSubCategoryId, false);
                        // Added with quick fades on the back stack; commitAllowingStateLoss lets
                        // the commit go through even after state was saved.
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick,
                                        R.anim.fade_in_quick, R.anim.fade_out_quick)
                                .add(R.id.fl_filter_help, managerFragment)
                                .addToBackStack(null)
                                .show(managerFragment)
                                .commitAllowingStateLoss();
                    }
                    // Returns true whenever an activity exists, even if no fragment manager was
                    // found.
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Hides the camera effect fragment first, then runs the redirect in this fragment.
     */
    @Override
    public boolean canHandleMaterials(long toSubCategoryId, long[] materialIds) {
        if (cameraActivity != null) {
            cameraActivity.setFragmentShown("FragmentCameraEffect", false);
        }
        return redirectMaterial(toSubCategoryId, materialIds);
    }

    /**
     * A changed package is marked as downloading (status 1), disabled and its list refreshed
     * without a finished item.
     */
    @Override
    public void onMaterialCollectionChanged(@NonNull MaterialCollectionFacade facade) {
        facade.setDownloadStatus(1);
        facade.setEnabled(false);
        refreshAfterDownload(facade, null);
    }

    /**
     * Arguments are read before super.onCreate, then drawables, the filter setting observer and
     * the scroll listener tab are set up.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            tempEffectMode = args.getInt("key_temp_effect_mode");
            fromPreviewPage = args.getBoolean("key_from_preview_page");
            // Overwrites the shared static case id; a random UUID is used when the argument is
            // missing.
            materialStoreCaseId = args.getString("string_arg_key_material_store_case_id", UUID.randomUUID().toString());
        }
        super.onCreate(savedInstanceState);
        defaultThumb = getResources().getDrawable(R.drawable.meitu_filters__filter_thumb_default);
        initThumbDrawables();
        // Registers the camera filter setting so onOptionChanged hears its changes.
        addOption(CameraSettings.meihuaFilter);
        scrollListener.setCurrentTab(Category.FILTER.getCategoryId());
    }

    /**
     * Builds the horizontal material list and tab list and their scroll handling; initViews runs
     * last because it needs the inflated view.
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meitu_material__fragment_universal_filter_selector, container, false);
        view.setClickable(true);
        RecyclerView materialRecycler = (RecyclerView) view.findViewById(R.id.filter_recyclerview);
        panelAnimator.materialRecycler = materialRecycler;
        // A cache of one item keeps few bound rows outside the screen.
        materialRecycler.setItemViewCacheSize(1);
        // Change animations are off so notifyItemChanged rebinds a row in place without a
        // cross-fade.
        if (materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Only the last item gets an 18 dp right margin.
        materialRecycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                // 最后一项右侧留出间距
                if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) {
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F, getResources().getDisplayMetrics());
                }
            }
        });
        layoutManager = new MTLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        // Custom scroll speed for programmatic scrolling in the list.
        layoutManager.setScrollSpeed(500.0F);
        materialRecycler.setLayoutManager(layoutManager);
        // Image loads pause during fling settling and resume when idle or dragged; nothing is done
        // once the activity is gone.
        materialRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (getActivitySafe() == null) {
                    return;
                }
                // 惯性滑动时暂停图片加载
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Glide.with(getContext()).pauseRequests();
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Glide.with(getContext()).resumeRequests();
                }
            }
        });
        // The base scroll listener is added after the Glide one.
        materialRecycler.addOnScrollListener(scrollListener);
        RecyclerView categoryRecycler = (RecyclerView) view.findViewById(R.id.filter_category_list_view);
        categoryListContainer = (RelativeLayout) view.findViewById(R.id.filter_category_list_rl);
        panelAnimator.categoryRecycler = categoryRecycler;
        categoryRecycler.setItemViewCacheSize(1);
        if (categoryRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) categoryRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        LinearLayoutManager categoryLayoutManager = new MTLinearLayoutManager(getActivity());
        categoryLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Clears the new flags of all four advanced-filter categories on a background thread, but
        // only when getMaterialSelector().isMaterialsLoaded() holds.
        clearAdvancedCategories();
        super.onDestroy();
    }

    /**
     * Sends the collected show events before the fragment detaches.
     */
    @Override
    public void onDetach() {
        reportShownFilters();
        super.onDetach();
    }

    /**
     * Account events arrive on the main thread; event types 0 and 4 resume the pending download,
     * any other type drops it.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null) {
            return;
        }
        // 登录后继续之前挂起的下载
        if (event.getType() == 0 || event.getType() == 4) {
            // A facade download uses currentFacade from the last popup; a single download uses
            // pendingEntity from isClickEnabled.
            if (pendingAction == ACTION_FACADE) {
                downloadFacade(currentFacade);
            } else if (pendingAction == ACTION_SINGLE) {
                downloadMaterial(pendingEntity);
            }
        }
        // The pending action is cleared after every non-null account event, whether or not a
        // download started.
        pendingAction = ACTION_NONE;
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Links to the camera activity when it hosts the fragment, registers for camera state, then
     * starts loading materials.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAdded()) {
            Context context = getContext();
            if (context instanceof ActivityCamera) {
                cameraActivity = (ActivityCamera) context;
                // The package detail stub lives in the activity layout, not in this fragment's
                // view.
                filterDetailStub = cameraActivity.findViewById(R.id.filter_package_intro_stub);
                CameraFragment cameraFragment = cameraActivity.getCameraFragment();
                if (cameraFragment != null) {
                    cameraFragment.getCameraStateObservable().register(this);
                }
            }
        }
        // Loading starts even when the host is not an ActivityCamera.
        loadMaterials();
    }

    /**
     * Applies the new order in memory first, then saves it on a background thread.
     */
    @Override
    public void onSortCategoriesUpdated(ArrayList<SortCategory> mTabCategories) {
        getMaterialDataManager().updateSortLists(mTabCategories);

        BackgroundExecutor.execute(() -> saveCategoryOrder(mTabCategories));
    }

    /**
     * Static so the background task holds no reference to the fragment.
     */
    private static void saveCategoryOrder(ArrayList<SortCategory> categories) {
        MaterialDataControl.saveSortedMaterialStatus(categories);
    }
}
