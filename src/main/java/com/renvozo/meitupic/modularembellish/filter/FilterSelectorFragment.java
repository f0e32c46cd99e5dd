/*
 * Runs the picker for the advanced camera filters. It shows a horizontal list of filter stickers
 * grouped by subcategory, with package tiles in between, and a subcategory tab strip that ends in
 * a manage button. Category data from the base class is pruned of unsupported or out-of-scope
 * items before FilterMaterialAdapter and FilterCategoryAdapter bind it. A tap goes through
 * isClickEnabled and onItemSelected to applyMaterial, which hands the sticker to the callbacks and
 * host activity and stores it in CameraSettings.meihuaFilterPref; changes to that preference come
 * back through onOptionChanged. A locked package opens an intro overlay, and pendingLoginAction
 * records what to resume once login finishes in onEventMainThread.
 */
package com.renvozo.meitupic.modularembellish.filter;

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
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.renvozo.common.ConfigFlags;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.snackbar.Snackbar;
import com.renvozo.library.uxkit.snackbar.enums.SnackbarType;
import com.renvozo.library.uxkit.util.codingUtil.CharUtils;
import com.renvozo.meitupic.modularembellish.CenterLayoutManager;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SortCategory;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.TouchItem;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryAdvancedCameraFilter;
import com.renvozo.meitupic.meltenor.core.utils.ARFeatureSwitch;
import com.renvozo.meitupic.meltenor.selector.FilterManagerFragment;
import com.renvozo.meitupic.meltenor.selector.MaterialCollectionFacade;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.DownloadStatusFilter;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.filter.widget.GlorifyFlingView;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.pug.core.PugLog;
import account.eventbus.AccountSdkFacade;
import com.renvozo.util.LanguageUtils;

import app.async.BackgroundExecutor;
import app.bridge.MelteNorLauncher;
import app.camera.settings.CameraSettings;
import display.DensityUtils;
import org.greenrobot.eventbus.Subscribe;
import app.font.TypefaceLoader;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.dialog.UpdateVersionDialogManager;
import bm.MaterialClickListener;
import app.material.observer.PrefOption;
import utils.NetworkUtils;
import app.selector.data.SelectableViewHolder;
import frame.GlideRequestsFactory;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;

public class FilterSelectorFragment extends BaseMaterialFragment implements
        FilterManagerFragment.FilterManagerCallback, GlorifyFlingView.FlingGestureListener
        , PrefOption.OptionListener {
    private static final String DEBUG_TAG = "FragmentBeautyFilterSelector";
    /**
     * Static, so one flag is shared by every instance in the process: once showNewFilterTipOnce or
     * checkShowMoreTip clears it, the new-filter snackbar is not offered again while the process
     * lives.
     */
    private static boolean shouldShowNewFilterTip = true;
    /**
     * Holds the ViewStub looked up in the host activity by onViewCreated, only when the host is an
     * ActivityFilter; showPackageIntro swaps it for the inflated layout on first use. While it is
     * null the intro never appears and both visibility checks return false.
     */
    private View packageIntroView;

    /**
     * Placeholder for thumbnails bound through onTouchItemBound, loaded in onCreate.
     */
    private Drawable defaultThumb;
    /**
     * squareThumb is the placeholder for sticker tiles and wideThumb the placeholder and error
     * image for package previews; both are set by loadThumbnails from onCreate.
     */
    private Drawable squareThumb;
    private Drawable wideThumb;
    /**
     * A value of -1 means unset: onCategoryDataChanged only pushes beautyIntensity or filterAlpha
     * into the filter subcategories when they are 0 or more.
     */
    private int beautyIntensity = -1;
    private int filterAlpha = -1;
    /**
     * When true, onCategoryDataChanged sets beauty intensity 0 on every advanced filter
     * subcategory and ignores beautyIntensity.
     */
    private boolean useSuggestion = false;
    /**
     * One-shot flag: applyMaterialSelection raises it, and the next applyMaterial from the
     * customer built in instantiateMaterialCustomer refreshes the sticker's inner AR index and
     * lowers it.
     */
    private boolean needsInnerArIndexUpdate;
    /**
     * Last count passed to onNewCountChanged; onDataLoaded offers the new-filter snackbar only
     * when it is above zero.
     */
    private int newMaterialCount = 0;

    private View.OnClickListener moreClickListener = this::onMoreClick;
    private View moreView;
    private RelativeLayout categoryListContainer;
    private ImageView newIndicatorView;
    /**
     * Given through setMaterialCallback; applyMaterial sends each applied sticker for preview, and
     * isClickEnabled refuses taps while it reports processing.
     */
    private FilterPreviewController materialCallback;
    /**
     * Given through setFilterCallback; it receives each applied sticker through bindSticker, and
     * its toggleParams runs when a ready sticker is tapped again.
     */
    private FilterParamController filterCallback;
    /**
     * The host activity, kept only when it implements ActivityFilter (set in onViewCreated); every
     * use checks it for null, so without it stickers still apply but the host hears nothing.
     */
    private ActivityFilter activityFilter;
    /**
     * Bound to the FILTER category in onCreate, attached as a scroll listener in onCreateView, and
     * given the item list from onCategoryDataChanged once the panel has loaded.
     */
    private final MaterialExposureReporter exposureReporter = new MaterialExposureReporter();
    private FilterNameListener codeNameListener;
    /**
     * Package intro UI
     */
    private ImageView errorLogoView;
    private ImageView previewView;
    private ImageView previewShaderView;
    private View interactAreaBg;
    private TextView downloadButton;
    private ImageView downloadLockView;
    private TextView packageNameView;
    private TextView packageTypeView;
    /**
     * The package shown in the intro overlay. bindPackageIntro sets it; the download button, the
     * detail link and a login resume with pendingLoginAction 0 all read it.
     */
    private MaterialCollectionFacade currentFacade;
    /**
     * The sticker last resolved by isClickEnabled; onEventMainThread downloads it after login when
     * pendingLoginAction is 1.
     */
    private MaterialEntity pendingMaterial;
    /**
     * Horizontal layout manager of the material list, created in onCreateView; while it is null,
     * scrollToSelected does nothing and onDataLoaded shows no tips.
     */
    private CenterLayoutManager centerLayoutManager;
    /**
     * Background of the more button, running from one colour at the bottom to the other at the
     * top.
     */
    GradientDrawable moreBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new
            int[]{Color.parseColor("#FF8066"), Color.parseColor("#FF66AD")});
    /**
     * Maps keys 1 to 6 to pairs of long ids, filled once by initCategoryPairs in onCreate.
     */
    private SparseArray<Pair<Long, Long>> categoryIdPairs = new SparseArray<>();

    /**
     * Caches the preview shader gradient of bindPackageIntro by subcategory id, so reopening the
     * intro for the same package reuses the drawable.
     */
    private LongSparseArray<GradientDrawable> gradientCache = new LongSparseArray<>();
    /**
     * One drawable shared by the text backing of every sticker tile, shading from the darker
     * colour at the bottom to clear at the top.
     */
    GradientDrawable labelShadowGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new
            int[]{Color.parseColor("#1e000000"), Color.parseColor("#00000000")});

    /**
     * 点击弹窗后的逻辑：-1不做处理，0申请下载facade，1申请使用
     */
    private int pendingLoginAction = -1;
    /**
     * Condensed font used for Latin labels; labels that start with a Chinese character switch to a
     * default typeface wherever the code checks.
     */
    Typeface dinTypeface = TypefaceLoader.getTypefaceOrDefault("invite_font/DINCondensedBold.ttf");

    /**
     * Reorders and prunes the list in place before FilterManagerFragment gets it: the two fixed
     * categories go to the front, then items the device cannot show are removed and any category
     * left empty is dropped.
     */
    private void sortCategoriesAndFilter(List<SortCategory> sortCategoryList) {

        // Move the two fixed categories to the front
        SortCategory recommandCategory = null;
        SortCategory timeCategory = null;
        Iterator<SortCategory> it = sortCategoryList.iterator();
        while (it.hasNext()) {
            SortCategory sortCategory = it.next();
            if (sortCategory == null) {
                continue;
            }
            // Both ids are checked on the same element, and the iterator removal allows the list
            // to shrink during the pass.
            if (sortCategory.id == 2007605L) {
                it.remove();
                recommandCategory = sortCategory;
            }
            if (sortCategory.id == 2007629L) {
                it.remove();
                timeCategory = sortCategory;
            }
        }

        if (recommandCategory != null) {
            sortCategoryList.add(0, recommandCategory);
        }

        // Example: [A, 2007629, B, 2007605] becomes [A, B] after the pass, then [2007605, A, B],
        // then [2007605, 2007629, A, B].
        if (timeCategory != null) {
            sortCategoryList.add(1, timeCategory);
        }

        for (int i = 0; i < sortCategoryList.size(); i++) {
            SortCategory sortCategory = sortCategoryList.get(i);
            // A null entry stops the whole second pass, so categories after it are neither pruned
            // nor checked for emptiness.
            if (sortCategory == null) {
                break;
            }
            PugLog.d(DEBUG_TAG, "========分类:" + sortCategory.text + "===========");
            List items = sortCategory.items;
            for (int j = 0; j < items.size(); j++) {
                TouchItem touchItem = (TouchItem) items.get(j);
                if (touchItem != null) {
                    PugLog.d(DEBUG_TAG, "遍历touchItem id：" + touchItem.id + "name:" + touchItem.text + " ischeck:" + touchItem.isChecked);
                    boolean unSupport = false;
                    // Items in these two id ranges are kept only when ARFeatureSwitch reports
                    // support; filterUnsupportedMaterials applies the same ranges to materials.
                    if ((touchItem.id >= 20105078002L && touchItem.id <= 20105078004L) || (touchItem.id >= 20106041764L && touchItem.id <= 20106041768L)) {
                        unSupport = !ARFeatureSwitch.isSupported();
                    }
                    // Only support scopes 0 and 1 are kept. After a removal j steps back so the
                    // element that moved into slot j is checked next; with [x, y] where x is
                    // dropped, y is then read at index 0.
                    if ((touchItem.supportScope != 0 && touchItem.supportScope != 1) || unSupport) {
                        PugLog.info(DEBUG_TAG, "移除的touchItem id：" + touchItem.id + "  name:" + touchItem.text + "  ischeck:" + touchItem.isChecked);
                        items.remove(touchItem);
                        j--;
                    }
                }
            }
            // Removing the emptied category and stepping i back keeps the loop on the element that
            // slid into position i.
            if (items.size() == 0) {
                sortCategoryList.remove(sortCategory);
                i--;
            }
        }
    }

    /**
     * Builds the fragment with its arguments for the base class: the advanced camera filter
     * submodule, auto-apply, single-list layouts, sorting subcategories across categories, and the
     * four advanced filter categories as the involved set.
     */
    public static FilterSelectorFragment newInstance() {
        FilterSelectorFragment selectorFragment = new FilterSelectorFragment();
        Bundle args = new Bundle();
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        args.putBoolean("boolean_arg_key_auto_apply", true);
        args.putBoolean("arg_key_animate_materials_prepared", false);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("arg_key_subcategory_materials_use_single_list", true);
        args.putBoolean("arg_key_category_materials_use_single_list", true);
        args.putBoolean("arg_key_sort_subcategories_across_categories", true);
        // Appends a random UUID so each new fragment gets its own material store case id, even
        // when several exist at once.
        args.putString("string_arg_key_material_store_case_id", "case_id__advanced_camera_filter" + "@" + UUID.randomUUID().toString());
        ArrayList<Integer> categoriesInvolved = new ArrayList<>();
        // Category ids are narrowed to int to fit the Integer list the argument key takes.
        categoriesInvolved.add((int) Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        categoriesInvolved.add((int) Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        categoriesInvolved.add((int) Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        categoriesInvolved.add((int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());

        args.putIntegerArrayList("arg_key_categories_involved", categoriesInvolved);
        selectorFragment.setArguments(args);
        return selectorFragment;
    }

    /**
     * 初始化分组id
     */
    private void initCategoryPairs() {
        // Each key maps to a pair of long ids; several keys share a first id and differ in the
        // second.
        categoryIdPairs.put(5, new Pair<>(2007629L, 20076291633L));
        categoryIdPairs.put(1, new Pair<>(2007605L, 20076051068L));
        categoryIdPairs.put(3, new Pair<>(2008607L, 2008607569L));
        categoryIdPairs.put(4, new Pair<>(2008607L, 2008607977L));
        categoryIdPairs.put(2, new Pair<>(2008607L, 2008607302L));
        categoryIdPairs.put(6, new Pair<>(2007605L, 20076291628L));
    }

    private void loadThumbnails() {
        // Uses the application context, so the drawables do not depend on the fragment being
        // attached.
        squareThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_square_thumb);
        wideThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_wide_thumb);
    }

    /**
     * 更多按钮相关UI
     */
    private void setupMoreButton(View rootView) {
        // Gives the more button its gradient and click handler, and sizes its label by language
        // and script.
        moreView = rootView.findViewById(R.id.rl_more);
        moreView.setBackground(moreBackground);
        moreView.setOnClickListener(moreClickListener);
        TextView moreLabel = moreView.findViewById(R.id.more_label);
        newIndicatorView = moreView.findViewById(R.id.iv_new);
        CharSequence labelText = moreLabel.getText();
        boolean isChineseText = !TextUtils.isEmpty(labelText) && CharUtils.isChinese(labelText.charAt(0));
        int fontSize = 14;
        // Example: language index 11 gives 8dp whatever the script; otherwise a label starting
        // with a Chinese character gets 12dp and the default typeface, and any other label gets
        // 14dp in the condensed font.
        switch (LanguageUtils.getDefaultLanguageIndex()) {
            case 11:
                fontSize = 8;
                break;
            default:
                fontSize = isChineseText ? 12 : fontSize;
                break;
        }
        moreLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        moreLabel.setTypeface(isChineseText ? Typeface.DEFAULT : dinTypeface);
    }

    /**
     * 标记单个素材为已读
     */
    private static void markMaterialRead(CameraSticker sticker) {
        MaterialDataControl.markMaterialsNotNew(sticker.getMaterialId());
    }

    /**
     * 选中素材
     */
    private void onMaterialApplied(long categoryId, long[] materialIds) {
        // Runs on the UI thread once applyMaterialDelayed has restored the material; this second
        // applyMaterialSelection can now find it, and the progress started by
        // showProgressWithDelay is then hidden.
        applyMaterialSelection(categoryId, materialIds);
        if (activityFilter != null) {
            activityFilter.showProgress(false);
        }
    }

    private void applyMaterialDelayed(long[] materialIds, long toUndoMaterialId, long categoryId) {
        // Runs on BackgroundExecutor: restores the dismissed materials and re-enables the one to
        // undo before going back to the UI thread to select it.
        MaterialDataControl.restoreDismissedMaterials(materialIds);
        getMaterialDataManager().updateSingleMaterialEnableStatus(toUndoMaterialId, true);
        runOnUiThread(() -> onMaterialApplied(categoryId, materialIds));
    }

    /**
     * 标记分类列表为已看
     */
    private static void markCategoriesRead(List categoryList) {
        // Clears the new markers of the given category ids; markMaterialsRead calls it off the UI
        // thread.
        MaterialDataControl.markMaterialsNotNewByList(categoryList);
    }

    private static void markCategoriesSeen() {
        // For each of the four advanced filter categories, clears the submodule's new flag and
        // resets the category's new count; onMoreClick runs this on a background executor.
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
     * 更多按钮的点击事件
     */
    private void onMoreClick(View view) {
        // The dot is hidden and the background reset queued before the activity check, so both
        // happen even when the fragment has no host.
        if (newIndicatorView != null) {
            newIndicatorView.setVisibility(View.GONE);
        }
        BackgroundExecutor.execute(FilterSelectorFragment::markCategoriesSeen);
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("extra_from_module", 1);
        Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(getHostActivity());
        intent.putExtras(bundle);
        // Uses the same request code as onDetailLinkClick, so both screens return through one
        // result path in the host activity.
        activity.startActivityForResult(intent, 376);
        EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "特效");
    }

    private void hideNewIndicator() {
        // Despite its name, this makes the dot visible; onNewCountChanged schedules it on the UI
        // thread through activityFilter.
        if (newIndicatorView != null) {
            newIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 如果首次曝光，就弹出 toast
     */
    private void showNewFilterTipOnce() {
        // Shows the snackbar once and clears the static flag, so later data loads in any instance
        // skip it.
        if (shouldShowNewFilterTip) {
            showNewFilterSnackbar(categoryListContainer);
            shouldShowNewFilterTip = false;
        }
    }

    /**
     * 保存分类列表
     */
    private static void saveSortedCategories(ArrayList list) {
        MaterialDataControl.saveSortedMaterialStatus(list);
    }


    private void onUnlockCancelClick(View v) {

        // The decline event is reported only when a login was pending, that is when the overlay
        // opened from a locked download or a locked sticker tap.
        if (pendingLoginAction != -1) {
            EventReporter.onEvent("camera_unlockpopupno");
        }
        packageIntroView.setVisibility(View.GONE);
        pendingLoginAction = -1;
    }

    /**
     * 材质包详情的点击事件
     */
    private void onDetailLinkClick(View v) {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // Depends on currentFacade set by bindPackageIntro, which always runs before the overlay
        // and its detail link can be shown.
        SubCategoryEntity entity = currentFacade.getSubCategoryEntity();
        Bundle bundle = new Bundle();
        bundle.putLong("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        bundle.putLong("intent_extra_sub_category_id", entity.getSubCategoryId());
        bundle.putInt("extra_from_module", 1);

        Intent intent = MelteNorLauncher.getCameraFilterDetailIntent(activity);
        if (intent != null) {
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, 376);
        }

        packageIntroView.setVisibility(View.GONE);
    }

    private void showMoreFilterTips() {
        MaterialTipsPopup moreTipsPopup = new MaterialTipsPopup(getHostActivity(), R.string.meitu_app__more_filter_tips);
        // Anchors the popup above the more button at half its width, so it centres on the button.
        moreTipsPopup.showAboveView(moreView, moreView.getWidth() / 2);
    }

    /**
     * 判断素材包是否需要登陆
     */
    private boolean needsLogin(SubCategoryEntity entity) {
        // Login is demanded only when the user is logged out, the package is flagged as needing
        // login (1), and the device is outside the GDPR region; if any one fails, the package
        // downloads directly.
        return !AccountSdkFacade.isLogin()
                && entity.getNeedLogin() == 1
                && !GdprUtils.isInGdprRegion();
    }

    /**
     * 展示素材包详情介绍页
     */
    private void showPackageIntro(@NonNull MaterialCollectionFacade proxy) {
        // On the first call the stub is inflated, the field is pointed at the inflated layout and
        // the child views and listeners are wired; later calls only rebind and make the overlay
        // visible. bindPackageIntro needs those child fields, so it must never run before the
        // inflation.
        if (packageIntroView == null) {
            return;
        }
        if (packageIntroView instanceof ViewStub) {
            packageIntroView = ((ViewStub) packageIntroView).inflate();
            packageIntroView.findViewById(R.id.close_button).setOnClickListener(this::onUnlockCancelClick);
            View downloadButtonContainer = packageIntroView.findViewById(R.id.ly_download);
            downloadLockView = packageIntroView.findViewById(R.id.download_lock);
            downloadButtonContainer.setOnClickListener(downloadClickListener);
            // 下载按钮文字对象
            downloadButton = packageIntroView.findViewById(R.id.download_button);
            previewView = packageIntroView.findViewById(R.id.preview);
            errorLogoView = packageIntroView.findViewById(R.id.iv_error_logo);
            previewShaderView = packageIntroView.findViewById(R.id.preview_shader);
            interactAreaBg = packageIntroView.findViewById(R.id.interact_area_bg);
            packageNameView = packageIntroView.findViewById(R.id.filter_package_name);
            packageTypeView = packageIntroView.findViewById(R.id.filter_package_type);

            packageIntroView.findViewById(R.id.detail_link).setOnClickListener(this::onDetailLinkClick);
            bindPackageIntro(proxy);
        } else {
            bindPackageIntro(proxy);
            packageIntroView.setVisibility(View.VISIBLE);
        }
    }

    private void checkShowMoreTip() {
        // Same readiness test as in onDataLoaded; the tip needs the recycler and both layout
        // managers in place.
        boolean isInited = panelAnimator.materialRecycler != null && panelAnimator.
                materialRecycler.getLayoutManager() != null && centerLayoutManager != null;
        if (MaterialTipsPopup.shouldShow() && isInited) {
            // Clearing the new-filter flag here keeps onDataLoaded, which calls this first, from
            // also showing the new-filter snackbar in the same pass.
            shouldShowNewFilterTip = false;
            if (moreView != null) {
                moreView.post(this::showMoreFilterTips);
            }
        }
    }

    private void showNewFilterSnackbar(ViewGroup tagView) {
        Activity activity = getHostActivity();
        if (activity != null) {
            // A 1.5 second multi-line hint anchored to the category strip; it cannot be swiped
            // away and stays open when its action is clicked.
            Snackbar filterSnackBar = Snackbar.with(activity)
                    .margin(DensityUtils.dp2px(14f), DensityUtils.dp2px(8f), 0, 0)
                    .animations(R.anim.shake_up_and_down_cycle2, R.anim.fade_out)
                    .iconLeft(R.drawable.meitu_filters__icon_tips_left)
                    .position(Snackbar.SnackbarPosition.BOTTOM_CENTER)
                    .duration(1500L)
                    .maxLines(3)
                    .swipeToDismiss(false)
                    .dismissOnActionClicked(false)
                    .type(SnackbarType.MULTI_LINE)
                    .text(R.string.meitu_filters__new_filter_prompt);
            filterSnackBar.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            filterSnackBar.show(tagView);
        }
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no current package nothing is downloaded, but the overlay is still hidden at
            // the end.
            if (currentFacade != null) {
                FragmentActivity activity = getHostActivity();
                // A missing host or no network shows a toast and returns early, leaving the
                // overlay open.
                if (activity == null || !NetworkUtils.isConnected(activity)) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    return;
                }
                SubCategoryEntity entity = currentFacade.getSubCategoryEntity();
                if (needsLogin(entity)) {
                    // An action already pending (for example 1 from a sticker tap) is kept, so a
                    // login finishing later still resumes the original request.
                    if (pendingLoginAction == -1) {
                        pendingLoginAction = 0;
                    }
                    //是否需要登陆 弹窗 点击确定的事件
                    EventReporter.onEvent("camera_unlockpopupyes");
                    AccountLoginHelper.loginWithTag(activity, 34, DEBUG_TAG, 0);
                } else {
                    downloadPackage(currentFacade);
                }
            }
            // The overlay closes right after the download or login request, before any result
            // arrives.
            packageIntroView.setVisibility(View.GONE);
        }
    };

    /**
     * 绑定详情页元素
     */
    private void bindPackageIntro(@NonNull MaterialCollectionFacade facade) {
        // Fills the overlay from the package's subcategory and records it as currentFacade for the
        // buttons.
        currentFacade = facade;
        SubCategoryEntity subCategoryEntity = facade.getSubCategoryEntity();
        packageNameView.setText(subCategoryEntity.getName());
        if (subCategoryEntity instanceof SubCategoryAdvancedCameraFilter) {
            SubCategoryAdvancedCameraFilter subCategoryAdvancedCameraFilter = (SubCategoryAdvancedCameraFilter) subCategoryEntity;
            // Types 0, 1 and 2 each get a label; any other type, or a subcategory that is not an
            // advanced camera filter, keeps whatever text the view held from an earlier package.
            if (subCategoryAdvancedCameraFilter.getType() == 0) {//推荐
                packageTypeView.setText(R.string.meitu_material_center__filter_recommand);
            } else if (subCategoryAdvancedCameraFilter.getType() == 1) {//拍摄时间
                packageTypeView.setText(R.string.meitu_material_center__filter_time);
            } else if (subCategoryAdvancedCameraFilter.getType() == 2) {//最新滤镜
                packageTypeView.setText(R.string.meitu_material_center__filter_new);
            }
        }

        int uiColor = subCategoryEntity.getTextBackgroundColor();

        Drawable placeholder = new ColorDrawable(uiColor);
        // The error logo shows while loading and is hidden only on success, so it stays on screen
        // after a failed load.
        if (errorLogoView != null) {
            errorLogoView.setVisibility(View.VISIBLE);
        }
        GlideRequestsFactory.with(this)
                .load(subCategoryEntity.getListImageUrl())
                .placeholder(placeholder)
                .error(placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (errorLogoView != null) {
                            errorLogoView.setVisibility(View.GONE);
                        }
                        // Returning false lets Glide still set the image on the view.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(previewView);

        // Example: colour 0xFFFF8066 gives a gradient from 0xFFFF8066 at the bottom to 0x00FF8066
        // at the top, the same hue fading to fully transparent.
        GradientDrawable gradientDrawable = gradientCache.get(subCategoryEntity.getSubCategoryId());
        if (gradientDrawable == null) {
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new
                    int[]{uiColor, uiColor & 0x00ffffff});
            gradientCache.put(subCategoryEntity.getSubCategoryId(), gradientDrawable);
        }

        previewShaderView.setImageDrawable(gradientDrawable);
        interactAreaBg.setBackgroundColor(uiColor);
        downloadButton.setTextColor(uiColor);
        //弹窗上的图标颜色
        downloadLockView.setColorFilter(uiColor);
        // A package that needs login shows the lock and the login label and reports the popup
        // event; otherwise the lock is hidden and the plain download label is used.
        if (needsLogin(currentFacade.getSubCategoryEntity())) {
            downloadLockView.setVisibility(View.VISIBLE);
            downloadButton.setText(R.string.meitu_material_center_filter_login);
            //弹窗是否需要登陆
            EventReporter.onEvent("camera_unlockpopup");
        } else {
            downloadLockView.setVisibility(View.GONE);
            downloadButton.setText(R.string.meitu_material_center__action_download);
        }
    }

    private void updateNewMaterialFlag(SubCategoryEntity entity) {
        // Sets the package's new-material flag when any of its materials is new; a null or empty
        // list leaves it false.
        boolean hasNew = false;
        List<MaterialEntity> materialEntities = entity.getMaterials();
        if (materialEntities != null) {
            for (int i = 0; i < materialEntities.size(); i++) {
                MaterialEntity materialEntity = materialEntities.get(i);
                if (materialEntity != null && materialEntity.isMelteNorNew()) {
                    hasNew = true;
                    break;
                }
            }
        }
        entity.setHasNewMaterial(hasNew);
    }

    private void loadPreview(@NonNull ImageView previewView, @NonNull MaterialCollectionFacade facade, boolean usePlaceholder) {
        // Both branches fall back to wideThumb on error; only the first also shows it while
        // loading.
        if (usePlaceholder) {
            GlideRequestsFactory.with(this)
                    .load(facade.getSubCategoryEntity().getPreviewUrl())
                    .placeholder(wideThumb)
                    .error(wideThumb)
                    .into(previewView);
        } else {
            GlideRequestsFactory.with(this).load(facade.getSubCategoryEntity().getPreviewUrl()).error(wideThumb).into(previewView);
        }
    }

    private void downloadMaterial(@NonNull MaterialEntity materialEntity) {
        MaterialDownloadController controller = getDownloadController();
        // With no download controller, the request is dropped without feedback.
        if (null != controller) {
            controller.checkAndDownload(getHostActivity(), materialEntity, panelAnimator.callback);
        }
    }

    private void downloadPackage(@NonNull MaterialCollectionFacade materialCollectionFacade) {
        MaterialDownloadController controller = getDownloadController();
        if (null != controller) {

            // Reports the package download entrance with the subcategory id as a string before
            // handing the download to the controller.
            EventReporter.onEvent("sourcedownloadentrance",
                    "美化推荐弹窗滤镜包下载",
                    "" + materialCollectionFacade.getSubCategoryEntity().getSubCategoryId());

            controller.checkAndDownload(getHostActivity(), materialCollectionFacade, panelAnimator.callback);
        }
    }

    /**
     * Rebuilds the adapter contents for one package and reselects it; nothing happens before the
     * material adapter exists.
     */
    private void refreshFacade(@NonNull MaterialCollectionFacade proxy, @Nullable MaterialEntity materialAnchor) {
        if (panelAnimator.materialAdapter != null) {
            SubCategoryEntity subCategoryEntity = proxy.getSubCategoryEntity();
            List<MaterialEntity> filterMaterials = subCategoryEntity.getMaterials();
            //Refresh materials
            if (materialAnchor != null && filterMaterials.contains(materialAnchor)) {
                filterMaterials.set(filterMaterials.indexOf(materialAnchor), materialAnchor);
            }
            Iterator<MaterialEntity> iterator = filterMaterials.iterator();
            while (iterator.hasNext()) {
                MaterialEntity eachMaterial = iterator.next();
                // Runs only when an anchor was given: online materials of a non-zero type that are
                // not downloaded (status other than 2) are dropped. With a null anchor, as from
                // onMaterialCollectionChanged, nothing is removed.
                if ((materialAnchor != null) &&
                        (eachMaterial.isOnline() &&
                                eachMaterial.getDownloadStatus() != 2 &&
                                eachMaterial.getMaterialType() != 0)) {
                    iterator.remove();
                }
            }

            // The package's subcategory is re-added, keys are re-sorted so the fixed subcategories
            // stay first, and the adapter refreshes before the selection is restored.
            panelAnimator.materialAdapter.addSubCategory(subCategoryEntity, false);
            panelAnimator.materialAdapter.sortKeys();
            panelAnimator.materialAdapter.refresh();

            MaterialSelectorBase selector = getSelector();
            // Restoring the selection first, and only then selecting the package's subcategory
            // with forceScrollToTop, keeps the previously chosen material marked while the list
            // moves to the package.
            selector.restoreMaterialSelection(panelAnimator.materialAdapter.getItems());

            //Material manager & adapter
            selector.selectSubCategoryById(proxy.getSubCategoryEntity().getSubCategoryId(), true);
            panelAnimator.materialAdapter.notifyDataSetChanged();
            selector.scrollFilterToSubCategoryEntity(selector.getSelectedSubCategory());
        }
    }

    private void filterUnsupportedMaterials(List<SubCategoryEntity> filterCategoryEntityList) {
        //在这里把不支持的AR物料去掉
        if (filterCategoryEntityList == null) {
            return;
        }
        for (int i = 0; i < filterCategoryEntityList.size(); i++) {
            SubCategoryEntity filterCategoryEntity = filterCategoryEntityList.get(i);
            if (filterCategoryEntity != null) {
                List<MaterialEntity> materials = filterCategoryEntity.getMaterials();
                if (materials != null) {
                    for (int j = 0; j < materials.size(); j++) {
                        MaterialEntity entity = materials.get(j);
                        boolean unSupport = false;
                        // Materials in these id ranges stay only when ARFeatureSwitch reports
                        // support.
                        if ((entity.getMaterialId() >= 20105078002L && entity.getMaterialId() <= 20105078004L) || (entity.getMaterialId() >= 20106041764L && entity.getMaterialId() <= 20106041768L)) {
                            unSupport = !ARFeatureSwitch.isSupported();
                        }
                        // After a removal j steps back so the element that slid into slot j is
                        // checked too.
                        if ((entity.getSupportScope() != 0 && entity.getSupportScope() != 1) || unSupport) {
                            materials.remove(entity);
                            j--;
                        }
                    }
                }
                // Taken together, a subcategory flagged needLogin 1 is dropped only while
                // ConfigFlags.enabled is true; otherwise such packages stay in the list and the
                // login overlay guards them.
                boolean showLoginOnlyFilterManifests = !ConfigFlags.enabled;
                if (materials == null || materials.size() == 0 || (!showLoginOnlyFilterManifests && filterCategoryEntity.getNeedLogin() == 1)) {
                    filterCategoryEntityList.remove(filterCategoryEntity);
                    i--;
                }
            }

        }
    }

    protected void markMaterialsRead() {
        // Runs from onDestroy and acts only when the selector has finished loading; the four
        // category ids are marked read on a background executor.
        if (getSelector().isMaterialsLoaded()) {
            List categoryList = new ArrayList();
            categoryList.add(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
            categoryList.add(Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
            categoryList.add(Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
            categoryList.add(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
            BackgroundExecutor.execute(() -> {
                markCategoriesRead(categoryList);
            });
        }
    }

    public int getBeautyIntensity() {
        return beautyIntensity;
    }

    /**
     * Same test as isPackageIntroVisible: true only after the stub exists and the overlay is on
     * screen.
     */
    public boolean isPackageIntroShowing() {
        return packageIntroView != null && packageIntroView.getVisibility() == View.VISIBLE;
    }

    public void hidePackageIntro() {
        // Also clears any pending login action, so a login finishing later does not start a
        // download.
        if (packageIntroView != null && packageIntroView.getVisibility() == View.VISIBLE) {
            packageIntroView.setVisibility(View.GONE);
            pendingLoginAction = -1;
        }
    }

    @Override
    @NonNull
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> subCategoryEntities, int selectedPosition) {
        // The DownloadStatusFilter decides which entries the adapter keeps.
        GroupedMaterialAdapter adapter = new FilterMaterialAdapter(subCategoryEntities, selectedPosition);
        adapter.setFilter(new DownloadStatusFilter());
        return adapter;
    }

    @Override
    public void onNewCountChanged(Category category, int count) {
        // Stores the count for onDataLoaded and, through the activity's UI thread, makes the more
        // button's dot visible.
        super.onNewCountChanged(category, count);
        PugLog.info(DEBUG_TAG, "onMaterialManagerCategoryHasNewData :" + count);
        if (activityFilter != null) {
            activityFilter.runOnUiThread(this::hideNewIndicator);
        }
        newMaterialCount = count;
    }

    public void onTouchItemBound(ImageView imageView, long subCategoryId, TouchItem webTouchItem) {
        MaterialEntity eachMaterial;
        // The thumbnail is bound only when the data manager finds a material with the touch item's
        // id; otherwise the view is left as it was.
        if ((eachMaterial = getMaterialDataManager().findMaterial(webTouchItem.id, true)) != null) {
            displayThumbnail(imageView, eachMaterial, defaultThumb);
        }
    }

    public void onDefaultSelected(boolean cancelable) {
        // Applies and forwards the default sticker only when selectDefaultMaterial reports a
        // change and a sticker is selected.
        boolean selectedDefault = getSelector().selectDefaultMaterial();
        CameraSticker selectedDefaultSticker = (CameraSticker) getSelector().getSelectedMaterial();
        if (selectedDefaultSticker != null && selectedDefault) {
            applyMaterial(selectedDefaultSticker);
            if (activityFilter != null) {
                activityFilter.updateSubFilter(selectedDefaultSticker);
            }
        }
    }

    @Override
    public void onMaterialRemoved(long categoryId, int rawPosition, int filteredPosition, @NonNull MaterialEntity material) {
        // If the removed material is the one in use, fall back to a default selection
        PrefOption<AddressableMaterial> selectedFilter = CameraSettings.meihuaFilterPref;
        // Runs before the base class removes the item. If the removed material is the saved
        // filter, the preference falls back: removing 20076051317 selects 2007601000 in
        // subcategory 2007601, and removing any other saved material selects 20076051317 in
        // subcategory 2007605.
        long currentM = selectedFilter.getLoadedValue().dataAddress;
        if (material.getMaterialId() == currentM) {
            boolean finalSelected = currentM == 20076051317L;
            AddressableMaterial addressableMaterial = new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), finalSelected ? 2007601L : 2007605L, finalSelected ? 2007601000L : 20076051317L, 0);
            selectedFilter.setValue(addressableMaterial, false);
            if (activityFilter != null) {
                activityFilter.updateSubFilter(null);
            }
        }
        super.onMaterialRemoved(categoryId, rawPosition, filteredPosition, material);
    }

    @Override
    public boolean onCategoryDataChanged(boolean first, long requestedCategory, List<SubCategoryEntity> filterCategoryEntityList) {
        // Prunes before calling the base class, so it only ever sees supported materials; new
        // flags and suggestion values are then set on the same entities.
        if (filterCategoryEntityList == null) {
            return false;
        }
        filterUnsupportedMaterials(filterCategoryEntityList);
        boolean result = super.onCategoryDataChanged(first, requestedCategory, filterCategoryEntityList);
        for (SubCategoryEntity subCategoryEntity : filterCategoryEntityList) {
            updateNewMaterialFlag(subCategoryEntity);
        }
        // Example: useSuggestion false, beautyIntensity 70 and filterAlpha -1 set intensity 70 on
        // each advanced filter subcategory and leave alpha alone; with useSuggestion true the
        // intensity becomes 0 whatever beautyIntensity holds.
        if (useSuggestion || beautyIntensity >= 0 || filterAlpha >= 0) {
            for (SubCategoryEntity subCategoryEntity : filterCategoryEntityList) {
                if (subCategoryEntity instanceof SubCategoryAdvancedCameraFilter) {
                    SubCategoryAdvancedCameraFilter touchFilter = (SubCategoryAdvancedCameraFilter) subCategoryEntity;
                    if (useSuggestion) {
                        touchFilter.setBeautyIntensityOnSuggestion(0, false, true);
                    } else {
                        if (beautyIntensity >= 0) {
                            touchFilter.setBeautyIntensityOnSuggestion(beautyIntensity, false, true);
                        }
                    }
                    if (filterAlpha >= 0) {
                        touchFilter.setFilterAlphaOnSuggestion(filterAlpha, true, true);
                    }
                }
            }
        }

        // Exposure is reported only once the panel has loaded and no category positions are
        // selected.
        if (panelAnimator.loaded && panelAnimator.selectedPositions.isEmpty() && panelAnimator.materialAdapter.getItems() != null) {
            exposureReporter.reportMaterials(Category.FILTER.getCategoryId(), panelAnimator.materialAdapter.getItems());
        }

        return result;
    }

    public void scrollToSelected() {
        // Smoothly centres the selected item; the call is skipped until the list, adapter and
        // layout manager exist.
        if (centerLayoutManager == null || panelAnimator.materialRecycler == null || panelAnimator.materialAdapter == null) {
            return;
        }
        int position = panelAnimator.materialAdapter.getSelectedPosition();
        centerLayoutManager.smoothScrollToPosition(panelAnimator.materialRecycler, null, position);
    }

    public void setFilterCallback(FilterParamController filterCallback) {
        this.filterCallback = filterCallback;
    }

    public void setMaterialCallback(FilterPreviewController materialCallback) {
        this.materialCallback = materialCallback;
    }

    public void setBeautyIntensity(int intensity) {
        this.beautyIntensity = intensity;
    }

    public void setFilterAlpha(int alpha) {
        this.filterAlpha = alpha;
    }

    public void setCodeNameListener(FilterNameListener codeNameListener) {
        this.codeNameListener = codeNameListener;
    }

    public void setUseSuggestion(boolean useSuggestion) {
        this.useSuggestion = useSuggestion;
    }

    @Override
    public void onDataLoaded(boolean result) {
        // The tips are considered only while the fragment is visible and the list is ready.
        // checkShowMoreTip runs first, and if its popup is due it clears the flag the new-filter
        // snackbar needs.
        super.onDataLoaded(result);
        boolean canScroll = panelAnimator.materialRecycler != null &&
                panelAnimator.materialRecycler.getLayoutManager() != null &&
                centerLayoutManager != null;
        if (!isHidden() && canScroll) {
            checkShowMoreTip();
            try {
                if (null != moreView) {
                    // 首次曝光，弹窗提示
                    if (newMaterialCount > 0 && shouldShowNewFilterTip) {
                        // Posting to the category container delays the snackbar until that view
                        // has been laid out.
                        categoryListContainer.post(this::showNewFilterTipOnce);
                    }
                }
            } catch (Exception e) {
                PugLog.error(DEBUG_TAG, e);
            }
        }
        // On a successful load the selector's scroll position is refreshed.
        if (result) {
            ((FilterMaterialManager) getSelector()).refreshScroll();
        }
    }

    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> filterCategoryEntityList) {
        super.onSubCategoriesPrepared(filterCategoryEntityList);
    }

    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int selectedPosition) {
        return new FilterMaterialAdapter(subCategory, selectedPosition);
    }

    @Override
    @NonNull
    public MaterialActionListener createMaterialActions() {
        // Keeps the default behaviour and reports the single-effect bar download entrance with the
        // material id.
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity entity) {
                super.onMaterialApply(entity);
                EventReporter.onEvent("sourcedownloadentrance",
                        "单个特效选择栏",
                        "" + entity.getMaterialId());
            }
        };
    }

    @Override
    public void onOptionChanged(PrefOption taoSuPreferenceOption) {
        // Only meihuaFilterPref changes are handled. The sticker is selected by subcategory and
        // material id and applied. Nothing happens when no sticker matches.
        if (taoSuPreferenceOption == CameraSettings.meihuaFilterPref) {
            AddressableMaterial addressableMaterial = (AddressableMaterial) taoSuPreferenceOption.getLoadedValue();

            if (addressableMaterial != null) {
                CameraSticker cs = (CameraSticker) getSelector().selectMaterialFromIds(addressableMaterial.indexAddress, addressableMaterial.dataAddress);
                if (cs != null) {
                    applyMaterial(cs);
                    if (activityFilter != null) {
                        activityFilter.updateSubFilter(cs);
                    }
                }
            }
        }
    }

    @Override
    @NonNull
    public CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {
            @Override
            public boolean onHeaderClick(long themeId, Category... categories) {
                // Gets the sort categories for the tapped header, prunes them, and opens
                // FilterManagerFragment in the fl_filter_help container. When nested, the parent's
                // fragment manager is used so the manager screen sits beside this fragment rather
                // than inside it.
                ArrayList<SortCategory> sortCategory = getMaterialDataManager().getSortCategories(categories);
                if (sortCategory != null) {
                    //对分类和touchItem做过滤处理
                    sortCategoriesAndFilter(sortCategory);
                    if (getHostActivity() == null) {
                        return false;
                    }
                    FragmentManager fragmentManager = getParentFragment() != null ?
                            FilterSelectorFragment.this.getParentFragment().getFragmentManager() :
                            FilterSelectorFragment.this.getFragmentManager();
                    if (fragmentManager != null) {
                        FilterManagerFragment filterManagerFragment = FilterManagerFragment.newInstance(SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId(), sortCategory, themeId, false);
                        // The transaction goes on the back stack so Back closes the manager, and
                        // commitAllowingStateLoss lets it commit even after the state has been
                        // saved.
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick, R.anim.fade_in_quick, R.anim.fade_out_quick)
                                .add(R.id.fl_filter_help, filterManagerFragment)
                                .addToBackStack(null)
                                .show(filterManagerFragment)
                                .commitAllowingStateLoss();
                        EventReporter.onEvent("mh_illmanage", "按钮点击", "特效");
                    }
                    // Returns true whenever sort categories exist, even if no fragment manager was
                    // found and nothing opened; false for no categories or no host activity.
                    return true;
                }
                return false;
            }
        };

    }

    @Override
    public boolean canHandleMaterials(long subModuleId, long[] materialIds) {
        // Goes through applyMaterialSelection, which in turn calls the base class's
        // canHandleMaterials, so this override does not call itself.
        return applyMaterialSelection(subModuleId, materialIds);
    }

    @Override
    public void onMaterialCollectionChanged(@NonNull MaterialCollectionFacade proxy) {
        // Marks the package as in progress (status 1) and disabled, then rebuilds it with no
        // anchor, so no materials are removed.
        proxy.setDownloadStatus(1);
        proxy.setEnabled(false);
        refreshFacade(proxy, null);
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                // With a host ActivityFilter, a CameraSticker is sent there first, refreshing its
                // inner AR index once if applyMaterialSelection asked for it; the fragment's
                // applyMaterial then does the real work and supplies the result.
                if (material != null) {
                    PugLog.info("beautyFilter3", "material:" + material.getCategoryId() + "," + material.getSubCategoryId() + "," + material.getMaterialId());
                    if (material instanceof CameraSticker) {
                        CameraSticker cs = (CameraSticker) material;
                        if (activityFilter != null) {
                            if (needsInnerArIndexUpdate) {
                                cs.updateInnerARIndex(true);
                                needsInnerArIndexUpdate = false;
                            }
                            activityFilter.updateSubFilter(cs);
                        }
                    }
                }
                return FilterSelectorFragment.this.applyMaterial(material);
            }

            @Override
            public void onMaterialApplied(MaterialEntity material) {
                // Auto-apply after download only logs here; the sticker is not applied again.
                PugLog.info(DEBUG_TAG, "onAutoApplyMaterialWhenDownloaded");
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Thumbnails and id pairs are prepared before the base class's onCreate runs; the fragment
        // then listens to the filter preference and binds exposure reporting to the FILTER
        // category.
        defaultThumb = getResources().getDrawable(R.drawable.meitu_filters__filter_thumb_default);
        initCategoryPairs();
        loadThumbnails();
        super.onCreate(savedInstanceState);
        // Registers the preference so its changes reach onOptionChanged.
        addOption(CameraSettings.meihuaFilterPref);
        exposureReporter.bindCategory(Category.FILTER.getCategoryId());
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container
            , @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.meitu_meihua_material__fragment_universal_filter_selector, container, false);
        rootView.setClickable(true);// 防止事件穿透
        // 滤镜列表
        RecyclerView materialRecyclerView = rootView.findViewById(R.id.filter_recyclerview);
        panelAnimator.materialRecycler = materialRecyclerView;
        // A cache of one and no change animations keep item rebinds, such as download progress
        // updates, from fading or flashing.
        materialRecyclerView.setItemViewCacheSize(1);
        if (materialRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) materialRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        materialRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only the last item gets an 18dp right inset, so the list end does not touch the
                // screen edge.
                if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
                }
            }
        });
        // Centres items when scrolling to them; scrollToSelected and the readiness checks depend
        // on this field.
        centerLayoutManager = new CenterLayoutManager(getHostActivity());
        centerLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        centerLayoutManager.setSmoothScrollSpeed(500f);
        materialRecyclerView.setLayoutManager(centerLayoutManager);

        materialRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Activity activity = getHostActivity();
                if (activity == null) {
                    return;
                }
                // Image loads pause only while the list is settling after a fling and resume when
                // it is idle or being dragged.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        GlideRequestsFactory.with(activity).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        GlideRequestsFactory.with(activity).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        GlideRequestsFactory.with(activity).pauseRequests();
                        break;
                }
            }
        });

        // Lets exposureReporter follow scrolling to see which items come into view.
        materialRecyclerView.addOnScrollListener(exposureReporter);

        // 分组列表
        RecyclerView subCategoryRecyclerView = rootView.findViewById(R.id.filter_category_list_view);
        categoryListContainer = rootView.findViewById(R.id.filter_category_list_rl);
        panelAnimator.categoryRecycler = subCategoryRecyclerView;
        subCategoryRecyclerView.setItemViewCacheSize(1);
        if (subCategoryRecyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) subCategoryRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // The subcategory tab strip scrolls horizontally; its adapter comes from
        // createSubCategoryAdapter.
        LinearLayoutManager subCategoryLayoutManager = new MTLinearLayoutManager(getHostActivity());
        subCategoryLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        subCategoryRecyclerView.setLayoutManager(subCategoryLayoutManager);

        // Turns off animated scrolling in the selector for this fragment's lists.
        getSelector().setAnimateScroll(false);
        setupMoreButton(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Marks materials read before the base class tears down, while the selector can still
        // report whether it loaded.
        markMaterialsRead();
        super.onDestroy();
    }

    /**
     * 点击弹窗的登陆回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onEventMainThread(AccountEvent accountEvent) {
        if (accountEvent == null) {
            return;
        }
        // Only account event types 0 and 4 resume the stored action: 0 downloads the package in
        // the overlay and 1 the tapped sticker. The action is cleared whatever the event, so a
        // failed or cancelled login does not carry over.
        if (accountEvent.getType() == 0 || accountEvent.getType() == 4) {
            if (pendingLoginAction == 0) {
                downloadPackage(currentFacade);
            } else if (pendingLoginAction == 1) {
                downloadMaterial(pendingMaterial);
            }
        }
        pendingLoginAction = -1;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is kept as activityFilter only when it implements ActivityFilter, and only then
        // is the package intro stub looked up in it.
        if (isAdded()) {
            Context context = getContext();
            if (context instanceof ActivityFilter) {
                activityFilter = (ActivityFilter) context;
            }
        }

        if (activityFilter != null) {
            packageIntroView = Objects.requireNonNull(getHostActivity()).findViewById(R.id.filter_package_intro_stub);
        }
        // Loading starts last, after the host and overlay references are set, since the load
        // callbacks use them.
        loadMaterials();
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Tags the selector with a label, which makes no difference to its behaviour in this file.
        return new FilterMaterialManager(this).setTag("拍前滤镜");
    }

    /**
     * Adapts the base selector to this picker: it decides when to load, picks the starting filter
     * from the image classification or the saved preference, keeps the original filter at the top,
     * and refreshes AR indexes on selection.
     */
    private class FilterMaterialManager extends MaterialSelectorBase {
        FilterMaterialManager(@NonNull BaseMaterialFragment fragment) {
            super(fragment);
        }

        @Override
        public boolean shouldLoadMaterials(long subModuleId) {
            // When the first four characters of the decimal submodule id equal the decimal S
            // category id, loading happens only with no selected positions; otherwise also when
            // the single selected position equals that category id.
            String category = String.valueOf(subModuleId);
            return category.length() > 4 && String.valueOf(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()).equals(category.substring(0, 4))
                    ? panelAnimator.selectedPositions.isEmpty() :
                    (panelAnimator.selectedPositions.isEmpty() ||
                            (panelAnimator.selectedPositions.size() == 1) && panelAnimator.selectedPositions.get(0).intValue() == (int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
        }

        @Override
        public boolean restoreMaterialSelection(@Nullable List<MaterialEntity> materials) {
            boolean restored = super.restoreMaterialSelection(materials);
            MaterialEntity selectedMaterial = getSelectedMaterial();
            // When the original filter 2007601000 is selected after a restore, the list jumps to
            // the start on the UI thread.
            if (selectedMaterial != null && selectedMaterial.getMaterialId() == 2007601000L) {
                FilterSelectorFragment.this.runOnUiThread(this::scrollToTop);
            }
            return restored;
        }

        @Override
        public void scrollFilterToSubCategoryEntity(@NonNull SubCategoryEntity subCategoryEntity) {
            super.scrollFilterToSubCategoryEntity(subCategoryEntity);
            //设置为原图
            try {
                // Scrolling to subcategory 2007601 selects and applies its first material and
                // forwards it to the host. An empty list or a non-sticker item throws inside the
                // try and is only logged.
                if (subCategoryEntity.getSubCategoryId() == 2007601L) {
                    MaterialEntity materialEntity = subCategoryEntity.getMaterials().get(0);
                    selectMaterial(materialEntity);
                    FilterSelectorFragment.this.applyMaterial(materialEntity);
                    if (activityFilter != null) {
                        activityFilter.updateSubFilter((CameraSticker) materialEntity);
                    }
                }
            } catch (Exception e) {
                PugLog.error(DEBUG_TAG, e);
            }
        }

        @Override
        public boolean selectSubCategoryById(long subCategoryId, boolean forceScrollToTop) {
            // The old subcategory is read before the base call so a real change can be detected;
            // the scroll refresh runs only when the selection changed and a scroll to top was
            // requested.
            SubCategoryEntity oldE = getSelectedSubCategory();
            boolean selectSubCategoryById = super.selectSubCategoryById(subCategoryId, forceScrollToTop);
            SubCategoryEntity entity = getSelectedSubCategory();
            if (entity != null && forceScrollToTop && !entity.equals(oldE)) {
                refreshScroll();
            }
            return selectSubCategoryById;
        }

        @Override
        public boolean selectSubCategoryByMode(int firstPosition, int secondPosition) {
            boolean materialChanged = false;
            // Example: with scrollOffset 1, firstPosition 0 and the panel collapsed, subcategory
            // 2007601 is chosen; when the panel is expanded and a subcategory is selected, that
            // one is kept. With scrollOffset 2 the id comes from secondPosition, and any other
            // offset changes nothing.
            if (panelAnimator.scrollOffset == 1) {
                long categoryId;
                if (firstPosition > 1) {
                    categoryId = getSubCategoryIdAt(firstPosition);
                } else {
                    categoryId = 2007601L;
                }
                long finalSubCategoryId;
                SubCategoryEntity selectSubCategoryEntity = getSelectedSubCategory();
                finalSubCategoryId = (selectSubCategoryEntity != null && panelAnimator.expanded)
                        ? selectSubCategoryEntity.getSubCategoryId() : categoryId;
                materialChanged = selectSubCategoryById(finalSubCategoryId, false);
            } else if (panelAnimator.scrollOffset == 2) {
                long categoryId;
                categoryId = getSubCategoryIdAt(secondPosition);
                long finalSubCategoryId;
                SubCategoryEntity selectSubCategoryEntity = getSelectedSubCategory();
                finalSubCategoryId = (selectSubCategoryEntity != null && panelAnimator.expanded)
                        ? selectSubCategoryEntity.getSubCategoryId() : categoryId;
                materialChanged = selectSubCategoryById(finalSubCategoryId, false);
            }
            return materialChanged;
        }

        @Override
        public long findSubCategoryIdFor(long categoryId) {
            // Requires a live host that is an MTImageProcessActivity, or this throws. Unless
            // USE_LAST_FILTER is set, the image classification picks a scene: 5 food, 1 people, 4
            // flower, 3 self, 2 beauty, anything else other. The scene is saved to SCENE_TYPE and
            // that scene's dataAddress returned; with the flag set, the saved filter's dataAddress
            // is returned and SCENE_TYPE is left unchanged.
            FragmentActivity activity = getHostActivity();
            Objects.requireNonNull(activity);
            MTImageProcessActivity mtImageProcessActivity = (MTImageProcessActivity) activity;
            int level = mtImageProcessActivity.getProcessProcedure().mProcessPipeline.getImageClassification();
            if (!CameraSettings.USE_LAST_FILTER.getBoolean()) {
                if (level == 5) {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_FOOD, false);
                    return CameraSettings.FOOD_FILTER.getLoadedValue().dataAddress;
                } else if (level == 1) {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_PEOPLE, false);
                    return CameraSettings.PEOPLE_FILTER.getLoadedValue().dataAddress;
                } else if (level == 4) {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_FLOWER, false);
                    return CameraSettings.FLOWER_FILTER.getLoadedValue().dataAddress;
                } else if (level == 3) {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_SELF, false);
                    return CameraSettings.SELF_FILTER.getLoadedValue().dataAddress;
                } else if (level == 2) {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_BEAUTY, false);
                    return CameraSettings.BEAUTY_FILTER.getLoadedValue().dataAddress;
                } else {
                    CameraSettings.SCENE_TYPE.setValue(CameraSettings.SCENE_OTHER, false);
                    return CameraSettings.OTHER_FILTER.getLoadedValue().dataAddress;
                }
            } else {
                return CameraSettings.meihuaFilterPref.getLoadedValue().dataAddress;
            }
        }

        @Override
        public long getDefaultSubCategoryId() {
            // Same classification mapping as findSubCategoryIdFor, but it returns indexAddress and
            // never writes SCENE_TYPE.
            FragmentActivity activity = getHostActivity();
            Objects.requireNonNull(activity);
            MTImageProcessActivity mtImageProcessActivity = (MTImageProcessActivity) activity;
            int level = mtImageProcessActivity.getProcessProcedure().mProcessPipeline.getImageClassification();
            if (!CameraSettings.USE_LAST_FILTER.getBoolean()) {
                if (level == 5) {
                    return CameraSettings.FOOD_FILTER.getLoadedValue().indexAddress;
                } else if (level == 1) {
                    return CameraSettings.PEOPLE_FILTER.getLoadedValue().indexAddress;
                } else if (level == 4) {
                    return CameraSettings.FLOWER_FILTER.getLoadedValue().indexAddress;
                } else if (level == 3) {
                    return CameraSettings.SELF_FILTER.getLoadedValue().indexAddress;
                } else if (level == 2) {
                    return CameraSettings.BEAUTY_FILTER.getLoadedValue().indexAddress;
                } else {
                    return CameraSettings.OTHER_FILTER.getLoadedValue().indexAddress;
                }
            } else {
                return CameraSettings.meihuaFilterPref.getLoadedValue().indexAddress;
            }
        }

        private void scrollToTop() {
            // Assumes the material list exists; it is reached only through
            // restoreMaterialSelection after the list has items.
            panelAnimator.materialRecycler.scrollToPosition(0);
        }

        @Override
        public boolean selectMaterialAt(int position, boolean flingChanged, boolean useFirstResultAsDefault) {

            // After a successful selection, a sticker with sub-sticker thumbnails has its inner AR
            // index refreshed.
            boolean selectMaterialAt = super.selectMaterialAt(position, flingChanged, useFirstResultAsDefault);
            MaterialEntity selectedMaterial = getSelectedMaterial();
            if (selectMaterialAt && selectedMaterial != null) {
                CameraSticker sticker = (CameraSticker) FilterSelectorFragment.this.getSelector().getSelectedMaterial();
                if (sticker != null && sticker.getSubStickerThumbnail().size() > 0) {
                    sticker.updateInnerARIndex(true);
                }
            }
            return selectMaterialAt;
        }

        @Override
        protected boolean selectSubCategoryAtPosition(int catePosition, boolean loadIfNoCache, boolean forceScrollToTop
                , boolean smoothScroll) {
            // Any selection with forceScrollToTop also refreshes the scroll state.
            boolean selectSubCategoryAtPosition = super.selectSubCategoryAtPosition(catePosition, loadIfNoCache, forceScrollToTop, smoothScroll);
            if (forceScrollToTop) {
                refreshScroll();
            }
            return selectSubCategoryAtPosition;
        }

        void refreshScroll() {
        }

        @Override
        public int getVisibleItemCount() {
            // The selector treats four items as visible at once.
            return 4;
        }
    }

    /**
     * Binds the material list. Package tiles (type 9) start a download flow, and sticker tiles
     * (type 3) show download state, selection, new markers and dividers between subcategories.
     */
    private class FilterMaterialAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {
        private View.OnClickListener downloadClickListener = this::onDownloadClick;
        private View.OnClickListener itemSelectListener = new BaseMaterialFragment.ClickListener() {
            @Override
            public void onItemSelected(View view, int position, GroupedMaterialAdapter adapter, boolean isNewSelection) {
                if (adapter == null) {
                    return;
                }
                // Only sticker view types react. A new selection applies a ready sticker, meaning
                // offline or downloaded (status 2); tapping the already selected ready sticker
                // toggles the parameter panel.
                if (adapter.getItemViewType(position) == 3 || adapter.getItemViewType(position) == 8 || adapter.getItemViewType(position) == 7) {
                    CameraSticker sticker = (CameraSticker) getSelector().getSelectedMaterial();
                    if (isNewSelection && sticker != null) {
                        if (!sticker.isOnline() || sticker.getDownloadStatus() == 2) {
                            applyMaterial(sticker);
                            if (activityFilter != null) {
                                activityFilter.updateSubFilter(sticker);
                            }
                        }
                    } else if (!isNewSelection && sticker != null && (!sticker.isOnline() || sticker.getDownloadStatus() == 2)
                            && filterCallback != null) {
                        filterCallback.toggleParams();
                    }
                }
            }

            @Override
            public boolean isClickEnabled(View view) {
                // Runs before selection. For a sticker tile it records pendingMaterial and reports
                // its usage; a sticker that is not downloaded and sits in a package that needs
                // login opens the overlay and blocks the tap.
                int position = panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (position >= 0) {
                    if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null) {
                        if (panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                            try {
                                // The index is the adapter position minus the count of leading
                                // non-material rows; a bad index or cast is printed and
                                // pendingMaterial keeps its old value.
                                pendingMaterial = (CameraSticker) panelAnimator.materialAdapter.getItems().get(position - FilterMaterialAdapter.this.getMaterialStart());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (pendingMaterial != null) {
                                handleMaterialUsage(pendingMaterial, true);
                                boolean downloaded = pendingMaterial.getDownloadStatus() == 2;
                                SubCategoryEntity entity = getSelector().getSubCategoryById(pendingMaterial.getSubCategoryId());
                                // A locked package needs login before its material can be used
                                if (!downloaded && entity != null && needsLogin(entity)) {
                                    // An earlier pending action is kept; otherwise 1 makes a login
                                    // finishing later download this sticker.
                                    if (pendingLoginAction == -1) {
                                        pendingLoginAction = 1;
                                    }
                                    MaterialCollectionFacade facade = new MaterialCollectionFacade(entity);
                                    showPackageIntro(facade);
                                    return false;
                                }
                            }
                        }
                        // Taps pass unless a preview is still processing; a detached view or an
                        // adapter with no items refuses them.
                        return materialCallback == null || !materialCallback.isProcessing();
                    }
                    PugLog.d(DEBUG_TAG, "Material adapter is null or empty");
                }
                return false;
            }
        };

        FilterMaterialAdapter(SubCategoryEntity group, int selectedId) {
            super(group, selectedId);
        }

        FilterMaterialAdapter(List<SubCategoryEntity> groupList, int selectedId) {
            super(groupList, selectedId);
        }

        /**
         * Breaks long package names onto two lines. A name starting with a Chinese character and
         * longer than three gets the break at its midpoint, so 清新日系 becomes 清新 and 日系; any other
         * name longer than eight breaks after eight characters, so Cinematic90 becomes Cinemati
         * and c90. Anything shorter is returned unchanged.
         */
        private String wrapLongName(String input) {
            try {
                if (!TextUtils.isEmpty(input) && input.length() > 3) {
                    if (CharUtils.isChinese(input.charAt(0))) {
                        return new StringBuilder(input).insert(input.length() / 2, '\n').toString();
                    } else if (input.length() > 8) {
                        return new StringBuilder(input).insert(8, '\n').toString();
                    }
                    return input;
                }
                return input;
            } catch (Exception e) {
                return input;
            }
        }

        @Override
        public int getMaterialPosition(long subCategoryId, long materialId, int defaultIfNotFound) {
            int position = super.getMaterialPosition(subCategoryId, materialId, defaultIfNotFound);
            // A negative result is turned into 0, so a missing material maps to the first
            // position.
            return position < 0 ? 0 : position;
        }

        @Override
        public boolean onMaterialChanged(@NonNull MaterialEntity material) {
            // When a material finishes downloading (status 2), the first enabled package
            // containing it is disabled and rebuilt with the material as anchor. The method always
            // returns false.
            super.onMaterialChanged(material);
            MaterialCollectionFacade proxy;
            if (material.getDownloadStatus() == 2) {
                for (int i = 0; i < facades.size(); i++) {
                    proxy = facades.valueAt(i);
                    if (proxy != null && proxy.isEnabled() && proxy.containMaterial(material)) {
                        proxy.setEnabled(false);
                        FilterSelectorFragment.this.refreshFacade(proxy, material);
                        break;
                    }
                }
            }
            return false;
        }

        @Override
        public void sortKeys() {
            super.sortKeys();
            // After the base sort, the three fixed subcategories are removed wherever the sort put
            // them and inserted at the front in the order 2007601, 2007605, 2007629. Removal goes
            // by the key's equality, so the priority values passed here only matter as far as that
            // equality uses them.
            SubCategoryKey preferredKey = new SubCategoryKey(2007601L, Integer.MAX_VALUE);
            SubCategoryKey cameraAdvanceKey = new SubCategoryKey(2007605L, 0x7FFFFFFE);
            SubCategoryKey cameraNewFilterKey = new SubCategoryKey(2007629L, 0x7FFFFFFD);
            subCategoryKeys.remove(preferredKey);
            subCategoryKeys.remove(cameraAdvanceKey);
            subCategoryKeys.remove(cameraNewFilterKey);
            subCategoryKeys.add(0, preferredKey);
            subCategoryKeys.add(1, cameraAdvanceKey);
            subCategoryKeys.add(2, cameraNewFilterKey);
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 9 builds a package tile whose click goes to onDownloadClick; every other type
            // builds a sticker tile handled by itemSelectListener.
            if (viewType == 9) {
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_material__universal_filters_facade, null);
                FacadeViewHolder facadeViewHolder = new FacadeViewHolder(itemView, downloadClickListener);
                facadeViewHolder.picIv = itemView.findViewById(R.id.pic_iv);
                facadeViewHolder.downloadIv = itemView.findViewById(R.id.download_iv);
                facadeViewHolder.nameTv = itemView.findViewById(R.id.name_tv);
                facadeViewHolder.nameTv.setTypeface(dinTypeface);
                return facadeViewHolder;
            } else {
                View itemView = View.inflate(parent.getContext(), R.layout
                        .meitu_material__recyclerview_item_universal_filter, null);
                StickerViewHolder vh = new StickerViewHolder(itemView, itemSelectListener);
                vh.selectedMask = itemView.findViewById(R.id.selected_mask);
                vh.selectedIcon = itemView.findViewById(R.id.selected_iv);
                vh.picIv = itemView.findViewById(R.id.pic_iv);
                vh.textSafeBg = itemView.findViewById(R.id.text_safe_bg);
                vh.textSafeBg.setBackground(labelShadowGradient);
                vh.nameTv = itemView.findViewById(R.id.tv_name_rightBottom);
                vh.nameTv.setTypeface(dinTypeface);
                vh.progressBar = itemView.findViewById(R.id.download_progress_view);
                vh.downloadIv = itemView.findViewById(R.id.download_iv);
                vh.randomIv = itemView.findViewById(R.id.random_iv);
                vh.newIndicator = itemView.findViewById(R.id.new_indicator);
                vh.divider = itemView.findViewById(R.id.divider);
                // Groups the download icon, progress bar and random icon so showOnly keeps at most
                // one of them visible.
                vh.progressHelper = (SiblingViewAnimator) new SiblingViewAnimator(vh.toString())
                        .wrapUi(vh.downloadIv)
                        .wrapUi(vh.progressBar)
                        .wrapUi(vh.randomIv);
                return vh;
            }
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @Override
        public int getItemViewType(int position) {
            // The index relative to materialStart is a package tile when it is in enabledStarts;
            // everything else is a sticker.
            if (enabledStarts.contains(position - materialStart)) {
                return 9;
            } else {
                return 3;
            }
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder selectableViewHolder, int position) {
            super.onBindViewHolder(selectableViewHolder, position);
            if (selectableViewHolder.itemView != null) {
                selectableViewHolder.itemView.setTag(position);
            }
            // Rows before materialStart or past the item count get only their position tag.
            int index = position - getMaterialStart();
            if (index < 0 || index >= getSize()) {
                return;
            }
            if (selectableViewHolder instanceof FacadeViewHolder) {
                FacadeViewHolder holder = (FacadeViewHolder) selectableViewHolder;
                MaterialEntity entity = getItems().get(index);
                if (entity instanceof MaterialCollectionFacade) {
                    MaterialCollectionFacade proxy = (MaterialCollectionFacade) entity;
                    String name = proxy.getSubCategoryEntity().getName();
                    // A name that wrapLongName broke gets two lines and the others one; Chinese
                    // names use bold default text at 12dp and Latin ones the condensed font at
                    // 14dp.
                    String wrappedName = wrapLongName(name);
                    holder.nameTv.setText(wrappedName);
                    boolean isChineseText = (!TextUtils.isEmpty(wrappedName) &&
                            CharUtils.isChinese(wrappedName.charAt(0)));
                    holder.nameTv.setTypeface(isChineseText ? Typeface.DEFAULT_BOLD : dinTypeface);
                    holder.nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isChineseText ? 12f : 14f);
                    holder.nameTv.setMaxLines(wrappedName == null || wrappedName.equals(name) ? 1 : 2);

                    loadPreview(holder.picIv, proxy, true);
                }
            } else if (selectableViewHolder instanceof StickerViewHolder) {
                StickerViewHolder holder = (StickerViewHolder) selectableViewHolder;
                MaterialEntity entity = getItems().get(index);
                if (entity instanceof CameraSticker) {
                    CameraSticker sticker = (CameraSticker) entity;
                    View itemView = holder.itemView;
                    if (itemView != null) {
                        itemView.setTag(R.id.tag_material_show_materialid, sticker.getMaterialId());
                    }
                    String nameStr = !TextUtils.isEmpty(sticker.getCodeName()) ? sticker.getCodeName() : sticker.getMaterialName();
                    holder.nameTv.setText(nameStr);
                    // For online stickers not yet downloaded, statuses -1, 0 and 3 show the
                    // download icon and 1 shows progress; other statuses, and all ready stickers,
                    // show the random icon for a multi-AR package unless it is selected, else
                    // nothing.
                    if (sticker.isOnline() && sticker.getDownloadStatus() != 2) {
                        switch (sticker.getDownloadStatus()) {
                            case -1:
                            case 0:
                                holder.progressHelper.showOnly(holder.downloadIv);
                                break;
                            case 1:
                                holder.progressBar.setProgress(sticker.getDownloadProgress());
                                holder.progressHelper.showOnly(holder.progressBar);
                                break;
                            case 3:
                                holder.progressHelper.showOnly(holder.downloadIv);
                                break;
                            default:
                                if (sticker.isMultipleARPackage() && position != getSelectedPosition()) {
                                    holder.progressHelper.showOnly(holder.randomIv);
                                } else {
                                    holder.progressHelper.showOnly(null);
                                }
                        }

                    } else {
                        if (sticker.isMultipleARPackage() && position != getSelectedPosition()) {
                            holder.progressHelper.showOnly(holder.randomIv);
                        } else {
                            holder.progressHelper.showOnly(null);
                        }
                    }


                    // Stickers of a non-zero material type use isNew for the marker; type 0 uses
                    // isMelteNorNew.
                    if (sticker.getMaterialType() != 0) {
                        if (sticker.isNew()) {
                            holder.newIndicator.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIndicator.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (sticker.isMelteNorNew()) {
                            holder.newIndicator.setVisibility(View.VISIBLE);
                        } else {
                            holder.newIndicator.setVisibility(View.INVISIBLE);
                        }
                    }
                    boolean isOriginal = false;
                    // Only the original filter 2007601000 that is not an online downloaded sticker
                    // gets the bundled original icon, loaded without disk cache; every other
                    // sticker goes through displayThumbnail with the square placeholder.
                    if (sticker.isOnline() && sticker.getDownloadStatus() == 2) {
                        FilterSelectorFragment.this.displayThumbnail(holder.picIv, sticker, squareThumb);
                    } else {
                        if (sticker.getMaterialId() == 2007601000L) {
                            GlideRequestsFactory.with(FilterSelectorFragment.this)
                                    .load(R.drawable.uxkit_icon_filter_original)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(holder.picIv);
                            isOriginal = true;
                        } else {
                            FilterSelectorFragment.this.displayThumbnail(holder.picIv, sticker, squareThumb);
                        }
                    }
                    // Only the original tile adapts its font to the script; all other names use
                    // the condensed font at 14dp.
                    if (isOriginal) {
                        boolean isChineseText = !TextUtils.isEmpty(nameStr) &&
                                CharUtils.isChinese(nameStr.charAt(0));
                        holder.nameTv.setTypeface(isChineseText ? Typeface.DEFAULT : dinTypeface);
                        holder.nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isChineseText ? 12f : 14f);
                    } else {
                        holder.nameTv.setTypeface(dinTypeface);
                        holder.nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
                    }
                    // The name hides on the selected tile and while downloading (status 1).
                    holder.nameTv.setVisibility(position != getSelectedPosition() &&
                            sticker.getDownloadStatus() != 1 ? View.VISIBLE : View.INVISIBLE);
                    SubCategoryEntity subCategoryEntity = getSubCategoryOf(sticker);
                    int textBackgroundColor = sticker.getTextBackgroundColor();
                    // The sticker's own colour is used unless it is 0, in which case the
                    // subcategory's is taken; the alpha is then forced to 0xCC. Example: sticker 0
                    // and subcategory 0xFF3366AA give 0xCC3366AA, and sticker 0 with no
                    // subcategory gives 0xCC000000.
                    int maskColor = ((subCategoryEntity != null && textBackgroundColor == 0 ? (subCategoryEntity.getTextBackgroundColor()) : textBackgroundColor) & 0x00ffffff) | 0xcc000000;
                    // The selected tile is lifted 10 pixels and masked, and its status icons are
                    // cleared; the original filter gets no tick icon.
                    if (position == getSelectedPosition()) {
                        holder.itemView.setTranslationY(-10);
                        holder.selectedMask.setBackgroundColor(maskColor);
                        holder.selectedMask.setVisibility(View.VISIBLE);
                        if (sticker.getMaterialId() != 2007601000L) {
                            holder.selectedIcon.setVisibility(View.VISIBLE);
                            holder.progressHelper.showOnly(null);
                        } else {
                            holder.selectedIcon.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.itemView.setTranslationY(0);
                        holder.selectedMask.setVisibility(View.INVISIBLE);
                        holder.selectedIcon.setVisibility(View.INVISIBLE);
                    }

                    List items = getItems();
                    if (items == null) {
                        return;
                    }
                    // The divider shows when the previous item is a package tile or a sticker of
                    // another subcategory. It is left untouched for the first item, a null
                    // neighbour, or a neighbour of any other kind.
                    List materialEntities = new ArrayList<>(items);
                    int pos = position - getMaterialStart() - 1;
                    if (pos <= materialEntities.size() - 1 && pos >= 0) {
                        MaterialEntity preEntity = (MaterialEntity) materialEntities.get(pos);
                        if (preEntity == null) {
                            return;
                        }
                        if (preEntity instanceof MaterialCollectionFacade) {
                            holder.divider.setVisibility(View.VISIBLE);
                        } else if (preEntity instanceof CameraSticker) {
                            if (preEntity.getSubCategoryId() != entity.getSubCategoryId()) {
                                holder.divider.setVisibility(View.VISIBLE);
                            } else {
                                holder.divider.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean isValidPosition(int position) {
            // Package tiles never count as valid material positions, so selection skips them.
            return super.isValidPosition(position) && getItemViewType(position) != 9;
        }

        private void onDownloadClick(View view) {
            // Acts only on package tiles. A package outside the supported version range opens the
            // update dialog; one not in progress (status 1) or downloaded (status 2) sets the
            // pending action to 0, replacing any earlier one, and opens the overlay.
            int position = panelAnimator.materialRecycler.getChildAdapterPosition(view);
            int itemType = panelAnimator.materialAdapter.getItemViewType(position);
            if (itemType == 9) {
                MaterialCollectionFacade proxy = (MaterialCollectionFacade) panelAnimator.materialAdapter.getItems().get(position - getMaterialStart());
                if (!UpdateVersionDialogManager.checkVersionRange(proxy)) {
                    getUpdateDialogManager().showDialog();
                    return;
                }
                if (proxy.getDownloadStatus() != 1 && proxy.getDownloadStatus() != 2) {
                    pendingLoginAction = 0;
                    showPackageIntro(proxy);
                }
            }

        }
    }

    /**
     * Binds the subcategory tab strip with one extra manage button as the last item.
     */
    public class FilterCategoryAdapter extends SubCategoryAdapter<CategoryViewHolder> {
        private View.OnClickListener categoryClickListener = this::onCategoryClick;

        FilterCategoryAdapter(List<SubCategoryEntity> subCategories, int theme) {
            super(subCategories, theme);
        }

        @Override
        public void sortByOnlineSort() {
            super.sortByOnlineSort();
            List list = getSubCategories();
            // After the online sort, subcategories 2007601, 2007605 and 2007629 are moved to the
            // front in the order filterByIds returns them.
            long[] specialIds = new long[]{2007601L, 2007605L, 2007629L};
            List<SubCategoryEntity> specials = filterByIds(list, specialIds);
            if (specials != null && !specials.isEmpty()) {
                list.removeAll(specials);
                list.addAll(0, specials);
            }
        }

        private void onCategoryClick(View view) {
            // A normal tab selects its subcategory; the manage button opens the manager for the
            // four advanced filter categories, keyed by the selected subcategory or 2007605 when
            // none is selected.
            int position = panelAnimator.categoryRecycler != null ? panelAnimator.categoryRecycler.getChildAdapterPosition(view) : -37;
            int itemViewType = getItemViewType(position);
            if (itemViewType == 1) {
                getSelector().selectSubCategoryAt(position, false, true);
            } else if (itemViewType == 2) {
                SubCategoryEntity subCategoryEntity = getSelector().getSelectedSubCategory();
                getCategoryActions().onHeaderClick(subCategoryEntity != null ? subCategoryEntity.getSubCategoryId() : 2007605L,
                        Category.CAMERA_ADVANCED_FILTER_M,
                        Category.CAMERA_ADVANCED_FILTER_T,
                        Category.CAMERA_ADVANCED_FILTER_V,
                        Category.CAMERA_ADVANCED_FILTER_S);
            }
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
            // Selection state comes from the item view, which the base binding sets. The name
            // colour is applied to every row, so the manage button turns highlighted when selected
            // too.
            super.onBindViewHolder(categoryViewHolder, position);
            categoryViewHolder.itemView.setTag(position);
            boolean isSelected = categoryViewHolder.itemView.isSelected();
            // 普通分类和专题按钮需单独绑定
            if (categoryViewHolder.getItemViewType() == 1) {
                // Guards the manage row's position, which lies past the end of the items.
                if (position >= getItems().size()) {
                    return;
                }
                SubCategoryEntity subCategoryEntity = (SubCategoryAdvancedCameraFilter) getItems().get(position);
                categoryViewHolder.itemView.setTag(R.id.tag_material_show_materialid, subCategoryEntity.getSubCategoryId());
                categoryViewHolder.nameTv.setText(subCategoryEntity.getName());
                categoryViewHolder.nameTv.setSelected(isSelected);
                if (categoryViewHolder.selectedIndicator != null) {
                    categoryViewHolder.selectedIndicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }
            }
            categoryViewHolder.nameTv.setTextColor(getResources().getColor(isSelected ? R.color.c_ff3960 : R.color.white50));
            if (categoryViewHolder.manageIcon != null) {
                categoryViewHolder.manageIcon.setImageResource(R.drawable.uxkit_icon_manage_gray);
            }
        }

        @Override
        @NonNull
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            // Type 2 inflates the manage button and anything else a category tab; only the
            // matching holder fields are filled.
            if (viewType == 2) {
                itemView = View.inflate(parent.getContext(), R.layout.meitu_material__filter_manage, null);
            } else {
                itemView = View.inflate(parent.getContext(), R.layout.meitu_material__filter_categoy_item, null);
            }
            CategoryViewHolder vh = new CategoryViewHolder(itemView, categoryClickListener);
            if (viewType == 1) {
                vh.nameTv = itemView.findViewById(R.id.filter_category_name);
                vh.selectedIndicator = itemView.findViewById(R.id.selected_indicator);
            } else if (viewType == 2) {
                vh.manageIcon = itemView.findViewById(R.id.manage_icon);
                vh.nameTv = itemView.findViewById(R.id.manage_label);
            }
            return vh;
        }

        @Override
        public int getItemCount() {
            // The extra row is the manage button. Example: five subcategories give a count of 6,
            // and position 5 has type 2.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == getItemCount() - 1) {
                return 2;
            }
            return 1;
        }
    }

    /**
     * Package tile holder; its click listener is the adapter's onDownloadClick.
     */
    private static class FacadeViewHolder extends SelectableViewHolder {
        ImageView picIv;
        ImageView downloadIv;
        TextView nameTv;

        FacadeViewHolder(View itemView, View.OnClickListener downloadClickListener) {
            super(itemView, downloadClickListener);
        }
    }

    /**
     * Sticker tile holder; progressHelper decides which of the download, progress and random icons
     * is visible.
     */
    private static class StickerViewHolder extends SelectableViewHolder {
        ImageView picIv;
        ImageView selectedMask;
        ImageView selectedIcon;
        ImageView textSafeBg;
        MaterialProgressBar progressBar;
        ImageView downloadIv;
        ImageView randomIv;
        TextView nameTv;
        ImageView newIndicator;
        View divider;
        SiblingViewAnimator progressHelper;


        StickerViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Tab holder. Normal tabs fill nameTv and selectedIndicator, while the manage button fills
     * nameTv and manageIcon.
     */
    private static class CategoryViewHolder extends SelectableViewHolder {
        @Nullable
        View selectedIndicator;
        ImageView manageIcon;
        public TextView nameTv;

        CategoryViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    /**
     * Receives the applied sticker's code name, or the original-image text when it has none.
     */
    public interface FilterNameListener {
        void onCodeNameChanged(String beautyCodeName);
    }

    public boolean applyMaterial(MaterialEntity material) {
        // Only CameraSticker materials are applied, and anything else returns false with no
        // effect. Extra fields are initialised before the callbacks see the sticker. The choice is
        // saved as meihuaFilterPref under CAMERA_ADVANCED_FILTER_M, whatever the sticker's own
        // category.
        if (material instanceof CameraSticker) {
            PugLog.info("doMaterialRedirectImpl2", "doMaterialRedirect: subCategoryId: " + material.getSubCategoryId() + "materialId" + material.getMaterialId());
            CameraSticker cs = (CameraSticker) material;
            cs.initExtraFieldsIfNeed();
            cs.setFromBeauty(true);
            // Records the usage before callbacks and the preference see the sticker.
            handleMaterialUsage(cs, false);
            if (filterCallback != null) {
                filterCallback.bindSticker(cs);
            }
            if (materialCallback != null) {
                materialCallback.applyFilterWithPreview(cs);
            }
            AddressableMaterial addressableMaterial = new AddressableMaterial(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), cs.getSubCategoryId(), cs.getMaterialId(), 0);
            CameraSettings.meihuaFilterPref.setValue(addressableMaterial, false);
            //materialId 物料ID
            String materialId = String.valueOf(material.getMaterialId());
            //多包下辅助统计实现：3.1, 3.2
            String index = null;
            if (cs.isMultipleARPackage()) {
                // Example: material 20076051317 with current AR index 1 is reported as
                // 20076051317.2, since the index is shown one-based.
                index = String.format(Locale.getDefault(), "%s.%d", materialId, cs.getCurrentARIndex() + 1);
            }
            EventReporter.onEvent("mh_effectstry", "素材ID", cs.isMultipleARPackage() ? index : materialId);
            if (codeNameListener != null) {
                String name = cs.getCodeName();
                if (!TextUtils.isEmpty(name)) {
                    codeNameListener.onCodeNameChanged(name);
                } else {
                    codeNameListener.onCodeNameChanged(getResources().getString(R.string.meitu_frames__original_image));
                }
            }
            // Centres the applied item last, after the selection and preference are updated.
            scrollToSelected();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int selectedCategoryId) {
        for (SubCategoryEntity item : subCategories) {
            // Logs each subcategory's name, category and material count before building the tab
            // adapter.
            PugLog.info(DEBUG_TAG, "分类信息：" + item.getName() + " id" + item.getCategoryId() + "  size:" + item.getMaterials().size());
        }
        return new FilterCategoryAdapter(subCategories, selectedCategoryId);
    }

    @Override
    public void removeSourceMaterial(long materialId, long subCategoryId) {
        // Removes every source material with the given id from the matching subcategory of each
        // category; without a submodule entity nothing happens.
        SubModuleEntity subModuleEntity = getMaterialDataManager().getSubModuleEntity();
        if (subModuleEntity == null) {
            return;
        }
        for (CategoryEntity entity : subModuleEntity.getCategories()) {
            List<SubCategoryEntity> entities = entity.getAllCategoryMaterials();
            for (SubCategoryEntity subCategoryEntity : entities) {
                if (subCategoryEntity.getSubCategoryId() == subCategoryId) {
                    List<MaterialEntity> materialEntities = subCategoryEntity.getSourceMaterials();
                    if (materialEntities != null) {
                        Iterator<MaterialEntity> iterator = materialEntities.iterator();
                        while (iterator.hasNext()) {
                            MaterialEntity materialEntityNext = iterator.next();
                            if (materialEntityNext.getMaterialId() == materialId) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSortCategoriesUpdated(ArrayList<SortCategory> list) {
        // Updates the in-memory sort lists at once and saves them on a background executor.
        getMaterialDataManager().updateSortLists(list);
        BackgroundExecutor.execute(() -> {
            saveSortedCategories(list);
        });

    }

    public boolean applyMaterialSelection(long categoryId, long[] materialIds) {
        // Expands the panel and asks for an AR index refresh on the next apply, then lets the base
        // class handle the ids. Only the first id is examined afterwards; with no adapter items or
        // no ids, the base result is returned at once.
        panelAnimator.expanded = true;
        needsInnerArIndexUpdate = true;
        boolean result = super.canHandleMaterials(categoryId, materialIds);
        if (panelAnimator.materialAdapter == null
                || panelAnimator.materialAdapter.getItems() == null
                || materialIds == null
                || materialIds.length <= 0) {
            return result;
        }
        int index;
        // The lookup holds the adapter's lock so the list cannot change while it is searched.
        synchronized (panelAnimator.materialAdapter.getLock()) {
            index = GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), materialIds[0], true);
        }
        // A sticker already in the list that is still new is marked read in the background and on
        // the item, and its row is redrawn.
        if (panelAnimator.materialAdapter.isValidPosition(index)) {
            CameraSticker sticker = (CameraSticker) panelAnimator.materialAdapter.getItems().get(index);
            if (sticker != null && sticker.isMelteNorNew()) {
                BackgroundExecutor.execute(() -> {
                    markMaterialRead(sticker);
                });
                sticker.setMelteNorNew(false);
                panelAnimator.materialAdapter.notifyItemChanged(index);
            }
        } else {
            MaterialEntity e;
            // When the sticker is not in the list, it is looked up in storage; if the user
            // dismissed it, a progress indicator is shown after 100 ms and applyMaterialDelayed
            // restores it, ending in a second applyMaterialSelection on the UI thread.
            e = MaterialDataControl.queryCameraStickerById(Category.getCategoryBySubCategory(categoryId), materialIds[0]);
            CameraSticker toUndoSticker = null;
            if (e instanceof CameraSticker) {
                toUndoSticker = (CameraSticker) e;
            }
            boolean shouldUndo = toUndoSticker != null && toUndoSticker.isUserDismiss();
            if (shouldUndo) {
                long toUndoMaterialId = toUndoSticker.getMaterialId();
                if (activityFilter != null) {
                    activityFilter.showProgressWithDelay(100L);
                }
                BackgroundExecutor.execute(() -> {
                    applyMaterialDelayed(materialIds, toUndoMaterialId, categoryId);
                });
            }
        }
        return result;
    }

    /**
     * Same test as isPackageIntroShowing.
     */
    public boolean isPackageIntroVisible() {
        return packageIntroView != null && packageIntroView.getVisibility() == View.VISIBLE;
    }

    /**
     * Gestures from GlorifyFlingView change nothing in this fragment; the four listener bodies are
     * empty.
     */
    @Override
    public void onHorizontalFling(boolean isFlingToLeft) {

    }

    @Override
    public void onTouchDown() {

    }

    @Override
    public void onTouchReleased() {

    }

    @Override
    public void onLongPressed() {

    }

}
