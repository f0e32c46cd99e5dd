/*
 * Hosts the post-capture effect panel with three tabs: filter, beauty and senior edit. Their child
 * fragments share one container and are swapped by show and hide in onCheckedChanged. Tapping a
 * senior edit item calls onTextChanged, which picks one of two seekbars, prepares the preview
 * controller and restores the stored progress. Every seekbar move then goes through
 * seekBarChangeListener, which updates the controller and displayValue. The ok and cancel buttons
 * close that panel, either storing the progress in seniorValues or re-applying the stored value,
 * and both report analytics events. setProcessor must run before the view is created, because
 * onCreateView hands the controller to the crop panel, the correct panel and the sub-fragments.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;

import app.camera.ui.CropPanel;
import app.camera.ui.SeniorCorrectPanel;

import camera.effect.PictureData;

import app.picture.preview.PicturePreviewController;

import app.prefs.PreferenceUtils;

import analytics.AnalyticsUtil;

import toast.ToastUtil;

/**
 * Serves as the radio group's listener for tab switches and as the click listener for ok, cancel
 * and the three blur shape buttons. initSubFragments also registers it with the senior edit
 * fragment through setListener(this).
 */
public class PostEffectFragment extends AbstractCameraFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    private PicturePreviewController previewController;
    private boolean useDarkTheme = false;
    private final String defaultSubFragmentTag = "FragmentPostAdvancedFilterSelector";
    /**
     * Tag of the child fragment that starts visible. onCreate may replace it from the
     * key_initial_sub_fragment_tag argument, but newInstance never puts that key, so the filter
     * selector is shown first unless a caller adds it.
     */
    private String initialSubFragmentTag = "FragmentPostAdvancedFilterSelector";
    private AdvancedFilterSelectorFragment filterSelector;
    private Fragment    beautyFragment;
    /**
     * Set by onTextChanged to either centerSeekBar or seniorSeekBar, depending on the current
     * senior type. restoreSeekBarProgress, the ok handler, the blur buttons and the snap-to-centre
     * step all act on this one bar.
     */
    private SeekBar     activeSeekBar;
    /**
     * Centre-styled bar for two-sided adjustments, where progress 100 is neutral and is shown as
     * 0.
     */
    private SeekBar     centerSeekBar;
    /**
     * One-sided bar for blur, sharpen, fade and dispersion, where the shown value is half the
     * progress.
     */
    private SeekBar     seniorSeekBar;
    private RelativeLayout      tabLayout;
    private RelativeLayout      rootLayout;
    private RadioButton         filterRadio;
    private RadioButton         beautyRadio;
    private RadioButton         editRadio;
    private TextView    tipText;
    private View        filterTab;
    private View        beautyTab;
    private View        editTab;
    private View        okButton;
    private TextView    filterText;
    private TextView    beautyText;
    private TextView    editText;
    /**
     * Read from the arguments in onCreate and passed to the filter selector when initSubFragments
     * creates it.
     */
    private int tempEffectMode = 0;
    /**
     * Stored progress for each senior type key, kept across openings of the edit panel. Blur
     * progress is not stored under seniorBlur; saveBlurState keeps it under seniorBlurCircle or
     * seniorBlurLine, one at a time.
     */
    private HashMap<String, Integer> seniorValues = new HashMap<>();
    private ImageView filterIcon;
    private ImageView beautyIcon;
    private ImageView editIcon;
    private ImageView blurNoneButton;
    private ImageView blurCircleButton;
    private ImageView blurLineButton;
    private PopupWindow tipPopup;
    /**
     * Key of the senior edit item now open. onTextChanged sets it; the seekbar listener, ok,
     * cancel and both event reporters read it.
     */
    private String currentSeniorType;
    private View seniorGroup;
    private View cancelButton;
    private View editNewBadge;
    /**
     * Value shown to the user for the current progress, derived in onProgressChanged. It is the
     * slider value sent on confirm, and a value of 0 makes ok mark the item as unchanged.
     */
    private int displayValue = 0;
    private View cutGroup;
    private View resetButton;
    private View correctGroup;
    private CropPanel cropPanel;
    private SeniorCorrectPanel correctPanel;
    private boolean treatedAsRatio43;
    private BeautyLevelFragment2 beautyLevelFragment;
    private BeautySeekBarFragment2 beautySeekBarFragment;
    private SeniorEditFragment seniorEditFragment;
    private View blurLayout;
    /**
     * View id of the last blur shape button clicked. onStopTrackingTouch and saveBlurState use it
     * to decide which shape's progress to update; while it is still 0, neither updates anything.
     */
    private int blurMode;
    /**
     * Progress restored when the circle button is clicked. It starts at 100 and is reset to 100
     * when the blur is cleared or the line shape is saved.
     */
    private int circleBlurProgress = 100;
    /**
     * Progress restored when the line button is clicked. It starts at 100 and is reset to 100 when
     * the blur is cleared or the circle shape is saved.
     */
    private int lineBlurProgress = 100;
    /**
     * Read from key_beauty_state in initSubFragments. When false, no beauty fragment is created
     * and onCreateView hides the beauty tab.
     */
    private boolean beautyEnabled;
    private boolean hueEffectLocked;
    /**
     * Chooses which of two event names is sent when a tab is switched.
     */
    private boolean fromPreviewPage;

    /**
     * Sends the cancel event that matches currentSeniorType. For null or any unlisted key, no
     * event is sent.
     */
    private void reportCancelEvent() {
        if ("seniorCorrect".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_correctno");
        } else if ("seniorCut".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_editcutrateno");
        } else if ("seniorLight".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_lightnessno");
        } else if ("seniorContrastRatio".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_contrastno");
        } else if ("seniorSaturation".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_saturationno");
        } else if ("seniorTemperature".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_colortempno");
        } else if ("seniorHighLight".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_specularityno");
        } else if ("seniorShadows".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_shadeno");
        } else if ("seniorFade".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_fadeno");
        } else if ("seniorVignette".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_vignetteno");
        } else if ("seniorSharpen".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_sharpeningno");
        } else if ("seniorDispersion".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_dispersionno");
        } else if ("seniorBlur".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_blurno");
        }
    }

    /**
     * Sends the confirm event with displayValue as text; for example, the centred bar at progress
     * 140 reports 40. Cut and correct send no confirm event here. For blur the event carries the
     * selected shape instead of a slider value, and nothing is sent if no shape button is
     * selected.
     */
    private void reportConfirmEvent() {
        String displayText = String.valueOf(this.displayValue);
        if ("seniorLight".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_lightnessyes", "滑竿值", displayText);
        } else if ("seniorContrastRatio".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_contrastyes", "滑竿值", displayText);
        } else if ("seniorSaturation".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_saturationyes", "滑竿值", displayText);
        } else if ("seniorTemperature".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_colortempyes", "滑竿值", displayText);
        } else if ("seniorHighLight".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_specularityyes", "滑竿值", displayText);
        } else if ("seniorShadows".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_shadeyes", "滑竿值", displayText);
        } else if ("seniorFade".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_fadeyes", "滑竿值", displayText);
        } else if ("seniorVignette".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_vignetteyes", "滑竿值", displayText);
        } else if ("seniorSharpen".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_sharpeningyes", "滑竿值", displayText);
        } else if ("seniorDispersion".equals(this.currentSeniorType)) {
            EventReporter.onEvent("camera_dispersionyes", "滑竿值", displayText);
        } else if ("seniorBlur".equals(this.currentSeniorType)) {
            // Exactly one button is selected after any shape click, because selectBlurOption
            // clears the other two.
            if (this.blurNoneButton.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "无");
            } else if (this.blurCircleButton.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "圆形");
            } else if (this.blurLineButton.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "直线");
            }
        }
    }

    /**
     * Hides the host's top bar while a senior edit panel is open. The cast assumes the host is
     * ActivityPicturePostProcess.
     */
    private void hideHostToolbar() {
        ActivityPicturePostProcess activityPicturePostProcess = (ActivityPicturePostProcess) getHostActivity();
        if (activityPicturePostProcess != null) {
            // showHostToolbar makes the toolbar visible again on confirm and cancel.
            activityPicturePostProcess.setTopBarVisibility(View.INVISIBLE);
        }
    }

    private boolean isBeautyEnabled() {
        return this.beautyEnabled;
    }

    /**
     * Gives the chosen tab's icon the pressed drawable and its label c_fd4965, and gives the other
     * two the dark drawables and c_2c2e30. An id that matches no tab changes nothing.
     */
    private void updateTabStyle(int i) {
        if (i == R.id.rb_switch_filter) {
            this.filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_pressed);
            this.beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            this.editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            this.filterText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            this.beautyText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            this.editText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
        } else if (i == R.id.rb_switch_beauty_level) {
            this.filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_dark);
            this.beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_pressed);
            this.editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            this.filterText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            this.beautyText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            this.editText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
        } else if (i == R.id.rb_switch_edit) {
            this.filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_dark);
            this.beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            this.editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_pressed);
            this.filterText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            this.beautyText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            this.editText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
        }
    }

    /**
     * Makes the host's top bar visible again; both the ok and cancel branches of onClick call it
     * first.
     */
    private void showHostToolbar() {
        ActivityPicturePostProcess activityPicturePostProcess = (ActivityPicturePostProcess) getHostActivity();
        if (activityPicturePostProcess != null) {
            activityPicturePostProcess.setTopBarVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves activeSeekBar to the stored progress for seniorType, falling back to defaults, then
     * refreshes displayValue. onTextChanged must choose activeSeekBar before calling this, or the
     * progress lands on the other bar.
     */
    private void restoreSeekBarProgress(String seniorType) {
        if (this.seniorValues.containsKey(seniorType)) {
            int storedProgress = this.seniorValues.get(seniorType).intValue();
            this.activeSeekBar.setProgress(storedProgress);
        } else if ("seniorBlur".equals(seniorType)) {
            if (this.seniorValues.containsKey("seniorBlurCircle")) {
                int circleProgress = this.seniorValues.get("seniorBlurCircle").intValue();
                this.activeSeekBar.setProgress(circleProgress);
                this.circleBlurProgress = circleProgress;
                this.blurCircleButton.callOnClick();
            } else if (this.seniorValues.containsKey("seniorBlurLine")) {
                int lineProgress = this.seniorValues.get("seniorBlurLine").intValue();
                this.activeSeekBar.setProgress(lineProgress);
                this.lineBlurProgress = lineProgress;
                this.blurLineButton.callOnClick();
            } else {
                this.circleBlurProgress = 100;
                this.lineBlurProgress = 100;
                this.blurCircleButton.callOnClick();
            }
        } else {
            // Handles the first opening of a type with no stored value: sharpen, dispersion and
            // fade start at 0, the rest at neutral 100. The default is stored so that cancel has a
            // value to re-apply. Keys seeded by loadPhotoInfoDefaults never reach this branch.
            if ("seniorSharpen".equals(seniorType) || "seniorDispersion".equals(seniorType) || "seniorFade".equals(seniorType)) {
                this.seniorValues.put(seniorType, 0);
            } else {
                this.seniorValues.put(seniorType, 100);
            }
            int progress = this.seniorValues.get(seniorType).intValue();
            this.activeSeekBar.setProgress(progress);
        }
        // setProgress calls the listener only when the progress changes, so displayValue is
        // derived here from the restored progress, not left from the type adjusted before.
        this.seekBarChangeListener.onProgressChanged(this.activeSeekBar, this.activeSeekBar.getProgress(), false);
    }

    /**
     * Dark theme puts the tab bar on #80000000 with white labels and released icons; light theme
     * uses a transparent bar and styles the filter tab as chosen. filterSelector must already
     * exist, which onCreateView ensures by calling initSubFragments first. The beauty fragments
     * are refreshed only when present.
     */
    public void applyTheme() {
        if (this.useDarkTheme) {
            this.tabLayout.setBackgroundColor(Color.parseColor("#80000000"));
            this.filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter);
            this.beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_released);
            this.editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_released);
            this.filterText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
            this.beautyText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
            this.editText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
        } else {
            this.tabLayout.setBackgroundColor(Color.TRANSPARENT);
            this.filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_pressed);
            this.beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            this.editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            this.filterText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            this.beautyText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            this.editText.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
        }
        this.filterSelector.refreshTheme();
        BeautyLevelFragment2 levelFragment = this.beautyLevelFragment;
        if (levelFragment != null) {
            levelFragment.refresh();
        }
        BeautySeekBarFragment2 seekBarFragment = this.beautySeekBarFragment;
        if (seekBarFragment != null) {
            seekBarFragment.refreshTheme();
        }
    }

    public CameraSticker getSticker() {
        AdvancedFilterSelectorFragment filterSelectorFragment = this.filterSelector;
        // instanceof is false for null, so this also returns null before the filter selector has
        // been created.
        if (filterSelectorFragment instanceof AdvancedFilterSelectorFragment) {
            return ((AdvancedFilterSelectorFragment) filterSelectorFragment).getCurrentSticker();
        }
        return null;
    }

    /**
     * Returns the stored progress for seniorType, or 0 when none is stored. For two-sided types
     * the stored neutral value is 100, not 0.
     */
    public int getProgressValue(@NonNull String seniorType) {
        Integer progress = this.seniorValues.get(seniorType);
        if (progress != null) {
            return progress.intValue();
        }
        return 0;
    }

    /**
     * Packs every option into the argument bundle. onCreate reads the hue lock, effect mode and
     * theme; initSubFragments reads the orientation, ratio, beauty state and preview-page flag.
     */
    public static PostEffectFragment newInstance(boolean fromPreviewPage, boolean isHorizontalPicture, boolean treatedAsRatio43, boolean hueEffectLocked, boolean useDarkTheme, int tempEffectMode, boolean beautyState) {
        PostEffectFragment postEffectFragment = new PostEffectFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_from_preview_page", fromPreviewPage);
        bundle.putBoolean("key_is_horizontal_picture", isHorizontalPicture);
        bundle.putBoolean("key_should_be_treated_as_ratio_43", treatedAsRatio43);
        bundle.putBoolean("key_hue_effect_locked", hueEffectLocked);
        bundle.putBoolean("key_use_dark_theme", useDarkTheme);
        bundle.putBoolean("key_beauty_state", beautyState);
        bundle.putInt("key_temp_effect_mode", tempEffectMode);
        postEffectFragment.setArguments(bundle);
        return postEffectFragment;
    }

    private void initSubFragments() {
        boolean isHorizontal;
        boolean ratio43;
        // Resets the shared flag on the PictureData singleton each time the sub-fragments are set
        // up, before the filter selector is created or reused.
        PictureData.getInstance().explicitlySelectedFilterApplied.value = Boolean.FALSE;
        Bundle arguments = getArguments();
        // Without arguments, orientation and ratio default to false, and the beauty and preview
        // flags keep their field values.
        if (arguments != null) {
            isHorizontal = arguments.getBoolean("key_is_horizontal_picture", false);
            ratio43 = arguments.getBoolean("key_should_be_treated_as_ratio_43", false);
            this.treatedAsRatio43 = ratio43;
            this.beautyEnabled = arguments.getBoolean("key_beauty_state", false);
            this.fromPreviewPage = arguments.getBoolean("key_from_preview_page");
        } else {
            isHorizontal = false;
            ratio43 = false;
        }
        // All adds and hides go into one transaction committed at the end. commitAllowingStateLoss
        // lets the commit happen even after state is saved, though the change can then be lost on
        // restore.
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction beginTransaction = childFragmentManager.beginTransaction();
        if (isBeautyEnabled()) {
            // Reuses a fragment that the child manager already holds under this tag, as after
            // re-creation. Only a new fragment is added and given the initial show or hide and tab
            // styling; an existing one keeps its current visibility.
            BeautyLevelFragment2 levelFragment = (BeautyLevelFragment2) childFragmentManager.findFragmentByTag("FragmentPostBeautyLevel");
            this.beautyLevelFragment = levelFragment;
            if (levelFragment == null) {
                BeautyLevelFragment2 newInstance = BeautyLevelFragment2.newInstance(this.useDarkTheme, null);
                this.beautyLevelFragment = newInstance;
                levelFragment = newInstance;
                beginTransaction.add(R.id.frame, levelFragment, "FragmentPostBeautyLevel");
                boolean showInitially = "FragmentPostBeautyLevel".equals(this.initialSubFragmentTag);
                if (showInitially && this.beautyRadio != null) {
                    this.beautyRadio.setChecked(true);
                    this.beautyTab.setAlpha(1.0f);
                    this.filterTab.setAlpha(0.3f);
                    updateTabStyle(R.id.rb_switch_beauty_level);
                }
                if (!showInitially) {
                    beginTransaction.hide(levelFragment);
                }
            }
            // The presenter is set on every call, whether the fragment is new or reused.
            levelFragment.setPresenter(this.previewController);
            this.beautyFragment = levelFragment;
        }
        // The senior edit fragment is created or reused on every call, and setListener registers
        // this fragment so that its onTextChanged opens the edit panel.
        SeniorEditFragment seniorEditFragment = (SeniorEditFragment) childFragmentManager.findFragmentByTag("FragmentSeniorEditor");
        this.seniorEditFragment = seniorEditFragment;
        if (seniorEditFragment == null) {
            this.seniorEditFragment = SeniorEditFragment.newInstance(this.useDarkTheme, null);
            beginTransaction.add(R.id.frame, this.seniorEditFragment, "FragmentSeniorEditor");
            boolean showInitially = "FragmentSeniorEditor".equals(this.initialSubFragmentTag);
            if (showInitially && this.editRadio != null) {
                this.editRadio.setChecked(true);
                this.editTab.setAlpha(1.0f);
                this.filterTab.setAlpha(0.3f);
                updateTabStyle(R.id.rb_switch_edit);
            }
            if (!showInitially) {
                beginTransaction.hide(this.seniorEditFragment);
            }
        }
        this.seniorEditFragment.setListener(this);
        // The filter selector is set up last. Its seekbar and original-filter view are found in
        // rootLayout, so onCreateView must find rootLayout before calling this.
        AdvancedFilterSelectorFragment filterSelectorFragment = (AdvancedFilterSelectorFragment) childFragmentManager.findFragmentByTag("FragmentPostAdvancedFilterSelector");
        this.filterSelector = filterSelectorFragment;
        if (filterSelectorFragment == null) {
            this.filterSelector = (AdvancedFilterSelectorFragment) AdvancedFilterSelectorFragment.newInstance(R.layout.meitu_camera__fragment_post_universal_filter_selector_no_seekbar, true, isHorizontal, ratio43, this.hueEffectLocked, this.useDarkTheme, true, this.tempEffectMode, this.treatedAsRatio43, null);
            beginTransaction.add(R.id.frame, this.filterSelector, "FragmentPostAdvancedFilterSelector");
            boolean showInitially = "FragmentPostAdvancedFilterSelector".equals(this.initialSubFragmentTag);
            if (showInitially && this.filterRadio != null) {
                this.filterRadio.setChecked(true);
                this.beautyTab.setAlpha(0.3f);
                this.editTab.setAlpha(0.3f);
                this.filterTab.setAlpha(1.0f);
                updateTabStyle(R.id.rb_switch_filter);
            }
            if (!showInitially) {
                beginTransaction.hide(this.filterSelector);
            }
        }
        this.filterSelector.setFilterController(this.previewController);
        this.filterSelector.setSeekBar((SeekBar) this.rootLayout.findViewById(R.id.seekbar));
        this.filterSelector.setOriginalFilterView(this.rootLayout.findViewById(R.id.rlayout_seekbar));
        beginTransaction.commitAllowingStateLoss();
    }

    /**
     * Asks the filter selector to apply its selected material; filterSelector exists only after
     * onCreateView.
     */
    public void applyPendingChanges() {
        this.filterSelector.applySelectedMaterial();
    }

    /**
     * Consumes back only while the senior panel is visible, treating it as a cancel tap so the
     * stored value is re-applied and the toolbar shown. Otherwise it returns false so the host
     * handles back.
     */
    public boolean handleBackPressed() {
        if (this.cancelButton == null || this.seniorGroup == null || this.seniorGroup.getVisibility() != View.VISIBLE) {
            return false;
        }
        this.cancelButton.callOnClick();
        return true;
    }

    /**
     * Seeds seniorValues from a fresh PhotoInfoBean, overwriting any stored values for these keys.
     * seniorCut, seniorCorrect and the blur keys are not seeded, so they take the defaults in
     * restoreSeekBarProgress.
     */
    public void loadPhotoInfoDefaults() {
        PhotoInfoBean photoInfoBean = new PhotoInfoBean();
        this.seniorValues.put("seniorSharpen", Integer.valueOf(photoInfoBean.sharpen));
        this.seniorValues.put("seniorDispersion", Integer.valueOf(photoInfoBean.dispersion));
        this.seniorValues.put("seniorFade", Integer.valueOf(photoInfoBean.fade));
        this.seniorValues.put("seniorLight", Integer.valueOf(photoInfoBean.light));
        this.seniorValues.put("seniorContrastRatio", Integer.valueOf(photoInfoBean.contrast));
        this.seniorValues.put("seniorSaturation", Integer.valueOf(photoInfoBean.saturation));
        this.seniorValues.put("seniorTemperature", Integer.valueOf(photoInfoBean.temperature));
        this.seniorValues.put("seniorHighLight", Integer.valueOf(photoInfoBean.highLight));
        this.seniorValues.put("seniorShadows", Integer.valueOf(photoInfoBean.shadows));
        this.seniorValues.put("seniorVignette", Integer.valueOf(photoInfoBean.vignette));
        this.seniorValues.put("seniorCorrectHorizontal", Integer.valueOf(photoInfoBean.correctHorizontal));
        this.seniorValues.put("seniorCorrectVertical", Integer.valueOf(photoInfoBean.correctVertical));
        this.seniorValues.put("seniorCorrectCenteral", Integer.valueOf(photoInfoBean.correctCentral));
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
        // Switches which child fragment is visible in a single transaction and reports which tab
        // was chosen. The chosen tab's row is set to full alpha and the others to 0.3.
        FragmentTransaction beginTransaction = getChildFragmentManager().beginTransaction();
        ActivityPicturePostProcess activityPicturePostProcess = (ActivityPicturePostProcess) getHostActivity();
        // Dark theme keeps the fixed white styling from applyTheme, so tab colours change only in
        // the light theme.
        if (!this.useDarkTheme) {
            updateTabStyle(checkedId);
        }
        if (checkedId == R.id.rb_switch_filter) {
            // fromPreviewPage selects camera_editfuntion, otherwise camera_importeditfuntion; the
            // category value names the tab.
            if (this.fromPreviewPage) {
                EventReporter.onEvent("camera_editfuntion", "分类", "滤镜");
            } else {
                EventReporter.onEvent("camera_importeditfuntion", "分类", "滤镜");
            }
            this.filterTab.setAlpha(1.0f);
            this.beautyTab.setAlpha(0.3f);
            this.editTab.setAlpha(0.3f);
            // beautyFragment is null when beauty is disabled, so it is hidden only when it exists.
            if (this.beautyFragment != null) {
                beginTransaction.show(this.filterSelector).hide(this.beautyFragment).hide(this.seniorEditFragment);
            } else {
                beginTransaction.show(this.filterSelector).hide(this.seniorEditFragment);
            }
            // The shared seekbar is shown only when a material is selected and its id is not
            // 2007601000; otherwise its visibility is left as it was.
            BaseMaterialFragment materialFragment = this.filterSelector;
            if (materialFragment != null && materialFragment.getMaterialSelector().getSelectedMaterial() != null
                    && this.filterSelector.getMaterialSelector().getSelectedMaterial().getMaterialId() != 2007601000L) {
                this.rootLayout.findViewById(R.id.seekbar).setVisibility(View.VISIBLE);
            }
            if (activityPicturePostProcess != null) {
                activityPicturePostProcess.getFilterController().showSubFilter(true);
            }
            // The effect list show event is reported only when the filter tab is chosen.
            AnalyticsUtil.reportEffectListShow("拍后");
        } else if (checkedId == R.id.rb_switch_beauty_level) {
            if (this.fromPreviewPage) {
                EventReporter.onEvent("camera_editfuntion", "分类", "美颜");
            } else {
                EventReporter.onEvent("camera_importeditfuntion", "分类", "美颜");
            }
            this.filterTab.setAlpha(0.3f);
            this.editTab.setAlpha(0.3f);
            this.beautyTab.setAlpha(1.0f);
            // The beauty and edit tabs hide the filter seekbar and turn off the host's sub-filter.
            this.rootLayout.findViewById(R.id.seekbar).setVisibility(View.GONE);
            beginTransaction.show(this.beautyFragment).hide(this.filterSelector).hide(this.seniorEditFragment);
            activityPicturePostProcess.getFilterController().showSubFilter(false);
        } else if (checkedId == R.id.rb_switch_edit) {
            if (this.fromPreviewPage) {
                EventReporter.onEvent("camera_editfuntion", "分类", "编辑");
            } else {
                EventReporter.onEvent("camera_importeditfuntion", "分类", "编辑");
            }
            this.rootLayout.findViewById(R.id.seekbar).setVisibility(View.GONE);
            this.filterTab.setAlpha(0.3f);
            this.beautyTab.setAlpha(0.3f);
            this.editTab.setAlpha(1.0f);
            // Opening the edit tab clears the new badge and stores false under sp_camera_edit_new,
            // so onCreateView hides the badge from then on.
            this.editNewBadge.setVisibility(View.GONE);
            PreferenceUtils.putBoolean(getHostActivity(), "sp_camera_edit_new", false);
            if (this.beautyFragment != null) {
                beginTransaction.show(this.seniorEditFragment).hide(this.filterSelector).hide(this.beautyFragment);
            } else {
                beginTransaction.show(this.seniorEditFragment).hide(this.filterSelector);
            }
            activityPicturePostProcess.getFilterController().showSubFilter(false);
        }
        beginTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // Handles ok and cancel for the open senior item and the three blur shape buttons.
        int id = view.getId();
        // Ok keeps the current result. Blur saves its shape and progress, cut and correct commit
        // their panels, and any other type stores the raw progress. Each branch then tells the
        // edit fragment whether the item differs from its neutral state.
        if (id == R.id.btn_ok) {
            reportConfirmEvent();
            showHostToolbar();
            int progress = this.activeSeekBar.getProgress();
            if ("seniorBlur".equals(this.currentSeniorType)) {
                PicturePreviewController picturePreviewController = this.previewController;
                if (picturePreviewController != null) {
                    picturePreviewController.restoreCameraSurface();
                    this.previewController.syncBlurParams();
                    this.cropPanel.applyCutParams();
                }
                // saveBlurState runs even without a controller, since it only updates this
                // fragment's fields and map.
                saveBlurState();
                // With no blur chosen, the blur item is marked unchanged; with circle or line it
                // is marked changed, whatever the strength.
                if (this.blurNoneButton.isSelected()) {
                    this.seniorEditFragment.setItemVisible(this.currentSeniorType, false);
                } else {
                    this.seniorEditFragment.setItemVisible(this.currentSeniorType, true);
                }
            } else if ("seniorCut".equals(this.currentSeniorType)) {
                // Cut clears the crop view and commits the transform; the item shows as changed
                // only if cropPanel reports a change.
                this.previewController.clearCrop();
                this.cropPanel.commitTransform();
                this.seniorEditFragment.setItemVisible(this.currentSeniorType, this.cropPanel.hasCropChanged());
            } else if ("seniorCorrect".equals(this.currentSeniorType)) {
                // Correct saves its current values, so a later cancel restores to this point.
                this.correctPanel.saveCurrent();
                this.seniorEditFragment.setItemVisible(this.currentSeniorType, this.correctPanel.hasChanges());
            } else {
                // Stores the raw progress, not displayValue. A centred bar at 140 stores 140,
                // which restoreSeekBarProgress and cancel later re-apply.
                this.seniorValues.put(this.currentSeniorType, Integer.valueOf(progress));
                // displayValue is 0 after a snap to centre, so a two-sided item left within 4 of
                // 100 counts as unchanged. A one-sided item at progress 1 also gives 0 through the
                // integer division.
                this.seniorEditFragment.setItemVisible(this.currentSeniorType, this.displayValue != 0);
            }
            this.seniorGroup.setVisibility(View.GONE);
            // Both ok and cancel end by hiding the panel and the controller's effect and crop
            // views.
            this.previewController.setEffectVisibility(View.INVISIBLE);
            this.previewController.setCropVisibility(View.INVISIBLE);
        } else if (id == R.id.btn_cancel) {
            // Cancel re-applies the last stored state. Blur applies its saved params, correct
            // restores its saved values, cut re-applies its cut params, and other types push the
            // stored progress back to the controller.
            reportCancelEvent();
            showHostToolbar();
            if ("seniorBlur".equals(this.currentSeniorType)) {
                PicturePreviewController blurPreviewController = this.previewController;
                if (blurPreviewController != null) {
                    blurPreviewController.restoreCameraSurface();
                    this.previewController.applyBlurParams();
                    this.cropPanel.applyCutParams();
                }
            } else if ("seniorCorrect".equals(this.currentSeniorType)) {
                this.correctPanel.restoreSaved();
            } else if ("seniorCut".equals(this.currentSeniorType)) {
                this.cropPanel.applyCutParams();
            } else {
                // restoreSeekBarProgress stored a value under this key when the item was opened,
                // so this lookup has a value to unbox.
                this.previewController.applySeniorEffect(this.currentSeniorType, this.seniorValues.get(this.currentSeniorType).intValue());
            }
            this.seniorGroup.setVisibility(View.GONE);
            this.previewController.setEffectVisibility(View.INVISIBLE);
            this.previewController.setCropVisibility(View.INVISIBLE);
        } else if (id == R.id.senior_blur_none) {
            // No blur hides the bar and sets progress 0. When the progress was not already 0, that
            // runs the listener, which sends blur progress 0 to the controller.
            this.blurMode = id;
            this.previewController.setEffectVisibility(View.INVISIBLE);
            this.previewController.setBlurType(0);
            this.activeSeekBar.setVisibility(View.GONE);
            this.activeSeekBar.setProgress(0);
            selectBlurOption(id);
        } else if (id == R.id.senior_blur_circle) {
            // Circle and line each restore their own remembered progress, so switching shapes does
            // not carry one shape's strength to the other. After 200 ms, a runnable posted on a
            // button calls dismissBlurEdit on the controller.
            this.blurMode = id;
            this.previewController.setEffectVisibility(View.VISIBLE);
            this.previewController.setBlurType(1);
            this.activeSeekBar.setVisibility(View.VISIBLE);
            this.activeSeekBar.setProgress(this.circleBlurProgress);
            this.previewController.setBlurVisible(true);
            this.previewController.setBlurStrength(this.circleBlurProgress);
            this.blurNoneButton.postDelayed(() -> refreshCircleBlur(), 200);
            selectBlurOption(id);
        } else if (id == R.id.senior_blur_line) {
            this.blurMode = id;
            this.previewController.setEffectVisibility(View.VISIBLE);
            this.previewController.setBlurType(2);
            this.activeSeekBar.setVisibility(View.VISIBLE);
            this.activeSeekBar.setProgress(this.lineBlurProgress);
            this.previewController.setBlurVisible(true);
            this.previewController.setBlurStrength(this.lineBlurProgress);
            this.blurNoneButton.postDelayed(() -> refreshLineBlur(), 200);
            selectBlurOption(id);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        // Reads the arguments that initSubFragments passes on to the child fragments: hue lock,
        // effect mode and theme.
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.hueEffectLocked = arguments.getBoolean("key_hue_effect_locked");
            this.tempEffectMode = arguments.getInt("key_temp_effect_mode");
            this.initialSubFragmentTag = arguments.getString("key_initial_sub_fragment_tag", "FragmentPostAdvancedFilterSelector");
            this.useDarkTheme = arguments.getBoolean("key_use_dark_theme", false);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Finds every view first, because initSubFragments and applyTheme use the radio buttons,
        // tab rows, icons, labels and rootLayout. The crop panel, the correct panel and the
        // sub-fragments take previewController, so setProcessor must already have been called.
        View root = layoutInflater.inflate(R.layout.meitu_camera__post_effect, viewGroup, false);
        this.tabLayout = (RelativeLayout) root.findViewById(R.id.effect_tab_layout);
        this.rootLayout = (RelativeLayout) root.findViewById(R.id.root_layout);
        this.filterRadio = (RadioButton) root.findViewById(R.id.rb_switch_filter);
        this.beautyRadio = (RadioButton) root.findViewById(R.id.rb_switch_beauty_level);
        this.editRadio = (RadioButton) root.findViewById(R.id.rb_switch_edit);
        this.filterTab = root.findViewById(R.id.rl_filter);
        this.beautyTab = root.findViewById(R.id.rl_beauty);
        this.editTab = root.findViewById(R.id.rl_edit);
        this.filterIcon = (ImageView) root.findViewById(R.id.iv_filter);
        this.beautyIcon = (ImageView) root.findViewById(R.id.iv_beauty);
        this.editIcon = (ImageView) root.findViewById(R.id.iv_edit);
        this.filterText = (TextView) root.findViewById(R.id.tv_filter);
        this.beautyText = (TextView) root.findViewById(R.id.tv_beauty);
        this.editText = (TextView) root.findViewById(R.id.tv_edit);
        this.seniorGroup = root.findViewById(R.id.senior_group);
        this.blurLayout = root.findViewById(R.id.ly_blur);
        this.cutGroup = root.findViewById(R.id.group_senior_edit);
        this.correctGroup = root.findViewById(R.id.group_senior_correct);
        this.resetButton = root.findViewById(R.id.btn_reset);
        this.centerSeekBar = (SeekBar) root.findViewById(R.id.senior_two_seekbar);
        // Both seekbars share one listener, which reads currentSeniorType to decide how progress
        // is shown and applied.
        this.centerSeekBar.setOnSeekBarChangeListener(this.seekBarChangeListener);
        ((NodeSeekBar) this.centerSeekBar).setIsCenterStyle(true);
        ((NodeSeekBar) this.centerSeekBar).setShowStandard(true);
        this.seniorSeekBar = (SeekBar) root.findViewById(R.id.senior_seekbar);
        this.seniorSeekBar.setOnSeekBarChangeListener(this.seekBarChangeListener);
        View cancelView = root.findViewById(R.id.btn_cancel);
        this.cancelButton = cancelView;
        cancelView.setOnClickListener(this);
        View okView = root.findViewById(R.id.btn_ok);
        this.okButton = okView;
        okView.setOnClickListener(this);
        this.blurNoneButton = (ImageView) root.findViewById(R.id.senior_blur_none);
        this.blurCircleButton = (ImageView) root.findViewById(R.id.senior_blur_circle);
        this.blurLineButton = (ImageView) root.findViewById(R.id.senior_blur_line);
        this.blurNoneButton.setOnClickListener(this);
        this.blurCircleButton.setOnClickListener(this);
        this.blurLineButton.setOnClickListener(this);
        View editNewView = root.findViewById(R.id.edit_new);
        this.editNewBadge = editNewView;
        // The badge is shown until the edit tab has been opened once; true is the default while
        // the preference is unset.
        if (PreferenceUtils.getBoolean(getHostActivity(), "sp_camera_edit_new", true)) {
            editNewView.setVisibility(View.VISIBLE);
        } else {
            editNewView.setVisibility(View.GONE);
        }
        // The popup is created only once and reused across view re-creation, because the field
        // lives as long as the fragment instance.
        if (this.tipPopup == null) {
            View tipContent = View.inflate(getHostActivity(), R.layout.seekbar_tip_content, null);
            this.tipText = (TextView) tipContent.findViewById(R.id.pop_text);
            this.tipPopup = new SecurePopupWindow(tipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
        // The crop and correct panels wrap their layout groups, with correct also wrapping the
        // reset button, and both edit through the same preview controller.
        this.cropPanel = new CropPanel(getHostActivity(), new com.renvozo.library.uxkit.util.divideUX.WrappedUi("FragmentPostEffect").wrapUi(root.findViewById(R.id.group_senior_edit)), null);
        this.cropPanel.setEditor(this.previewController);
        this.correctPanel = new SeniorCorrectPanel(getHostActivity(), new com.renvozo.library.uxkit.util.divideUX.WrappedUi("FragmentPostEffect").wrapUi(root.findViewById(R.id.group_senior_correct)).wrapUi(root.findViewById(R.id.btn_reset)), null);
        this.correctPanel.setEditor(this.previewController);
        initSubFragments();
        RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.rg_switch_effect);
        // The beauty tab is hidden only after initSubFragments, because that method reads the
        // beauty state this check depends on.
        if (!isBeautyEnabled()) {
            this.beautyRadio.setVisibility(View.GONE);
            this.beautyTab.setVisibility(View.GONE);
        }
        radioGroup.setOnCheckedChangeListener(this);
        applyTheme();
        // Runs on every view creation, so the seeded adjustment values are reset each time the
        // view is built.
        loadPhotoInfoDefaults();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the hidden state to the filter selector only when it implements
        // CameraStateListener.
        AdvancedFilterSelectorFragment filterSelectorFragment = this.filterSelector;
        if (filterSelectorFragment != null && (filterSelectorFragment instanceof CameraStateListener)) {
            ((CameraStateListener) filterSelectorFragment).onStateChanged(hidden);
        }
    }

    public AdvancedFilterSelectorFragment getCurrentSubFragment() {
        return this.filterSelector;
    }


    /**
     * Shared by both seekbars: it applies each progress to the controller for the current type and
     * converts it to displayValue.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            PostEffectFragment.this.previewController.applySeniorEffect(PostEffectFragment.this.currentSeniorType, progress);
            // One-sided types show half the progress; for example, progress 60 shows 30 and
            // progress 199 shows 99.
            if ("seniorFade".equals(PostEffectFragment.this.currentSeniorType) || "seniorSharpen".equals(PostEffectFragment.this.currentSeniorType)
                    || "seniorDispersion".equals(PostEffectFragment.this.currentSeniorType)
                    || "seniorBlur".equals(PostEffectFragment.this.currentSeniorType)) {
                PostEffectFragment.this.displayValue = progress / 2;
            } else {
                // Two-sided types show the distance from 100; for example, 140 shows 40 and 20
                // shows -80.
                int offset = progress - 100;
                // Snap back to the neutral centre when the value is close to it
                if (Math.abs(offset) < 5) {
                    // When the progress is not already 100, this call re-enters the listener with
                    // progress 100, giving offset 0 and displayValue 0. The nested
                    // setProgress(100) then changes nothing, so the recursion stops. For example,
                    // 103 snaps to 100 and shows 0.
                    PostEffectFragment.this.activeSeekBar.setProgress(100);
                    PostEffectFragment.this.displayValue = 0;
                } else {
                    PostEffectFragment.this.displayValue = offset;
                }
            }
            // The popup follows only user drags; restores and snaps change progress without
            // showing it.
            if (fromUser) {
                BeautySeekBarUtils.showPopupConverted(PostEffectFragment.this.tipPopup, PostEffectFragment.this.tipText, seekBar,
                        PostEffectFragment.this.displayValue, true);
            }
            // Blur also forwards the raw progress to the controller's blur handling.
            if ("seniorBlur".equals(PostEffectFragment.this.currentSeniorType)) {
                PostEffectFragment.this.previewController.onBlurProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Blur shows its overlay while the thumb is being dragged.
            if ("seniorBlur".equals(PostEffectFragment.this.currentSeniorType)) {
                PostEffectFragment.this.previewController.showBlurOverlay();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the popup closes. For blur, the final progress is stored for whichever
            // shape blurMode names, so clicking that shape again restores it.
            PostEffectFragment.this.tipPopup.dismiss();
            if ("seniorBlur".equals(PostEffectFragment.this.currentSeniorType)) {
                PostEffectFragment.this.previewController.refreshBlurEdit();
                if (PostEffectFragment.this.blurMode == R.id.senior_blur_circle) {
                    PostEffectFragment.this.circleBlurProgress = seekBar.getProgress();
                } else if (PostEffectFragment.this.blurMode == R.id.senior_blur_line) {
                    PostEffectFragment.this.lineBlurProgress = seekBar.getProgress();
                }
            }
        }
    };

    /**
     * Called 200 ms after the circle button is clicked, through the runnable posted in onClick.
     */
    private void refreshCircleBlur() {
        this.previewController.dismissBlurEdit();
    }

    /**
     * Called 200 ms after the line button is clicked, through the runnable posted in onClick.
     */
    private void refreshLineBlur() {
        this.previewController.dismissBlurEdit();
    }

    /**
     * Marks one of the three blur buttons as selected and clears the other two; other ids change
     * nothing. reportConfirmEvent, the ok handler and saveBlurState all read this selected state.
     */
    public void selectBlurOption(int i) {
        if (i == R.id.senior_blur_none) {
            this.blurNoneButton.setSelected(true);
            this.blurCircleButton.setSelected(false);
            this.blurLineButton.setSelected(false);
        } else if (i == R.id.senior_blur_circle) {
            this.blurCircleButton.setSelected(true);
            this.blurLineButton.setSelected(false);
            this.blurNoneButton.setSelected(false);
        } else if (i == R.id.senior_blur_line) {
            this.blurLineButton.setSelected(true);
            this.blurNoneButton.setSelected(false);
            this.blurCircleButton.setSelected(false);
        }
    }

    /**
     * Records the chosen blur shape in seniorValues so restoreSeekBarProgress can reopen it. None
     * removes both keys and resets both strengths to 100; circle stores circleBlurProgress and
     * clears the line key, and line does the reverse. If none is unselected and blurMode names no
     * shape, nothing changes.
     */
    public void saveBlurState() {
        if (this.blurNoneButton.isSelected()) {
            this.seniorValues.remove("seniorBlurLine");
            this.seniorValues.remove("seniorBlurCircle");
            this.circleBlurProgress = 100;
            this.lineBlurProgress = 100;
        } else if (this.blurMode == R.id.senior_blur_circle) {
            this.seniorValues.put("seniorBlurCircle", Integer.valueOf(this.circleBlurProgress));
            this.seniorValues.remove("seniorBlurLine");
            this.lineBlurProgress = 100;
        } else if (this.blurMode == R.id.senior_blur_line) {
            this.seniorValues.put("seniorBlurLine", Integer.valueOf(this.lineBlurProgress));
            this.seniorValues.remove("seniorBlurCircle");
            this.circleBlurProgress = 100;
        }
    }

    /**
     * Must be called before onCreateView, which passes this controller to the crop panel, the
     * correct panel and the sub-fragments.
     */
    public void setProcessor(PicturePreviewController picturePreviewController) {
        this.previewController = picturePreviewController;
    }

    /**
     * Opens the panel for one senior edit item. While the controller reports a movie filter
     * applied, cut is refused with a toast, and the panel and currentSeniorType stay unchanged.
     */
    @Override
    public void onTextChanged(String seniorType) {
        if (seniorType.equals("seniorCut") && this.previewController.isMovieFilterApplied()) {
            ToastUtil.showResToast(R.string.meitu_camera__senior_edit_tips);
            return;
        }
        hideHostToolbar();
        this.currentSeniorType = seniorType;
        this.seniorGroup.setVisibility(View.VISIBLE);
        // Blur, sharpen, fade and dispersion use the one-sided seniorSeekBar; every other type
        // uses the centred seekbar. For cut and correct that seekbar is set to INVISIBLE
        // rather than GONE, so it keeps its place in the layout.
        if (!this.currentSeniorType.equals("seniorBlur") && !this.currentSeniorType.equals("seniorSharpen") && !this.currentSeniorType.equals("seniorFade")
                && !this.currentSeniorType.equals("seniorDispersion")) {
            // Cut shows the crop group, releases the camera surface, shows the crop view and
            // restores the crop state into the panel.
            if (this.currentSeniorType.equals("seniorCut")) {
                this.cutGroup.setVisibility(View.VISIBLE);
                this.correctGroup.setVisibility(View.GONE);
                this.seniorSeekBar.setVisibility(View.GONE);
                this.resetButton.setVisibility(View.GONE);
                this.activeSeekBar = this.centerSeekBar;
                this.blurLayout.setVisibility(View.GONE);
                this.activeSeekBar.setVisibility(View.INVISIBLE);
                this.previewController.releaseCameraSurface();
                this.previewController.setEffectVisibility(View.INVISIBLE);
                this.previewController.setCropVisibility(View.VISIBLE);
                this.cropPanel.restoreCrop();
            } else if (this.currentSeniorType.equals("seniorCorrect")) {
                this.cutGroup.setVisibility(View.GONE);
                this.correctGroup.setVisibility(View.VISIBLE);
                this.seniorSeekBar.setVisibility(View.GONE);
                this.resetButton.setVisibility(View.VISIBLE);
                this.activeSeekBar = this.centerSeekBar;
                this.blurLayout.setVisibility(View.GONE);
                this.activeSeekBar.setVisibility(View.INVISIBLE);
                this.previewController.releaseCameraSurface();
                this.previewController.setEffectVisibility(View.INVISIBLE);
                this.previewController.setCropVisibility(View.INVISIBLE);
                this.previewController.updateCorrectView();
            } else {
                this.cutGroup.setVisibility(View.GONE);
                this.correctGroup.setVisibility(View.GONE);
                this.seniorSeekBar.setVisibility(View.GONE);
                this.resetButton.setVisibility(View.GONE);
                this.activeSeekBar = this.centerSeekBar;
                this.blurLayout.setVisibility(View.GONE);
                this.activeSeekBar.setVisibility(View.VISIBLE);
                this.previewController.setEffectVisibility(View.INVISIBLE);
                this.previewController.setCropVisibility(View.INVISIBLE);
            }
        } else {
            // One-sided types first hide the blur row. Blur then shows it again and prepares the
            // controller: effect visible, surface released, a render requested and the viewport
            // reset.
            this.cutGroup.setVisibility(View.GONE);
            this.correctGroup.setVisibility(View.GONE);
            this.centerSeekBar.setVisibility(View.GONE);
            this.resetButton.setVisibility(View.GONE);
            this.activeSeekBar = this.seniorSeekBar;
            this.activeSeekBar.setVisibility(View.VISIBLE);
            this.blurLayout.setVisibility(View.GONE);
            this.previewController.setCropVisibility(View.INVISIBLE);
            if (this.currentSeniorType.equals("seniorBlur")) {
                this.blurLayout.setVisibility(View.VISIBLE);
                PicturePreviewController picturePreviewController = this.previewController;
                if (picturePreviewController != null) {
                    picturePreviewController.setEffectVisibility(View.VISIBLE);
                    this.previewController.releaseCameraSurface();
                    this.previewController.requestRender();
                    this.previewController.resetViewport();
                }
            }
        }
        // Runs last, after activeSeekBar is chosen, so the restored progress lands on the bar this
        // type uses. For blur it also selects the shape.
        restoreSeekBarProgress(this.currentSeniorType);
    }
}
