/*
 * Runs the post-capture editing screen for one imported photo. A tab row switches between a filter
 * selector, an optional beauty page and an advanced-edit list, which are added as child fragments
 * into one frame of the host activity. When an item in the edit list is picked, onTextChanged
 * opens a shared panel. That panel holds one of two seek bars, the crop panel, the correction
 * panel or the blur-type buttons. OK and cancel in onClick then either commit the value into
 * storedValues or reapply the stored value through the editor controller. storedValues is seeded
 * from the photo's saved parameters in onCreate, and the controller and callback are handed to the
 * panels and sub-fragments during onCreateView, so setEditorController and setListener need to be
 * called before the view is created.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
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

import app.bitmap.BitmapUtil;
import app.camera.settings.CameraSettings;
import app.camera.ui.CropPanel;
import app.camera.ui.SeniorCorrectPanel;
import app.picture.preview.PicturePreviewController;
import app.prefs.PreferenceUtils;
import analytics.AnalyticsUtil;
import camera.effect.PictureData;
import logging.Logger2;
import toast.ToastUtil;

import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.AbstractCameraFragment;
import com.renvozo.app.meitucamera.ActivityPicturePostProcess;
import com.renvozo.app.meitucamera.AdvancedFilterSelectorFragment;
import com.renvozo.app.meitucamera.BaseFaceFragment;
import com.renvozo.app.meitucamera.BeautyLevelFragment2;
import com.renvozo.app.meitucamera.CameraStateListener;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.SeniorEditFragment;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.common.ImageCache;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.detect.fr.MTFRExtractor;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.ChannelHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * Serves as the listener for the main tab RadioGroup (onCheckedChanged) and for clicks on the OK,
 * cancel, blur-type and crop-reset buttons (onClick).
 */
public class MultiPictureEffectFragment extends AbstractCameraFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Read from the arguments in onCreate. It picks the tab backgrounds and label colors in
     * refreshTheme, and when true onCheckedChanged does not recolor the tabs.
     */
    private boolean darkTheme = false;
    private boolean hueEffectLocked;
    private RelativeLayout effectTabLayout, rootLayout;
    private RadioButton filterRadio, beautyRadio, editRadio;
    private View filterContainer, beautyContainer, editContainer;
    private ImageView filterIcon, beautyIcon, editIcon;
    private TextView filterLabel, beautyLabel, editLabel;
    /**
     * Passed unchanged to the filter selector when that child fragment is created.
     */
    private int tempEffectMode;
    private PhotoInfoBean photoInfo;
    /**
     * The visibility of seniorGroup is how handleBackPressed tells whether an advanced-edit panel
     * is open.
     */
    private View seniorGroup, blurLayout, correctGroup, editGroup, resetView, cancelButton, filterModeIcon, beautyModeIcon, resetCutButton;
    /**
     * activeSeekBar points at seniorSeekBar for one-sided effects or at the center-styled
     * twoSeekBar for the rest, as chosen in onTextChanged. It stays null until the first panel
     * opens, so the OK, cancel and blur-type clicks depend on onTextChanged having run.
     */
    private SeekBar seniorSeekBar, activeSeekBar, twoSeekBar;
    RadioGroup modeRadioGroup;
    private PopupWindow seekTipPopup, secureTipPopup;
    private ImageView blurNoneIcon, blurCircleIcon, blurLineIcon;
    private TextView seekTipText, secureTipText;
    /**
     * The key picked in the edit list. It selects the branch taken in both seek listeners, the
     * analytics reports and onClick, and it is the key into storedValues.
     */
    private String currentEffect;
    private View editNewBadge;
    /**
     * Committed slider values per effect key, plus the correction keys and the
     * seniorBlurCircle/seniorBlurLine keys. applyStoredProgress reads them when a panel opens, OK
     * writes them, and cancel reads them back to revert.
     */
    private HashMap<String, Integer> storedValues = new HashMap<>();
    /**
     * Strength last used for the circle and line blur types. Each resets to 100 when the other
     * type is saved or when no blur is chosen.
     */
    private int circleBlurProgress = 100;
    private int lineBlurProgress = 100;
    /**
     * Holds the view id of the blur-type button clicked last, compared against the R.id constants
     * rather than the blur type number.
     */
    private int blurMode;
    /**
     * Display value derived from the raw progress in seniorSeekListener. It is reported on OK and
     * decides whether the edit item gets its changed marker.
     */
    private int seekValue = 0;

    /**
     * Handed to the filter selector as its filter callback in setupSubFragments.
     */
    ProcessCallback listener;

    private PicturePreviewController editorController;
    private SeniorEditFragment editFragment;
    private Fragment beautyPage;
    private AdvancedFilterSelectorFragment filterFragment;
    private BeautyLevelFragment2 beautyFragment;
    private CropPanel cropPanel;
    private SeniorCorrectPanel seniorCorrectPanel;
    /**
     * Tag of the filter child fragment. It also serves as the tab that is shown when nothing else
     * is requested.
     */
    private final String defaultSubFragmentTag = "FragmentPostAdvancedFilterSelector";
    /**
     * Decides which child fragment is visible when it is first added. onCreate sets it from the
     * arguments, and the intent's edit type can overwrite it in setupSubFragments.
     */
    private String currentSubFragmentTag = defaultSubFragmentTag;
    private int comeFrom;

    /**
     * Handles the filter/beauty switch above the shared strength bar.
     */
    RadioGroup.OnCheckedChangeListener modeChangeListener = (group, checkedId) -> {
        onModeChanged(group, checkedId);
    };

    /**
     * Applies the beauty intensity bar to the global beauty level and shows its value in the
     * secure popup.
     */
    private SeekBar.OnSeekBarChangeListener beautySeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the setting, so the setProgress call made while the view is
            // built does not overwrite CameraSettings.beautyLevel.
            if (!fromUser) {
                return;
            }
            BeautySeekBarUtils.showProgressPopupValue(secureTipPopup, secureTipText, seekBar);
            secureTipText.setText(String.valueOf(progress));
            CameraSettings.beautyLevel.setValue(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            BeautySeekBarUtils.showProgressPopupValue(secureTipPopup, secureTipText, seekBar);
            secureTipText.setText(String.valueOf(seekBar.getProgress()));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // When the drag ends, the tip is hidden and one analytics event is sent with fixed
            // source and slider tags.
            secureTipPopup.dismiss();
            HashMap<String, String> map = new HashMap<>();
            map.put("来源", "相册导入");
            map.put("滑竿调整", "美颜");
            EventReporter.onEvent("camera_beautybar", map);
        }
    };

    /**
     * Shared by both senior seek bars, and it branches on currentEffect.
     */
    private SeekBar.OnSeekBarChangeListener seniorSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Every change is applied to the preview, including the programmatic setProgress calls
            // from applyStoredProgress and the blur-type clicks.
            editorController.applySeniorEffect(currentEffect, progress);
            // One-sided effects show half the raw progress. For example, progress 80 is shown and
            // reported as 40.
            if ("seniorFade".equals(currentEffect) || "seniorSharpen".equals(currentEffect) || "seniorDispersion".equals(currentEffect) || "seniorBlur".equals(currentEffect)) {
                seekValue = progress / 2;
            } else {
                // Centered effects snap back to the neutral midpoint when close to it
                int tempValue = progress - 100;
                if (Math.abs(tempValue) < 5) {
                    activeSeekBar.setProgress(100);
                    seekValue = 0;
                } else {
                    seekValue = tempValue;
                }
            }
            // The value tip is shown only while the user drags, not on programmatic changes.
            if (fromUser) {
                BeautySeekBarUtils.showPopupConverted(seekTipPopup, seekTipText, seekBar, seekValue, true);
            }
            // Blur also passes the raw progress to the controller so its overlay follows the
            // strength.
            if ("seniorBlur".equals(currentEffect)) {
                editorController.onBlurProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The blur overlay is made visible as soon as a drag starts on the blur panel.
            if ("seniorBlur".equals(currentEffect)) {
                editorController.showBlurOverlay();
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekTipPopup.dismiss();
            // On release, blur refreshes its edit view and remembers the strength for the active
            // type, so switching between circle and line restores each type's own value.
            if ("seniorBlur".equals(currentEffect)) {
                editorController.refreshBlurEdit();
                if (blurMode == R.id.senior_blur_circle) {
                    circleBlurProgress = seekBar.getProgress();
                } else if (blurMode == R.id.senior_blur_line) {
                    lineBlurProgress = seekBar.getProgress();
                }
            }
        }
    };
    /**
     * True until the cut panel first opens. It makes the photo's saved crop offsets apply only
     * once.
     */
    private boolean cutInitPending = true;
    private WaitingBarrier waitingBarrier = null;
    /**
     * Obtained lazily by detectFaces the first time a valid preview bitmap is seen.
     */
    private MTFRExtractor faceRecognizer;

    /**
     * Runs face detection and recognition on the preview bitmap, synchronously inside
     * onCreateView. The outcome is stored in BeautyFileManager through matchFaces or
     * setFaceMatched(false), and onCreateView reads isFaceMatched right after this call.
     */
    private void detectFaces() {
        Bitmap previewBitmap = PictureData.getInstance().previewBitmap.value;
        // When the preview bitmap is invalid, only a debug line is logged and the previous
        // face-match flag in BeautyFileManager is left as it was.
        if (BitmapUtil.isValid(previewBitmap)) {
            if (null == faceRecognizer) {
                faceRecognizer = FaceManagerReflector.getFrExtractor();
            }
            MTFaceData orienFaceData = FaceManagerReflector.detectGender(NativeBitmap.createBitmap(previewBitmap), MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
            Logger2.debug("face_detect","faceData begin");
            if (orienFaceData != null && orienFaceData.getFaceCounts() > 0) {
                MTImage detectImage = orienFaceData.getPrimaryDetectImage();
                ArrayList<MTFaceFeature> faceFeatures = orienFaceData.getFaceFeaturesOriginal();
                // A detected face without a usable image or feature list counts as no match.
                if (detectImage == null || faceFeatures == null || faceFeatures.size() == 0) {
                    BeautyFileManager.getInstance().setFaceMatched(false);
                    return;
                }
                // matchFaces receives the recognition results and makes the match decision.
                ArrayList<MTFaceRecognition> mtFaceRecognition = faceRecognizer.detect(detectImage, faceFeatures);
                BeautyFileManager.getInstance().matchFaces(mtFaceRecognition);
            } else {
                BeautyFileManager.getInstance().setFaceMatched(false);
                Logger2.debug("face_detect","notTarget");
            }
        }else{
            Logger2.debug("face_detect","previewBitmap null");
        }
    }

    /**
     * Sends the cancel analytics event for the open panel, with one event id per effect key. A key
     * not listed here sends nothing.
     */
    private void reportCancelEvent() {
        if ("seniorCorrect".equals(currentEffect)) {
            EventReporter.onEvent("camera_correctno");
        } else if ("seniorCut".equals(currentEffect)) {
            EventReporter.onEvent("camera_editcutrateno");
        } else if ("seniorLight".equals(currentEffect)) {
            EventReporter.onEvent("camera_lightnessno");
        } else if ("seniorContrastRatio".equals(currentEffect)) {
            EventReporter.onEvent("camera_contrastno");
        } else if ("seniorSaturation".equals(currentEffect)) {
            EventReporter.onEvent("camera_saturationno");
        } else if ("seniorTemperature".equals(currentEffect)) {
            EventReporter.onEvent("camera_colortempno");
        } else if ("seniorHighLight".equals(currentEffect)) {
            EventReporter.onEvent("camera_specularityno");
        } else if ("seniorShadows".equals(currentEffect)) {
            EventReporter.onEvent("camera_shadeno");
        } else if ("seniorFade".equals(currentEffect)) {
            EventReporter.onEvent("camera_fadeno");
        } else if ("seniorVignette".equals(currentEffect)) {
            EventReporter.onEvent("camera_vignetteno");
        } else if ("seniorSharpen".equals(currentEffect)) {
            EventReporter.onEvent("camera_sharpeningno");
        } else if ("seniorDispersion".equals(currentEffect)) {
            EventReporter.onEvent("camera_dispersionno");
        } else if ("seniorBlur".equals(currentEffect)) {
            EventReporter.onEvent("camera_blurno");
        }
    }

    /**
     * Sends the confirm event with seekValue as the slider value. The correct and cut panels send
     * nothing here, and blur reports which type button is selected instead of a number.
     */
    private void reportConfirmEvent() {
        if ("seniorLight".equals(currentEffect)) {
            EventReporter.onEvent("camera_lightnessyes", "滑竿值", "" + seekValue);
        } else if ("seniorContrastRatio".equals(currentEffect)) {
            EventReporter.onEvent("camera_contrastyes", "滑竿值", "" + seekValue);
        } else if ("seniorSaturation".equals(currentEffect)) {
            EventReporter.onEvent("camera_saturationyes", "滑竿值", "" + seekValue);
        } else if ("seniorTemperature".equals(currentEffect)) {
            EventReporter.onEvent("camera_colortempyes", "滑竿值", "" + seekValue);
        } else if ("seniorHighLight".equals(currentEffect)) {
            EventReporter.onEvent("camera_specularityyes", "滑竿值", "" + seekValue);
        } else if ("seniorShadows".equals(currentEffect)) {
            EventReporter.onEvent("camera_shadeyes", "滑竿值", "" + seekValue);
        } else if ("seniorFade".equals(currentEffect)) {
            EventReporter.onEvent("camera_fadeyes", "滑竿值", "" + seekValue);
        } else if ("seniorVignette".equals(currentEffect)) {
            EventReporter.onEvent("camera_vignetteyes", "滑竿值", "" + seekValue);
        } else if ("seniorSharpen".equals(currentEffect)) {
            EventReporter.onEvent("camera_sharpeningyes", "滑竿值", "" + seekValue);
        } else if ("seniorDispersion".equals(currentEffect)) {
            EventReporter.onEvent("camera_dispersionyes", "滑竿值", "" + seekValue);
        } else if ("seniorBlur".equals(currentEffect)) {
            if (blurNoneIcon.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "无");
            } else if (blurCircleIcon.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "圆形");
            } else if (blurLineIcon.isSelected()) {
                EventReporter.onEvent("camera_bluryes", "分类", "直线");
            }
        }
    }

    /**
     * Called when a panel opens in onTextChanged. Any host other than ActivityPicturePostProcess
     * is left unchanged.
     */
    private void setPostProcessEditing(){
        if (getActivity() instanceof ActivityPicturePostProcess){
            ActivityPicturePostProcess activity = (ActivityPicturePostProcess)getActivity();
            if (activity!=null){
                activity.setTopBarVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Packs every option into the arguments bundle. onCreate reads the initial sub-fragment tag
     * under a key this method never sets, so instances built here start on the filter tab unless
     * the intent's edit type says otherwise.
     */
    public static MultiPictureEffectFragment newInstance(boolean isFromPreviewPage, boolean isHorizontalPicture, boolean shouldBeTreatedAsRatio43,
                                                         boolean hueEffectLocked, boolean darkTheme, int tempEffectMode, boolean isBeautyOn, PhotoInfoBean photoInfo, int comeFrom) {
        MultiPictureEffectFragment fragment = new MultiPictureEffectFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("key_from_preview_page", isFromPreviewPage);
        bundle.putBoolean("key_is_horizontal_picture", isHorizontalPicture);
        bundle.putBoolean("key_should_be_treated_as_ratio_43", shouldBeTreatedAsRatio43);
        bundle.putBoolean("key_hue_effect_locked", hueEffectLocked);
        bundle.putBoolean("key_use_dark_theme", darkTheme);
        bundle.putBoolean("key_beauty_state", isBeautyOn);
        bundle.putInt("key_temp_effect_mode", tempEffectMode);
        bundle.putParcelable("key_photo_info_bean", photoInfo);
        bundle.putInt("key_come_from",comeFrom);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Finds each child fragment by tag in the host's fragment manager and creates it only when it
     * is missing, so a recreated host reuses its children instead of adding duplicates. Only newly
     * created children have their visibility and tab state chosen. The wiring calls run for reused
     * ones too, and every change is committed in one transaction.
     */
    private void setupSubFragments() {
        // Clears the explicit-filter flag so this session starts without a user-picked filter.
        PictureData.getInstance().explicitlySelectedFilterApplied.value = Boolean.FALSE;
        boolean isHorizontalPicture = false;
        boolean shouldBeTreatedAsRatio43 = false;
        Bundle argus = getArguments();
        if (argus != null) {
            isHorizontalPicture = argus.getBoolean("key_is_horizontal_picture", false);
            shouldBeTreatedAsRatio43 = argus.getBoolean("key_should_be_treated_as_ratio_43", false);
        }
        // The host must be ActivityMultiPictureEdit. The cast throws for any other activity type,
        // while a detached fragment just returns early.
        ActivityMultiPictureEdit currentActivity = (ActivityMultiPictureEdit) getActivitySafe();
        if (currentActivity == null) {
            return;
        }
        final FragmentManager manager = currentActivity.getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        Intent intent = Objects.requireNonNull(getActivity()).getIntent();
        if (intent != null) {
            // Edit type 0 selects the filter tab and 1 the editor tab. Any other value keeps the
            // tag set in onCreate.
            int editType = intent.getIntExtra("key_edit_type", 0);
            switch (editType) {
                case 0:
                    currentSubFragmentTag = defaultSubFragmentTag;
                    break;
                case 1:
                    currentSubFragmentTag = "FragmentSeniorEditor";
                    break;
            }
        }

        // isBeautyEnabled returns false, so this branch is skipped and beautyPage stays null. This
        // is why onCheckedChanged checks beautyPage before showing or hiding it.
        if (isBeautyEnabled()) {
            beautyFragment = (BeautyLevelFragment2) manager.findFragmentByTag("FragmentPostBeautyLevel");
            if (null == beautyFragment) {
                beautyFragment = BeautyLevelFragment2.newInstance(darkTheme, photoInfo);
                transaction.add(R.id.frame, beautyFragment, "FragmentPostBeautyLevel");
                boolean shouldShow = "FragmentPostBeautyLevel".equals(currentSubFragmentTag);
                // The radio is checked before the group's listener is attached in onCreateView, so
                // this does not trigger onCheckedChanged.
                if (shouldShow) {
                    if (null != beautyRadio) {
                        beautyRadio.setChecked(true);
                        beautyContainer.setAlpha(1.0f);
                        filterContainer.setAlpha(0.3f);
                        updateTabColors(R.id.rb_switch_beauty_level);
                    }
                }
                if (!shouldShow) {
                    transaction.hide(beautyFragment);
                }
            }
            beautyFragment.setPresenter(editorController);
            beautyPage = beautyFragment;
        }
        // The advanced-edit list. It is always added, whether or not it is shown first.
        editFragment = (SeniorEditFragment) manager.findFragmentByTag("FragmentSeniorEditor");
        if (null == editFragment) {
            editFragment = SeniorEditFragment.newInstance(darkTheme, photoInfo);
            transaction.add(R.id.frame, editFragment, "FragmentSeniorEditor");
            boolean shouldShow = "FragmentSeniorEditor".equals(currentSubFragmentTag);
            if (shouldShow) {
                if (null != editRadio) {
                    editRadio.setChecked(true);
                    editContainer.setAlpha(1.0f);
                    filterContainer.setAlpha(0.3f);
                    updateTabColors(R.id.rb_switch_edit);
                }
            }
            if (!shouldShow) {
                transaction.hide(editFragment);
            }
        }
        // Set on every call so that picks in the edit list reach this instance through
        // onTextChanged, even when the child fragment was reused.
        editFragment.setListener(this);

        filterFragment = (AdvancedFilterSelectorFragment) manager.findFragmentByTag(defaultSubFragmentTag);
        if (null == filterFragment) {
            filterFragment = AdvancedFilterSelectorFragment.newInstance(
                    R.layout.meitu_camera__fragment_post_universal_filter_selector_no_seekbar, true,
                    isHorizontalPicture,
                    shouldBeTreatedAsRatio43,
                    hueEffectLocked, darkTheme, true, tempEffectMode, true, photoInfo);
            // The filter selector is created without the new-material flag and with saved alpha
            // disabled.
            filterFragment.setHasNewMaterialFlag(false);
            filterFragment.disableSavedAlpha();
            transaction.add(R.id.frame, filterFragment, defaultSubFragmentTag);
            boolean shouldShow = defaultSubFragmentTag.equals(currentSubFragmentTag);
            if (shouldShow) {
                // Like the editor tab above, this only changes the tab's look and alpha, because
                // the group listener is not attached yet.
                if (null != filterRadio) {
                    filterRadio.setChecked(true);
                    beautyContainer.setAlpha(0.3f);
                    editContainer.setAlpha(0.3f);
                    filterContainer.setAlpha(1.0f);
                    updateTabColors(R.id.rb_switch_filter);
                }
            }
            if (!shouldShow) {
                transaction.hide(filterFragment);
            }
            filterFragment.setHasMoreItems(true);
        }
        // The filter selector drives the strength seek bar and its row, which belong to this
        // fragment's layout, and not a seek bar of its own.
        filterFragment.setFilterCallback(listener);
        filterFragment.setFilterController(editorController);
        filterFragment.setSeekBar((SeekBar) rootLayout.findViewById(R.id.seekbar));
        filterFragment.setOriginalFilterView(rootLayout.findViewById(R.id.rlayout_seekbar));
        // The commit is applied asynchronously and is allowed even after state has been saved.
        // Fragment state from this transaction can therefore be lost if the host is saved first.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Copies the photo's saved effect and correction values into storedValues. Without a photo the
     * map stays empty, and applyStoredProgress fills in defaults when each panel first opens.
     */
    private void loadPhotoParams(){
        if (photoInfo!=null) {
            storedValues.put("seniorSharpen", photoInfo.sharpen);
            storedValues.put("seniorDispersion", photoInfo.dispersion);
            storedValues.put("seniorFade", photoInfo.fade);
            storedValues.put("seniorLight", photoInfo.light);
            storedValues.put("seniorContrastRatio", photoInfo.contrast);
            storedValues.put("seniorSaturation", photoInfo.saturation);
            storedValues.put("seniorTemperature", photoInfo.temperature);
            storedValues.put("seniorHighLight", photoInfo.highLight);
            storedValues.put("seniorShadows", photoInfo.shadows);
            storedValues.put("seniorVignette", photoInfo.vignette);
            storedValues.put("seniorCorrectHorizontal", photoInfo.correctHorizontal);
            storedValues.put("seniorCorrectVertical", photoInfo.correctVertical);
            storedValues.put("seniorCorrectCenteral", photoInfo.correctCentral);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments come from newInstance. Missing keys fall back to false, 0 or the default
        // tag.
        Bundle args = getArguments();
        if (args != null) {
            hueEffectLocked = args.getBoolean("key_hue_effect_locked");
            tempEffectMode = args.getInt("key_temp_effect_mode");
            currentSubFragmentTag = args.getString("key_initial_sub_fragment_tag", defaultSubFragmentTag);
            darkTheme = args.getBoolean("key_use_dark_theme", false);
            photoInfo = args.getParcelable("key_photo_info_bean");
            comeFrom = args.getInt("key_come_from");
            // Having no photo info means a fresh edit, so the last AR id, filter alpha, beauty
            // level and skin-care level are reset to their defaults.
            if (photoInfo == null) {
                CameraSettings.lastArId.reset();
                CameraSettings.lastFilterAlpha.reset();
                CameraSettings.beautyLevel.reset();
                CameraSettings.skinCareLevel.reset();
            }
        }
        loadPhotoParams();
    }

    /**
     * Builds the view in a set order: find views, attach listeners, create popups, run face
     * detection, set the beauty progress, build the panels, set up the sub-fragments, then apply
     * the theme. refreshTheme dereferences filterFragment, so it has to run after
     * setupSubFragments.
     */
    @Nullable
    @Override
    @SuppressLint("CutPasteId")
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_camera__multi_picture_post_effect, container, false);

        effectTabLayout = root.findViewById(R.id.effect_tab_layout);
        // The effect tab row is hidden here, though its radios are still wired below.
        effectTabLayout.setVisibility(View.GONE);

        rootLayout = root.findViewById(R.id.root_layout);
        filterRadio = root.findViewById(R.id.rb_switch_filter);
        beautyRadio = root.findViewById(R.id.rb_switch_beauty_level);
        editRadio = root.findViewById(R.id.rb_switch_edit);
        filterContainer = root.findViewById(R.id.rl_filter);
        beautyContainer = root.findViewById(R.id.rl_beauty);
        editContainer = root.findViewById(R.id.rl_edit);
        filterIcon = root.findViewById(R.id.iv_filter);
        beautyIcon = root.findViewById(R.id.iv_beauty);
        editIcon = root.findViewById(R.id.iv_edit);
        filterLabel = root.findViewById(R.id.tv_filter);
        beautyLabel = root.findViewById(R.id.tv_beauty);
        editLabel = root.findViewById(R.id.tv_edit);
        filterModeIcon = root.findViewById(R.id.img_multipic_filtter_icon);
        beautyModeIcon = root.findViewById(R.id.img_multipic_beauty_icon);
        seniorGroup = root.findViewById(R.id.senior_group);
        blurLayout = root.findViewById(R.id.ly_blur);
        editGroup = root.findViewById(R.id.group_senior_edit);
        correctGroup = root.findViewById(R.id.group_senior_correct);
        resetView = root.findViewById(R.id.btn_reset);
        twoSeekBar = root.findViewById(R.id.senior_two_seekbar);
        // Both senior bars share one listener. twoSeekBar is styled as a centered bar with a
        // standard mark, to match the neutral-midpoint logic.
        twoSeekBar.setOnSeekBarChangeListener(seniorSeekListener);
        ((NodeSeekBar) twoSeekBar).setIsCenterStyle(true);
        ((NodeSeekBar) twoSeekBar).setShowStandard(true);
        seniorSeekBar = root.findViewById(R.id.senior_seekbar);
        seniorSeekBar.setOnSeekBarChangeListener(seniorSeekListener);
        cancelButton = root.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        root.findViewById(R.id.btn_ok).setOnClickListener(this);
        blurNoneIcon = root.findViewById(R.id.senior_blur_none);
        blurCircleIcon = root.findViewById(R.id.senior_blur_circle);
        blurLineIcon = root.findViewById(R.id.senior_blur_line);
        blurNoneIcon.setOnClickListener(this);
        blurCircleIcon.setOnClickListener(this);
        blurLineIcon.setOnClickListener(this);
        editNewBadge = root.findViewById(R.id.edit_new);
        modeRadioGroup = root.findViewById(R.id.img_multipic_seekbar_group);
        modeRadioGroup.setOnCheckedChangeListener(modeChangeListener);
        View seekbarLayout = root.findViewById(R.id.rlayout_seekbar);
        // Removes the right margin of the strength bar row and centers it horizontally.
        RelativeLayout.LayoutParams laypoutParams = (RelativeLayout.LayoutParams)seekbarLayout.getLayoutParams();
        laypoutParams.rightMargin = 0;
        laypoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        seekbarLayout.setLayoutParams(laypoutParams);
        // The edit tab's new badge shows until the edit tab is opened once, which writes false to
        // this preference.
        if (PreferenceUtils.getBoolean4(getActivity(), "sp_camera_edit_new", true)){
            editNewBadge.setVisibility(View.VISIBLE);
        }else {
            editNewBadge.setVisibility(View.GONE);
        }

        // The seek-tip popup is created once per fragment instance and survives view recreation.
        // The secure popup below is rebuilt on each onCreateView.
        if (seekTipPopup == null) {
            final View seekTip = View.inflate(getActivity(), R.layout.seekbar_tip_content, null);
            seekTipText = (TextView) seekTip.findViewById(R.id.pop_text);
            seekTipPopup = new PopupWindow(seekTip, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
        View view = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        secureTipPopup = new SecurePopupWindow(view, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        secureTipText = (TextView) view.findViewById(R.id.pop_text);
        SeekBar beautySeekBar = (SeekBar) root.findViewById(R.id.seekbar_beautyIntensity);
        Logger2.debug("face_detect","start detect");
        // Detection must finish before isFaceMatched is read below.
        detectFaces();
        BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        int progress = 0;
        boolean isFaceMatched = BeautyFileManager.getInstance().isFaceMatched();
        // Only a matched face with status "1" supplies a beauty value. It is a fraction scaled by
        // 100, so "0.5" gives 50, and a non-numeric value makes parseFloat throw.
        if (isFaceMatched && beautyFileBean != null && "1".equals(beautyFileBean.getStatus())){
            progress = (int)(Float.parseFloat(beautyFileBean.getBeauty_value()) * 100);
        }
        // A photo edited before keeps its own beauty level, and -1 means none was saved, so the
        // face-based value stays.
        if (photoInfo != null) {
                //重新打开曾经编辑过的图片，取得之前的美颜值设置
                int beauty_value = photoInfo.beautyLevel;
                if (beauty_value != -1) {
                    progress = beauty_value;
                }
                beautySeekBar.setProgress(progress);
            }else{
                beautySeekBar.setProgress(progress);
            }
        Logger2.debug("face_detect","progress value"+progress);
        // The listener is attached after the initial setProgress, so loading the view does not
        // report or apply a drag.
        beautySeekBar.setOnSeekBarChangeListener(beautySeekListener);
        // The crop panel wraps the senior edit group and works on the same editor controller as
        // the rest of this screen.
        cropPanel = new CropPanel(Objects.requireNonNull((Activity) getActivity()), new WrappedUi("FragmentMultiPicturePostEffect").wrapUi(root.findViewById(R.id.group_senior_edit)),photoInfo);
        cropPanel.setEditor(editorController);
        final int defOrientation = SeniorCorrectPanel.defaultValue;
        // The correction panel wraps its group and the reset button, and it receives the same
        // storedValues map this fragment reads and writes.
        seniorCorrectPanel = new SeniorCorrectPanel(getActivity(), new WrappedUi("FragmentMultiPicturePostEffect")
                .wrapUi(root.findViewById(R.id.group_senior_correct)).wrapUi(root.findViewById(R.id.btn_reset)),photoInfo);
        seniorCorrectPanel.setSeniorParams(storedValues);
        seniorCorrectPanel.setEditor(editorController);
        setupSubFragments();
        RadioGroup switchGroup = root.findViewById(R.id.rg_switch_effect);
        // Hides the beauty radio and its container, matching the skipped beauty branch in
        // setupSubFragments.
        if (!isBeautyEnabled()){
            beautyRadio.setVisibility(View.GONE);
            beautyContainer.setVisibility(View.GONE);
        }
        // Attached only after setupSubFragments has checked the initial radio, so that initial
        // check does not run onCheckedChanged.
        switchGroup.setOnCheckedChangeListener(this);
        refreshTheme();
        resetCutButton = root.findViewById(R.id.btn_reset_cut);
        resetCutButton.setOnClickListener(this);
        return root;
    }

    /**
     * Returns false, which disables the beauty tab and page everywhere in this class.
     */
    private boolean isBeautyEnabled() {
        return false;
    }

    /**
     * Removes both panels from their UI controller managers so the managers no longer hold panels
     * whose views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cropPanel != null) {
            final UIControllerManager uiControllerManager = cropPanel.getUIControllerManager();
            if (uiControllerManager != null) {
                uiControllerManager.removeController(cropPanel);
            }
        }
        if (seniorCorrectPanel != null) {
            final UIControllerManager uiControllerManager = seniorCorrectPanel.getUIControllerManager();
            if (uiControllerManager != null) {
                uiControllerManager.removeController(seniorCorrectPanel);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Forwards the hidden state to the filter selector when it implements CameraStateListener.
        if ((filterFragment != null) && (filterFragment instanceof CameraStateListener)) {
            ((CameraStateListener) filterFragment).onStateChanged(hidden);
        }
    }

    /**
     * While an advanced-edit panel is open, back acts like the cancel button and returns true to
     * consume the event. Otherwise it returns false and leaves back to the host.
     */
    public boolean handleBackPressed() {
        if (cancelButton != null && seniorGroup != null && seniorGroup.getVisibility() == View.VISIBLE) {
            cancelButton.callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Switches the shared strength area between the filter bar and the beauty bar, and shows a
     * hint with the percentage. For example, progress 40 of max 80 gives 50, shown as "50%"
     * followed by the mode label.
     */
    private void onModeChanged(RadioGroup group, int checkedId) {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        if (checkedId == R.id.img_multipic_filtter_icon) {
            rootView.findViewById(R.id.seekbar_beautyIntensity).setVisibility(View.GONE);
            SeekBar seekBar = (SeekBar) getView().findViewById(R.id.seekbar);
            seekBar.setVisibility(View.VISIBLE);
            filterModeIcon.setAlpha(1.0f);
            beautyModeIcon.setAlpha(0.5f);
            // The float division keeps fractions before the truncating int cast, so 1 of 3 gives
            // 33 rather than 0.
            int progress = (int) (((float) seekBar.getProgress() / (float) seekBar.getMax()) * 100);
            String filterName = progress + "%\n" + getString(R.string.meitu_camera__mode_filter);
            editorController.setFilterName(filterName);
            editorController.showFilterNameHint();
        } else if (checkedId == R.id.img_multipic_beauty_icon) {
            final android.widget.SeekBar seekBar = (SeekBar) getView().findViewById(R.id.seekbar_beautyIntensity);
            seekBar.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.seekbar).setVisibility(View.GONE);
            filterModeIcon.setAlpha(0.5f);
            beautyModeIcon.setAlpha(1f);
            int progress = (int) (((float) seekBar.getProgress() / (float) seekBar.getMax()) * 100);
            String beautyName = progress + "%\n" + getString(R.string.meitu_camera__mode_selfie);
            editorController.setFilterName(beautyName);
            editorController.showFilterNameHint();
        }
    }

    public void setListener(ProcessCallback listener) {
        this.listener = listener;
    }

    public void setEditorController(PicturePreviewController controller) {
        this.editorController = controller;
    }

    /**
     * Returns null before the view exists or after it is destroyed.
     */
    public SeekBar getBeautySeekBar() {
        if (getView() != null) {
            return getView().findViewById(R.id.seekbar_beautyIntensity);
        }
        return null;
    }

    /**
     * Returns 0 for an effect with no stored value.
     */
    public int getStoredValue(@NonNull String effect) {
        if (storedValues.get(effect) != null) {
            return storedValues.get(effect);
        }
        return 0;
    }

    /**
     * Requires a created view, because getView() is dereferenced directly.
     */
    public int getFilterProgress() {
        return ((SeekBar) getView().findViewById(R.id.seekbar)).getProgress();
    }

    public BaseFaceFragment getFilterFragment() {
        return filterFragment;
    }

    /**
     * Shows the child fragment for the picked tab, hides the others, and adjusts the tab alphas,
     * the strength row, the host's sub-filter area and analytics, all in one transaction.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        ActivityMultiPictureEdit currentActivity = (ActivityMultiPictureEdit) getActivitySafe();
        if (currentActivity == null) {
            return;
        }
        final FragmentManager manager = currentActivity.getSupportFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        if (!darkTheme) {
            updateTabColors(checkedId);
        }

        if (checkedId == R.id.rb_switch_filter) {
            reportImportEvent("camera_importeditfuntion", "分类", "滤镜");
            filterContainer.setAlpha(1.0f);
            beautyContainer.setAlpha(0.3f);
            editContainer.setAlpha(0.3f);
            if (beautyPage != null) {
                transaction.show(filterFragment).hide(beautyPage).hide(editFragment);
            } else {
                transaction.show(filterFragment).hide(editFragment);
            }
            // The filter strength row is shown again only when a material is selected and its id
            // differs from the one compared here. This branch never hides the row.
            if (filterFragment != null && filterFragment.getMaterialSelector().getSelectedMaterial() != null && filterFragment.getMaterialSelector().getSelectedMaterial().getMaterialId() != 2007601000L) {
                rootLayout.findViewById(R.id.rlayout_seekbar).setVisibility(View.VISIBLE);
            }
            currentActivity.setSubFilterVisible(true);
            AnalyticsUtil.reportEffectListShow("拍后");
        } else if (checkedId == R.id.rb_switch_beauty_level) {
            reportImportEvent("camera_importeditfuntion", "分类", "美颜");
            filterContainer.setAlpha(0.3f);
            editContainer.setAlpha(0.3f);
            beautyContainer.setAlpha(1f);
            rootLayout.findViewById(R.id.rlayout_seekbar).setVisibility(View.GONE);
            // Reachable only when the beauty tab is visible, because beautyPage is null otherwise.
            transaction.show(beautyPage).hide(filterFragment).hide(editFragment);
            currentActivity.setSubFilterVisible(false);
        } else if (checkedId == R.id.rb_switch_edit) {
            reportImportEvent("camera_importeditfuntion", "分类", "编辑");
            rootLayout.findViewById(R.id.rlayout_seekbar).setVisibility(View.GONE);
            filterContainer.setAlpha(0.3f);
            beautyContainer.setAlpha(0.3f);
            editContainer.setAlpha(1f);
            // Opening the edit tab removes the new badge for good by writing the preference read
            // in onCreateView.
            editNewBadge.setVisibility(View.GONE);
            PreferenceUtils.putBoolean3(getActivity(), "sp_camera_edit_new", false);
            if (beautyPage != null) {
                transaction.show(editFragment).hide(filterFragment).hide(beautyPage);
            } else {
                transaction.show(editFragment).hide(filterFragment);
            }
            currentActivity.setSubFilterVisible(false);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Gives the picked tab the pressed icon and the highlight color, and gives the other two the
     * dark icon and the plain color. Any other id changes nothing.
     */
    private void updateTabColors(int checkedId) {
        if (checkedId == R.id.rb_switch_filter) {
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_pressed);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            filterLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            beautyLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            editLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));

        } else if (checkedId == R.id.rb_switch_beauty_level) {
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_dark);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_pressed);
            editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            filterLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            beautyLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            editLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));

        } else if (checkedId == R.id.rb_switch_edit) {
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_dark);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_pressed);
            filterLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            beautyLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            editLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
        }
    }

    /**
     * Applies either the dark-theme look or the light look, where the filter tab is pressed. It
     * then refreshes the children, so filterFragment must already exist.
     */
    public void refreshTheme() {
        if (darkTheme) {
            effectTabLayout.setBackgroundColor(Color.parseColor("#80000000"));
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_released);
            editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_released);
            filterLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
            beautyLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
            editLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), android.R.color.white));
        } else {
            effectTabLayout.setBackgroundColor(Color.TRANSPARENT);
            filterIcon.setBackgroundResource(R.drawable.meitu_camera__post_filter_pressed);
            beautyIcon.setBackgroundResource(R.drawable.meitu_camera__beautify_btn_dark);
            editIcon.setBackgroundResource(R.drawable.meitu_camera__senior_edit_btn_dark);
            filterLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_fd4965));
            beautyLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
            editLabel.setTextColor(ContextCompat.getColor(BaseApplication.getApplication(), R.color.c_2c2e30));
        }

        filterFragment.refreshTheme();
        if (beautyFragment != null) {
            beautyFragment.refresh();
        }
    }

    /**
     * Sends an event with the given key and value plus the channel as the source. The map is sized
     * for these two entries.
     */
    private void reportImportEvent(String id, String key, String value) {
        HashMap<String, String> map = new HashMap<>(4);
        map.put(key, value);
        map.put("来源", ChannelHolder.getChannel());
        EventReporter.onEvent(id, map);
    }

    /**
     * Handles OK and cancel for the open panel, the three blur-type buttons and the crop reset.
     * The blur buttons are also clicked programmatically by applyStoredProgress.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            reportConfirmEvent();
            resetPostProcessEditing();
            // Read before branching, although only the plain slider effects store it.
            int progress = activeSeekBar.getProgress();
            if ("seniorBlur".equals(currentEffect)) {
                if (editorController != null) {
                    editorController.syncBlurParams();
                    editorController.syncBlurParams();
                    cropPanel.restoreCrop();
                }
                // The blur item keeps its changed marker only when a type other than none is
                // selected.
                saveBlurState();
                if (blurNoneIcon.isSelected()) {
                    editFragment.setItemVisible(currentEffect, false);
                } else {
                    editFragment.setItemVisible(currentEffect, true);
                }
            } else if ("seniorCut".equals(currentEffect)) {
                // Cut commits the crop transform and marks the item when the crop differs from the
                // original. With a photo, the picker bubble bitmap is rebuilt at the rounded crop
                // size, so a 1079.6 by 720.4 rect gives 1080 by 720.
                editorController.clearCrop();
                cropPanel.commitTransform();
                editFragment.setItemVisible(currentEffect, cropPanel.hasCropChanged());
                if (photoInfo != null){
                    RectF rectF = ImageCache.getInstance().getRects().getCropRect();
                    int width = Math.round(rectF.width());
                    int height = Math.round(rectF.height());
                    Bitmap bitmap = PickerHelper.getBubbleBitmap(photoInfo.srcPath, width, height);
                    PictureData.getInstance().pickerBubbleBitmap.value = bitmap;
                    editorController.setBubbleBitmap(bitmap);
                }
            } else if ("seniorCorrect".equals(currentEffect)) {
                seniorCorrectPanel.saveCurrent();
                editFragment.setItemVisible(currentEffect, seniorCorrectPanel.hasChanges());
            } else {
                // Plain effects store the raw progress and show the marker only when seekValue is
                // nonzero. A centered bar snapped to 100 stores 100 with no marker.
                storedValues.put(currentEffect, progress);
                editFragment.setItemVisible(currentEffect, seekValue != 0);
            }
            // Both OK and cancel end the same way: the panel is hidden, the effect and crop
            // overlays are made invisible, and the host's buttons come back.
            seniorGroup.setVisibility(View.GONE);
            editorController.setEffectVisibility(View.INVISIBLE);
            editorController.setCropVisibility(View.INVISIBLE);
            setEditMode(true);
        } else if (v.getId() == R.id.btn_cancel) {
            reportCancelEvent();
            resetPostProcessEditing();
            // Puts back the committed bubble bitmap, undoing the source bitmap that the cut panel
            // swapped in.
            editorController.setBubbleBitmap(PictureData.getInstance().pickerBubbleBitmap.value);
            if ("seniorBlur".equals(currentEffect)) {
                if (editorController != null) {
                    editorController.syncBlurParams();
                    editorController.applyBlurParams();
                    cropPanel.restoreCrop();
                }
            } else if ("seniorCorrect".equals(currentEffect)) {
                seniorCorrectPanel.restoreSaved();
            } else if ("seniorCut".equals(currentEffect)) {
                cropPanel.restoreCrop();
            } else {
                // Reverts the preview to the stored value, which applyStoredProgress seeded when
                // the panel opened.
                int value = storedValues.get(currentEffect);
                editorController.applySeniorEffect(currentEffect, value);
            }
            seniorGroup.setVisibility(View.GONE);
            editorController.setEffectVisibility(View.INVISIBLE);
            editorController.setCropVisibility(View.INVISIBLE);
            setEditMode(true);
        } else if (v.getId() == R.id.senior_blur_none) {
            // None hides the bar and sets its progress to 0. Through the seek listener this
            // applies a zero blur to the preview.
            int id = v.getId();
            blurMode = id;
            editorController.setEffectVisibility(View.INVISIBLE);
            editorController.setBlurType(0);
            activeSeekBar.setVisibility(View.GONE);
            activeSeekBar.setProgress(0);
            setBlurSelection(id);
        } else if (v.getId() == R.id.senior_blur_circle) {
            // Circle restores its remembered strength, shows the overlay, and 200 ms later
            // dismisses the blur edit view through refreshCircleBlur. Line below follows the same
            // steps with its own type number and strength.
            int id = v.getId();
            blurMode = id;
            editorController.setEffectVisibility(View.VISIBLE);
            editorController.setBlurType(1);
            activeSeekBar.setVisibility(View.VISIBLE);
            activeSeekBar.setProgress(circleBlurProgress);
            editorController.setBlurVisible(true);
            editorController.onBlurProgress(circleBlurProgress);
            blurNoneIcon.postDelayed(() -> {
                refreshCircleBlur();
            }, 200);
            setBlurSelection(id);
        } else if (v.getId() == R.id.senior_blur_line) {
            int id = v.getId();
            blurMode = id;
            editorController.setEffectVisibility(View.VISIBLE);
            editorController.setBlurType(2);
            activeSeekBar.setVisibility(View.VISIBLE);
            activeSeekBar.setProgress(lineBlurProgress);
            editorController.setBlurVisible(true);
            editorController.onBlurProgress(lineBlurProgress);
            blurNoneIcon.postDelayed(() -> {
                refreshLineBlur();
            }, 200);
            setBlurSelection(id);
        } else if (v.getId() == R.id.btn_reset_cut) {
            // Resets the crop and updates the cut item's marker from whether the crop still
            // differs.
            cropPanel.resetCrop();
            editFragment.setItemVisible(currentEffect, cropPanel.hasCropChanged());
        }
    }

    /**
     * Makes the top bar VISIBLE again, undoing the INVISIBLE set by setPostProcessEditing when a
     * panel opens. This applies only when hosted by ActivityPicturePostProcess.
     */
    private void resetPostProcessEditing(){
        if (getActivity() instanceof ActivityPicturePostProcess){
            ActivityPicturePostProcess activity = (ActivityPicturePostProcess)getActivity();
            if (activity!=null){
                activity.setTopBarVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves at most one blur key in storedValues. Choosing none removes both and resets both
     * strengths to 100, and choosing one type stores its strength and resets the other type to
     * 100.
     */
    public void saveBlurState() {
        if (blurNoneIcon.isSelected()) {
            storedValues.remove("seniorBlurLine");
            storedValues.remove("seniorBlurCircle");
            circleBlurProgress = 100;
            lineBlurProgress = 100;
            return;
        }
        if (blurMode == R.id.senior_blur_circle) {
            storedValues.put("seniorBlurCircle", circleBlurProgress);
            storedValues.remove("seniorBlurLine");
            lineBlurProgress = 100;
        } else if (blurMode == R.id.senior_blur_line) {
            storedValues.put("seniorBlurLine", lineBlurProgress);
            storedValues.remove("seniorBlurCircle");
            circleBlurProgress = 100;
        }
    }

    /**
     * Passing true shows the host's buttons when a panel closes, and false hides them while a
     * panel is open.
     */
    private void setEditMode(boolean b) {
        ActivityMultiPictureEdit activity = (ActivityMultiPictureEdit) getActivitySafe();
        if (activity != null) {
            activity.setButtonsVisible(b);
        }
    }

    /**
     * Both refresh helpers only dismiss the blur edit view, and they run 200 ms after a blur-type
     * click.
     */
    private void refreshCircleBlur() {
        editorController.dismissBlurEdit();
    }

    private void refreshLineBlur() {
        editorController.dismissBlurEdit();
    }

    /**
     * Entry point from the edit list with the chosen effect key. Cut is refused with a toast while
     * a movie filter is applied, and nothing else changes in that case.
     */
    @Override
    public void onTextChanged(String newText) {
        if (newText.equals("seniorCut") && editorController.isMovieFilterApplied()) {
            ToastUtil.showResToast(R.string.meitu_camera__senior_edit_tips);
            return;
        }
        setEditMode(false);
        setPostProcessEditing();
        currentEffect = newText;
        seniorGroup.setVisibility(View.VISIBLE);
        // Each case decides which controls are visible and which bar becomes activeSeekBar. The
        // key is then used to restore that effect's stored value.
        switch (currentEffect) {
            case "seniorCorrect": {
                resetCutButton.setVisibility(View.GONE);
                editGroup.setVisibility(View.GONE);
                correctGroup.setVisibility(View.VISIBLE);
                seniorSeekBar.setVisibility(View.GONE);
                resetView.setVisibility(View.VISIBLE);
                activeSeekBar = twoSeekBar;
                blurLayout.setVisibility(View.GONE);
                // Correction makes twoSeekBar active but invisible, so the bar keeps its layout
                // space while the correction panel uses its own controls.
                activeSeekBar.setVisibility(View.INVISIBLE);
                editorController.releaseCameraSurface();
                editorController.setEffectVisibility(View.INVISIBLE);
                editorController.setCropVisibility(View.INVISIBLE);
                editorController.updateCorrectView();
                break;
            }
            case "seniorCut": {
                editGroup.setVisibility(View.VISIBLE);
                correctGroup.setVisibility(View.GONE);
                seniorSeekBar.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
                resetCutButton.setVisibility(View.VISIBLE);
                activeSeekBar = twoSeekBar;
                blurLayout.setVisibility(View.GONE);
                activeSeekBar.setVisibility(View.INVISIBLE);
                editorController.releaseCameraSurface();
                editorController.setEffectVisibility(View.INVISIBLE);
                editorController.setCropVisibility(View.VISIBLE);
                // The cut panel shows the source bubble bitmap. OK replaces it with a bitmap
                // rebuilt at the crop size, and cancel restores the committed one.
                editorController.setBubbleBitmap(PictureData.getInstance().pickerSrcBubbleBitmap.value);
                cropPanel.restoreCrop();

                // The saved crop of the photo is applied only the first time the cut panel opens
                if (cutInitPending) {
                    cutInitPending = false;
                    if (photoInfo != null) {
                        final CutParams cutParams = photoInfo.cutParams;
                        if (cutParams != null && editorController != null) {
                            // The offsets from the photo's saved crop are given to the controller
                            // before the crop is cleared.
                            editorController.setCropSize(cutParams.offsetX, cutParams.offsetY);
                            editorController.clearCrop();
                        }
                    }
                }
                break;
            }
            // These one-sided effects use seniorSeekBar, which is paired with the halving in the
            // seek listener.
            case "seniorFade":
            case "seniorSharpen":
            case "seniorDispersion":
            case "seniorBlur":
                resetCutButton.setVisibility(View.GONE);
                editGroup.setVisibility(View.GONE);
                correctGroup.setVisibility(View.GONE);
                twoSeekBar.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
                activeSeekBar = seniorSeekBar;
                activeSeekBar.setVisibility(View.VISIBLE);
                blurLayout.setVisibility(View.GONE);
                editorController.setCropVisibility(View.INVISIBLE);
                // Blur also shows the type buttons and the preview overlay, and resets the
                // controller's viewport.
                if (currentEffect.equals("seniorBlur")) {
                    blurLayout.setVisibility(View.VISIBLE);
                    if (editorController != null) {
                        editorController.setEffectVisibility(View.VISIBLE);
                        editorController.releaseCameraSurface();
                        editorController.showBlurOverlay();
                        editorController.resetViewport();
                    }
                }
                break;
            // Every other key is treated as a centered effect on twoSeekBar with 100 as neutral.
            default:
                resetCutButton.setVisibility(View.GONE);
                editGroup.setVisibility(View.GONE);
                correctGroup.setVisibility(View.GONE);
                seniorSeekBar.setVisibility(View.GONE);
                resetView.setVisibility(View.GONE);
                activeSeekBar = twoSeekBar;
                blurLayout.setVisibility(View.GONE);
                activeSeekBar.setVisibility(View.VISIBLE);
                editorController.setEffectVisibility(View.INVISIBLE);
                editorController.setCropVisibility(View.INVISIBLE);
        }
        // Must run after activeSeekBar has been chosen above.
        applyStoredProgress(currentEffect);
    }

    /**
     * Puts the active bar on the stored value for the effect. On first open it seeds a default.
     * Blur restores the saved type by clicking its button, and falls back to circle at 100.
     */
    private void applyStoredProgress(String name) {
        if (storedValues.containsKey(name)) {
            int progress = storedValues.get(name);
            activeSeekBar.setProgress(progress);
        } else if ("seniorBlur".equals(name)) {
            if (storedValues.containsKey("seniorBlurCircle")) {
                int progress = storedValues.get("seniorBlurCircle");
                activeSeekBar.setProgress(progress);
                circleBlurProgress = progress;
                blurCircleIcon.callOnClick();
            } else if (storedValues.containsKey("seniorBlurLine")) {
                int progress = storedValues.get("seniorBlurLine");
                activeSeekBar.setProgress(progress);
                lineBlurProgress = progress;
                blurLineIcon.callOnClick();
            } else {
                circleBlurProgress = 100;
                lineBlurProgress = 100;
                blurCircleIcon.callOnClick();
            }
        } else {
            // The default is 0 for one-sided effects and 100 for centered ones. For example, a
            // first open of seniorLight without a photo stores 100, and seekValue becomes 0.
            if ("seniorSharpen".equals(name) || "seniorDispersion".equals(name) || "seniorFade".equals(name)) {
                storedValues.put(name, 0);
            } else {
                storedValues.put(name, 100);
            }
            int progress = storedValues.get(name);
            activeSeekBar.setProgress(progress);
        }
    }

    /**
     * Marks exactly one blur-type button as selected. The selection is what reportConfirmEvent and
     * saveBlurState read, and an unknown id changes nothing.
     */
    public void setBlurSelection(int selectItem) {
        if (selectItem == R.id.senior_blur_none) {
            blurNoneIcon.setSelected(true);
            blurCircleIcon.setSelected(false);
            blurLineIcon.setSelected(false);
        } else if (selectItem == R.id.senior_blur_circle) {
            blurCircleIcon.setSelected(true);
            blurLineIcon.setSelected(false);
            blurNoneIcon.setSelected(false);
        } else if (selectItem == R.id.senior_blur_line) {
            blurLineIcon.setSelected(true);
            blurNoneIcon.setSelected(false);
            blurCircleIcon.setSelected(false);
        }
    }
}
