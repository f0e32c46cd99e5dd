/*
 * Drives the advanced filter picker panel used when editing imported pictures. It shows a
 * horizontal strip of sub-category tabs ending in a manage entry, a horizontal strip of filter
 * thumbnails mixed with package facades, an optional beauty-switch row, a more entry, and an
 * intensity seek bar with a value popup. A selection flows from the adapters' click listeners
 * through onStickerSelected, which persists it in CameraSettings.meihuaFilter and pushes the
 * sticker to the preview controller and to whichever host activity is attached. Package facades
 * open an intro panel inflated from a stub in the host, and a pending action code records what to
 * download once an AccountEvent reports a login. Several paths share mutable fields:
 * filterAlphaValue carries a preset intensity, pendingUnlockAction and pendingMaterial link the
 * click, intro and login paths, and the shown-id sets collect impressions that are reported on
 * detach.
 */
package com.renvozo.app.meitucamera;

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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PicturePostProcessController;
import com.renvozo.app.meitucamera.multipictures.ActivityMultiPictureEdit;
import com.renvozo.app.meitucamera.multipictures.ProcessCallback;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.CharUtils;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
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
import com.renvozo.meitupic.meltenor.selector.DownloadStatusFilter;
import com.renvozo.meitupic.meltenor.selector.FilterManagerFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialCollectionFacade;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.LanguageUtils;

import view.anim.SiblingViewAnimator;
import app.async.BackgroundExecutor;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import camera.effect.PictureData;
import app.font.TypefaceLoader;
import com.bumptech.glide.Glide;
import app.bridge.MelteNorLauncher;
import bm.MaterialClickListener;
import com.renvozo.debug.Logger;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import utils.NetworkUtils;
import app.picture.preview.PicturePreviewController;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import app.camera.settings.CameraSettings;
import org.greenrobot.eventbus.Subscribe;
import toast.ToastUtil;
import app.material.dialog.UpdateVersionDialogManager;

import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Fragment for the advanced filter panel. The recycler, adapter and callback references it reads
 * and writes live in the inherited panelAnimator, which the nested adapters and the selector reach
 * through the outer instance.
 */
public class AdvancedFilterSelectorFragment extends BaseFaceFragment implements CameraStateListener, FilterManagerFragment.FilterManagerCallback {
    /**
     * Material id that gets special treatment throughout: a bundled icon instead of a thumbnail,
     * no check mark and no divider, a fixed event label instead of its id, and the
     * compare-with-original view hidden while it is selected.
     */
    protected static final long MATERIAL_ORIGINAL_ID = 2007601000L;
    /**
     * This sub-category and the next one are pinned to the front: both adapters' sort hooks place
     * them right after sub-category 2007601, and filterSortCategories puts them at indexes 0 and 1
     * of the manage list.
     */
    protected static final long SUB_CATEGORY_PRIME_OLD_FILTER = 2007605L;
    protected static final long SUB_CATEGORY_SURPRISE_FILTER = 2007629L;
    /**
     * Layout inflated in onCreateView; onCreate reads it from the arguments and falls back to the
     * universal selector layout when the key is missing.
     */
    @LayoutRes
    private int layoutId;
    // whether the beauty switch item is shown before the "more" item
    protected boolean hasMoreItems;
    /**
     * Id of the last sticker handled by onStickerSelected. The click event fires only when a
     * different id arrives, so selecting the same filter again reports nothing.
     */
    private long currentMaterialId;
    private TextView packageNameText;
    private TextView packageTypeText;
    private MTLinearLayoutManager layoutManager;
    /**
     * Facade currently bound to the intro panel. The download button, the detail link and a login
     * that completes with pending action 0 all act on this facade.
     */
    private MaterialCollectionFacade currentFacade;
    private TextView downloadButton;
    private View packageIntroView;
    private ImageView downloadLockIcon;
    private View downloadContainer;
    private View interactAreaBg;
    private ImageView previewImage;
    private ImageView errorLogoView;
    /**
     * Fallback thumbnail for the manage page previews drawn by showItemPreview.
     */
    private Drawable defaultThumbDrawable;
    /**
     * Placeholder for sticker thumbnails; applyThemeBackground switches it between the dark and
     * light square variants.
     */
    private Drawable currentThumbDrawable;
    private Drawable squareThumbDark;
    private Drawable squareThumb;
    private Drawable wideThumbDark;
    private Drawable wideThumb;
    /**
     * Placeholder and error image for facade previews; the theme switches it between the dark and
     * light wide variants.
     */
    private Drawable currentPlaceholder;
    /**
     * Bottom-to-top shader gradients keyed by sub-category id. bindFacade builds each one once and
     * reuses it whenever the same package intro opens again.
     */
    private LongSparseArray<GradientDrawable> gradientCache = new LongSparseArray<>();
    /**
     * Preview renderer that receives the selected sticker, the intensity and the beauty toggles.
     * It stays null until setFilterController is called, and while it is null onStickerSelected
     * returns false.
     */
    private PicturePreviewController filterController;
    /**
     * Filter helper of the post-process host, set in onViewCreated; it stays null under the
     * multi-picture host.
     */
    private PicturePostProcessController postProcessHelper = null;
    /**
     * Popup that shows the seek bar value while the bar is dragged; initSeekBar builds it.
     */
    private PopupWindow alphaPopupWindow;
    private TextView alphaPopupText;
    /**
     * Intensity slider. It is either found in the inflated layout or handed in through setSeekBar;
     * a bar passed in before onCreateView takes precedence over the layout's.
     */
    private SeekBar alphaSeekBar;
    // ids of the filters and filter packages that were shown
    private Set<Long> shownMaterialIds = new HashSet<>();
    private Set<Long> shownSubCategoryIds = new HashSet<>();
    /**
     * Compare-with-original view owned by the host. It is made invisible while the original
     * material is selected or while this fragment is hidden.
     */
    private View filterOriginalView;
    // 0: download the facade after login, 1: download the pending material after login
    private int pendingUnlockAction = -1;
    /**
     * Sticker recorded by isClickEnabled before its click is handled. It is downloaded after login
     * when the pending action is 1.
     */
    private MaterialEntity pendingMaterial;
    /**
     * True when the light palette applies. The category adapter chooses text colours and the
     * manage icon variant from it.
     */
    private boolean lightTheme = false;
    /**
     * Whether the more-filters tip still has to be shown; setTabSelected sets it and the later
     * retries clear it.
     */
    private boolean needsRefresh = true;
    /**
     * Dark background requested through the arguments. A tempEffectMode of 1 forces dark
     * thumbnails even when this flag is false.
     */
    private boolean darkTheme = false;


    /**
     * Picture being re-edited. When it is present, its saved filter sub-category, material, inner
     * index and alpha drive the default selection instead of CameraSettings.
     */
    private PhotoInfoBean photoInfoBean;

    /**
     * Download button of the intro panel. Without a network a toast appears and the panel stays
     * open, and it also stays open when the facade has no sub-category. A login-gated package
     * starts login, while a free package downloads at once. The panel is hidden afterwards,
     * including when no facade is bound.
     */
    private View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentFacade != null) {
                FragmentActivity activity = getHostActivity();
                if (activity == null || !NetworkUtils.isNetworkAvailable(activity)) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                    return;
                }
                SubCategoryEntity subCategoryEntity = currentFacade.getSubCategoryEntity();
                if (subCategoryEntity == null)
                    return;
                // An earlier code is kept. A click on a locked single material sets 1 before the
                // intro opens, and after login that material is downloaded rather than the whole
                // package.
                if (needsLogin(subCategoryEntity)) {
                    if (pendingUnlockAction == -1)
                        pendingUnlockAction = 0;
                    EventReporter.onEvent("camera_unlockpopupyes");
                    // The login result comes back as an AccountEvent, which onEventMainThread
                    // handles by running the pending action.
                    AccountLoginHelper.loginWithTag(activity, 34, "FragmentPostAdvancedFilterSelector", 0);
                } else
                    downloadFilterPackage(currentFacade);
            }
            packageIntroView.setVisibility(View.GONE);
        }
    };

    /**
     * Login is required only when all three conditions hold: isAccountEnabled returns false, the
     * sub-category's need-login value is 1, and the device is outside the GDPR region. Inside that
     * region every package downloads directly.
     */
    private boolean needsLogin(SubCategoryEntity entity) {
        return !AccountLoginHelper.isAccountEnabled() && entity.getNeedLogin().intValue() == 1 && !GdprUtils.isInGdprRegion();
    }

    /**
     * Packs every option into the arguments bundle. The store case id gets a random UUID suffix,
     * so each instance has its own case id. The four advanced category ids are stored as ints,
     * which narrows their long values. The hue, ratio, external seek bar and album flags are only
     * stored here.
     */
    public static AdvancedFilterSelectorFragment newInstance(@LayoutRes int layoutId, boolean transparentBackground, boolean isHorizontalPicture, boolean needConvertTo43, boolean canChangeEffectTab, boolean useDarkTheme, boolean useExternalEffectSeekbar, int tempEffectMode, boolean imageSourceIsFromAlbum, PhotoInfoBean photoInfoBean) {
        AdvancedFilterSelectorFragment fragment = new AdvancedFilterSelectorFragment();
        Bundle args = new Bundle();
        args.putInt("arg_int_layout_id", layoutId);
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        args.putBoolean("boolean_arg_key_auto_apply", false);

        args.putBoolean("arg_key_animate_materials_prepared", false);

        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("arg_key_subcategory_materials_use_single_list", true);
        args.putBoolean("arg_key_category_materials_use_single_list", true);
        args.putBoolean("arg_key_sort_subcategories_across_categories", true);
        args.putString("string_arg_key_material_store_case_id", "case_id__advanced_camera_filter@" + UUID.randomUUID().toString());

        args.putParcelable("key_photo_info_bean", photoInfoBean);

        ArrayList<Integer> involvedCategories = new ArrayList<>();
        involvedCategories.add((int) Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        involvedCategories.add((int) Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        involvedCategories.add((int) Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        involvedCategories.add((int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
        args.putIntegerArrayList("arg_key_categories_involved", involvedCategories);

        args.putBoolean("trans_bg", transparentBackground);
        args.putBoolean("key_is_horizontal_picture", isHorizontalPicture);
        args.putBoolean("key_should_be_treated_as_ratio_43", needConvertTo43);
        args.putBoolean("key_hue_effect_locked", canChangeEffectTab);
        args.putBoolean("arg_boolean_use_external_seekbar", useExternalEffectSeekbar);
        args.putBoolean("key_use_dark_theme", useDarkTheme);
        args.putInt("key_temp_effect_mode", tempEffectMode);
        args.putBoolean("KEY_IMAGE_SOURCE_IS_FROM_ALBUM", imageSourceIsFromAlbum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so layoutId, tempEffectMode, the theme and the
        // picture info are already set when the base creation runs. Without arguments these fields
        // keep their initial values.
        Bundle args = getArguments();
        if (args != null) {
            layoutId = args.getInt("arg_int_layout_id", R.layout.meitu_camera__fragment_post_universal_filter_selector);
            tempEffectMode = args.getInt("key_temp_effect_mode");
            darkTheme = args.getBoolean("key_use_dark_theme", false);
            photoInfoBean = (PhotoInfoBean) args.getParcelable("key_photo_info_bean");
        }
        super.onCreate(savedInstanceState);
        // Thumbnails and the preset intensity are loaded after the base creation, so
        // onCategoryDataChanged can already read filterAlphaValue when data arrives.
        defaultThumbDrawable = getResources().getDrawable(R.drawable.meitu_filters__filter_thumb_default);
        loadThumbDrawables();
        loadFilterAlpha();
    }

    @Override
    public void onDestroy() {
        // Clears the new flags before the base teardown runs, while the selector whose loaded
        // state it checks is still in place.
        clearAdvancedCategories();
        super.onDestroy();
    }

    /**
     * Marks the materials of the four advanced filter categories as not new.
     */
    @Override
    protected void clearAdvancedCategories() {
        // Does nothing until materials are loaded. The storage update runs on the background
        // executor, so destruction does not wait for it.
        if (getMaterialSelector().isMaterialsLoaded()) {
            List<Long> cateIds = new ArrayList<>();
            cateIds.add(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
            cateIds.add(Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
            cateIds.add(Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
            cateIds.add(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
            BackgroundExecutor.execute(() -> removeMaterialsAsync(cateIds));
        }
    }

    @Override
    public void onDetach() {
        // The intro is hidden and impressions are reported while the host is still attached.
        hidePackageIntro();
        reportShownFilters();
        super.onDetach();
    }

    /**
     * 应用传递过来的透明度等参数
     */
    private void loadFilterAlpha() {
        // Both conditions must hold: an explicitly selected advanced filter and a non-negative
        // initial intensity. Otherwise filterAlphaValue stays -1, which the alpha helpers read as
        // having no preset.
        if (PictureData.getInstance().explicitlySelectedAdvancedFilter.value != null && PictureData.getInstance().initialFilterIntensity.value.intValue() >= 0) {
            filterAlphaValue = PictureData.getInstance().initialFilterIntensity.value.intValue();
        }
    }

    @Override
    public void setTabSelected(boolean selected) {
        // The seek bar is refreshed for the current selection on both select and deselect. Only a
        // selection reports the tab event and notifies the post-process host and the filter
        // callback.
        super.setTabSelected(selected);
        updateSeekBarAsync((CameraSticker) getMaterialSelector().getSelectedMaterial());
        // The cast holds because instantiateMaterialSelector creates a FilterManagerController.
        if (selected) {
            ((FilterManagerController) getMaterialSelector()).reportTabEvent();
            if (postProcessActivity != null)
                postProcessActivity.onFilterTabSelected();
            if (filterCallback != null)
                filterCallback.onResult();
        }
        // The flag stays true until showHintIfNeeded succeeds. onHiddenChanged and
        // onStateChanged retry only while it is true.
        needsRefresh = true;
        if (!isHidden())
            needsRefresh = !showHintIfNeeded();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Retries the tip when the panel becomes visible and an earlier attempt did not show it.
        super.onHiddenChanged(hidden);
        if (!hidden && needsRefresh)
            needsRefresh = !showHintIfNeeded();
    }

    @Override
    public void onStateChanged(boolean dragging) {
        // Retries only once dragging has stopped and the panel is visible.
        if (!dragging && !isHidden() && needsRefresh)
            needsRefresh = !showHintIfNeeded();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is clickable, so touches on empty panel space are consumed instead of reaching
        // the views beneath it.
        View view = inflater.inflate(layoutId, container, false);
        view.setClickable(true);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.filter_recyclerview);
        // Recycler references are kept in panelAnimator, where the adapters, click listeners and
        // selector read them later.
        panelAnimator.materialRecycler = recyclerView;
        // Change animations are turned off, so selection and status rebinds redraw in place
        // without cross-fades.
        recyclerView.setItemViewCacheSize(1);
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Adds 18dp of right padding after the last item only, so the final thumbnail does not sit
        // against the edge.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1)
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
            }
        });
        // The layout manager is also kept in a field, because showHintIfNeeded uses it to find the
        // tip anchor.
        layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while a fling settles and resumes when the user drags or
                // the list stops; nothing happens once the host is gone.
                Activity activity = getActivitySafe();
                if (activity == null)
                    return;
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(activity).pauseRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Glide.with(activity).resumeRequests();
                        break;
                }
            }
        });
        RecyclerView categoryListView = (RecyclerView) view.findViewById(R.id.filter_category_list_view);
        panelAnimator.categoryRecycler = categoryListView;
        categoryListView.setItemViewCacheSize(1);
        if (categoryListView.getItemAnimator() instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) categoryListView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Category tabs use their own horizontal layout manager; unlike the material list, no
        // decoration or scroll listener is attached.
        RecyclerView.LayoutManager categoryLayoutManager = new MTLinearLayoutManager(getHostActivity());
        ((LinearLayoutManager) categoryLayoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryListView.setLayoutManager(categoryLayoutManager);
        // The seek bar and popup are set up last, after both recyclers exist; this also applies
        // the theme background to the new view.
        initSeekBar(view);
        return view;
    }

    /**
     * Drawables come from the application context and start as the dark variants until
     * applyThemeBackground runs.
     */
    private void loadThumbDrawables() {
        squareThumbDark = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_square_thumb_dark);
        squareThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_square_thumb);
        currentThumbDrawable = squareThumbDark;
        wideThumbDark = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_wide_thumb_dark);
        wideThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.uxkit_icon_material_wide_thumb);
        currentPlaceholder = wideThumbDark;
    }

    private void initSeekBar(View view) {
        // A seek bar already given through setSeekBar is kept; otherwise the layout's seekbar is
        // used if the layout has one.
        if (alphaSeekBar == null) {
            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekbar);
            if (seekBar != null) {
                alphaSeekBar = seekBar;
                alphaSeekBar.setOnSeekBarChangeListener(seekBarListener);
            }
        }
        // The popup is rebuilt on each call, sized by the shared thumb width and offset values.
        View popupView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        alphaPopupText = (TextView) popupView.findViewById(R.id.pop_text);
        alphaPopupWindow = new SecurePopupWindow(popupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        applyThemeBackground(view);
    }

    /** The host page changed its look: the panel's background and thumbnails follow the theme again. */
    public void refreshTheme() {
        // getView is null before onCreateView or after the view is destroyed, and
        // applyThemeBackground then does nothing.
        applyThemeBackground(getView());
    }

    @SuppressLint("deprecated")
    private void applyThemeBackground(View view) {
        if (view == null)
            return;
        // Mode 1 forces the dark thumbnail set while the container background still follows
        // darkTheme. Example: darkTheme false with mode 1 gives a white background, lightTheme
        // false and dark placeholders.
        boolean hasTempEffect = tempEffectMode == 1;
        if (darkTheme) {
            // Dark theme: semi-transparent black container and dark thumbnails; otherwise a white
            // container with light thumbnails.
            view.findViewById(R.id.rl_container).setBackgroundColor(Color.parseColor("#80000000"));
            lightTheme = false;
            currentThumbDrawable = squareThumbDark;
            currentPlaceholder = wideThumbDark;
        } else {
            view.findViewById(R.id.rl_container).setBackgroundColor(Color.WHITE);
            lightTheme = true;
            currentThumbDrawable = squareThumb;
            currentPlaceholder = wideThumb;
        }
        if (hasTempEffect) {
            lightTheme = false;
            currentThumbDrawable = squareThumbDark;
            currentPlaceholder = wideThumbDark;
        }
    }

    /**
     * Must be set before a selection is made for the preview to follow it. The beauty toggles also
     * call this controller on a background thread without a null check.
     */
    public void setFilterController(PicturePreviewController controller) {
        filterController = controller;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host type decides where the intro stub lives. Post-process hosts also supply the
        // filter helper, and multi-picture hosts receive sticker updates directly. Any other host
        // leaves packageIntroView null, so showFacade only reports its event.
        if (isAdded()) {
            Context context = getContext();
            if (context instanceof ActivityPicturePostProcess) {
                postProcessActivity = (ActivityPicturePostProcess) context;
                packageIntroView = postProcessActivity.findViewById(R.id.filter_package_intro_stub);
                postProcessHelper = postProcessActivity.getFilterController();
            } else if (context instanceof ActivityMultiPictureEdit) {
                multiPictureActivity = (ActivityMultiPictureEdit) context;
                packageIntroView = multiPictureActivity.findViewById(R.id.filter_package_intro_stub);
            }
        }
        // Material states sync on detach even when it was not added.
        syncOnDetach = true;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent event) {
        if (event == null)
            return;
        if (event.getType() == 0 || event.getType() == 4) {
            if (pendingUnlockAction == 0)
                downloadFilterPackage(currentFacade);
            else if (pendingUnlockAction == 1)
                downloadMaterial(pendingMaterial);
        }
        pendingUnlockAction = -1;
    }

    /**
     * Removes the materials whose support scope is neither 0 nor 2, and the
     * sub categories that have no material left.
     *
     * @param categoryList
     */
    private void removeUnsupportedSubCategories(@Nullable List<SubCategoryEntity> categoryList) {
        // Works in place on the given list and keeps support scopes 0 and 2. Indexes step back
        // after each removal, so the element that shifts into the freed slot is still checked. A
        // sub-category whose material list is null or ends up empty is dropped, and null entries
        // are skipped.
        if (categoryList == null)
            return;
        for (int i = 0; i < categoryList.size(); i++) {
            SubCategoryEntity subCategoryEntity = categoryList.get(i);
            if (subCategoryEntity == null)
                continue;
            List<MaterialEntity> materialList = subCategoryEntity.getMaterials();
            if (materialList != null) {
                for (int j = 0; j < materialList.size(); j++) {
                    MaterialEntity material = materialList.get(j);
                    if (material.getSupportScope() != 0 && material.getSupportScope() != 2) {
                        materialList.remove(material);
                        j--;
                    }
                }
            }
            if (materialList == null || materialList.size() == 0) {
                categoryList.remove(subCategoryEntity);
                i--;
            }
        }
    }

    /**
     * Moves two fixed sort categories to the front and removes the unsupported items.
     *
     * @param categoryList
     */
    private void filterSortCategories(@NonNull List<SortCategory> categoryList) {
        // Works in two passes. The iterator first pulls out the two pinned sort categories and
        // reinserts them at indexes 0 and 1. The index loop then prunes items by support scope.
        // Example: [A, SURPRISE, B, PRIME_OLD] becomes [PRIME_OLD, SURPRISE, A, B] before pruning.
        SortCategory pendingSortHometown = null;
        SortCategory pendingSortAlthough = null;
        Iterator<SortCategory> iterator = categoryList.iterator();
        while (iterator.hasNext()) {
            SortCategory sortCategory = iterator.next();
            if (sortCategory == null)
                continue;
            if (sortCategory.id == SUB_CATEGORY_PRIME_OLD_FILTER) {
                iterator.remove();
                pendingSortHometown = sortCategory;
            }
            if (sortCategory.id == SUB_CATEGORY_SURPRISE_FILTER) {
                iterator.remove();
                pendingSortAlthough = sortCategory;
            }
        }
        if (pendingSortHometown != null)
            categoryList.add(0, pendingSortHometown);
        // When the first pinned category is absent, index 1 places this one second, after
        // whichever category now comes first.
        if (pendingSortAlthough != null)
            categoryList.add(1, pendingSortAlthough);
        // Pruning walks by index and steps back after each removal, dropping sort categories that
        // are left without items.
        for (int i = 0; i < categoryList.size(); i++) {
            SortCategory sortCategory = categoryList.get(i);
            if (sortCategory == null) {
                return;
            }
            List materialList = sortCategory.items;
            for (int j = 0; j < materialList.size(); j++) {
                TouchItem touchItem = (TouchItem) materialList.get(j);
                if (touchItem == null)
                    continue;
                int supportScope = touchItem.supportScope;
                if (supportScope != 0 && supportScope != 2) {
                    materialList.remove(touchItem);
                    j--;
                }
            }
            if (materialList.size() == 0) {
                categoryList.remove(sortCategory);
                i--;
            }
        }
    }


    /**
     * Persists the sort order; runs on a background thread.
     */
    private static void saveSortCategories(ArrayList<SortCategory> sortCategories) {
        // Called from onSortCategoriesUpdated on the background executor, after the in-memory
        // lists have been updated.
        MaterialDataControl.saveSortedMaterialStatus(sortCategories);
    }

    /**
     * Marks the materials of the given categories as not new; runs on a background thread.
     */
    private static void removeMaterialsAsync(List<Long> categoryIds) {
        // Invoked from clearAdvancedCategories with the four advanced category ids.
        MaterialDataControl.markMaterialsNotNewByList(categoryIds);
    }

    /**
     * Notified through onResult each time the tab is selected.
     */
    ProcessCallback filterCallback;

    public void setFilterCallback(ProcessCallback callback) {
        this.filterCallback = callback;
    }

    /**
     * Only the multi-picture host gets a barrier, created lazily on first use; with any other host
     * the call does nothing. Showing also clears the title, and hiding waits for idle through
     * dismissWhenIdle.
     */
    public synchronized void setLoading(boolean enabled) {
        if (multiPictureEdit != null) {
            if (enabled) {
                if (waitingBarrier == null) {
                    waitingBarrier = new WaitingBarrier(multiPictureEdit);
                }
                waitingBarrier.show();
                waitingBarrier.setTitle("");
            } else {
                if (waitingBarrier != null)
                    waitingBarrier.dismissWhenIdle();
            }
        }
    }

    @Override
    public boolean canHandleMaterials(long subCategoryId, final long[] materialIds) {
        // The base result is returned unchanged; the extra work only updates flags. Only the first
        // requested id is examined. Its item index in the grouped list is turned into an adapter
        // position by adding the material start offset.
        Logger.d("MaterialRedirect", "doMaterialRedirect: subCategoryId: " + subCategoryId);
        boolean hasMaterial = super.canHandleMaterials(subCategoryId, materialIds);

        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null && materialIds != null && materialIds.length > 0) {
            List materialList = panelAnimator.materialAdapter.getItems();
            int searchIndex = GroupedMaterialAdapter.indexOfMaterial(materialList, materialIds[0], true);
            int adapterPosition = panelAnimator.materialAdapter instanceof FilterAdapter ? ((FilterAdapter) panelAnimator.materialAdapter).toAdapterPosition(searchIndex) : searchIndex;
            // When the material is found and bindable and still flagged new, the flag is cleared
            // in storage on the background executor and in memory at once, and only its row is
            // rebound.
            if (searchIndex >= 0 && panelAnimator.materialAdapter.isValidPosition(adapterPosition)) {
                CameraSticker material = (CameraSticker) panelAnimator.materialAdapter.getItems().get(searchIndex);
                if (material != null && material.isMelteNorNew()) {
                    BackgroundExecutor.execute(() -> clearMaterialNew(material));
                    material.setMelteNorNew(false);
                    panelAnimator.materialAdapter.notifyItemChanged(adapterPosition);
                }
            } else {
                // a material the user dismissed is restored before redirecting to it
                CameraSticker material = (CameraSticker) MaterialDataControl.queryCameraStickerById(Category.getCategoryBySubCategory(subCategoryId), materialIds[0]);
                if (material != null && material.isUserDismiss()) {
                    BackgroundExecutor.execute(() -> redirectMaterialAsync(materialIds, material, subCategoryId));
                }
            }
        }
        return hasMaterial;
    }

    /**
     * Clear materials new status in data source.
     */
    private static void clearMaterialNew(CameraSticker material) {
        MaterialDataControl.markMaterialsNotNew(material.getMaterialId());
    }

    /**
     * Clear users dismiss options so these materials can be show to user, then
     * do material redirect. Runs on a background thread.
     *
     * @param materialIds User dismiss materials.
     */
    private void redirectMaterialAsync(final long[] materialIds, CameraSticker material, long subId) {
        // Storage is restored and the material is re-enabled in the data manager before the UI
        // thread re-runs canHandleMaterials, so the second pass can find it in the list.
        MaterialDataControl.restoreDismissedMaterials(materialIds);
        getMaterialDataManager().updateSingleMaterialEnableStatus(material.getMaterialId(), true);
        runOnUiThread(() -> applyMaterialRedirect(subId, materialIds));
    }

    /**
     * @param subCategoryId sub category the material belongs to.
     * @param materialIds   the material to redirect.
     */
    private void applyMaterialRedirect(long subCategoryId, long[] materialIds) {
        // Second pass of canHandleMaterials, run after the dismissal has been undone.
        canHandleMaterials(subCategoryId, materialIds);
    }

    @Override
    @NonNull
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        // Opens the manage page. The given categories' sort lists are reordered and pruned, then
        // the manager fragment is added into fl_filter_help of the parent's fragment manager, or
        // this fragment's own when there is no parent. Returns true once a host exists, even
        // without a fragment manager, and false when no sort lists exist.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onHeaderClick(long touchedItemId, Category... categories) {
                ArrayList<SortCategory> sortCategories = getMaterialDataManager().getSortCategories(categories);
                if (sortCategories != null) {
                    filterSortCategories(sortCategories);
                    if (getHostActivity() != null) {
                        Fragment fragment = getParentFragment() != null ? getParentFragment() : AdvancedFilterSelectorFragment.this;
                        FragmentManager fragmentManager = fragment.getFragmentManager();
                        if (fragmentManager != null) {
                            EventReporter.onEvent("camera_effectmanage");
                            FilterManagerFragment filterManagerFragment = FilterManagerFragment.newInstance(SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId(), sortCategories, touchedItemId, false);
                            // Quick fades for enter, exit and back-stack moves.
                            // commitAllowingStateLoss lets the transaction go through even after
                            // the host has saved its state.
                            fragmentManager.beginTransaction().setCustomAnimations(R.anim.fade_in_quick, R.anim.fade_out_quick, R.anim.fade_in_quick, R.anim.fade_out_quick).add(R.id.fl_filter_help, filterManagerFragment).addToBackStack(null).show(filterManagerFragment).commitAllowingStateLoss();
                        }
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        // The seek bar is refreshed for the selector's current selection, not for the material
        // argument. The material is then pushed to whichever host is attached and finally routed
        // through onStickerSelected, whose result is returned.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                if (material != null) {
                    CameraSticker camera = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                    updateSeekBarAsync(camera);
                }
                if (postProcessHelper != null)
                    postProcessHelper.applyStickerFilter((CameraSticker) material);
                if (multiPictureActivity != null)
                    multiPictureActivity.updateFilterSticker((CameraSticker) material);
                return onStickerSelected(material);
            }

            @Override
            public void onMaterialApplied(MaterialEntity material) {
                // Reports the switch event for materials applied automatically. Packages with
                // sub-sticker thumbnails add a one-based inner index, so material 123 at inner
                // index 0 is reported as 123.1. The original material gets a fixed label instead
                // of its id.
                Logger.d("FragmentPostAdvancedFilterSelector", "onAutoApplyMaterialWhenDownloaded");
                if (material instanceof CameraSticker) {
                    CameraSticker entity = (CameraSticker) material;
                    if (entity.getSubStickerThumbnail().size() > 0)
                        EventReporter.onEvent("camera_filterswitchclicaft", "\u6ee4\u955c", entity.getMaterialId() != MATERIAL_ORIGINAL_ID ? String.valueOf(entity.getMaterialId() + "." + (entity.getInnerARIndex() + 1)) : "\u539f\u56fe");
                    else
                        EventReporter.onEvent("camera_filterswitchclicaft", "\u6ee4\u955c", entity.getMaterialId() != MATERIAL_ORIGINAL_ID ? String.valueOf(entity.getMaterialId()) : "\u539f\u56fe");
                }
            }
        };
    }

    @Override
    public boolean onStickerSelected(MaterialEntity material) {
        // Non-sticker materials are ignored and the method returns false.
        if (material instanceof CameraSticker) {
            // The selection is recorded in the selector first, so the sub-category and material
            // ids read further down describe this sticker.
            getMaterialSelector().selectMaterialInternal(material, false);
            CameraSticker sticker = (CameraSticker) material;
            currentSticker = sticker;
            // Event id: the original material uses a fixed label, and a package with sub-sticker
            // thumbnails appends the one-based inner index, as in onMaterialApplied.
            if (currentMaterialId != material.getMaterialId()) {
                currentMaterialId = material.getMaterialId();
                String sId;
                if (currentMaterialId == MATERIAL_ORIGINAL_ID) {
                    sId = "\u539f\u56fe";
                } else {
                    CameraSticker cs = (CameraSticker) material;
                    if (cs.getSubStickerThumbnail().size() > 0) {
                        sId = String.valueOf(currentMaterialId) + "." + (cs.getInnerARIndex() + 1);
                    } else
                        sId = String.valueOf(currentMaterialId);
                }
                EventReporter.onEvent("camera_filterclickaft", "\u6ee4\u955c", sId);
            }
            sticker.initExtraFieldsIfNeed();
            MaterialSelectorBase selector = getMaterialSelector();
            long subCategoryId = selector.getSelectedSubCategoryId();
            long materialId = selector.getSelectedMaterialId();
            long categoryId = Category.getCategoryBySubCategory(subCategoryId).getCategoryId();
            // Persists the choice with a zero fourth field; the third flag is false for multi-AR
            // packages and true otherwise. The category is derived from the selected sub-category
            // through Category.getCategoryBySubCategory.
            CameraSettings.meihuaFilter.applyValue(new AddressableMaterial(categoryId, subCategoryId, materialId, 0), true, sticker.isMultipleARPackage() ? false : true, false);
            // Returns true only when a preview controller is present to receive the sticker.
            if (filterController != null) {
                filterController.setMaterial(sticker);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onNewCountChanged(Category category, int count) {
        // The badge update is posted to the post-process host's UI thread; under other hosts it is
        // skipped.
        super.onNewCountChanged(category, count);
        Logger.d("FragmentPostAdvancedFilterSelector", "onMaterialManagerCategoryHasNewData :" + count);
        if (postProcessActivity != null) {
            postProcessActivity.runOnUiThread(this::refreshPostProcess);
        }
    }

    private void refreshPostProcess() {
        if (postProcessActivity != null) {
            postProcessActivity.showFilterNewBadge();
        }
    }

    /**
     * Returns true once the tip is posted, which clears needsRefresh; false keeps the retries
     * going. Nothing is shown until MaterialTipsPopup.shouldShow agrees and the list has a layout
     * manager.
     */
    private boolean showHintIfNeeded() {
        if (MaterialTipsPopup.shouldShow() && layoutManager != null) {
            View firstView;
            int firstCompletelyVisibleItemPosition;
            try {
                // The anchor is the more entry: position 1 when the beauty switch takes position
                // 0, otherwise 0. A layout manager failure counts as not shown, and the stack
                // trace prints only when AppConfig.isNotRestricted.
                firstView = layoutManager.findViewByPosition(hasMoreItems ? 1 : 0);
                firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            } catch (Throwable e) {
                if (AppConfig.isNotRestricted()) {
                    e.printStackTrace();
                }
                return false;
            }

            // the tip is only shown when the first item is completely visible
            if (firstView != null && firstCompletelyVisibleItemPosition <= (hasMoreItems ? 1 : 0)) {
                // Example with the beauty switch: a first completely visible position of 1 passes,
                // 2 fails and the tip waits for a later retry. The popup is posted to the anchor's
                // queue and centred on its width.
                firstView.post(() -> showMoreFilterTips(firstView));
                return true;
            }
        }
        return false;
    }

    private void showMoreFilterTips(View anchorView) {
        MaterialTipsPopup prompt = new MaterialTipsPopup(getActivitySafe(), R.string.meitu_app__more_filter_tips);
        prompt.showAboveView(anchorView, anchorView.getWidth() / 2);
    }

    //**************************************************
    // For BaseMaterialFragment
    //**************************************************

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Selector subclass defined below; setTabSelected casts the selector to this type.
        return new FilterManagerController(this).setTag("\u5bfc\u56fe\u6ee4\u955c");
    }

    @Override
    @NonNull
    public BaseMaterialFragment.MaterialActionListener createMaterialActions() {
        // Reports the download entrance for each applied material after the default handling.
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity material) {
                super.onMaterialApply(material);
                EventReporter.onEvent("sourcedownloadentrance", "\u76f8\u673a\u6ee4\u955c\u9009\u62e9\u680f", "" + material.getMaterialId());
            }
        };
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> categoryEntities, int bottomMargin) {
        // Category tabs plus a trailing manage entry.
        return new CategoryAdapter(categoryEntities, bottomMargin);
    }

    /**
     * Tab adapter: real sub-categories use view type 1, and one extra item at the end uses type 2
     * and opens the manage page.
     */
    public class CategoryAdapter extends SubCategoryAdapter<CategoryViewHolder> {

        /**
         * One listener is shared by all tabs; the position is worked out from the view at click
         * time.
         */
        private View.OnClickListener itemClickListener = v -> onCategoryClick(v);

        CategoryAdapter(List<SubCategoryEntity> items, int bottomMargin) {
            super(items, bottomMargin);
        }

        /**
         * After the online sort, sub-category 2007601 and the two pinned ones are moved to the
         * front in the order filterByIds returns them. If none of them is present, the order is
         * left alone.
         */
        @Override
        public void sortByOnlineSort() {
            super.sortByOnlineSort();
            List entities = getSubCategories();
            List<SubCategoryEntity> findCategoies = SubCategoryAdapter.filterByIds(entities, new long[]{2007601L, SUB_CATEGORY_PRIME_OLD_FILTER, SUB_CATEGORY_SURPRISE_FILTER});
            if (findCategoies != null && !findCategoies.isEmpty()) {
                entities.removeAll(findCategoies);
                entities.addAll(0, findCategoies);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Example: 5 sub-categories give 6 items; position 5 is type 2 and positions 0 to 4
            // are type 1.
            return position == getItemCount() - 1 ? 2 : 1;
        }

        @Override
        public int getItemCount() {
            // Extra slot for the manage entry.
            return super.getItemCount() + 1;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Every item carries its position tag; sub-category items also carry their id under
            // the show-material tag.
            holder.itemView.setTag(position);
            // The selected state is read from the item view after the base binding above has run.
            boolean isSelected = holder.itemView.isSelected();
            if (getItemViewType(position) == 1) {
                SubCategoryAdvancedCameraFilter subCategory = (SubCategoryAdvancedCameraFilter) getItems().get(position);
                holder.itemView.setTag(R.id.tag_material_show_materialid, subCategory.getSubCategoryId());
                holder.nameText.setText(subCategory.getName());
                holder.nameText.setSelected(isSelected);
                if (holder.selectedIndicator != null) {
                    holder.selectedIndicator.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
                }
            }
            // Colours are applied to both view types, so the manage label follows the same
            // selected-colour rule. The manage icon uses the dark variant on the light theme and
            // the light variant otherwise.
            if (lightTheme) {
                holder.nameText.setTextColor(getResources().getColor(isSelected ? R.color.c_ff3960 : R.color.c_2c2e30));
                if (holder.manageIcon != null)
                    holder.manageIcon.setImageResource(R.drawable.uxkit_icon_manage_dark);
            } else {
                holder.nameText.setTextColor(getResources().getColor(isSelected ? R.color.c_ff3960 : android.R.color.white));
                if (holder.manageIcon != null)
                    holder.manageIcon.setImageResource(R.drawable.uxkit_icon_manage_light);
            }

        }

        private void onCategoryClick(View v) {
            RecyclerView categoryListView = AdvancedFilterSelectorFragment.this.panelAnimator.categoryRecycler;
            // The position comes from the recycler at click time, so the listener stays correct
            // after items move.
            int position = categoryListView != null ? categoryListView.getChildAdapterPosition(v) : -37;
            int iType = getItemViewType(position);
            // A tab selects its sub-category. The manage entry opens the manage page focused on
            // the selected sub-category, or on the first pinned one when nothing is selected,
            // covering all four advanced categories.
            if (iType == 1) {
                getMaterialSelector().selectSubCategoryAt(position, false, true);
            } else if (iType == 2) {
                SubCategoryEntity selectedSubCategoryEntity = getMaterialSelector().getSelectedSubCategory();
                long seletedSubId = selectedSubCategoryEntity != null ? selectedSubCategoryEntity.getSubCategoryId() : SUB_CATEGORY_PRIME_OLD_FILTER;
                getCategoryActions().onHeaderClick(seletedSubId, Category.CAMERA_ADVANCED_FILTER_M, Category.CAMERA_ADVANCED_FILTER_T, Category.CAMERA_ADVANCED_FILTER_V, Category.CAMERA_ADVANCED_FILTER_S);
            }
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            // Layouts are inflated without a parent, so their root layout parameters from XML are
            // not applied.
            if (viewType == 2) {
                view = View.inflate(parent.getContext(), R.layout.meitu_material__filter_manage, null);
            } else {
                view = View.inflate(parent.getContext(), R.layout.meitu_material__filter_categoy_item, null);
            }
            CategoryViewHolder viewHolder = new CategoryViewHolder(view, itemClickListener);
            // Type 1 holders get the name and the indicator. Type 2 holders reuse nameText for the
            // manage label, so binding can colour both types alike.
            if (viewType == 1) {
                viewHolder.nameText = (TextView) view.findViewById(R.id.filter_category_name);
                viewHolder.selectedIndicator = view.findViewById(R.id.selected_indicator);
            } else if (viewType == 2) {
                viewHolder.manageIcon = (ImageView) view.findViewById(R.id.manage_icon);
                viewHolder.nameText = (TextView) view.findViewById(R.id.manage_label);
            }
            return viewHolder;
        }
    }

    /**
     * nameText is filled for both tab types; selectedIndicator and manageIcon are filled for one
     * type each and may be null.
     */
    private static class CategoryViewHolder extends SelectableViewHolder {
        public @NonNull
        TextView nameText;
        public @Nullable
        View selectedIndicator;
        public ImageView manageIcon;

        public CategoryViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }

    }

    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity entity, int bottomMargin) {
        // Adapter for a single sub-category; unlike instantiateMaterialAdapter, no download status
        // filter is set.
        return new FilterAdapter(entity, bottomMargin);
    }

    @Override
    @NonNull
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> entities, int bottomMargin) {
        // Adapter for the full list, filtered by DownloadStatusFilter.
        GroupedMaterialAdapter adapter = new FilterAdapter(entities, bottomMargin);
        adapter.setFilter(new DownloadStatusFilter());
        return adapter;
    }

    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> entities) {
        super.onSubCategoriesPrepared(entities);
    }

    @Override
    public void removeSourceMaterial(long sourceMaterialId, long subCategoryId) {
        // Walks every category of the sub-module and, in each sub-category with the given id,
        // removes every source material with the given id; null source lists are skipped.
        SubModuleEntity subModuleEntity = getMaterialDataManager().getSubModuleEntity();
        if (subModuleEntity != null) {
            for (CategoryEntity category : subModuleEntity.getCategories()) {
                for (SubCategoryEntity sub : category.getAllCategoryMaterials()) {
                    if (sub.getSubCategoryId() == subCategoryId) {
                        List<MaterialEntity> sourceMaterials = sub.getSourceMaterials();
                        if (sourceMaterials != null) {
                            Iterator<MaterialEntity> iterator = sourceMaterials.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().getMaterialId() == sourceMaterialId) {
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMaterialRemoved(long subCategoryId, int position, int count, @NonNull MaterialEntity material) {
        // 如果素材被删除正在被使用，就需要清除用户选择
        long selectedMaterialId = CameraSettings.meihuaFilter.getLoadedValue().dataAddress;
        // The replacement depends on what was removed. Removing material 20076051317 falls back to
        // the original material in sub-category 2007601; removing anything else falls back to
        // material 20076051317 in the first pinned sub-category. Both use category M and call
        // setValue with false.
        if (material.getMaterialId() == selectedMaterialId) {
            long realCateId;
            long realMatId;
            boolean isfromM = selectedMaterialId == 20076051317L;
            realCateId = isfromM ? 2007601L : SUB_CATEGORY_PRIME_OLD_FILTER;
            realMatId = isfromM ? MATERIAL_ORIGINAL_ID : 20076051317L;
            AddressableMaterial addressableMaterial = new AddressableMaterial(
                    Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(),
                    realCateId,
                    realMatId, 0);
            CameraSettings.meihuaFilter.setValue(addressableMaterial, false);
        }
        super.onMaterialRemoved(subCategoryId, position, count, material);
    }

    @Override
    public boolean onCategoryDataChanged(boolean success, long touchedItemId, final List<SubCategoryEntity> categoryEntities) {
        // Unsupported items are pruned before the base sees the list. With a preset intensity,
        // every advanced filter sub-category first receives it as a suggestion. The new flags are
        // recomputed after the base update.
        removeUnsupportedSubCategories(categoryEntities);
        boolean adjust = filterAlphaValue >= 0 && categoryEntities != null;
        if (adjust) {
            for (SubCategoryEntity entity : categoryEntities) {
                if (entity instanceof SubCategoryAdvancedCameraFilter) {
                    if (filterAlphaValue >= 0) {
                        ((SubCategoryAdvancedCameraFilter) entity).setFilterAlphaOnSuggestion(filterAlphaValue, true, true);
                    }
                }
            }
        }
        // The base result is returned after the new flags have been refreshed.
        boolean result = super.onCategoryDataChanged(success, touchedItemId, categoryEntities);
        if (categoryEntities != null) {
            for (SubCategoryEntity entity : categoryEntities) {
                updateNewMaterialFlag(entity);
            }
        }
        return result;
    }

    private void updateNewMaterialFlag(SubCategoryEntity entity) {
        // A sub-category counts as new when any non-null material has its MelteNor new flag set;
        // the plain isNew flag is not consulted here.
        boolean hasNew = false;
        List<MaterialEntity> entities = entity.getMaterials();
        if (entities != null) {
            for (int i = 0; i < entities.size(); i++) {
                MaterialEntity materialEntity = entities.get(i);
                if (materialEntity != null && materialEntity.isMelteNorNew()) {
                    hasNew = true;
                    break;
                }
            }
        }
        entity.setHasNewMaterial(hasNew);
    }

    public void setOriginalFilterView(View originalView) {
        this.filterOriginalView = originalView;
    }

    @Override
    public CameraSticker getOriginalSticker() {
        // The original sticker is looked up only once the material list has items; before that the
        // method returns null.
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null && panelAnimator.materialAdapter.getItems().size() > 0) {
            return (CameraSticker) getMaterialSelector().getMaterialById(MATERIAL_ORIGINAL_ID);
        }
        return null;
    }

    public void onFacadeDownloadStart(@NonNull MaterialCollectionFacade facade) {
        // Status 1 is the downloading state, which the sticker binding shows as progress.
        // Disabling the facade makes onMaterialChanged skip it. The refresh redraws its
        // sub-category without pruning, because no material is passed.
        facade.setDownloadStatus(1);
        facade.setEnabled(false);
        refreshSubCategory(facade, null);
    }

    /**
     * Selector for this panel. It picks default and restored selections from the edited picture or
     * from CameraSettings, reports tab events, and keeps the seek bar in step with selections.
     */
    private class FilterManagerController extends MaterialSelectorBase {

        FilterManagerController(@NonNull BaseMaterialFragment selectorFragment) {
            super(selectorFragment);
        }

        @Override
        public int getVisibleItemCount() {
            // Fixed value handed to the base selector.
            return 4;
        }

        @Override
        public boolean shouldLoadMaterials(long subCategoryId) {
            // Example of the prefix test: sub-category 2007629 gives the text 2007629, whose first
            // four characters are 2007. That prefix is compared with the full text of category S's
            // id.
            String subCategoryIdText = String.valueOf(subCategoryId);
            boolean ret;
            // Sub-categories matching the S prefix load only when no position is selected. Others
            // also load when the single selected position equals category S's id.
            if (subCategoryIdText.length() > 4 && String.valueOf(Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()).equals(subCategoryIdText.substring(0, 4))) {
                ret = AdvancedFilterSelectorFragment.this.panelAnimator.selectedPositions.isEmpty();
            } else {
                ret = AdvancedFilterSelectorFragment.this.panelAnimator.selectedPositions.isEmpty()
                        || AdvancedFilterSelectorFragment.this.panelAnimator.selectedPositions.size() == 1
                        && AdvancedFilterSelectorFragment.this.panelAnimator.selectedPositions.get(0).intValue() == (int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId();
            }

            // restores the filter state of the picture being edited
            if (ret && photoInfoBean != null) {
                // Restoring matches the picture's material id against every material in the
                // adapter and applies the picture's inner index and alpha to the first match. The
                // return value is ret either way.
                List materialEntities = AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter.getAllMaterials();
                if (materialEntities != null) {
                    MaterialEntity currentMaterial = null;
                    for (MaterialEntity materialEntity : (List<MaterialEntity>) materialEntities) {
                        if (materialEntity.getMaterialId() == photoInfoBean.filterMaterialId) {
                            currentMaterial = materialEntity;
                            break;
                        }
                    }
                    if (currentMaterial != null) {
                        CameraSticker sticker = (CameraSticker) currentMaterial;
                        sticker.initExtraFieldsIfNeed();
                        sticker.updateInnerARIndex(photoInfoBean.filterInnerIndex);
                        sticker.setFilterAlpha(photoInfoBean.filterAlpha);
                    }
                    return ret;
                }
            }

            return ret;
        }

        @Override
        public long getDefaultSubCategoryId() {
            // Without picture info, the saved setting's index address is used; a picture whose
            // sub-category is 0 falls back to sub-category 2007601.
            if (photoInfoBean == null) {
                return CameraSettings.meihuaFilter.getLoadedValue().indexAddress;
            }
            if (photoInfoBean.filterSubCategoryId == 0L) {
                return 2007601L;
            }
            return photoInfoBean.filterSubCategoryId;
        }

        @Override
        public long findSubCategoryIdFor(long subCategoryId) {
            // Despite the parameter, this returns a material id: the saved setting's data address,
            // the picture's material, or the original material when the picture's id is 0.
            if (photoInfoBean == null) {
                return CameraSettings.meihuaFilter.getLoadedValue().dataAddress;
            }
            if (photoInfoBean.filterMaterialId == 0L) {
                return MATERIAL_ORIGINAL_ID;
            }
            return photoInfoBean.filterMaterialId;
        }

        @Override
        public boolean selectMaterialAt(int position, boolean differentCategory, boolean fromDataChanged) {
            // After a successful selection with a seek bar present, a package with sub-sticker
            // thumbnails has its inner index updated, and the bar is refreshed from the selector's
            // material.
            boolean result = super.selectMaterialAt(position, differentCategory, fromDataChanged);
            MaterialEntity entity = getSelectedMaterial();
            if (result && alphaSeekBar != null && entity != null) {
                CameraSticker sticker = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                if (sticker != null && sticker.getSubStickerThumbnail().size() > 0) {
                    sticker.updateInnerARIndex(true);
                }
                updateSeekBarAsync(sticker);
            }
            return result;
        }

        @Override
        protected boolean selectSubCategoryAtPosition(int selectedSubCategoryId, boolean delegateCall, boolean fromDataChanged, boolean force) {
            boolean result = super.selectSubCategoryAtPosition(selectedSubCategoryId, delegateCall, fromDataChanged, force);
            // Only selections caused by a data change report a tab event here.
            if (fromDataChanged)
                reportTabEvent();
            return result;
        }

        @Override
        public boolean selectSubCategoryById(long subCategoryId, boolean scrollIfNeed) {
            SubCategoryEntity old = getSelectedSubCategory();
            boolean ret = super.selectSubCategoryById(subCategoryId, scrollIfNeed);
            SubCategoryEntity entity = getSelectedSubCategory();
            // Reported only when the selection actually changed and scrolling was requested, so
            // re-selecting the same tab stays silent.
            if (entity != null && scrollIfNeed && !entity.equals(old))
                reportTabEvent();
            return ret;
        }

        @Override
        public boolean selectSubCategoryByMode(int originalIndex, int selectedIndex) {
            // The mode comes from panelAnimator.scrollOffset. Mode 1 selects by the original index
            // and maps indexes 0 and 1 to sub-category 2007601; mode 2 selects by the selected
            // index. Any other value selects nothing and returns false. Both paths pass false, so
            // no tab event fires.
            int cause = AdvancedFilterSelectorFragment.this.panelAnimator.scrollOffset;
            switch (cause) {
                case 1:
                    return selectSubCategoryById(originalIndex <= 1 ? 2007601L : getSubCategoryIdAt(originalIndex), false);
                case 2:
                    return selectSubCategoryById(getSubCategoryIdAt(selectedIndex), false);
            }
            return false;
        }

        private void scrollToTop() {
            // Runs on the UI thread, posted by restoreMaterialSelection.
            AdvancedFilterSelectorFragment.this.panelAnimator.materialRecycler.scrollToPosition(0);
        }

        @Override
        public boolean restoreMaterialSelection(@Nullable List<MaterialEntity> materials) {
            // The base restore runs first, and the current selection is read afterwards.
            boolean result = super.restoreMaterialSelection(materials);
            MaterialEntity current = getSelectedMaterial();
            // keeps the original filter at the start of the list
            if (current != null && current.getMaterialId() == MATERIAL_ORIGINAL_ID)
                AdvancedFilterSelectorFragment.this.runOnUiThread(this::scrollToTop);
            return result;
        }

        @Override
        public void scrollFilterToSubCategoryEntity(@NonNull SubCategoryEntity subCategoryEntity) {
            super.scrollFilterToSubCategoryEntity(subCategoryEntity);
            try {
                // Scrolling to sub-category 2007601 also selects and applies its first material.
                // An empty or null list throws, and the exception is only logged.
                if (subCategoryEntity.getSubCategoryId() == 2007601L) {
                    MaterialEntity material = (MaterialEntity) subCategoryEntity.getMaterials().get(0);
                    getMaterialSelector().selectMaterial(material);
                    if (material instanceof CameraSticker) {
                        updateSeekBarAsync((CameraSticker) material);
                    }
                    onStickerSelected(material);
                }
            } catch (Exception ex) {
                Logger.logException("FragmentPostAdvancedFilterSelector", ex);
            }
        }

        private void reportTabEvent() {
            // Event labels: the position is a fixed value, and the category is either a fixed
            // label for sub-category 2007601 or the numeric id.
            SubCategoryEntity entity = getSelectedSubCategory();
            if (entity != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("\u4f4d\u7f6e", "\u5bfc\u5165\u7f16\u8f91");
                map.put("\u5206\u7c7b", "" + (entity.getSubCategoryId() == 2007601L ? "\u539f\u56fe" : (Object) Long.valueOf(entity.getSubCategoryId())));
                EventReporter.onEvent("camera_filterpackagetab", map);
            }
        }
    }

    /**
     * Adapter for the material strip. Positions ahead of the material start are fixed entries: the
     * beauty switch (type 11) when hasMoreItems is set, then the more entry (type 4). After that,
     * each position is a facade (type 9) when it matches an enabled start, otherwise a sticker
     * (type 3).
     */
    private class FilterAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {

        private View.OnClickListener moreClickListener = v -> onMoreClick(v);
        private View.OnClickListener facadeClickListener = v -> onFacadeClick(v);
        /**
         * Loaded once per adapter and shared by every title that uses the condensed font.
         */
        private Typeface titleTypeface = TypefaceLoader.getTypefaceOrDefault("invite_font/DINCondensedBold.ttf");
        /**
         * Bottom-up shade behind sticker names, fading from a faint black to transparent; the same
         * drawable instance is set on every sticker holder.
         */
        private GradientDrawable textSafeBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#1e000000"), Color.parseColor("#00000000")});
        private View.OnClickListener stickerClickListener = new BaseMaterialFragment.ClickListener() {
            // Only sticker rows act. When the flag from the base listener is set and the material
            // is local or downloaded, it is reported, it toggles the compare view, it goes to the
            // attached hosts, it takes the current slider value as its alpha, and it is selected.
            @Override
            public void onItemSelected(final View v, int position, final GroupedMaterialAdapter adapter, boolean moreClick) {
                if (adapter == null)
                    return;
                int viewType = adapter.getItemViewType(position);
                if (viewType == 3) {
                    final CameraSticker material = (CameraSticker) getMaterialSelector().getSelectedMaterial();
                    // seekBarVisible, set through setHasNewMaterialFlag, decides whether a click
                    // reveals the slider.
                    if (seekBarVisible) {
                        alphaSeekBar.setVisibility(View.VISIBLE);
                    }
                    if (material != null) {
                        if (moreClick && (!material.isOnline() || material.getDownloadStatus() == 2)) {
                            if (material.getSubStickerThumbnail().size() > 0)
                                EventReporter.onEvent("camera_filterswitchclicaft", "\u6ee4\u955c", material.getMaterialId() != MATERIAL_ORIGINAL_ID ? String.valueOf(material.getMaterialId() + "." + (material.getInnerARIndex() + 1)) : "\u539f\u56fe");
                            else
                                EventReporter.onEvent("camera_filterswitchclicaft", "\u6ee4\u955c", material.getMaterialId() != MATERIAL_ORIGINAL_ID ? String.valueOf(material.getMaterialId()) : "\u539f\u56fe");
                            boolean isNormal = (material.getMaterialId() == MATERIAL_ORIGINAL_ID);
                            if (isNormal) {
                                filterOriginalView.setVisibility(View.INVISIBLE);

                            } else {
                                filterOriginalView.setVisibility(View.VISIBLE);
                            }
                            if (postProcessHelper != null) {
                                postProcessHelper.applyStickerFilter(material);
                            }
                            if (multiPictureActivity != null) {
                                multiPictureActivity.updateFilterSticker(material);
                            }
                            material.setFilterAlpha(alphaSeekBar.getProgress());
                            onStickerSelected(material);
                        }
                    }
                }
            }

            // Runs before a click is accepted, and returning false blocks it. That happens with no
            // host, a view outside the list, a missing adapter, or a locked sticker. A sticker is
            // pre-selected and kept in pendingMaterial. If it is not downloaded and its
            // sub-category needs login, action 1 is set unless one is pending and the intro opens.
            @Override
            public boolean isClickEnabled(View view) {
                int pos = AdvancedFilterSelectorFragment.this.panelAnimator.materialRecycler.getChildAdapterPosition(view);
                if (getHostActivity() == null) {
                    return false;
                }
                if (pos >= 0) {
                    SelectableAdapter adapter = AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter;
                    if (adapter == null || adapter.getItems() == null) {
                        Logger.e("FragmentPostAdvancedFilterSelector", "Material adapter is null or empty");
                        return false;
                    }
                    if (AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter.getItemViewType(pos) == 3) {
                        // The item index is the adapter position minus the material start.
                        pendingMaterial = (CameraSticker) AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter.getItems().get(pos - FilterAdapter.this.getMaterialStart());
                        if (pendingMaterial != null) {
                            getMaterialSelector().selectMaterialInternal(pendingMaterial, true);
                            boolean downloadFinished = pendingMaterial.getDownloadStatus() == 2;
                            SubCategoryEntity subCategoryEntity = getMaterialSelector().getSubCategoryById(pendingMaterial.getSubCategoryId());
                            if (!downloadFinished && subCategoryEntity != null && needsLogin(subCategoryEntity)) {
                                if (pendingUnlockAction == -1)
                                    pendingUnlockAction = 1;
                                MaterialCollectionFacade facade = new MaterialCollectionFacade(subCategoryEntity);
                                showFacade(facade);
                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
                return true;
            }
        };

        /**
         * Gradient behind the more entry, shared by all of its holders.
         */
        private GradientDrawable moreBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.parseColor("#FF8066"), Color.parseColor("#FF66AD")});
        private View.OnClickListener beautyClickListener = v -> onBeautyToggleClick(v);

        /**
         * Holder for the beauty switch row; its two icons have their own listener, so the row
         * itself gets none.
         */
        private class BeautySwitchViewHolder extends SelectableViewHolder {

            ImageView beautyIcon;
            ImageView qubanIcon;

            BeautySwitchViewHolder(View itemView, View.OnClickListener onClickListener) {
                super(itemView, onClickListener);
            }
        }

        FilterAdapter(SubCategoryEntity bean, int headerSize) {
            super(bean, headerSize);
        }

        FilterAdapter(List<SubCategoryEntity> items, int headerSize) {
            super(items, headerSize);
        }

        /**
         * Clears the sub-module new markers and the category new counts for all four advanced
         * categories; runs on the background executor.
         */
        private void openMoreFilters() {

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
         * Launches the filter center with request code 376 after scheduling the flag reset; if the
         * host is gone, only the event and the reset happen.
         */
        private void onMoreClick(View v) {
            EventReporter.onEvent("camera_morefiltercilck");
            BackgroundExecutor.execute(this::openMoreFilters);
            Activity activity = getHostActivity();
            if (activity == null)
                return;
            Intent intent = MelteNorLauncher.getCameraFilterCenterIntent(getHostActivity());
            activity.startActivityForResult(intent, 376);
        }

        /**
         * 点击素材商店入口
         */
        private void onFacadeClick(View v) {
            // Only facade items react. A facade outside the supported version range shows the
            // update dialog. Otherwise the intro opens with action 0, so a login downloads the
            // whole package, unless the package is downloading (1) or done (2).
            int viewType;
            int position = AdvancedFilterSelectorFragment.this.panelAnimator.materialRecycler.getChildAdapterPosition(v);
            viewType = AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter.getItemViewType(position);
            if (viewType == 9) {
                MaterialCollectionFacade facade = (MaterialCollectionFacade) AdvancedFilterSelectorFragment.this.panelAnimator.materialAdapter.getItems().get(position - getMaterialStart());
                if (!UpdateVersionDialogManager.checkVersionRange(facade)) {
                    getUpdateDialogManager().showDialog();
                } else if (facade.getDownloadStatus() != 1 &&
                        facade.getDownloadStatus() != 2) {
                    pendingUnlockAction = 0;
                    showFacade(facade);
                }
            }
        }

        /**
         * The current setting decides which way each icon goes. When it is true, the icon is
         * dimmed to 0.2 with tag 0; otherwise it gets full alpha with tag 1. The barrier then
         * shows, the controller toggles on the background executor, and the UI thread shows the
         * matching toast and hides the barrier.
         */
        private void onBeautyToggleClick(View v) {
            int id = v.getId();
            // The host is cast lazily here, because setLoading and the toasts need it.
            if (multiPictureEdit == null) {
                multiPictureEdit = (ActivityMultiPictureEdit) getHostActivity();
            }
            if (id == R.id.beauty_iv) {
                if (CameraSettings.importBeautyShape.getBoolean()) {
                    v.setAlpha(0.2f);
                    v.setTag(0);
                    setLoading(true);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // filterController is used without a check, so setFilterController
                            // must have run before the switch is tapped.
                            filterController.toggleSharpen();
                            if (multiPictureEdit != null) {
                                multiPictureEdit.runOnUiThread(() -> showResult());
                            }
                        }

                        private void showResult() {
                            multiPictureEdit.showToast(R.string.meitu_beauty_close_slim);
                            setLoading(false);
                        }
                    });
                } else {
                    v.setAlpha(1f);
                    v.setTag(1);
                    setLoading(true);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            filterController.toggleSharpen();
                            if (multiPictureEdit != null) {
                                multiPictureEdit.runOnUiThread(() -> showResult());
                            }
                        }

                        private void showResult() {
                            multiPictureEdit.showToast(R.string.meitu_beauty_open_slim);
                            setLoading(false);
                        }
                    });
                }
            } else if (id == R.id.quban_iv) {
                if (CameraSettings.importRemoveAcne.getBoolean()) {
                    v.setAlpha(0.2f);
                    v.setTag(0);
                    setLoading(true);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            filterController.toggleOption();
                            if (multiPictureEdit != null) {
                                multiPictureEdit.runOnUiThread(() -> showResult());
                            }
                        }

                        private void showResult() {
                            multiPictureEdit.showToast(R.string.meitu_beauty_close_qunban);
                            setLoading(false);
                        }
                    });
                } else {
                    v.setAlpha(1f);
                    v.setTag(1);
                    setLoading(true);
                    BackgroundExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            filterController.toggleOption();
                            if (multiPictureEdit != null) {
                                multiPictureEdit.runOnUiThread(() -> showResult());
                            }
                        }

                        private void showResult() {
                            multiPictureEdit.showToast(R.string.meitu_beauty_open_qunban);
                            setLoading(false);
                        }
                    });
                }
            }
        }


        /**
         * Breaks names longer than three characters onto two lines: names starting with a Chinese
         * character break at the middle, and other names break after eight characters when longer
         * than eight. Example: a five-character Chinese name breaks after 2, and ABCDEFGHIJ
         * becomes ABCDEFGH and IJ. Any exception leaves the name unchanged.
         */
        private String wrapLongName(String name) {
            try {
                if (!TextUtils.isEmpty(name) && name.length() > 3) {
                    if (CharUtils.isChinese(name.charAt(0))) {
                        int breakIndex = name.length() / 2;
                        StringBuilder builder = new StringBuilder(name);
                        builder.insert(breakIndex, '\n');
                        name = builder.toString();
                    } else if (name.length() > 8) {
                        StringBuilder builder = new StringBuilder(name);
                        builder.insert(8, '\n');
                        name = builder.toString();
                    }
                }
            } catch (Exception ignored) {
            }

            return name;
        }

        @Override
        public int getItemCount() {
            // Example with hasMoreItems set and a base count of 10: 12 items, with the beauty
            // switch at 0 and the more entry at 1.
            if (hasMoreItems)
                return super.getItemCount() + 2;
            else {
                return super.getItemCount() + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (hasMoreItems) {
                if (position == 0)
                    return 11;
                if (position == 1) {
                    return 4;
                }
                // A position whose item index (position minus materialStart) is in enabledStarts
                // is a facade.
                if (enabledStarts.contains(position - materialStart)) {
                    return 9;
                }
            } else {
                if (position == 0) {
                    return 4;
                } else if (enabledStarts.contains(position - materialStart)) {
                    return 9;
                }

            }
            return 3;
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SelectableViewHolder itemView = null;
            // Beauty icons start at full alpha when their setting is on and at 0.2 when it is off,
            // matching the values onBeautyToggleClick sets.
            if (viewType == 11) {
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__multi_beauty_switch, null);
                itemView = new BeautySwitchViewHolder(view, null);
                ((BeautySwitchViewHolder) itemView).beautyIcon = (ImageView) view.findViewById(R.id.beauty_iv);
                ((BeautySwitchViewHolder) itemView).qubanIcon = (ImageView) view.findViewById(R.id.quban_iv);
                if (CameraSettings.importBeautyShape.getBoolean()) {
                    ((BeautySwitchViewHolder) itemView).beautyIcon.setAlpha(1f);
                } else {
                    ((BeautySwitchViewHolder) itemView).beautyIcon.setAlpha(0.2f);
                }
                if (CameraSettings.importRemoveAcne.getBoolean()) {
                    ((BeautySwitchViewHolder) itemView).qubanIcon.setAlpha(1f);
                } else {
                    ((BeautySwitchViewHolder) itemView).qubanIcon.setAlpha(0.2f);
                }
                ((BeautySwitchViewHolder) itemView).beautyIcon.setOnClickListener(beautyClickListener);
                ((BeautySwitchViewHolder) itemView).qubanIcon.setOnClickListener(beautyClickListener);
            } else if (viewType == 4) {
                // The more entry gets the shared gradient background; its label is sized during
                // binding.
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__post_list_item_more, null);
                itemView = new MoreViewHolder(view, moreClickListener);
                ((MoreViewHolder) itemView).moreContainer = view.findViewById(R.id.rl_more);
                ((MoreViewHolder) itemView).moreContainer.setBackground(moreBackground);
                ((MoreViewHolder) itemView).moreLabel = (TextView) view.findViewById(R.id.more_label);
            } else if (viewType == 9) {
                // The facade item uses the condensed title font by default; binding switches to
                // the bold system font for Chinese names.
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__post_universal_filters_facade, null);
                itemView = new FacadeViewHolder(view, facadeClickListener);
                ((FacadeViewHolder) itemView).thumbnail = (ImageView) view.findViewById(R.id.pic_iv);
                ((FacadeViewHolder) itemView).downloadIcon = (ImageView) view.findViewById(R.id.download_iv);
                ((FacadeViewHolder) itemView).nameText = (TextView) view.findViewById(R.id.name_tv);
                ((FacadeViewHolder) itemView).nameText.setTypeface(titleTypeface);
            } else {
                // Sticker holder. The animator groups the download icon, progress bar and random
                // icon, and binding picks which of them to show through showOnly, or passes null.
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_post_universal_filter, null);
                itemView = new StickerViewHolder(view, stickerClickListener);
                ((StickerViewHolder) itemView).selectedMask = (ImageView) view.findViewById(R.id.selected_mask);
                ((StickerViewHolder) itemView).selectedIcon = (ImageView) view.findViewById(R.id.selected_iv);
                ((StickerViewHolder) itemView).thumbnail = (ImageView) view.findViewById(R.id.pic_iv);
                ((StickerViewHolder) itemView).textSafeBg = (ImageView) view.findViewById(R.id.text_safe_bg);
                ((StickerViewHolder) itemView).textSafeBg.setBackground(textSafeBackground);
                ((StickerViewHolder) itemView).nameText = (TextView) view.findViewById(R.id.tv_name_rightBottom);
                ((StickerViewHolder) itemView).nameText.setTypeface(titleTypeface);
                ((StickerViewHolder) itemView).progressBar = (MaterialProgressBar) view.findViewById(R.id.download_progress_view);
                ((StickerViewHolder) itemView).downloadIcon = (ImageView) view.findViewById(R.id.download_iv);
                ((StickerViewHolder) itemView).randomIcon = (ImageView) view.findViewById(R.id.random_iv);
                ((StickerViewHolder) itemView).newIndicator = (ImageView) view.findViewById(R.id.new_indicator);
                ((StickerViewHolder) itemView).divider = view.findViewById(R.id.divider);
                ((StickerViewHolder) itemView).animator = new SiblingViewAnimator(((StickerViewHolder) itemView).toString());
                ((StickerViewHolder) itemView).animator.wrapUi(((StickerViewHolder) itemView).downloadIcon).wrapUi(((StickerViewHolder) itemView).progressBar).wrapUi(((StickerViewHolder) itemView).randomIcon);
            }
            return itemView;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Every bound item carries its position tag.
            if (holder.itemView != null) {
                holder.itemView.setTag(position);
            }
            if (holder instanceof BeautySwitchViewHolder)
                return;
            if (holder instanceof MoreViewHolder) {
                final MoreViewHolder moreHolder = (MoreViewHolder) holder;
                CharSequence value = moreHolder.moreLabel.getText();
                boolean isChinese = !TextUtils.isEmpty(value) && CharUtils.isChinese(value.charAt(0));
                // Language index 11 gets an 8sp label; otherwise the label is 12sp for Chinese
                // text and 14sp for other text, with the system font for Chinese and the condensed
                // font otherwise.
                int LanIndex = LanguageUtils.getDefaultLanguageIndex();
                if (LanIndex == 11) {
                    moreHolder.moreLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                } else {
                    moreHolder.moreLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, isChinese ? 12 : 14);
                }
                moreHolder.moreLabel.setTypeface(isChinese ? Typeface.DEFAULT : titleTypeface);
            } else if (holder instanceof FacadeViewHolder) {
                FacadeViewHolder facadeHolder = (FacadeViewHolder) holder;
                // Facade binding: the name is wrapped, with two lines allowed only when wrapping
                // changed it. Chinese names use bold system text at 12sp and others condensed text
                // at 14sp. The preview loads with a placeholder, and the package id is recorded
                // for the impression report.
                MaterialEntity entity = (MaterialEntity) getItems().get(position - getMaterialStart());
                if (entity == null || !(entity instanceof MaterialCollectionFacade)) {
                    return;
                }
                MaterialCollectionFacade facade = (MaterialCollectionFacade) entity;
                String label = facade.getSubCategoryEntity().getName();
                String wrapedLabel = wrapLongName(label);
                facadeHolder.nameText.setText(wrapedLabel);
                boolean isChinese = false;
                if (!TextUtils.isEmpty(wrapedLabel)) {
                    isChinese = CharUtils.isChinese(wrapedLabel.charAt(0));
                }
                facadeHolder.nameText.setTypeface(isChinese ? Typeface.DEFAULT_BOLD : titleTypeface);
                facadeHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isChinese ? 12 : 14);
                facadeHolder.nameText.setMaxLines((wrapedLabel != null && !wrapedLabel.equals(label)) ? 2 : 1);
                loadPreview(facadeHolder.thumbnail, facade, true);
                shownSubCategoryIds.add(facade.getSubCategoryId());
            } else if (holder instanceof StickerViewHolder) {
                MaterialEntity entity = (MaterialEntity) getItems().get(position - getMaterialStart());
                if (entity == null || !(entity instanceof CameraSticker)) {
                    return;
                }
                StickerViewHolder stickerHolder = (StickerViewHolder) holder;
                CameraSticker material = (CameraSticker) entity;
                // Each bound sticker's id goes into the set, so the report on detach sends each
                // one once.
                shownMaterialIds.add(material.getMaterialId());
                if (stickerHolder.itemView != null) {
                    stickerHolder.itemView.setTag(R.id.tag_material_show_materialid, material.getMaterialId());
                }
                // name
                String codeName = TextUtils.isEmpty(material.getCodeName()) ? material.getMaterialName() : material.getCodeName();
                // The code name is used, or the material name when the code name is empty.
                stickerHolder.nameText.setText(codeName);
                // A local or downloaded material shows the random icon only for multi-AR packages
                // and never on the selected item. For an online material not yet downloaded,
                // statuses -1, 0 and 3 show the download icon, 1 shows progress, and anything else
                // is treated as ready.
                if (!material.isOnline() || material.getDownloadStatus() == 2) {
                    stickerHolder.animator.showOnly(material.isMultipleARPackage() && position != getSelectedPosition() ? stickerHolder.randomIcon : null);
                } else {
                    int downloadStatus = material.getDownloadStatus();
                    switch (downloadStatus) {
                        case -1:
                        case 0:
                        case 3:
                            stickerHolder.animator.showOnly(stickerHolder.downloadIcon);
                            break;
                        case 1:
                            stickerHolder.progressBar.setProgress(material.getDownloadProgress());
                            stickerHolder.animator.showOnly(stickerHolder.progressBar);
                            break;
                        default:
                            stickerHolder.animator.showOnly(material.isMultipleARPackage() && position != getSelectedPosition() ? stickerHolder.randomIcon : null);
                            break;
                    }
                }

                // Typed materials (type not 0) show the new dot from isNew alone; type 0 also
                // honours the MelteNor flag.
                if (material.getMaterialType() != 0) {
                    if (material.isNew())
                        stickerHolder.newIndicator.setVisibility(View.VISIBLE);
                    else
                        stickerHolder.newIndicator.setVisibility(View.INVISIBLE);
                } else if (material.isMelteNorNew() || material.isNew()) {
                    stickerHolder.newIndicator.setVisibility(View.VISIBLE);
                } else {
                    stickerHolder.newIndicator.setVisibility(View.INVISIBLE);
                }
                // icon
                boolean isNormal = false;
                // Only the original material, when it is not an online downloaded item, uses the
                // bundled icon, loaded without disk caching. Every other sticker goes through
                // displayThumbnail with the theme placeholder.
                if (material.isOnline() && material.getDownloadStatus() == 2) {
                    displayThumbnail(stickerHolder.thumbnail, material, currentThumbDrawable);
                } else {
                    if (material.getMaterialId() == MATERIAL_ORIGINAL_ID) {
                        isNormal = true;
                        Glide.with(AdvancedFilterSelectorFragment.this).load(Integer.valueOf(R.drawable.uxkit_icon_filter_original)).diskCacheStrategy(DiskCacheStrategy.NONE).into(stickerHolder.thumbnail);
                    } else
                        displayThumbnail(stickerHolder.thumbnail, material, currentThumbDrawable);
                }

                // The original material's label follows the Chinese rule; all other names use the
                // condensed font at 14sp.
                if (isNormal) {
                    boolean isChinese = false;
                    if (!TextUtils.isEmpty(codeName)) {
                        isChinese = CharUtils.isChinese(codeName.charAt(0));
                    }
                    stickerHolder.nameText.setTypeface(isChinese ? Typeface.DEFAULT : titleTypeface);
                    stickerHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, isChinese ? 12 : 14);
                } else {
                    stickerHolder.nameText.setTypeface(titleTypeface);
                    stickerHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
                // The name is hidden on the selected item and while the material is downloading.
                int textVisibility = position == getSelectedPosition() || (material.getDownloadStatus() == 1) ? View.INVISIBLE : View.VISIBLE;
                stickerHolder.nameText.setVisibility(textVisibility);

                SubCategoryEntity subCategoryEntity = getSubCategoryOf(material);
                // Mask colour: the material's text background, or its sub-category's when the
                // material's value is 0, then forced to alpha 0xCC. Example: 0x00336699 becomes
                // 0xCC336699.
                int textBackgroundColor = material.getTextBackgroundColor();
                if (subCategoryEntity != null && (textBackgroundColor == 0))
                    textBackgroundColor = subCategoryEntity.getTextBackgroundColor();
                textBackgroundColor = (textBackgroundColor & 0xffffff) | 0xcc000000;
                // The selected item shows the coloured mask; the check icon is left off for the
                // original material.
                if (position == getSelectedPosition()) {
                    stickerHolder.selectedMask.setBackgroundColor(textBackgroundColor);
                    stickerHolder.selectedMask.setVisibility(View.VISIBLE);
                    if (material.getMaterialId() != MATERIAL_ORIGINAL_ID) {
                        stickerHolder.selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        stickerHolder.selectedIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    stickerHolder.selectedMask.setVisibility(View.INVISIBLE);
                    stickerHolder.selectedIcon.setVisibility(View.INVISIBLE);
                }

                // the divider depends on the previous item
                int index = position - getMaterialStart() - 1;

                // The first material has index -1 and skips this block, as does an index past the
                // list. The original material never gets a divider. Otherwise a preceding facade
                // or a sticker from another sub-category adds one, and a sticker from the same
                // sub-category removes it.
                if (index <= getItems().size() - 1 && index >= 0) {
                    if (entity.getMaterialId() == MATERIAL_ORIGINAL_ID) { // 默认原始素材无分隔线
                        stickerHolder.divider.setVisibility(View.GONE);
                        return;
                    }
                    MaterialEntity preMaterial = (MaterialEntity) getItems().get(index);
                    if (preMaterial == null) {
                        return;
                    }

                    if (preMaterial instanceof MaterialCollectionFacade) { // 添加分隔线
                        stickerHolder.divider.setVisibility(View.VISIBLE);
                    } else if (preMaterial instanceof CameraSticker) {
                        if (preMaterial.getSubCategoryId() != material.getSubCategoryId()) { // 不同子分类之间有分割线
                            stickerHolder.divider.setVisibility(View.VISIBLE);
                        } else { // 同分类之间无分隔线
                            stickerHolder.divider.setVisibility(View.GONE);

                        }

                    }
                }
            }
        }

        @Override
        public boolean isValidPosition(int position) {
            // Facades never count as valid material positions, so the redirect check in
            // canHandleMaterials skips them.
            return super.isValidPosition(position) && getItemViewType(position) != 9;
        }

        private int toAdapterPosition(int itemIndex) {
            // Inverse of the subtraction used during binding: item index plus material start.
            return itemIndex + getMaterialStart();
        }

        @Override
        public int getMaterialPosition(long subCategoryId, final long materialSortId, final int originalPosition) {
            int position = super.getMaterialPosition(subCategoryId, materialSortId, originalPosition);
            // Negative results are clamped to 0, the first position.
            return position < 0 ? 0 : position;
        }

        @Override
        public boolean onMaterialChanged(@NonNull MaterialEntity material) {
            // When a material finishes downloading, the first enabled facade containing it is
            // disabled and its sub-category is rebuilt around the material. The method returns
            // false in every case.
            super.onMaterialChanged(material);
            if (material.getDownloadStatus() == 2) {
                for (int i = 0; i < facades.size(); i++) {
                    MaterialCollectionFacade facade = facades.valueAt(i);
                    if (facade != null && facade.isEnabled() && facade.containMaterial(material)) {
                        facade.setEnabled(false);
                        refreshSubCategory(facade, material);
                        return false;
                    }
                }
            }
            return false;
        }

        @Override
        public void sortKeys() {
            // After the base sort, the keys of sub-category 2007601 and the two pinned ones are
            // removed and reinserted at 0, 1 and 2. Their second arguments descend from
            // Integer.MAX_VALUE in the same order.
            super.sortKeys();
            SubCategoryKey keyOrigin = new SubCategoryKey(2007601L, Integer.MAX_VALUE);
            SubCategoryKey keyMoreOrigin = new SubCategoryKey(SUB_CATEGORY_PRIME_OLD_FILTER, Integer.MAX_VALUE - 1);
            SubCategoryKey keyClassicOrigin = new SubCategoryKey(SUB_CATEGORY_SURPRISE_FILTER, Integer.MAX_VALUE - 2);
            subCategoryKeys.remove(keyOrigin);
            subCategoryKeys.remove(keyMoreOrigin);
            subCategoryKeys.remove(keyClassicOrigin);
            subCategoryKeys.add(0, keyOrigin);
            subCategoryKeys.add(1, keyMoreOrigin);
            subCategoryKeys.add(2, keyClassicOrigin);
        }
    }


    /**
     * Holder for package facade items; the thumbnail and name are set during binding.
     */
    private static class FacadeViewHolder extends SelectableViewHolder {
        ImageView thumbnail;
        TextView nameText;
        ImageView downloadIcon;

        public FacadeViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);

        }
    }

    /**
     * Holder for sticker items; every field is assigned in onCreateViewHolder before the first
     * bind.
     */
    private static class StickerViewHolder extends SelectableViewHolder {
        ImageView selectedMask;
        ImageView selectedIcon;
        ImageView thumbnail;
        ImageView textSafeBg;
        MaterialProgressBar progressBar;
        ImageView downloadIcon;
        ImageView randomIcon;
        ImageView newIndicator;
        TextView nameText;
        View divider;
        SiblingViewAnimator animator;

        StickerViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }
    }


    /**
     * Holder for the more entry; the container receives the gradient when created, and the label
     * is resized at each bind.
     */
    private static class MoreViewHolder extends SelectableViewHolder {
        public @NonNull
        View moreContainer;
        public @NonNull
        TextView moreLabel;

        MoreViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView, onClickListener);
        }
    }

    /**
     * Preset intensity taken from the picture data, or -1 when there is none. Its sign is passed
     * as the flag to the alpha setters and getters below.
     */
    private int filterAlphaValue = -1;

    /**
     * Sets the alpha on the sticker and on its current inner filter, then hands the preview the
     * sticker and the inner filter's resulting alpha as the soften level. Without an inner filter,
     * only the sticker changes.
     */
    public void applyFilterAlpha(CameraSticker filter, int filterAlpha) {
        filter.setFilterAlpha(filterAlpha, filterAlphaValue >= 0);
        CameraFilter curFilterChoice = filter.getCameraFilter(filter.getInnerARIndex(), false);
        if (curFilterChoice != null) {
            curFilterChoice.setFilterAlphaByUser(filterAlpha, this.filterAlphaValue >= 0);
            if (filterController != null) {
                filterController.setCurrentSticker(filter);
                filterController.setSoftenLevel(curFilterChoice.getFilterAlpha(this.filterAlphaValue >= 0));
            }
        }
    }

    /**
     * When true, a value saved in FilterSelectorFragment.filterAlphaMap overrides the sticker's
     * own alpha in updateSeekBarForSticker.
     */
    private boolean useSavedAlpha = true;

    public void disableSavedAlpha() {
        this.useSavedAlpha = false;
    }

    /**
     * Read on a sticker click to decide whether the slider is revealed.
     */
    private boolean seekBarVisible = true;

    /**
     * Sets only seekBarVisible.
     */
    public void setHasNewMaterialFlag(boolean newFlag) {
        this.seekBarVisible = newFlag;
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes, such as setProgress from updateSeekBarForSticker, are ignored,
            // so refreshing the bar never re-applies an alpha.
            if (!fromUser) {
                return;
            }
            CameraSticker filter = (CameraSticker) getMaterialSelector().getSelectedMaterial();
            if (filter != null) {
                applyFilterAlpha(filter, progress);
            }
            // The popup follows the thumb and shows the raw progress value.
            BeautySeekBarUtils.showProgressPopupValue(alphaPopupWindow, alphaPopupText, seekBar);
            alphaPopupText.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            BeautySeekBarUtils.showProgressPopupValue(alphaPopupWindow, alphaPopupText, seekBar);
            alphaPopupText.setText(String.valueOf(seekBar.getProgress()));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, the popup closes and the selection is re-applied to CameraSettings with
            // the third flag true.
            alphaPopupWindow.dismiss();

            MaterialSelectorBase selector = getMaterialSelector();
            long subCategoryId = selector.getSelectedSubCategoryId();
            long materialId = selector.getSelectedMaterialId();
            long categoryId = Category.getCategoryBySubCategory(subCategoryId).getCategoryId();

            CameraSettings.meihuaFilter.applyValue(new AddressableMaterial(categoryId, subCategoryId, materialId, 0), true, true, false);
        }
    };

    /**
     * Set in onViewCreated when the host is the post-process activity.
     */
    private ActivityPicturePostProcess postProcessActivity = null;
    /**
     * Set in onViewCreated for the multi-picture host, which receives sticker updates.
     */
    private ActivityMultiPictureEdit multiPictureActivity = null;
    /**
     * Same host type, assigned lazily by the beauty toggle; used for the waiting barrier and the
     * toasts.
     */
    private ActivityMultiPictureEdit multiPictureEdit;

    private ImageView previewShader;

    public void hidePackageIntro() {
        // Closing this way also cancels any pending unlock action; a hidden or null panel is left
        // as it is.
        if (packageIntroView != null && packageIntroView.getVisibility() == View.VISIBLE) {
            packageIntroView.setVisibility(View.GONE);
            pendingUnlockAction = -1;
        }
    }

    private void downloadFilterPackage(@NonNull MaterialCollectionFacade facade) {
        // Reports the intro click and the download entrance, then asks the download controller to
        // check and fetch the whole package, reporting back through panelAnimator's callback.
        // Without a controller, only the first event is sent.
        HashMap<String, String> param = new HashMap<>();
        param.put("\u6ee4\u955c\u5305", "" + facade.getSubCategoryEntity().getSubCategoryId());
        param.put("\u5206\u7c7b", "\u4e0b\u8f7d\u4f7f\u7528");
        EventReporter.onEvent("camera_filterwindowclick", param);
        MaterialDownloadController dlHelper = getDownloadController();
        if (dlHelper != null) {
            EventReporter.onEvent("sourcedownloadentrance", "\u76f8\u673a\u63a8\u8350\u5f39\u7a97\u6ee4\u955c\u5305\u4e0b\u8f7d", "" + facade.getSubCategoryEntity().getSubCategoryId());
            dlHelper.checkAndDownload(getActivitySafe(), facade, panelAnimator.callback);
        }
    }

    /**
     * Download material from facade intro.
     */
    private void downloadMaterial(@NonNull MaterialEntity material) {
        // Single-material variant, used after login when action 1 was pending.
        MaterialDownloadController dlHelper = getDownloadController();
        if (dlHelper != null) {
            dlHelper.checkAndDownload(getActivitySafe(), material, panelAnimator.callback);
        }
    }

    /**
     * Rebuilds one sub-category in the strip. The material given replaces its equal entry, and
     * online entries of non-zero type that are not downloaded are dropped. The sub-category is
     * then re-added, keys are sorted, the adapter refreshes, the selection is restored, the
     * sub-category is selected with scrolling, and the strip scrolls to the selected one.
     */
    private void refreshSubCategory(@NonNull MaterialCollectionFacade target, @Nullable MaterialEntity materialEntity) {
        if (panelAnimator.materialAdapter == null) {
            return;
        }

        SubCategoryEntity subCategoryEntity = target.getSubCategoryEntity();
        // This is the sub-category's own list and is changed in place.
        List<MaterialEntity> blockEntities = subCategoryEntity.getMaterials();
        if (materialEntity != null && blockEntities.contains(materialEntity)) {
            blockEntities.set(blockEntities.indexOf(materialEntity), materialEntity);
        }
        Iterator<MaterialEntity> iterator = blockEntities.iterator();
        while (iterator.hasNext()) {
            MaterialEntity entity = iterator.next();
            if (materialEntity != null && entity.isOnline() && entity.getDownloadStatus() != 2 && entity.getMaterialType() != 0) {
                iterator.remove();
            }
        }
        panelAnimator.materialAdapter.addSubCategory(subCategoryEntity, false);
        panelAnimator.materialAdapter.sortKeys();
        panelAnimator.materialAdapter.refresh();
        MaterialSelectorBase selector = getMaterialSelector();
        selector.restoreMaterialSelection(panelAnimator.materialAdapter.getItems());
        selector.selectSubCategoryById(target.getSubCategoryEntity().getSubCategoryId(), true);
        panelAnimator.materialAdapter.notifyDataSetChanged();
        final SubCategoryEntity entity = selector.getSelectedSubCategory();
        selector.scrollFilterToSubCategoryEntity(entity);
    }

    private View.OnClickListener onCloseClickListener = v -> onCloseClick(v);

    private void onCloseClick(View v) {
        // The decline event is sent only while an action is pending.
        if (pendingUnlockAction != -1)
            EventReporter.onEvent("camera_unlockpopupno");
        packageIntroView.setVisibility(View.GONE);
        pendingUnlockAction = -1;
    }

    private View.OnClickListener onFilterPackDetailClickListener = v -> openDetailPage(v);

    /**
     * Reports the detail click and opens the detail page for the bound facade's sub-category with
     * request code 376, then hides the panel. Without a host, no page opens and the panel stays
     * visible.
     */
    private void openDetailPage(View v) {
        HashMap<String, String> param = new HashMap<>();
        param.put("\u6ee4\u955c\u5305", "" + currentFacade.getSubCategoryEntity().getSubCategoryId());
        param.put("\u5206\u7c7b", "\u4e86\u89e3\u6ee4\u955c\u8be6\u60c5");
        EventReporter.onEvent("camera_filterwindowclick", param);
        Activity activity = getHostActivity();
        if (activity == null) return;
        SubCategoryEntity subCategoryEntity = currentFacade.getSubCategoryEntity();
        Bundle data = new Bundle();
        data.putLong("intent_extra_sub_module_id", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        data.putLong("intent_extra_sub_category_id", subCategoryEntity.getSubCategoryId());
        Intent intent = MelteNorLauncher.getCameraFilterDetailIntent(activity);
        if (intent != null) {
            intent.putExtras(data);
            activity.startActivityForResult(intent, 376);
        }
        packageIntroView.setVisibility(View.GONE);
    }

    /**
     * For facade intro
     */
    private void showFacade(@NonNull MaterialCollectionFacade facade) {
        // The first call inflates the stub, wires the close, download and detail listeners, and
        // binds the facade. Later calls rebind the already inflated view and make it visible. A
        // null panel only sends the show event.
        EventReporter.onEvent("camera_filterwindowshow", "\u6ee4\u955c\u5305", "" + facade.getSubCategoryEntity().getSubCategoryId());
        if (packageIntroView != null) {
            if (packageIntroView instanceof ViewStub) {
                packageIntroView = ((ViewStub) packageIntroView).inflate();
                packageIntroView.findViewById(R.id.close_button).setOnClickListener(onCloseClickListener);
                downloadContainer = packageIntroView.findViewById(R.id.ly_download);
                downloadButton = (TextView) packageIntroView.findViewById(R.id.download_button);
                downloadLockIcon = (ImageView) packageIntroView.findViewById(R.id.download_lock);
                downloadContainer.setOnClickListener(onDownloadClickListener);
                previewImage = (ImageView) packageIntroView.findViewById(R.id.preview);
                errorLogoView = (ImageView) packageIntroView.findViewById(R.id.iv_error_logo);
                previewShader = (ImageView) packageIntroView.findViewById(R.id.preview_shader);
                interactAreaBg = packageIntroView.findViewById(R.id.interact_area_bg);
                packageNameText = (TextView) packageIntroView.findViewById(R.id.filter_package_name);
                packageTypeText = (TextView) packageIntroView.findViewById(R.id.filter_package_type);
                packageIntroView.findViewById(R.id.detail_link).setOnClickListener(onFilterPackDetailClickListener);
                bindFacade(facade);
            } else {
                bindFacade(facade);
                packageIntroView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With the flag set, the beauty switch takes position 0 and the more entry moves to 1, which
     * shifts every material position and the tip anchor.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
    }

    /**
     * Last sticker handled by onStickerSelected.
     */
    private CameraSticker currentSticker;



    public CameraSticker getCurrentSticker() {
        return currentSticker;
    }

    @Override
    public void onSortCategoriesUpdated(ArrayList<SortCategory> sortCategories) {
        getMaterialDataManager().updateSortLists(sortCategories);
        BackgroundExecutor.execute(() -> saveSortCategories(sortCategories));
    }

    private void loadPreview(@NonNull ImageView imageView, @NonNull MaterialCollectionFacade facade, boolean withPlaceholder) {
        // The error image is always the theme placeholder; a placeholder during loading is
        // optional.
        if (withPlaceholder) {
            Glide.with(this).load(facade.getSubCategoryEntity().getPreviewUrl()).placeholder(currentPlaceholder).error(currentPlaceholder).into(imageView);
        } else {
            Glide.with(this).load(facade.getSubCategoryEntity().getPreviewUrl()).error(currentPlaceholder).into(imageView);
        }
    }

    private void bindFacade(@NonNull MaterialCollectionFacade target) {
        // Records the facade for the download and detail actions and binds the intro panel. Types
        // 0, 1 and 2 get a label. The package colour tints the loading placeholder, shader
        // gradient, background, button text and lock icon.
        currentFacade = target;
        SubCategoryEntity subCategoryEntity = target.getSubCategoryEntity();
        packageNameText.setText(subCategoryEntity.getName());
        if (subCategoryEntity instanceof SubCategoryAdvancedCameraFilter) {
            SubCategoryAdvancedCameraFilter s = (SubCategoryAdvancedCameraFilter) subCategoryEntity;
            if (s.getType() == 0) {
                packageTypeText.setText(R.string.meitu_material_center__filter_recommand);

            } else if (s.getType() == 1) {
                packageTypeText.setText(R.string.meitu_material_center__filter_time);

            } else if (s.getType() == 2) {
                packageTypeText.setText(R.string.meitu_material_center__filter_new);
            }
        }
        int textBackFroundColor;
        textBackFroundColor = subCategoryEntity.getTextBackgroundColor();

        ColorDrawable colorLoading;
        colorLoading = new ColorDrawable(textBackFroundColor);
        if (errorLogoView != null) {
            errorLogoView.setVisibility(View.VISIBLE);
        }
        // The error logo is shown first and hidden only when the image loads. Both callbacks
        // return false, so Glide still sets the loaded or error drawable.
        Glide.with(this).load(subCategoryEntity.getListImageUrl()).placeholder(colorLoading).error(colorLoading).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                if (errorLogoView != null) {
                    errorLogoView.setVisibility(View.GONE);
                }
                return false;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        }).into(previewImage);
        GradientDrawable shaderDrawable = gradientCache.get(subCategoryEntity.getSubCategoryId());
        if (shaderDrawable == null) {
            // The gradient runs from the package colour to the same RGB with the alpha cleared.
            // Example: 0xFF336699 fades to 0x00336699.
            shaderDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{textBackFroundColor, textBackFroundColor & ~0xFF000000});
            gradientCache.put(subCategoryEntity.getSubCategoryId(), shaderDrawable);
        }
        previewShader.setImageDrawable(shaderDrawable);
        interactAreaBg.setBackgroundColor(textBackFroundColor);
        downloadButton.setTextColor(textBackFroundColor);
        downloadLockIcon.setColorFilter(textBackFroundColor);
        // Login-gated packages show the lock and the login text and report the unlock popup;
        // others show the plain download text.
        if (needsLogin(currentFacade.getSubCategoryEntity())) {
            downloadLockIcon.setVisibility(View.VISIBLE);
            downloadButton.setText(R.string.meitu_material_center_filter_login);
            EventReporter.onEvent("camera_unlockpopup");
        } else {
            downloadLockIcon.setVisibility(View.GONE);
            downloadButton.setText(R.string.meitu_material_center__action_download);
        }
    }

    public void setSeekBar(SeekBar seekBar) {
        // Lets a host supply its own slider; when called before onCreateView, initSeekBar keeps it
        // instead of the layout's.
        alphaSeekBar = seekBar;
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    public SeekBar getSeekBar() {
        return alphaSeekBar;
    }

    /**
     * Value 1 forces dark thumbnails in applyThemeBackground; onCreate reads it from the
     * arguments.
     */
    private int tempEffectMode = 0;

    @Override
    public void showItemPreview(ImageView imageView, long lastMaterialId, TouchItem touchItem) {
        // Manage page previews use the material found in the data manager and the default
        // thumbnail; an unknown id leaves the view as it is.
        MaterialEntity entity = getMaterialDataManager().findMaterial(touchItem.id, true);
        if (entity != null) {
            displayThumbnail(imageView, entity, defaultThumbDrawable);
        }

    }

    public void updateSeekBarAsync(CameraSticker material) {
        // Posted to the UI thread, so callers on any thread can refresh the bar.
        runOnUiThread(() -> updateSeekBarForSticker(material));
    }

    private void updateSeekBarForSticker(CameraSticker material) {
        if (material == null || alphaSeekBar == null) {
            return;
        }
        // Saved alphas are keyed by material id and zero-based inner index, as in 123.0, while the
        // event ids elsewhere use one-based indexes.
        String key = material.getMaterialId() + "." + material.getInnerARIndex();
        Integer alpha = FilterSelectorFragment.filterAlphaMap.get(key);
        if (useSavedAlpha && alpha != null) {
            material.setFilterAlpha(alpha.intValue());
            alphaSeekBar.setProgress(alpha.intValue());
        } else {
            // Without a saved value, the sticker's sub-filter alpha, flagged by the preset
            // intensity, is used for both the bar and the sticker.
            alphaSeekBar.setProgress(material.getSubFilterAlpha(filterAlphaValue >= 0));
            material.setFilterAlpha(material.getSubFilterAlpha(filterAlphaValue >= 0));
        }

        boolean isNormal = (material.getMaterialId() == MATERIAL_ORIGINAL_ID);
        if (filterOriginalView == null)
            return;
        // The compare view hides for the original material and while this fragment is hidden.
        if (isNormal) {
            filterOriginalView.setVisibility(View.INVISIBLE);
        } else {
            if (!isHidden())
                filterOriginalView.setVisibility(View.VISIBLE);
            else filterOriginalView.setVisibility(View.INVISIBLE);
        }
    }

    private void reportShownFilters() {
        if (shownMaterialIds != null) {
            for (Long materialId : shownMaterialIds) {
                EventReporter.onEvent("camera_filterpackageshow", "\u6ee4\u955c", "" + materialId);
            }
        }
        if (shownSubCategoryIds != null) {
            for (Long subCategoryId : shownSubCategoryIds) {
                EventReporter.onEvent("camera_filterpackageshow", "\u6ee4\u955c\u5305", "" + subCategoryId);
            }
        }
    }

    @Override
    public void onBeautyReset() {
        // The reset reapplies the theme and rebinds both lists, so colours and icons follow it;
        // without a view, nothing happens.
        View container = getView();
        if (null != container) {
            applyThemeBackground(container);
            if (null != panelAnimator.materialRecycler) {
                if (null != panelAnimator.materialAdapter) {
                    panelAnimator.materialAdapter.notifyDataSetChanged();
                }
            }
            if (null != panelAnimator.categoryRecycler) {
                if (null != panelAnimator.subCategoryAdapter) {
                    panelAnimator.subCategoryAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Barrier on the multi-picture host, created by the first setLoading(true).
     */
    protected WaitingBarrier waitingBarrier = null;
}
