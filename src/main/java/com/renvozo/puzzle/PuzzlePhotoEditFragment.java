/*
 * Drives the edit panel for one chosen puzzle cell. It shows change, rotate and flip buttons,
 * sound and loop switches for video cells, and a horizontal list of filters with a strength seek
 * bar. Category data passes through onCategoryDataChanged, which prunes it before the base class
 * builds FilterAdapter. A tapped, ready item reaches applyMaterial, which syncs the seek bar and
 * sends the sticker to the preview controller. The host objects are captured in onAttach, and the
 * active button set is chosen in updateVideoControls. Until updateVideoControls runs, switchPanel
 * and updateSeekBarVisibility do nothing.
 */
package com.renvozo.puzzle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.SubCategoryFilter;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.VisualPatch;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.puzzle.core.PuzzleFragmentsController;
import com.renvozo.puzzle.core.PuzzlePreviewController;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.pug.core.PugLog;
import analytics.AnalyticsUtil;
import clickutil.RapidActionGuard;
import view.anim.SiblingViewAnimator;
import app.material.MaterialDataControl;
import app.async.BackgroundExecutor;
import app.selector.data.SelectableViewHolder;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import frame.GlideRequestsFactory;
import bm.MaterialClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each edit action goes to the preview controller or the host callback. Anything this fragment
 * gets from its host may be null, so each use is guarded.
 */
public class PuzzlePhotoEditFragment extends BaseMaterialFragment implements View.OnClickListener {

    private static final String TAG = "ActivityPuzzle";


    /**
     * Set in onAttach only when the host is an ActivityPuzzle; otherwise it stays null and every
     * preview action becomes a no-op.
     */
    private PuzzlePreviewController previewController;
    private PuzzleFragmentsController editorHost;
    /**
     * Set in onAttach only if the host context implements the callback. changePhoto and
     * updateVideoControls return early while it is null.
     */
    private PuzzleFragmentsController.PuzzleFragmentCallback callback;
    /**
     * Loaded in onCreate. It is the background of each list icon and the placeholder while
     * thumbnails load.
     */
    private Drawable defaultThumb;

    private SeekBar seekBar;
    private PopupWindow tipPopup;
    private TextView tipText;


    /**
     * Controls the rotate buttons, not the seek bar. onCreateView reads it for both rotate
     * buttons, and setSeekBarVisible reapplies it to the active one.
     */
    private boolean seekBarVisible = true;

    private View seekBarContainer;  //a parent view of seekBar
    private View rotateButton;

    /**
     * Null until updateVideoControls picks the photo or video variant, so setSeekBarVisible only
     * stores the flag before then.
     */
    private View activeRotateView;   //rotateButton or rotateVideoButton
    private View rotateVideoButton;
    private ViewGroup normalButtons;
    private ViewGroup videoButtons;
    /**
     * Null until updateVideoControls runs; switchPanel and updateSeekBarVisibility return early
     * while it is null.
     */
    private ViewGroup activeButtons;   //normalButtons or videoButtons
    private CheckedTextView soundSwitch;
    private CheckedTextView loopSwitch;
    /**
     * Read from the arguments in onCreate, defaulting to 1. Only the comparison with 1 is passed
     * on, as the boolean for switchLoop and switchOriginalSound.
     */
    private int selectedPictureNumber;
    /**
     * Refreshed by updateVideoControls and sent with each analytics event in onClick, so events
     * are labelled photo or video by the last refresh.
     */
    private boolean isVideoPatch = false;

    /**
     * Configures the base fragment through arguments: no subcategory list UI, no auto-apply,
     * single merged lists, and subcategories sorted across the four advanced-filter categories.
     */
    public static PuzzlePhotoEditFragment newInstance(int selectedPictureNumber) {
        final PuzzlePhotoEditFragment fragment = new PuzzlePhotoEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FILTER.getSubModuleId());
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("boolean_arg_key_auto_apply", false);
        args.putBoolean("arg_key_animate_materials_prepared", false);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putBoolean("arg_key_subcategory_materials_use_single_list", true);
        args.putBoolean("arg_key_category_materials_use_single_list", true);
        args.putBoolean("arg_key_sort_subcategories_across_categories", true);
        // Category ids are narrowed to int because the Bundle stores an Integer list.
        ArrayList<Integer> categoryList = new ArrayList<>();
        categoryList.add((int) Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());
        categoryList.add((int) Category.CAMERA_ADVANCED_FILTER_T.getCategoryId());
        categoryList.add((int) Category.CAMERA_ADVANCED_FILTER_V.getCategoryId());
        categoryList.add((int) Category.CAMERA_ADVANCED_FILTER_S.getCategoryId());
        args.putIntegerArrayList("arg_key_categories_involved",
                categoryList);
        args.putInt("key_puzzle_selected_picture_number", selectedPictureNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every category maps to the default subcategory of CAMERA_ADVANCED_FILTER_M, whichever
     * category is asked about.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(PuzzlePhotoEditFragment.this) {
            @Override
            public long findSubCategoryIdFor(final long categoryId) {
                return Long.parseLong(getDefaultSubCategoryId() + "000");
            }

            @Override
            public long getDefaultSubCategoryId() {
                final long subcategoryId = Category.CAMERA_ADVANCED_FILTER_M.getDefaultSubCategoryId();
                PugLog.recordLevel1("FragmentPuzzlePhotoEditSelector", "subcategoryId: " + subcategoryId);
                return subcategoryId;

            }
        };
    }

    /**
     * Keeps only materials usable in puzzles and listed in build_puzzle_filter,
     * then drops subcategories left without materials.
     */
    private void filterSubCategories(List<SubCategoryEntity> subCategoryDataList) {
        if (subCategoryDataList == null) {
            return;
        }
        // The resource array holds allowed material ids as strings, so each id is compared by its
        // decimal text.
        final String[] puzzleFilterList = BaseApplication.getBaseApplication().getResources().getStringArray(R.array.build_puzzle_filter);
        final List<String> puzzleFilterListStringList = Arrays.asList(puzzleFilterList);

        for (int i = 0; i < subCategoryDataList.size(); i++) {
            SubCategoryEntity subCategoryEntity = subCategoryDataList.get(i);
            if (subCategoryEntity == null) {
                continue;
            }
            List<MaterialEntity> list = subCategoryEntity.getMaterials();
            if (list != null) {
                for (int j = 0; j < list.size(); j++) {
                    MaterialEntity materialEntity = list.get(j);
                    // A material survives only if its support scope is 0 or 3 and its id appears
                    // in the resource array; failing either test removes it.
                    if ((materialEntity.getSupportScope() == 0 || materialEntity.getSupportScope() == 3) &&
                            puzzleFilterListStringList.contains(String.valueOf(materialEntity.getMaterialId()))) {
                        continue;
                    }
                    list.remove(materialEntity);
                    j--;
                }
            }

            // A subcategory whose material list is null or became empty is dropped. Because of
            // this, later code can call getMaterials on survivors without a null check.
            if (list == null || list.size() == 0) {
                subCategoryDataList.remove(subCategoryEntity);
                i--;
            }
        }
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> categoryData, int categoryId) {
        return new FilterAdapter(categoryData, categoryId);
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity entity, int categoryId) {
        return new FilterAdapter(entity, categoryId);
    }

    /**
     * Pruning runs before the base class sees the data, so lists and indexes built there never
     * include rejected materials.
     */
    @Override
    public boolean onCategoryDataChanged(boolean loadedFromDB, long categoryId, List<SubCategoryEntity> data) {
        filterSubCategories(data);
        final boolean result = super.onCategoryDataChanged(loadedFromDB, categoryId, data);
        // Materials of all four filter categories are pooled under the M category id. That matches
        // the single tab set in onCreate, so one scroll listener entry covers the merged list.
        if (data != null) {
            final List<MaterialEntity> materials = new ArrayList<>();
            for (SubCategoryEntity subCategoryEntity : data) {
                if (subCategoryEntity == null) {
                    continue;
                }
                if (subCategoryEntity.getCategoryId() == Category.CAMERA_ADVANCED_FILTER_M.getCategoryId() ||
                        subCategoryEntity.getCategoryId() == Category.CAMERA_ADVANCED_FILTER_T.getCategoryId() ||
                        subCategoryEntity.getCategoryId() == Category.CAMERA_ADVANCED_FILTER_V.getCategoryId() ||
                        subCategoryEntity.getCategoryId() == Category.CAMERA_ADVANCED_FILTER_S.getCategoryId()) {
                    materials.addAll(subCategoryEntity.getMaterials());
                }
            }
            scrollListener.putMaterials(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId(), materials);
        }
        return result;
    }

    /**
     * Only CameraSticker materials are handled. The sticker's extra fields are prepared, usage is
     * recorded, the seek bar is moved to its alpha, and the button row is shown. It returns true
     * only when a preview controller exists to receive the filter; otherwise the UI changes still
     * happen.
     */
    public boolean applyMaterial(MaterialEntity material) {
        if (material instanceof CameraSticker) {
            CameraSticker cameraSticker = (CameraSticker) material;
            cameraSticker.initExtraFieldsIfNeed();
            cameraSticker.setFromBeauty(true);
            handleMaterialUsage(cameraSticker, false);
            updateSeekBarProgress(cameraSticker.getFilterAlpha());
            PugLog.recordLevel1(TAG, "applyMaterial: " + cameraSticker.getMaterialId() + "filterAlpha: " + cameraSticker.getFilterAlpha());
            switchPanel(false);
            if (previewController != null) {
                previewController.applyFilterImpl(cameraSticker);
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Routes the base class's apply requests to this fragment's applyMaterial, so list taps
        // and programmatic applies share one path.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                return PuzzlePhotoEditFragment.this.applyMaterial(materialEntity);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Two independent checks: the callback and the ActivityPuzzle objects can each be present
        // without the other.
        if (context instanceof PuzzleFragmentsController.PuzzleFragmentCallback) {
            callback = (PuzzleFragmentsController.PuzzleFragmentCallback) context;
        }
        if (context instanceof ActivityPuzzle) {
            previewController = ((ActivityPuzzle) context).getPreviewController();
            editorHost = ((ActivityPuzzle) context).getUiHelper();
        }

    }

    @Override
    public void onClick(View v) {
        // Taps that arrive too quickly after a previous action are dropped before any work or
        // analytics.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }

        final int i = v.getId();
        if (i == R.id.fragment_switch) {
            clearEditFocus();
        } else if (i == R.id.btn_change_photo || i == R.id.btn_change_photo_video) {
            changePhoto();
            AnalyticsUtil.buildVideoTypeParams("替换", isVideoPatch);

        } else if (i == R.id.btn_rotate || i == R.id.btn_rotate_video) {
            rotateRight();
            AnalyticsUtil.buildVideoTypeParams("旋转", isVideoPatch);

        } else if (i == R.id.btn_flip_horizontal || i == R.id.btn_flip_horizontal_video) {
            flipHorizontal();
            AnalyticsUtil.buildVideoTypeParams("左右镜像", isVideoPatch);

        } else if (i == R.id.btn_flip_vertical || i == R.id.btn_flip_vertical_video) {
            flipVertical();
            AnalyticsUtil.buildVideoTypeParams("上下镜像", isVideoPatch);

        } else if (i == R.id.btn_sound_switch) {
            toggleSound();
            AnalyticsUtil.buildVideoTypeParams("原声", isVideoPatch);

        } else if (i == R.id.btn_loop_switch) {
            toggleLoop();
            AnalyticsUtil.buildVideoTypeParams("循环方式", isVideoPatch);

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedPictureNumber = getArguments().getInt("key_puzzle_selected_picture_number", 1);

        defaultThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__filter_thumb_default);
        // Selects the M category tab, the same key under which onCategoryDataChanged stores the
        // merged materials.
        scrollListener.setCurrentTab(Category.CAMERA_ADVANCED_FILTER_M.getCategoryId());


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is registered on panelAnimator because FilterAdapter's click and random-row
        // handlers look positions up through that reference.
        final View layout = inflater.inflate(R.layout.meitu_puzzle__fragment_photo_edit_selector, container, false);
        RecyclerView materialList = (RecyclerView) layout.findViewById(R.id.puzzle_list_view);
        panelAnimator.materialRecycler = materialList;
        materialList.setItemViewCacheSize(1);
        // Change animations are turned off so rebinding an item on selection swaps its badges and
        // backgrounds without a cross-fade.
        if (materialList.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) materialList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getActivitySafe());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setScrollSpeed(500F);

        materialList.setLayoutManager(layoutManager);

        materialList.addOnScrollListener(scrollListener);

        layout.findViewById(R.id.fragment_switch).setOnClickListener(this);
        layout.findViewById(R.id.btn_change_photo).setOnClickListener(this);
        layout.findViewById(R.id.btn_change_photo_video).setOnClickListener(this);
        rotateButton = layout.findViewById(R.id.btn_rotate);
        rotateVideoButton = layout.findViewById(R.id.btn_rotate_video);
        rotateButton.setOnClickListener(this);
        rotateVideoButton.setOnClickListener(this);
        // Both rotate buttons start from the stored flag because the active variant is not known
        // until updateVideoControls runs.
        rotateButton.setVisibility(seekBarVisible ? View.VISIBLE : View.GONE);
        rotateVideoButton.setVisibility(seekBarVisible ? View.VISIBLE : View.GONE);
        soundSwitch = (CheckedTextView) layout.findViewById(R.id.btn_sound_switch);
        soundSwitch.setOnClickListener(this);
        loopSwitch = (CheckedTextView) layout.findViewById(R.id.btn_loop_switch);
        loopSwitch.setOnClickListener(this);
        layout.findViewById(R.id.btn_flip_horizontal).setOnClickListener(this);
        layout.findViewById(R.id.btn_flip_vertical).setOnClickListener(this);
        layout.findViewById(R.id.btn_flip_horizontal_video).setOnClickListener(this);
        layout.findViewById(R.id.btn_flip_vertical_video).setOnClickListener(this);
        normalButtons = (ViewGroup) layout.findViewById(R.id.ll_btns);
        videoButtons = (ViewGroup) layout.findViewById(R.id.fl_btns_video);
        seekBarContainer = layout.findViewById(R.id.ll_seekbar);

        setupSeekBar(layout);


        return layout;
    }

    /**
     * Only the active rotate button is updated. The inactive variant keeps the visibility it last
     * had and is hidden with its button group anyway.
     */
    public void setSeekBarVisible(boolean visible) {
        seekBarVisible = visible;
        if (activeRotateView != null) {
            activeRotateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The material id that loadThumb treats specially never shows the seek bar; any visible seek
     * bar is replaced by the buttons. For other materials the panel toggles. If the buttons are
     * visible, switchPanel(true) hides them and shows the seek bar; if the seek bar is showing,
     * the buttons return.
     */
    private void updateSeekBarVisibility() {
        if (activeButtons == null || seekBarContainer == null) {
            return;
        }
        // The selected material is cast to CameraSticker, so the presenter is expected to hold
        // only stickers here.
        MaterialEntity baseMaterialEntity = (CameraSticker) getMaterialPresenter().getSelectedMaterial();
        if (baseMaterialEntity == null) {
            return;
        }
        final boolean show = !(baseMaterialEntity.getMaterialId() == 2007601000L);
        if (show) {
            switchPanel(activeButtons.getVisibility() == View.VISIBLE);
        } else {
            if (seekBarContainer.getVisibility() == View.VISIBLE) {
                switchPanel(false);
            }
        }
    }

    /**
     * Acts on whichever patch the preview controller has checked; nothing happens without a
     * controller.
     */
    private void rotateRight() {
        if (previewController != null) {
            previewController.rotateCheckedPatchContentToRightAngle(true);
        }
    }

    private void flipHorizontal() {
        if (previewController != null) {
            previewController.horizontalFlipCheckedPatchContent();
        }
    }

    /**
     * Changing the photo is delegated to the host through onFragmentReset; nothing happens without
     * a callback.
     */
    private void changePhoto() {
        if (callback != null) {
            callback.onFragmentReset();
        }
    }

    private void flipVertical() {
        if (previewController != null) {
            previewController.verticalFlipCheckedPatchContent();
        }
    }

    /**
     * Selects the filter with the given id and sets its strength from alpha in 0..1, scaled to
     * 0..100 and truncated. For example, 0.755 becomes 75. It updates the list selection and seek
     * bar only and calls no preview method itself.
     */
    public void selectFilter(long filterId, float alpha) {
        if (panelAnimator.materialAdapter != null) {
            List<MaterialEntity> data = panelAnimator.materialAdapter.getItems();

            int filterIndex = GroupedMaterialAdapter.indexOfMaterial(data, filterId, false);
            MaterialEntity filterMaterial = null;
            // Only an index above 0 counts as a match. A match at index 0 or no match falls back
            // to the first item and also switches back to the button row.
            if (filterIndex > 0 && filterIndex < data.size()) {
                filterMaterial = data.get(filterIndex);
            }
            if (filterMaterial == null) {
                if (data != null && data.size() > 0) {
                    filterMaterial = data.get(0);
                }
                switchPanel(false);
            }
            if (filterMaterial instanceof CameraSticker) {
                ((CameraSticker) filterMaterial).setFilterAlpha((int) (100 * alpha));
                PugLog.recordLevel1(TAG, "selectFilter --> setFilterAlpha: " + alpha);
                updateSeekBarProgress((int) (100 * alpha));
                getMaterialPresenter().selectMaterial(filterMaterial);
                getMaterialPresenter().scrollToSelectedMaterial(true, false);
            }
        }
    }

    /**
     * Hides the edit panel through the host and clears the preview's edit focus; each step runs
     * only if its object exists.
     */
    private void clearEditFocus() {
        if (editorHost != null) {
            editorHost.hidePhotoEdit();
        }
        if (previewController != null) {
            previewController.clearPreviewEditFocus();
        }
    }

    /**
     * The listener captures the selected sticker when a touch starts and writes alpha into it on
     * every user drag. It applies the sticker to the preview once, on release, and then forgets
     * it. Changes made by updateSeekBarProgress come with fromUser false and are ignored, so they
     * never write back into a sticker.
     */
    private void setupSeekBar(View view) {
        View popupView = View.inflate(BaseApplication.getApplication(), R.layout.seekbar_tip_content, null);
        tipText = (TextView) popupView.findViewById(R.id.pop_text);
        tipPopup = new SecurePopupWindow(popupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private CameraSticker sticker;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && sticker != null) {
                    PugLog.recordLevel1(TAG, "id: " + sticker.getMaterialId() + "onProgressChanged: " + progress);
                    sticker.setFilterAlpha(progress);
                    tipText.setText(String.valueOf(progress));
                    BeautySeekBarUtils.showProgressPopupValue(tipPopup, null, seekBar);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Assignment inside the condition: the captured sticker is null when nothing is
                // selected, so the drag and release steps skip it.
                if ((sticker = (CameraSticker) getMaterialPresenter().getSelectedMaterial()) != null) {
                    tipText.setText(String.valueOf(sticker.getFilterAlpha()));
                    BeautySeekBarUtils.showProgressPopupValue(tipPopup, null, seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (tipPopup != null && tipPopup.isShowing()) tipPopup.dismiss();
                // If the preview is busy at release, the new alpha stays stored in the sticker but
                // is not rendered until the sticker is applied again.
                if (previewController != null && !previewController.isProcessing() && sticker != null) {
                    previewController.applyFilterImpl(sticker);
                }
                sticker = null;
            }
        });
    }


    /**
     * Values outside 0..max are ignored rather than clamped. For example, -1 leaves the bar where
     * it was.
     */
    private void updateSeekBarProgress(int progress) {
        if (seekBar != null) {
            if (progress >= 0 && progress <= seekBar.getMax()) {
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * The preview is told first, then the checkbox flips and its label follows the new checked
     * state. The preview call receives whether the fragment was created for picture number 1.
     */
    private void toggleLoop() {
        if (loopSwitch == null) {
            return;
        }
        if (previewController != null) {
            previewController.switchLoop(selectedPictureNumber == 1);
        }
        loopSwitch.toggle();
        if (loopSwitch.isChecked()) {
            loopSwitch.setText(getString(R.string.meitu_puzzle__switch_loop));
        } else {
            loopSwitch.setText(getString(R.string.meitu_puzzle__switch_un_loop));
        }
    }

    /**
     * The switch flips after the preview call, and the toast reflects the new checked state. The
     * toast is shown only when the host UI helper exists.
     */
    private void toggleSound() {
        if (soundSwitch == null) {
            return;
        }
        if (previewController != null) {
            previewController.switchOriginalSound(selectedPictureNumber == 1);
        }
        soundSwitch.toggle();
        if (editorHost != null) {
            editorHost.showToast(soundSwitch.isChecked() ? R.string.meitu_puzzle_sound_on : R.string.meitu_puzzle_sound_off);
        }
    }

    /**
     * Reads the host's current patch and shows either the video or the photo button set. It
     * records that set and its rotate button as active, then reapplies the rotate visibility flag.
     * The switches are dereferenced directly, so this must run after onCreateView. In both
     * branches the material list is hidden.
     */
    public void updateVideoControls() {
        if (callback == null) {
            return;
        }
        VisualPatch painting = callback.getPosterPhotoPatch();
        if (painting == null) {
            return;
        }
        isVideoPatch = painting.isVideoPatch();
        if (isVideoPatch) {
            // For video patches the switches are loaded from the patch's video info, and the loop
            // label is rebuilt the same way toggleLoop does.
            soundSwitch.setChecked(painting.getVideoInfo().isVolumeOn());
            loopSwitch.setChecked(painting.getVideoInfo().isLoopPlay());
            if (loopSwitch.isChecked()) {
                loopSwitch.setText(getString(R.string.meitu_puzzle__switch_loop));
            } else {
                loopSwitch.setText(getString(R.string.meitu_puzzle__switch_un_loop));
            }
            videoButtons.setVisibility(View.VISIBLE);
            normalButtons.setVisibility(View.GONE);
            activeButtons = videoButtons;
            activeRotateView = rotateVideoButton;
            ViewAnimUtils.setGone(panelAnimator.materialRecycler);
        } else {
            videoButtons.setVisibility(View.GONE);
            normalButtons.setVisibility(View.VISIBLE);
            activeButtons = normalButtons;
            activeRotateView = rotateButton;
            ViewAnimUtils.setGone(panelAnimator.materialRecycler);
        }
        setSeekBarVisible(seekBarVisible);
    }

    /**
     * Swaps the active button row and the seek bar. show = true makes the seek bar visible and the
     * buttons INVISIBLE, not GONE, so the row keeps its space and the layout does not shift.
     */
    public void switchPanel(boolean show) {
        if (activeButtons == null || seekBarContainer == null) {
            return;
        }
        activeButtons.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        seekBarContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryData, int modeSeq) {
        return new SubCategoryListAdapter(subCategoryData, modeSeq);
    }

    /**
     * The view references are filled in by FilterAdapter.onCreateViewHolder, not by the
     * constructor.
     */
    private static class FilterViewHolder extends SelectableViewHolder {

        ImageView selectedImage;
        ImageView selectedSeekBarIcon;
        ImageView iconView;
        ImageView statusBadge;
        TextView nameText;
        View randomRow;
        View randomIcon;
        SiblingViewAnimator downloadWrapper;
        View downloadAvailableView;
        MaterialProgressBar progressBar;

        FilterViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Every position reports view type 3, so the type checks in onBindViewHolder and
     * isClickEnabled always pass.
     */
    private class FilterAdapter extends GroupedMaterialAdapter<FilterViewHolder> {

        private View.OnClickListener clickListener = new ClickListener() {

            // Usage is recorded for the tapped item before it is decided whether the click is
            // accepted. Item positions are offset by getMaterialStart to index the item list. The
            // click is accepted only when a preview controller exists and is not processing.
            @Override
            public boolean isClickEnabled(View v) {
                int position = panelAnimator.materialRecycler.getChildAdapterPosition(v);
                if (position >= 0) {
                    if (panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                        CameraSticker materialEntity = (CameraSticker) panelAnimator.materialAdapter.getItems().get(position - FilterAdapter.this.getMaterialStart());
                        handleMaterialUsage(materialEntity, true);
                    }
                }

                return previewController != null && !previewController.isProcessing();
            }

            @Override
            public void onItemSelected(@Nullable View v, int position, GroupedMaterialAdapter adapter, boolean isSelected) {
                if (adapter == null) {
                    return;
                }
                CameraSticker materialEntity = (CameraSticker) getMaterialPresenter().getSelectedMaterial();
                if (isSelected && materialEntity != null) {
                    // A material counts as ready when it is not online or its download status is
                    // 2. A selected, ready item is applied; taps on items that are not ready do
                    // nothing here.
                    final boolean materialReady = !materialEntity.isOnline() || materialEntity.getDownloadStatus() == 2;
                    if (materialReady) {
                        applyMaterial(materialEntity);
                    }
                } else if (!isSelected && materialEntity != null
                        && (!materialEntity.isOnline() || materialEntity.getDownloadStatus() == 2)) {
                    updateSeekBarVisibility();
                }

            }
        };

        FilterAdapter(SubCategoryEntity categoryData, int categoryId) {
            super(categoryData, categoryId);
        }

        FilterAdapter(List<SubCategoryEntity> categoryData, int categoryId) {
            super(categoryData, categoryId);
        }

        /**
         * Only records the material as used; onBindViewHolder runs it on the background executor.
         */
        private static void prefetchMaterial(CameraSticker materialEntity) {
            MaterialDataControl.markMaterialUsed(materialEntity.getMaterialId());
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = View.inflate(parent.getContext(), R.layout.meitu_puzzle__filter_list_item, null);
            FilterViewHolder holder = new FilterViewHolder(item, clickListener);
            holder.selectedImage = (ImageView) item.findViewById(R.id.view_selected);
            holder.iconView = (ImageView) item.findViewById(R.id.iv_filter_icon);
            ViewCompat.setBackground(holder.iconView, defaultThumb);
            holder.nameText = (TextView) item.findViewById(R.id.tv_filter_name);
            holder.selectedSeekBarIcon = (ImageView) item.findViewById(R.id.view_selected_seekbar);
            holder.progressBar = (MaterialProgressBar) item.findViewById(R.id.download_progress_view);
            holder.downloadAvailableView = item.findViewById(R.id.iv_download_available);
            // The animator groups the download-available view, progress bar and selected-seekbar
            // icon so showOnly can pick one of them at a time.
            final SiblingViewAnimator animator = new SiblingViewAnimator(holder.toString());
            animator.wrapUi(R.id.iv_download_available, holder.downloadAvailableView)
                    .wrapUi(R.id.download_progress_view, holder.progressBar)
                    .wrapUi(R.id.view_selected_seekbar, holder.selectedSeekBarIcon);
            holder.randomRow = item.findViewById(R.id.rl_random);
            holder.randomIcon = item.findViewById(R.id.iv_random);
            // The random row applies its item straight to the preview, bypassing selection and the
            // seek bar.
            holder.randomRow.setOnClickListener(v -> {
                onRandomClicked(holder, v);
            });
            holder.downloadWrapper = animator;
            holder.statusBadge = (ImageView) item.findViewById(R.id.iv_status_bar);
            return holder;
        }

        private void onRandomClicked(FilterViewHolder holder, View v) {
            // The adapter position minus the material start gives the item index, the same offset
            // the other handlers use.
            int randomIndex = holder.getAdapterPosition();
            if (panelAnimator.materialAdapter != null && panelAnimator.materialAdapter.getItems() != null) {
                if (previewController != null && !previewController.isProcessing()) {
                    previewController.applyFilterImpl((CameraSticker) panelAnimator.materialAdapter.getItems().get(randomIndex - panelAnimator.materialAdapter.getMaterialStart()));
                }
            } else {
                PugLog.recordLevel4("FragmentPuzzlePhotoEditSelector", "Filter adapter is null or empty");
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 3;
        }

        @Override
        public int getItemCount() {
            return super.getItemCount();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // The position tag is set before the type check, so every item view carries its
            // position.
            holder.itemView.setTag(position);
            if (getItemViewType(position) != 3) {
                return;
            }

            CameraSticker materialEntity = (CameraSticker) getItems().get(position - getMaterialStart());

            // The code name is shown when present; otherwise the material name.
            String name = !TextUtils.isEmpty(materialEntity.getCodeName()) ? materialEntity.getCodeName() : materialEntity.getMaterialName();
            holder.nameText.setText(name);
            holder.itemView.setTag(R.id.tag_material_show_materialid, materialEntity.getMaterialId());
            boolean shouldShowMarker = false;
            // Position 0 never gets a badge. Type 0 uses isMelteNorNew, types 1 and 3 use isNew,
            // type 2 always gets the limit badge, and any other type gets none.
            if (position != 0) {
                switch (materialEntity.getMaterialType()) {
                    case 0:
                        if (materialEntity.isMelteNorNew()) {
                            holder.statusBadge.setBackgroundResource(R.drawable.material_new);
                            shouldShowMarker = true;
                        }
                        break;
                    case 1:
                        if (materialEntity.isNew()) {
                            holder.statusBadge.setBackgroundResource(R.drawable.material_new);
                            shouldShowMarker = true;
                        }
                        break;
                    case 2:
                        holder.statusBadge.setBackgroundResource(R.drawable.material_limit);
                        shouldShowMarker = true;
                        break;
                    case 3:
                        if (materialEntity.isNew()) {
                            holder.statusBadge.setBackgroundResource(R.drawable.material_new);
                            shouldShowMarker = true;
                        }
                        break;
                }
            }
            holder.statusBadge.setVisibility(shouldShowMarker ? View.VISIBLE : View.GONE);
            // Download
            if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                switch (materialEntity.getDownloadStatus()) {
                    case -1:
                    case 0:
                        holder.downloadWrapper.showOnly(holder.downloadAvailableView);
                        break;
                    case 1:
                        holder.progressBar.setProgress(materialEntity.getDownloadProgress());
                        holder.downloadWrapper.showOnly(holder.progressBar);

                        // A type 0 item at 100 percent while still at status 1 is marked used on a
                        // background thread.
                        if (materialEntity.getMaterialType() == 0 && materialEntity.getDownloadProgress() == 100) {
                            BackgroundExecutor.execute(() -> {
                                prefetchMaterial(materialEntity);
                            });
                        }

                        break;
                    case 3:
                        holder.downloadWrapper.showOnly(holder.downloadAvailableView);
                        break;
                }
            } else {
                // Ready items show the seek bar icon only when selected and not the specially
                // treated id; otherwise showOnly gets null.
                holder.downloadWrapper.showOnly(holder.itemView.isSelected() && !(materialEntity.getMaterialId() == 2007601000L) ?
                        holder.selectedSeekBarIcon : null);
            }
            loadThumb(holder.iconView, materialEntity);
            // Only position 0 keeps its own text background colour; every other position is tinted
            // 0xFF80CAFF.
            int color = materialEntity.getTextBackgroundColor();
            if (position != 0) {
                color = 0xFF80CAFF;
            }
            // Keeps the RGB bits of the colour and forces alpha 0xCC. For example, 0xFF80CAFF
            // becomes 0xCC80CAFF, which is used for the selected frame.
            int alpha = 0xCC000000;
            int shapColor = alpha | (color & 0xFFFFFF);
            Drawable shap = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__retouch_filter_name_bg);

            GradientDrawable gradientDrawable = (GradientDrawable) shap;
            if (gradientDrawable != null) {
                // mutate gives this drawable its own state, so setting the colour does not spread
                // to other items loaded from the same resource.
                shap = gradientDrawable = (GradientDrawable) gradientDrawable.mutate();
                gradientDrawable.setColor(color);
                ViewCompat.setBackground(holder.nameText, shap);
            }
            // The selected item's frame is tinted with the semi-transparent colour; unselected
            // items have the frame background removed.
            if (holder.itemView.isSelected()) {
                Drawable shapSelected = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__retouch_filter_thumb_selected);
                GradientDrawable gradientDrawableSelected = (GradientDrawable) shapSelected;
                if (gradientDrawableSelected != null) {
                    gradientDrawableSelected.setColor(shapColor);
                    ViewCompat.setBackground(holder.selectedImage, shapSelected);
                }
            } else {
                ViewCompat.setBackground(holder.selectedImage, null);
            }
        }

    }

    /**
     * The specially treated material id loads a bundled thumbnail resource with disk caching
     * turned off. All others go through displayThumbnail. Both use the default thumb as the
     * placeholder.
     */
    public void loadThumb(@NonNull ImageView target, @NonNull MaterialEntity materialEntity) {
        // The unfiltered item shows the original filter thumbnail
        if (materialEntity.getMaterialId() == 2007601000L) {
            GlideRequestsFactory.with(getContext()).load(SubCategoryFilter.getOriginalThumbResId(1010201L))
                    .diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(defaultThumb).into(target);
        } else {
            displayThumbnail(target, materialEntity, defaultThumb);
        }
    }

    @Override
    public void onDataLoaded(boolean loadedFromDB) {
        super.onDataLoaded(loadedFromDB);
    }

}
