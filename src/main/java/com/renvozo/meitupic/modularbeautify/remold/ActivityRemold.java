/*
 * Runs the face-reshape editor. It loads the source image and its face data, shows them in an
 * OpenGL view whose processor is an MTTuneEffect, and keeps one RemoldParams per detected face.
 * Five bottom tabs (3D posture, face shape, eyes, nose, lips) pick the effect type. Sub-option
 * radio groups pick which part of that effect a slider drives. Each slider move writes a converted
 * value into the current face's params and then pushes the whole parameter set to the renderer.
 * Confirming either hands a copy of the rendered bitmap to the live processing procedure or writes
 * it to a cache file returned in the result intent.
 */
package com.renvozo.meitupic.modularbeautify.remold;

import android.animation.Animator;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.openglEffect.MTTuneEffect;
import com.renvozo.core.openglEffect.MTTuneEffectParam;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.dialog.SecureDialog;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.codingUtil.Matrix4Util;
import com.renvozo.library.uxkit.widget.DotRadioButton;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.event.TimeEvent;
import com.renvozo.pug.core.PugLog;
import com.renvozo.tips.widget.MTHorizontalScrollView;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;

import app.bitmap.FaceDetector;
import app.bridge.ModuleBridge;
import events.EventDispatcher;
import app.callback5.ValueListener;
import constants.FileConstants;
import logging.Logger2;
import utils.NetworkUtils;
import app.prefs.PreferenceUtils;
import notch.ActivityCallbacks;
import toast.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.stats.ListStatItem;
import app.stats.StatGroup;
import app.stats.StatItem;

/**
 * Also serves as the click listener for the cancel, confirm and choose-face buttons; every click
 * is routed through onClick.
 */
public class ActivityRemold extends AbsRedirectModuleActivity
        implements View.OnClickListener, ActivityCallbacks {
    /**
     * Kept hidden while the image loads and while the face chooser is open. It is shown again only
     * after the chooser reports a selection or a cancel.
     */
    private View chooseFaceButton;

    /**
     * True while the save task is writing the result. runTask checks it to skip a second run, and
     * cancelAndFinish checks it so the screen cannot close during a save; it is volatile because
     * it is cleared inside the bitmap callback.
     */
    private volatile boolean isProcessing;
    /**
     * Set once by cancelAndFinish so that finish() is requested at most once and later cancel
     * attempts return early.
     */
    private volatile boolean isExiting;
    /**
     * A single tip popup shared by all three sliders; it is created once in initView and dismissed
     * whenever a slider drag ends.
     */
    private PopupWindow popupWindow;
    private TextView popupText;
    /**
     * Drives every tab except 3D. Progress 100 means zero and is converted to a signed value by
     * subtracting 100, so progress 160 becomes +60.
     */
    private SeekBar intensitySeekBar;
    /**
     * Used only on the 3D tab, with the same 100-centred progress as the intensity slider; it
     * edits the PostureHorizontal entry.
     */
    private SeekBar horizontalSeekBar;
    private SeekBar verticalSeekBar;
    /**
     * Shown while the bottom menu still has content to the right of the visible area, and hidden
     * once it is scrolled to the end (see onMenuScrolled).
     */
    private View maskView;
    private WaitingDialog waitingDialog5;

    private RadioGroup bottomMenu;

    private MTHorizontalScrollView mainMenuScroll;

    /**
     * At most one download prompt is shown at a time; ensureModuleUsable returns early while this
     * dialog is showing.
     */
    private SecureDialog downloadDialog;

    /**
     * The bitmap decoded for this screen; it is recycled in onDestroy, so nothing may use it after
     * that.
     */
    NativeBitmap nativeBitmap;
    private volatile MTRemoldGLSurfaceView renderView;
    /**
     * Indexed by selectedTab: only the entry at that index is made visible, and the others are set
     * INVISIBLE.
     */
    private final View[] subMenus = new View[5];
    /**
     * Holds the sub-option groups for tabs 1 to 4, so tab t uses faceGroups[t - 1]; the 3D tab has
     * no group.
     */
    private final RadioGroup[] faceGroups = new RadioGroup[4];
    /**
     * Persisted under "last_selected_tab" on every tab change and read back in initView.
     */
    private int selectedTab = 1; // 0:三维 1:脸型 2:眼睛 3:鼻子 4:嘴唇

    /**
     * Face rectangles in render-view coordinates, indexed by face index. initFaceRects fills the
     * list only while it is empty, so it is computed once per activity.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    private FaceChooseDialog faceChooseDialog;

    /**
     * One entry per detected face, in face-index order, added once the face data is known. Until
     * then the list is empty, which is why every reader checks size() before
     * get(currentFaceIndex).
     */
    private List<RemoldParams> faceStates = new ArrayList<>();
    private boolean showingOriginal = false;
    /**
     * Shared index into faceStates, faceRects and the renderer's per-face textures; it changes
     * only in selectFace.
     */
    private int currentFaceIndex = 0;
    private GestureDetector gestureDetector;
    private View contrastButton;
    /**
     * Read from the source in loadSourceImage and merged with the change flags when the result is
     * saved.
     */
    private String exifComment = null;

    /**
     * When true, the next sub-option check is reported. The tab listener sets it to false before
     * checking a button in code, and reportButtonClick then swallows that one report and sets it
     * back to true.
     */
    private boolean skipNextReport = true;
    /**
     * The size of the image after it is fitted into the render view, set by initFaceRects.
     * selectFace uses it to clamp panning so the zoomed image keeps covering the view.
     */
    private float displayWidth;
    private float displayHeight;
    private static final String TAG = "ActivityRemold";

    /**
     * Set when exactly one face is detected; the choose-face button then does nothing.
     */
    private boolean hasSingleFace;

    /**
     * Runs for both user taps and check() calls. It updates selectedTab, stores it, scrolls the
     * menu, shows the matching sub-menu, resets every sub-group to its first option, sets the
     * effect type, resets the face's part selection, and finally syncs the sliders.
     */
    private final RadioGroup.OnCheckedChangeListener bottomMenuCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            final RadioButton selectedTabButton = findViewById(checkedId);
            // 选中项左侧相邻的按钮,用于决定菜单滚动方向
            int presenceId = R.id.rbtn_remold_3d;
            if (checkedId == R.id.rbtn_remold_3d) {
                selectedTab = 0;
                boolean shown3dTab = PreferenceUtils.getBooleanDefault(BaseApplication.getApplication(),
                        "sp_key_3d_8310");
                if (!shown3dTab) {
                    PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "sp_key_3d_8310", true);
                    ((DotRadioButton) selectedTabButton).setShowSmallDot(false);
                }
                presenceId = R.id.rbtn_remold_3d;
            } else if (checkedId == R.id.rbtn_remold_face) {
                selectedTab = 1;
                // isPressed() is true only for a real tap, so checks made from code (initView, the
                // download callback) are not reported.
                if (selectedTabButton.isPressed()) {
                    EventReporter.onEvent("mr_remodelbuttonclick", "点击", "脸型");
                }
            } else if (checkedId == R.id.rbtn_remold_eyes) {
                selectedTab = 2;
                if (selectedTabButton.isPressed()) {
                    EventReporter.onEvent("mr_remodelbuttonclick", "点击", "眼睛");
                }
                presenceId = R.id.rbtn_remold_face;
            } else if (checkedId == R.id.rbtn_remold_nose) {
                selectedTab = 3;
                if (selectedTabButton.isPressed()) {
                    EventReporter.onEvent("mr_remodelbuttonclick", "点击", "鼻子");
                }
                presenceId = R.id.rbtn_remold_eyes;
            } else if (checkedId == R.id.rbtn_remold_lips) {
                selectedTab = 4;
                if (selectedTabButton.isPressed()) {
                    EventReporter.onEvent("mr_remodelbuttonclick", "点击", "嘴唇");
                }
                presenceId = R.id.rbtn_remold_nose;
            } else {
                presenceId = 0;
            }
            // Saved here so the next visit to the screen opens on the same tab.
            PreferenceUtils.putInt2(BaseApplication.getApplication(), "last_selected_tab", selectedTab);
            // Scrolling runs only when the button row is wider than its scroll view. If the left
            // neighbour differs from the checked button and is fully visible, the menu scrolls
            // forward by half a button; otherwise it scrolls back by half a button.
            if (bottomMenu.getWidth() > mainMenuScroll.getWidth()) {
                final RadioButton actualSelectedButton = findViewById(presenceId);
                Rect actualBounds = new Rect();
                actualSelectedButton.getGlobalVisibleRect(actualBounds);
                if (presenceId != checkedId && actualBounds.width() >= actualSelectedButton.getWidth()) {
                    mainMenuScroll.smoothScrollBy(actualSelectedButton.getWidth() / 2, 0);
                } else {
                    mainMenuScroll.smoothScrollBy(-actualSelectedButton.getWidth() / 2, 0);
                }
            }
            // The 3D tab uses the horizontal and vertical sliders instead of the single intensity
            // slider.
            intensitySeekBar.setVisibility(selectedTab == 0 ? View.GONE : View.VISIBLE);
            // Every sub-group, not just the selected tab's, is reset to its first button.
            // skipNextReport is cleared first so the onSubOptionChecked call triggered by
            // setChecked does not send a click event.
            for (int i = 0; i < subMenus.length; i++) {
                subMenus[i].setVisibility(i == selectedTab ? View.VISIBLE : View.INVISIBLE);
                int groupIndex = i - 1;
                if (groupIndex >= 0) {
                    RadioButton child = (RadioButton) faceGroups[groupIndex].getChildAt(0);
                    if (!child.isChecked()) {
                        skipNextReport = false;
                        child.setChecked(true);
                    }
                }
            }

            // The same tab-to-type mapping as in applyCurrentEffect; it must be set before
            // syncSeekBarsWithParams, which checks effectType.
            if (checkedId == R.id.rbtn_remold_3d) {
                effectType = MTTuneEffectParam.Type.MT_PostureLift;
            } else if (checkedId == R.id.rbtn_remold_face) {
                effectType = MTTuneEffectParam.Type.MT_FaceLift;
            } else if (checkedId == R.id.rbtn_remold_eyes) {
                effectType = MTTuneEffectParam.Type.MT_EyeLift;
            } else if (checkedId == R.id.rbtn_remold_nose) {
                effectType = MTTuneEffectParam.Type.MT_NoseLift;
            } else if (checkedId == R.id.rbtn_remold_lips) {
                effectType = MTTuneEffectParam.Type.MT_MouthLift;
            }
            // The face tab starts in multi-point mode on defaultFaceParts. Every other tab turns
            // that mode off and selects part 0.
            RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
            if (faceStatus != null) {
                if (effectType == MTTuneEffectParam.Type.MT_FaceLift) {
                    faceStatus.setEnabled(true);
                    faceStatus.setFacePoints(RemoldParams.defaultFaceParts);
                } else {
                    faceStatus.setEnabled(false);
                    faceStatus.setSelectedPart(0);
                }
            }
            syncSeekBarsWithParams(selectedTab);
        }
    };

    /**
     * Shared by all four sub-option groups; onSubOptionChecked tells them apart by the checked
     * button id.
     */
    private final RadioGroup.OnCheckedChangeListener groupCheckListener = this::onSubOptionChecked;


    /**
     * The effect kind being edited. syncSeekBarsWithParams leaves the intensity slider alone while
     * this is MT_PostureLift.
     */
    private MTTuneEffectParam.Type effectType = MTTuneEffectParam.Type.MT_FaceLift;
    /**
     * For user moves only, it shows the tip, stores the value and re-renders. setProgress calls
     * from syncSeekBarsWithParams arrive with fromUser false, so they do not write back into the
     * params.
     */
    private final SeekBar.OnSeekBarChangeListener intensityListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFinishing()) {
                return;
            }
            if (fromUser) {
                progress -= 100;
                Logger2.debug(TAG, "onProgressChanged: " + progress);

                BeautySeekBarUtils.showPopupConverted(popupWindow, popupText, seekBar, progress, false);
                // The value must be written into the face params before applyCurrentEffect sends
                // those params to the renderer; otherwise the frame would show the previous value.
                applyIntensity(selectedTab, progress);
                applyCurrentEffect(selectedTab);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // After each drag the contrast button is enabled or disabled depending on whether any
            // face now has an effect.
            popupWindow.dismiss();
            updateContrastButton();
        }
    };

    private void recycleBitmap(NativeBitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Reuses a chooser fragment the fragment manager still holds under the tag, refreshing its
     * listener. Otherwise it posts creation to the render view so initFaceRects runs after the
     * view has a size.
     */
    private void showFaceChooser() {
        if (faceChooseDialog == null) {
            faceChooseDialog = (FaceChooseDialog) getSupportFragmentManager().findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        if (faceChooseDialog != null) {
            // Posted so the rectangles are computed only once the render view has been laid out.
            renderView.post(this::initFaceRects);
            faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            faceChooseDialog.setListener(faceChooseCallback);
        } else {
            renderView.post(this::showMultiFaceChooser);
        }
    }

    /**
     * The forehead badge and the 3D tab dot stay visible until the matching preference flag is
     * written on first use.
     */
    private void showNewFeatureDots() {
        boolean shownForheadTried = PreferenceUtils.getBooleanDefault(this, "sp_key_forehead_tried_8010");
        if (!shownForheadTried) {
            findViewById(R.id.iv_forehead_new).setVisibility(View.VISIBLE);
        }
        boolean shown3dTab = PreferenceUtils.getBooleanDefault(this, "sp_key_3d_8310");
        if (!shown3dTab) {
            ((DotRadioButton) findViewById(R.id.rbtn_remold_3d)).setShowSmallDot(true);
        }
    }

    /**
     * Converts the signed slider value (-100..100 around progress 100) into the float stored for
     * the current face. Eye tilt and mouth size use progressToFloat; every other part uses
     * percentToFloat. Tabs outside 0 to 4 change nothing.
     */
    private void applyIntensity(int selectedTab, int progress) {
        RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
        if (faceStatus == null) {
            return;
        }
        switch (selectedTab) {
            case 0:
                // The part written is whichever posture axis the horizontal or vertical slider
                // listener selected just before this call.
                faceStatus.setValue(MTTuneEffectParam.Type.MT_PostureLift, faceStatus.getSelectedPart(),
                        RemoldParams.percentToFloat(progress));
                break;
            case 1:
                // In multi-point mode one value is written to all the face points, scaled by 0.8
                // and 0.6; for v = 0.5 that passes 0.4 and 0.3. syncSeekBarsWithParams and
                // reportParamValues divide the first point by 0.8 to get the slider value back, so
                // these factors must stay in step.
                if (faceStatus.isEnabled()) {
                    float value = RemoldParams.percentToFloat(progress);
                    faceStatus.setValues(MTTuneEffectParam.Type.MT_FaceLift, faceStatus.getFacePoints(), value * 0.8F, value * 0.6F);
                } else {
                    faceStatus.setValue(MTTuneEffectParam.Type.MT_FaceLift, faceStatus.getSelectedPart(),
                            RemoldParams.percentToFloat(progress));
                }

                break;
            case 2:
                if (faceStatus.getSelectedPart() == MTTuneEffectParam.EyeTilt) {
                    faceStatus.setValue(MTTuneEffectParam.Type.MT_EyeLift, faceStatus.getSelectedPart(),
                            RemoldParams.progressToFloat(progress));
                } else {
                    faceStatus.setValue(MTTuneEffectParam.Type.MT_EyeLift, faceStatus.getSelectedPart(),
                            RemoldParams.percentToFloat(progress));
                }
                break;
            case 3:
                faceStatus.setValue(MTTuneEffectParam.Type.MT_NoseLift, faceStatus.getSelectedPart(),
                        RemoldParams.percentToFloat(progress));
                break;
            case 4:
                if (faceStatus.getSelectedPart() == MTTuneEffectParam.MouthSize) {
                    faceStatus.setValue(MTTuneEffectParam.Type.MT_MouthLift, faceStatus.getSelectedPart(),
                            RemoldParams.progressToFloat(progress));
                } else {
                    faceStatus.setValue(MTTuneEffectParam.Type.MT_MouthLift, faceStatus.getSelectedPart(),
                            RemoldParams.percentToFloat(progress));
                }
                break;
        }
    }

    /**
     * Moves the sliders to match the stored values using the inverse conversions of
     * applyIntensity. For example, a stored face-width value that floatToPercent turns into 30
     * sets the intensity slider to 130.
     */
    private void syncSeekBarsWithParams(int selectedTab) {
        RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
        if (faceStatus == null) {
            return;
        }
        int progress = 0;
        switch (selectedTab) {
            case 0:
                float[] param = faceStatus.getParamArray(MTTuneEffectParam.Type.MT_PostureLift);
                int processH = RemoldParams.floatToPercent(param[MTTuneEffectParam.PostureHorizontal]);
                int processV = RemoldParams.floatToPercent(param[MTTuneEffectParam.PostureVertical]);

                // The 3D tab sets both posture sliders at once because each axis keeps its own
                // stored value.
                horizontalSeekBar.setProgress(processH + 100);
                verticalSeekBar.setProgress(processV + 100);
                break;
            case 1:
                param = faceStatus.getParamArray(MTTuneEffectParam.Type.MT_FaceLift);
                if (faceStatus.isEnabled()) {
                    // Divides by the same 0.8 applied in applyIntensity, so the slider shows the
                    // value the user set rather than the scaled one.
                    progress = RemoldParams.floatToPercent(param[faceStatus.getFacePoints()[0]] / 0.8F);
                } else {
                    progress = RemoldParams.floatToPercent(param[faceStatus.getSelectedPart()]);
                }
                break;
            case 2:
                param = faceStatus.getParamArray(MTTuneEffectParam.Type.MT_EyeLift);
                if (faceStatus.getSelectedPart() == MTTuneEffectParam.EyeTilt) {
                    progress = RemoldParams.floatToProgress(param[faceStatus.getSelectedPart()]);
                } else {
                    progress = RemoldParams.floatToPercent(param[faceStatus.getSelectedPart()]);
                }
                break;
            case 3:
                param = faceStatus.getParamArray(MTTuneEffectParam.Type.MT_NoseLift);
                progress = RemoldParams.floatToPercent(param[faceStatus.getSelectedPart()]);
                break;
            case 4:
                param = faceStatus.getParamArray(MTTuneEffectParam.Type.MT_MouthLift);
                if (faceStatus.getSelectedPart() == MTTuneEffectParam.MouthSize) {
                    progress = RemoldParams.floatToProgress(param[faceStatus.getSelectedPart()]);
                } else {
                    progress = RemoldParams.floatToPercent(param[faceStatus.getSelectedPart()]);
                }
                break;
        }

        // On the 3D tab the intensity slider is hidden and progress would still be 0, so it is
        // left untouched.
        if (effectType != MTTuneEffectParam.Type.MT_PostureLift) {
            intensitySeekBar.setProgress(progress + 100);
        }
    }

    /**
     * showingOriginal is updated only when the view exists, so the touch handlers never try to
     * restore an image that was never switched.
     */
    private void setShowOriginal(boolean isShow) {
        if (renderView != null) {
            renderView.showOrgTexture(isShow);
            showingOriginal = isShow;
        }
    }

    private void setCountValue(ListStatItem item, int value) {
        item.addValue(value);
    }

    /**
     * Sends the current face's complete tuneParam, not only the changed part, to the effect
     * processor with the face index. The switch only updates effectType to match the tab.
     */
    private void applyCurrentEffect(int selectedTab) {
        RemoldParams faceState = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
        if (faceState == null) {
            return;
        }
        switch (selectedTab) {
            case 0:
                effectType = MTTuneEffectParam.Type.MT_PostureLift;
                break;
            case 1:
                effectType = MTTuneEffectParam.Type.MT_FaceLift;
                break;
            case 2:
                effectType = MTTuneEffectParam.Type.MT_EyeLift;
                break;
            case 3:
                effectType = MTTuneEffectParam.Type.MT_NoseLift;
                break;
            case 4:
                effectType = MTTuneEffectParam.Type.MT_MouthLift;
                break;
        }
        ((MTTuneEffect) renderView.mProcessor).applyEffetTexture(currentFaceIndex, faceState.tuneParam);
    }

    /**
     * Checked by cancelAndFinish so a cancel or back press does nothing during a save or while
     * already closing.
     */
    private boolean isBusyOrFinishing() {
        return isFinishing() || isProcessing || isExiting;
    }

    /**
     * Makes a face current and zooms the view onto it. When the index changes, it collects every
     * face's parameters into effectParams, asks the processor to redraw with the new current face,
     * and refreshes the sliders. The zoom runs even when the index is unchanged.
     */
    private void selectFace(final int index, final boolean needRenderImm) {
        // The manager's index is updated even when the face is already current, so it always
        // matches the last selection.
        FaceDataManager.getInstance().setCurrentIndex(index);
        if (currentFaceIndex != index) {
            currentFaceIndex = index;
            for (int i = 0; i < faceStates.size(); i++) {
                effectParams[i] = faceStates.get(i).getTuneParam();
            }
            ((MTTuneEffect) renderView.mProcessor).prepareDrawTexture(currentFaceIndex, effectParams);
            syncSeekBarsWithParams(selectedTab);
        }

        // Needs faceRects to be filled first, which is why initDefaultFace and the chooser run
        // initFaceRects beforehand.
        RectF rect = faceRects.get(index);
        if (rect == null) {
            return;
        }
        // The zoom makes the face's longer side span half the view, clamped to 1 to 4. For a
        // 1080-wide view: a 270-wide face gives 2*1080/4/270 = 2, a 100-wide face gives 5.4 and is
        // clamped to 4, and an 800-wide face gives 0.675 and is raised to 1.
        float factor = 1;
        if (rect.width() > rect.height()) {
            factor = 2 * renderView.getWidth() / 4f / rect.width();
            factor = Math.max(1, factor);
            factor = Math.min(factor, 4.f);
        } else {
            factor = 2 * renderView.getHeight() / 4f / rect.height();
            factor = Math.max(1, factor);
            factor = Math.min(factor, 4.f);
        }

        // The distance from the face centre to the view centre in view pixels. It is scaled by the
        // zoom factor below because the pan is applied after scaling.
        float deltaX = renderView.getWidth() / 2f - rect.centerX();
        float deltaY = renderView.getHeight() / 2f - rect.centerY();

        // The largest pan that keeps the scaled image covering the view. For example, with a 1080
        // display width, a 1080 view and a factor of 2, the limit is (2160 - 1080) / 2 = 540; at a
        // factor of 1 it is 0, so no pan happens.
        float maxDeltaX = Math.max(0, Math.min(displayWidth, renderView.getWidth()) * factor - renderView.getWidth()) / 2f;
        float maxDeltaY = Math.max(0, Math.min(displayHeight, renderView.getHeight()) * factor - renderView.getHeight()) / 2f;

        if (deltaX > 0) {
            deltaX = Math.min(deltaX * factor, maxDeltaX);
        } else {
            deltaX = Math.max(deltaX * factor, -maxDeltaX);
        }
        if (deltaY > 0) {
            deltaY = Math.min(deltaY * factor, maxDeltaY);
        } else {
            deltaY = Math.max(deltaY * factor, -maxDeltaY);
        }

        // Converts pixels to normalized device coordinates, where the full width spans 2. A pan of
        // 270 in a 1080 view becomes 0.5, and y is negated because GL's y axis points up.
        float offsetX = 2 * deltaX / renderView.getWidth();
        float offsetY = -2 * deltaY / renderView.getHeight();

        renderView.transformHandle(offsetX, offsetY, factor, null, needRenderImm);
    }

    /**
     * Returns true at once when every listed module is usable. Otherwise it shows a download
     * prompt (unless one is already showing) and returns false, so callers must treat false as
     * "not available now".
     */
    private boolean ensureModuleUsable(final ModuleEnum[] mes, @StringRes int messageText, @StringRes int titleText) {
        boolean isUsableAll = true;
        for (ModuleEnum me : mes) {
            if (!me.isUsable()) {
                isUsableAll = false;
                break;
            }
        }

        if (isUsableAll) {
            return true;
        } else {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                return false;
            }

            // Touches outside the dialog are ignored. Back is handled by onDownloadKey, and both
            // back and the cancel button go through cancel(), so the cancel listener unregisters
            // the download listener.
            downloadDialog = new SecureDialog(ActivityRemold.this, R.style.material_style_dialog);
            downloadDialog.setContentView(R.layout.meitu_beauty__dialog_module_download);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setOnKeyListener(this::onDownloadKey);
            final TextView btnOK = downloadDialog.findViewById(R.id.btn_ok);
            final TextView btnCancel = downloadDialog.findViewById(R.id.btn_cancel);
            final ProgressBar pb = downloadDialog.findViewById(R.id.download_progress_view);
            final TextView tvIntro = downloadDialog.findViewById(R.id.progress_text);
            final LinearLayout progressArea = downloadDialog.findViewById(R.id.progress_ll);
            final TextView content = downloadDialog.findViewById(R.id.download_text);
            final TextView title = downloadDialog.findViewById(R.id.download_title);

            content.setText(getString(messageText));
            title.setText(getString(titleText));

            final ValueListener downloadListener = new ValueListener() {

                @Override
                public void onIndexChanged(final int percent) {
                    PugLog.recordLevel1("jdoe", "download percent:" + percent);
                    securelyRunOnUiThread(() -> {
                        pb.setProgress(percent);
                        tvIntro.setText(percent + "%");
                    });
                }

                @Override
                public void onToggled(final boolean isUsable) {
                    PugLog.recordLevel1("jdoe", "isUsable:" + isUsable);
                    securelyRunOnUiThread(() -> {
                        downloadDialog.dismiss();
                        PugLog.recordLevel1("jdoe", "isUsable: mDialog.dismiss");
                        if (isUsable) {
                            ((MTTuneEffect) renderView.mProcessor).init3DFace(ModuleEnum.MODULE_AR_3D_V2.getModulePath());
                            bottomMenu.check(R.id.rbtn_remold_3d);
                        } else {
                            ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                    getString(R.string.download_fail));
                        }
                    });
                }

            };
            // The OK button receives the dialog's views so the same dialog can switch into its
            // progress layout without being rebuilt.
            btnOK.setOnClickListener(v -> startDownloadClicked(btnOK, btnCancel, title, content, progressArea, downloadListener, mes, v));
            btnCancel.setOnClickListener(v -> onDownloadCancelClicked(v));
            downloadDialog.setOnCancelListener(d -> onDownloadDialogCancel(downloadListener, d));
            downloadDialog.show();
        }
        // Reached only after the prompt is shown, so the caller must not act yet; success later
        // arrives through onToggled.
        return false;
    }

    /**
     * Closes without saving. It returns early during a save or when already closing, and otherwise
     * marks the exit so a repeated back press cannot call finish() twice.
     */
    private void cancelAndFinish() {
        if (isBusyOrFinishing()) {
            return;
        }
        if (!isExiting) {
            isExiting = true;
            finish();
        }
    }

    /**
     * Reports the values first, then saves only if some face has an effect; with no change it
     * closes the same way as cancel. The EXIF flags record which of the face, eye, mouth and nose
     * effects were used by any face.
     */
    private void saveResult() {

        reportParamValues();

        if (hasEffectChanges()) {
            final MTExifUserCommentManager commentManager = new MTExifUserCommentManager();
            if (hasEffectType(MTTuneEffectParam.Type.MT_FaceLift)) {
                commentManager.setIsChangeThinFace(true);
            }
            if (hasEffectType(MTTuneEffectParam.Type.MT_EyeLift)) {
                commentManager.setIsChangeEyeLift(true);
            }
            if (hasEffectType(MTTuneEffectParam.Type.MT_MouthLift)) {
                commentManager.setIsChangeMouth(true);
            }
            if (hasEffectType(MTTuneEffectParam.Type.MT_NoseLift)) {
                commentManager.setIsChangeNose(true);
            }
            MtprogressDialog mtprogressDialog = new MtprogressDialog(this, false) {
                @Override
                public void runTask() {
                    // Guards against a second run; the flag is cleared only in the finally block
                    // of saveProcessedBitmap.
                    if (isProcessing) return;
                    ImageProcessMonitor.Companion.getInstance().recordProcessedSize("面部重塑", null);
                    isProcessing = true;
                    // The rendered bitmap arrives asynchronously, so the dialog stays up until
                    // saveProcessedBitmap finishes.
                    renderView.getNativeBitmap(this::saveProcessedBitmap);
                }

                // Delivers the result to the live procedure if its weak reference still resolves.
                // Otherwise it writes the result to a delegated cache file and returns that index
                // in the result intent. If neither the procedure nor the original-path extra
                // exists, no result is set. The finally block always dismisses the dialog,
                // finishes and clears isProcessing, even when an exception is thrown.
                private void saveProcessedBitmap(NativeBitmap result) {
                    try {
                        final String sourceProcedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
                        WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(sourceProcedureId);
                        if (procedureRef == null || procedureRef.get() == null) {
                            // Drops the stale map entry so later lookups for this id do not find a
                            // cleared reference.
                            BitmapCache.weakProcedureCache.remove(sourceProcedureId);
                            final String originalPath = getIntent().getStringExtra("extra_cache_path_as_original");
                            if (originalPath != null) {
                                final CacheIndex processedCache = CacheIndex.createDelegated(FileConstants.rootPath + File.separator + "美容-面部重塑_" + ImageState.PROCESSED.name());
                                processedCache.setExifComment(MTExifUserCommentManager.parseExifInfoFromManager(exifComment, commentManager));
                                processedCache.cache(result);
                                processedCache.appendProcessedState(32);
                                Intent data = new Intent();
                                data.putExtra("extra_cache_path_as_process_result", processedCache);
                                setResult(RESULT_OK, data);
                            }
                        } else {
                            ImageProcessProcedure procedure = procedureRef.get();
                            // The procedure receives a copy because the rendered bitmap is
                            // recycled a few lines below.
                            procedure.accept(result.copy(), commentManager);
                            procedure.appendImageProcessedState(32);
                            setResult(RESULT_OK);

                            ImageProcessMonitor imageProcessMonitor = ImageProcessMonitor.Companion.getInstance();
                            imageProcessMonitor.recordAction("面部重塑", null, null, procedure);
                        }

                        recycleBitmap(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dismissDialog();
                        ActivityRemold.this.finish();
                        isProcessing = false;
                    }
                }
            };
            mtprogressDialog.show();
        } else {
            cancelAndFinish();
        }
    }

    /**
     * Sends the confirm events and then, for each face with parameters, reports every part value
     * both as a list statistic and as one event map. Conversions match the sliders: the jaw value
     * is divided by 0.8, and eye tilt and mouth size use floatToProgress, so the reported numbers
     * equal the values shown on the sliders.
     */
    private void reportParamValues() {
        ModuleBridge.appsFlyerStatistics(ActivityRemold.this, "mr_remodelyes");
        EventReporter.onEvent("mr_remodelyes");
        if (faceStates == null) {
            return;
        }
        StatGroup group = new StatGroup("03019034001");
        group.report();
        List<StatItem> children = group.getChildren();

        // Each list item gathers one value per face, added through setCountValue inside the loop
        // below.
        ListStatItem item2 = new ListStatItem("03019034001");
        children.add(item2);
        ListStatItem item3 = new ListStatItem("03019034002");
        children.add(item3);
        ListStatItem item4 = new ListStatItem("03019035003");
        children.add(item4);
        ListStatItem item5 = new ListStatItem("03019035004");
        children.add(item5);
        ListStatItem item6 = new ListStatItem("03019035005");
        children.add(item6);
        ListStatItem item7 = new ListStatItem("03019029006");
        children.add(item7);
        ListStatItem item8 = new ListStatItem("03019029007");
        children.add(item8);
        ListStatItem item9 = new ListStatItem("03019029008");
        children.add(item9);
        ListStatItem item10 = new ListStatItem("03019036009");
        children.add(item10);
        ListStatItem item11 = new ListStatItem("03019036010");
        children.add(item11);
        ListStatItem item12 = new ListStatItem("03019036011");
        children.add(item12);
        ListStatItem item13 = new ListStatItem("03019036008");
        children.add(item13);
        ListStatItem item14 = new ListStatItem("03019037009");
        children.add(item14);
        ListStatItem item15 = new ListStatItem("03019037012");
        children.add(item15);
        ListStatItem item16 = new ListStatItem("03019037013");
        children.add(item16);
        ListStatItem item17 = new ListStatItem("03019037014");
        children.add(item17);
        ListStatItem item18 = new ListStatItem("03019037015");
        children.add(item18);
        ListStatItem item19 = new ListStatItem("03019038009");
        children.add(item19);
        ListStatItem item20 = new ListStatItem("03019038016");
        children.add(item20);
        ListStatItem item21 = new ListStatItem("03019038017");
        children.add(item21);
        for (RemoldParams faceStatus : faceStates) {
            MTTuneEffectParam params = faceStatus.tuneParam;
            // A face whose tuneParam is null adds nothing to any item and sends no event.
            if (params == null) {
                continue;
            }
            HashMap<String, String> map = new HashMap<>();

            float[] param = params.faceParam;
            int jaw = RemoldParams.floatToPercent(param[RemoldParams.defaultFaceParts[0]] / 0.8F);
            map.put("脸型-下巴", String.valueOf(jaw));
            setCountValue(item4, jaw);
            int faceWidth = RemoldParams.floatToPercent(param[MTTuneEffectParam.FaceWidth]);
            map.put("脸型-脸宽", String.valueOf(faceWidth));
            setCountValue(item5, faceWidth);
            int faceForeHead = RemoldParams.floatToPercent(param[MTTuneEffectParam.FaceForeHead]);
            map.put("脸型-额头", String.valueOf(faceForeHead));
            setCountValue(item6, faceForeHead);

            param = params.eyeParam;
            int eyeSize = RemoldParams.floatToPercent(param[MTTuneEffectParam.EyeSize]);
            map.put("眼睛-大小", String.valueOf(eyeSize));
            setCountValue(item10, eyeSize);
            int eyeHeight = RemoldParams.floatToPercent(param[MTTuneEffectParam.EyeHeight]);
            map.put("眼睛-眼高", String.valueOf(eyeHeight));
            setCountValue(item11, eyeHeight);
            int eyeDistance = RemoldParams.floatToPercent(param[MTTuneEffectParam.EyeDistance]);
            map.put("眼睛-眼距", String.valueOf(eyeDistance));
            setCountValue(item12, eyeDistance);
            int eyeTilt = RemoldParams.floatToProgress(param[MTTuneEffectParam.EyeTilt]);
            map.put("眼睛-倾斜", String.valueOf(eyeTilt));
            setCountValue(item13, eyeTilt);

            param = params.noseParam;
            int noseSize = RemoldParams.floatToPercent(param[MTTuneEffectParam.NoseSize]);
            map.put("鼻子-大小", String.valueOf(noseSize));
            setCountValue(item14, noseSize);
            int noseUpDown = RemoldParams.floatToPercent(param[MTTuneEffectParam.NoseUpDown]);
            map.put("鼻子-提升", String.valueOf(noseUpDown));
            setCountValue(item15, noseUpDown);
            int noseWingWidth = RemoldParams.floatToPercent(param[MTTuneEffectParam.NoseWingWidth]);
            map.put("鼻子-鼻翼", String.valueOf(noseWingWidth));
            setCountValue(item16, noseWingWidth);
            int noseBridgeWidth = RemoldParams.floatToPercent(param[MTTuneEffectParam.NoseBridgeWidth]);
            map.put("鼻子-鼻梁", String.valueOf(noseBridgeWidth));
            setCountValue(item17, noseBridgeWidth);
            int noseHeadSize = RemoldParams.floatToPercent(param[MTTuneEffectParam.NoseHeadSize]);
            map.put("鼻子-鼻尖", String.valueOf(noseHeadSize));
            setCountValue(item18, noseHeadSize);

            param = params.mouthParam;

            int mouthSize = RemoldParams.floatToProgress(param[MTTuneEffectParam.MouthSize]);
            map.put("嘴唇-大小", String.valueOf(mouthSize));
            setCountValue(item19, mouthSize);
            int mouthHeight = RemoldParams.floatToPercent(param[MTTuneEffectParam.MouthHeight]);
            map.put("嘴唇-高度", String.valueOf(mouthHeight));
            setCountValue(item20, mouthHeight);

            param = params.postureParam;
            int horizontal = RemoldParams.floatToPercent(param[MTTuneEffectParam.PostureHorizontal]);
            map.put("3D塑颜-左右", String.valueOf(horizontal));
            setCountValue(item3, horizontal);
            int vertical = RemoldParams.floatToPercent(param[MTTuneEffectParam.PostureVertical]);
            map.put("3D塑颜-上下", String.valueOf(vertical));
            setCountValue(item2, vertical);

            EventReporter.onEvent("mr_remodelvalue", map);
        }
    }

    /**
     * Reports a sub-option click unless the tab listener has just set the option from code, in
     * which case it only re-arms reporting.
     */
    private void reportButtonClick(String type) {
        if (skipNextReport) {
            EventReporter.onEvent("mr_remodelbuttonclick", "点击", type);
        } else {
            skipNextReport = true;
        }
    }

    /**
     * Prefers the comment of the live procedure's last processed image. Otherwise it falls back to
     * the intent extra and drops the stale weak entry.
     */
    private String getSourceExifComment() {
        String exifCommentFromIntent;
        final String sourceProcedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(sourceProcedureId);
        if (procedureRef == null || procedureRef.get() == null) {
            BitmapCache.weakProcedureCache.remove(sourceProcedureId);
            exifCommentFromIntent = getIntent().getStringExtra("extra_exif_comment_as_original");
        } else {
            exifCommentFromIntent = procedureRef.get().getLastProcessedImageExifComment();
        }
        return exifCommentFromIntent;
    }

    /**
     * Maps the detector's face rectangles into render-view coordinates once. The detected image is
     * fitted to the view: it is scaled to the view width and centred vertically if its height then
     * fits, and otherwise scaled to the view height and centred horizontally. Example: for a
     * 1080x1920 view and a 1000x1000 detect size, the scale is 1.08, the height is 1080 and the
     * top offset is 420.
     */
    private void initFaceRects() {
        if (faceRects == null || faceRects.isEmpty()) {
            Matrix mMatrix = new Matrix();
            // With no faces it leaves both the rectangles and displayWidth/displayHeight unset.
            if (faceData.getFaceCounts() < 1) {
                return;
            } else {
                float scale = renderView.getWidth() * 1.f / faceData.getDetectWidth();
                if (faceData.getDetectHeight() * scale < renderView.getHeight()) {
                    float scaledDisplayWidth = renderView.getWidth();
                    float scaledDisplayHeight = faceData.getDetectHeight() * scale;
                    displayWidth = scaledDisplayWidth;
                    displayHeight = scaledDisplayHeight;
                    float top = (renderView.getHeight() - scaledDisplayHeight) / 2.f;
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate(0, top);
                } else {
                    scale = renderView.getHeight() * 1.f / faceData.getDetectHeight();
                    float scaledDisplayWidth = faceData.getDetectWidth() * scale;
                    float scaledDisplayHeight = renderView.getHeight();
                    displayWidth = scaledDisplayWidth;
                    displayHeight = scaledDisplayHeight;

                    float left = (renderView.getWidth() - scaledDisplayWidth) / 2.f;
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate(left, 0);
                }
                List<RectF> rects = FaceDataManager.getInstance().getFaceRects();
                if (rects != null) {
                    for (RectF rect : rects) {
                        // mapRect(RectF) overwrites the rect it is given with its mapped bounds,
                        // and that same object is then stored.
                        mMatrix.mapRect(rect);
                        faceRects.add(rect);
                    }
                }
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * The confirm path saves before posting the TimeEvent. Choose-face works only with several
     * faces: it disables the slider, hides the button and animates the view back to no pan and
     * scale 1; the chooser opens when that animation ends.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            cancelAndFinish();
            EventReporter.onEvent("mr_remodelno");
        } else if (id == R.id.btn_ok) {
            saveResult();
            EventDispatcher.getDefault().post(new TimeEvent(213L));
        } else if (id == R.id.btn_choose_face) {
            if (!hasSingleFace) {
                EventReporter.onEvent("mr_facechangeclic", "分类", "面部重塑");
                intensitySeekBar.setEnabled(false);
                chooseFaceButton.setVisibility(View.GONE);
                renderView.transformHandle(0, 0, 1, contrastAnimListener, true);
            }
        }
    }

    /**
     * initView must run first because loadSourceImage uses renderView and chooseFaceButton.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_reshape__activity_remold);
        initView();
        loadSourceImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmap(nativeBitmap);
    }

    /**
     * Back is consumed and treated like the cancel button, including its analytics event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventReporter.onEvent("mr_remodelno");
            cancelAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On every pause it passes the view's current transform, the view size and the image size to
     * ImageMatrixHelper and stores the resulting matrix. The GL resources are released only when
     * the activity is finishing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Matrix newMatrix = new Matrix();
        ImageMatrixHelper.getInstance().computeFitMatrixFromValues(newMatrix,
                renderView.getHandleChangeMatrix(),
                renderView.getWidth(), renderView.getHeight(),
                imageWidth, imageHeight)
                .setMatrix(newMatrix);

        if (isFinishing() && renderView != null) {
            renderView.releaseGL();
        }
        // The shared image and the face index are cleared on each pause, not only when finishing.
        BitmapCache.setImage(null);
        FaceDataManager.getInstance().setCurrentIndex(0);
    }

    /**
     * Puts all three sliders back at 100, the zero point, after the framework restores saved view
     * state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (intensitySeekBar != null) {
            intensitySeekBar.setProgress(100);
            verticalSeekBar.setProgress(100);
            horizontalSeekBar.setProgress(100);
        }
    }

    /**
     * Wires the views and listeners, then picks the opening tab. The saved tab is used unless
     * typeId requests one; the 3D request applies only if its module is usable, and otherwise a
     * download prompt appears and the saved tab remains.
     */
    private void initView() {
        renderView = findViewById(R.id.img_photo);
        renderView.setViewType(MTSurfaceView.ViewType.MT_TUNE_VIEW);
        renderView.setBackgroundColor(44, 46, 48, 255);
        // A long press shows the original image; onFaceTouch switches it back when the finger
        // lifts.
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                setShowOriginal(true);
                if (contrastButton != null) {
                    contrastButton.setPressed(true);
                }
            }
        });
        renderView.setOnTouchListener(this::onFaceTouch);

        // 选脸
        chooseFaceButton = findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // 按住对比按钮显示原图
        final View contrastByTouchButton = findViewById(R.id.btn_beauty_contrast);
        contrastByTouchButton.setOnTouchListener(this::onContrastTouch);
        contrastButton = contrastByTouchButton;

        if (popupWindow == null) {
            View contentView = View.inflate(this, R.layout.seekbar_tip_content, null);
            popupText = contentView.findViewById(R.id.pop_text);
            popupWindow = new SecurePopupWindow(contentView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);
        maskView = findViewById(R.id.mask_view);

        horizontalSeekBar = findViewById(R.id.seekbar_horizontal);
        horizontalSeekBar.setOnSeekBarChangeListener(horizontalListener);
        verticalSeekBar = findViewById(R.id.seekbar_vertical);
        verticalSeekBar.setOnSeekBarChangeListener(verticalListener);


        subMenus[0] = findViewById(R.id.scrollview_3d);
        subMenus[1] = findViewById(R.id.scrollview_face);
        subMenus[2] = findViewById(R.id.scrollview_eyes);
        subMenus[3] = findViewById(R.id.scrollview_nose);
        subMenus[4] = findViewById(R.id.scrollview_lip);

        bottomMenu = findViewById(R.id.bottom_menu);
        bottomMenu.setOnCheckedChangeListener(bottomMenuCheckListener);

        mainMenuScroll = findViewById(R.id.mainmenu_scrollview);
        mainMenuScroll.setScrollListener(this::onMenuScrolled);

        RadioGroup face = findViewById(R.id.layout_remold_face);
        face.setOnCheckedChangeListener(groupCheckListener);
        faceGroups[0] = face;

        RadioGroup eyes = findViewById(R.id.layout_remold_eyes);
        eyes.setOnCheckedChangeListener(groupCheckListener);
        faceGroups[1] = eyes;

        RadioGroup noses = findViewById(R.id.layout_remold_nose);
        noses.setOnCheckedChangeListener(groupCheckListener);
        faceGroups[2] = noses;

        RadioGroup lips = findViewById(R.id.layout_remold_lip);
        lips.setOnCheckedChangeListener(groupCheckListener);
        faceGroups[3] = lips;
        selectedTab = PreferenceUtils.getIntWithDefault(this, "last_selected_tab", 1);

        // -1 means no tab was requested, so the saved tab is used.
        if (typeId != -1) {
            if (typeId == MTTuneEffectParam.Type.MT_PostureLift.ordinal()) {
                if (ensureModuleUsable(new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2},
                        R.string.meitu_reshape__download_text,
                        R.string.meitu_reshape__download_title)) {
                    selectedTab = 0;
                }
            } else if (typeId == MTTuneEffectParam.Type.MT_FaceLift.ordinal()) {
                selectedTab = 1;
            } else if (typeId == MTTuneEffectParam.Type.MT_EyeLift.ordinal()) {
                selectedTab = 2;
            } else if (typeId == MTTuneEffectParam.Type.MT_NoseLift.ordinal()) {
                selectedTab = 3;
            } else if (typeId == MTTuneEffectParam.Type.MT_MouthLift.ordinal()) {
                selectedTab = 4;
            }
        }
        int tabResId = R.id.rbtn_remold_face;
        switch (selectedTab) {
            case 0:
                tabResId = R.id.rbtn_remold_3d;
                break;
            case 1:
                tabResId = R.id.rbtn_remold_face;
                break;
            case 2:
                tabResId = R.id.rbtn_remold_eyes;
                break;
            case 3:
                tabResId = R.id.rbtn_remold_nose;
                break;
            case 4:
                tabResId = R.id.rbtn_remold_lips;
                break;
        }
        // check() runs bottomMenuCheckListener, which sets up the sub-menu, effect type and
        // sliders for the opening tab.
        bottomMenu.check(tabResId);
        // Posted so the buttons have positions and widths before the menu is scrolled.
        bottomMenu.post(this::scrollToCheckedButton);

        showNewFeatureDots();

        // Touches on the 3D tab go through on3dTabTouch, which can block the tab until its module
        // is downloaded.
        findViewById(R.id.rbtn_remold_3d).setOnTouchListener(this::on3dTabTouch);
    }

    /**
     * True if at least one face has processing of the given type; hasProcess decides what counts.
     */
    private boolean hasEffectType(@NonNull MTTuneEffectParam.Type type) {
        if (faceStates == null) {
            return false;
        }
        for (RemoldParams f : faceStates) {
            if (f.hasProcess(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters the progress listener so download callbacks stop updating a dialog that has been
     * cancelled.
     */
    private static void onDownloadDialogCancel(final ValueListener downloadListener, DialogInterface d) {
        ModuleDownloadManager.getInstance().removeListener(downloadListener);
    }

    /**
     * On back key-up it cancels the dialog, which runs the cancel listener. It returns false, so
     * the key is not consumed here.
     */
    private boolean onDownloadKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                downloadDialog.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void onDownloadCancelClicked(View v) {
        downloadDialog.cancel();
    }

    /**
     * It returns false, so the render view's own touch handling, such as pan and zoom, still gets
     * every event. Up or cancel ends a long-press comparison and releases the contrast button.
     */
    private boolean onFaceTouch(View v, MotionEvent event) {
        renderView.performClick();
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (showingOriginal) {
                setShowOriginal(false);
                if (contrastButton != null) {
                    contrastButton.setPressed(false);
                }
            }
        }
        return false;
    }

    /**
     * The download starts right away on Wi-Fi, or on any network once the stored preference is
     * set. A direct start writes that preference, so later prompts skip the mobile-data question.
     * With no network a toast is shown; otherwise the user is asked to confirm.
     */
    private void startDownloadClicked(final TextView btnOK,
                                      final TextView btnCancel, final TextView title, final TextView content,
                                      final LinearLayout progressArea, final ValueListener downloadListener, ModuleEnum[] mes, View v) {
        final Application app = BaseApplication.getApplication();

        boolean wifiConnected = NetworkUtils.isWifiConnected(app);
        if ((wifiConnected) ||
                (PreferenceUtils.getBooleanDefault(app, "sp_key_show_wifi_dialog") && NetworkUtils.isNetworkAvailable(app))) {
            btnOK.setVisibility(View.GONE);
            btnCancel.setText(getString(R.string.meitu_body__cancel_download));
            title.setText(getString(R.string.meitu_body__downloading));
            content.setVisibility(View.GONE);
            progressArea.setVisibility(View.VISIBLE);
            PreferenceUtils.putBoolean3(app, "sp_key_show_wifi_dialog", true);
            ModuleDownloadManager.getInstance().startDownload(downloadListener, mes);
        } else {
            if (!NetworkUtils.isNetworkAvailable(app)) {
                ToastUtil.showResToast(R.string.meitu_app__no_network);
            } else {
                new CommonAlertDialog.Builder(ActivityRemold.this)
                        .setMessage(getString(R.string.meitu_blur__empitiness_effect_non_wifi_alert))
                        .setNegativeButton(R.string.meitu_cancel, (d, w) -> {
                            dismissDownloadDialog(d, w);
                        })
                        .setPositiveButton(R.string.continue_download, (d, w) -> {
                            startDownloadConfirmed(btnOK, btnCancel, title, content, progressArea, downloadListener, mes, d, w);
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * The same switch to the progress layout as the direct path in startDownloadClicked, followed
     * by the download start.
     */
    private void startDownloadConfirmed(
            final TextView btnOK,
            final TextView btnCancel, final TextView title, final TextView content, final LinearLayout progressArea, final
            ValueListener downloadListener, ModuleEnum[] mes, DialogInterface di, int w) {
        btnOK.setVisibility(View.GONE);
        btnCancel.setText(getString(R.string.meitu_body__cancel_download));
        title.setText(getString(R.string.meitu_body__downloading));
        content.setVisibility(View.GONE);
        progressArea.setVisibility(View.VISIBLE);
        ModuleDownloadManager.getInstance().startDownload(downloadListener, mes);
    }

    /**
     * No download has started on this path, so dismissing without cancel leaves no listener
     * registered.
     */
    private void dismissDownloadDialog(DialogInterface d, int w) {
        downloadDialog.dismiss();
    }

    private boolean onContrastTouch(View v, MotionEvent event) {
        v.performClick();
        // All contrast touches are consumed. Only down, and up or cancel, switch the original
        // image on and off.
        switch (event.getAction()) {
            // Pressing shows the original image and releasing restores the edited one.
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                setShowOriginal(true);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                setShowOriginal(false);
                break;
        }
        return true;
    }

    /**
     * Example: with scrollX 200 and a scroll view width of 880, a 1080-wide row is fully scrolled,
     * so the mask is hidden.
     */
    private void onMenuScrolled(int scrollX) {
        if ((mainMenuScroll.getScrollX() + mainMenuScroll.getWidth()) >= bottomMenu.getWidth()) {
            maskView.setVisibility(View.GONE);
        } else {
            maskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls so the checked button's right edge meets the scroll view's right edge. For a button
     * at x 900 with width 180 in an 880-wide scroll view, it scrolls by 200; a negative amount is
     * clamped at the start.
     */
    private void scrollToCheckedButton() {
        final RadioButton selectedTabButton = findViewById(bottomMenu.getCheckedRadioButtonId());
        mainMenuScroll.scrollBy((int) (selectedTabButton.getX() + selectedTabButton.getWidth() - mainMenuScroll.getWidth()), 0);
    }

    /**
     * The click is reported on touch-down only when leaving another tab. While the 3D module is
     * unusable, every touch event is consumed so the tab cannot become checked, and the download
     * prompt appears, shown once because ensureModuleUsable checks isShowing.
     */
    private boolean on3dTabTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (selectedTab != 0) {
                EventReporter.onEvent("mr_remodelbuttonclick", "点击", "3D塑颜");
            }
        }
        if (!ensureModuleUsable(new ModuleEnum[]{ModuleEnum.MODULE_AR_3D_V2},
                R.string.meitu_reshape__download_text,
                R.string.meitu_reshape__download_title)) {
            return true;
        }
        v.performClick();
        return false;
    }

    /**
     * Used for the single-face case and posted to the render view, so the face rectangles and the
     * zoom are computed with a laid-out view.
     */
    private void initDefaultFace() {
        initFaceRects();
        selectFace(0, true);
    }

    /**
     * Listens to the reset animation started by the choose-face button; when it ends, the slider
     * is re-enabled and the chooser opens over an unzoomed image.
     */
    private Animator.AnimatorListener contrastAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            intensitySeekBar.setEnabled(true);
            showFaceChooser();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Selects the PostureHorizontal part before applyIntensity, whose 3D case writes to the
     * selected part. Progress 80 stores the value for -20.
     */
    private final SeekBar.OnSeekBarChangeListener horizontalListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFinishing()) {
                return;
            }
            if (fromUser) {
                progress -= 100;
                Logger2.debug(TAG, "onProgressChanged: " + progress);

                BeautySeekBarUtils.showPopupConverted(popupWindow, popupText, seekBar, progress, false);
                RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
                if (faceStatus != null) {
                    faceStatus.setEnabled(false);
                    faceStatus.setSelectedPart(MTTuneEffectParam.PostureHorizontal);
                }
                applyIntensity(selectedTab, progress);
                applyCurrentEffect(selectedTab);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            popupWindow.dismiss();
            updateContrastButton();
        }
    };

    /**
     * The same as horizontalListener but for the PostureVertical part.
     */
    private final SeekBar.OnSeekBarChangeListener verticalListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (isFinishing()) {
                return;
            }
            if (fromUser) {
                progress -= 100;
                Logger2.debug(TAG, "onProgressChanged: " + progress);

                BeautySeekBarUtils.showPopupConverted(popupWindow, popupText, seekBar, progress, false);
                RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
                if (faceStatus != null) {
                    faceStatus.setEnabled(false);
                    faceStatus.setSelectedPart(MTTuneEffectParam.PostureVertical);
                }
                applyIntensity(selectedTab, progress);
                applyCurrentEffect(selectedTab);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            popupWindow.dismiss();
            updateContrastButton();
        }
    };

    /**
     * Either result shows the choose-face button again; a selection also zooms to the chosen face.
     */
    private final FaceChooseDialog.FaceChooseCallback faceChooseCallback = new FaceChooseDialog.FaceChooseCallback() {
        @Override
        public void onCancel() {
            chooseFaceButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFaceSelected(int faceIndex) {
            Logger2.debug(TAG, "onFaceChosen faceId" + faceIndex);
            selectFace(faceIndex, true);

            // dismissAllowingStateLoss avoids an exception if the selection arrives after the
            // activity state has been saved.
            faceChooseDialog.dismissAllowingStateLoss();
            chooseFaceButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Maps the checked option to its effect type and part, then moves the slider to that part's
     * stored value. The jaw option uses multi-point mode on defaultFaceParts, and every other
     * option edits a single part.
     */
    private void onSubOptionChecked(RadioGroup group, int checkedId) {
        RemoldParams faceStatus = faceStates == null || faceStates.size() == 0 ? null : faceStates.get(currentFaceIndex);
        if (faceStatus == null) {
            return;
        }
        if (checkedId == R.id.btn_jaw) {
            reportButtonClick("脸型-下巴");
            effectType = MTTuneEffectParam.Type.MT_FaceLift;
            faceStatus.setEnabled(true);
            faceStatus.setFacePoints(RemoldParams.defaultFaceParts);
        } else if (checkedId == R.id.btn_face_width) {
            reportButtonClick("脸型-脸宽");
            effectType = MTTuneEffectParam.Type.MT_FaceLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.FaceWidth);
        } else if (checkedId == R.id.btn_forehead) {
            reportButtonClick("脸型-额头");
            // The first forehead use stores the flag and hides its new-feature badge for good.
            boolean shownForheadTried = PreferenceUtils.getBooleanDefault(this, "sp_key_forehead_tried_8010");
            if (!shownForheadTried) {
                PreferenceUtils.putBoolean3(this, "sp_key_forehead_tried_8010", true);
                findViewById(R.id.iv_forehead_new).setVisibility(View.INVISIBLE);
            }
            effectType = MTTuneEffectParam.Type.MT_FaceLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.FaceForeHead);
        } else if (checkedId == R.id.btn_eye_size) {
            reportButtonClick("眼睛-大小");
            effectType = MTTuneEffectParam.Type.MT_EyeLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.EyeSize);
        } else if (checkedId == R.id.btn_eye_height) {
            reportButtonClick("眼睛-眼高");
            effectType = MTTuneEffectParam.Type.MT_EyeLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.EyeHeight);
        } else if (checkedId == R.id.btn_eye_distance) {
            reportButtonClick("眼睛-眼距");
            effectType = MTTuneEffectParam.Type.MT_EyeLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.EyeDistance);
        } else if (checkedId == R.id.btn_eye_angle) {
            reportButtonClick("眼睛-倾斜");
            effectType = MTTuneEffectParam.Type.MT_EyeLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.EyeTilt);
        } else if (checkedId == R.id.btn_nose_size) {
            reportButtonClick("鼻子-大小");
            effectType = MTTuneEffectParam.Type.MT_NoseLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.NoseSize);
        } else if (checkedId == R.id.btn_nose_up) {
            reportButtonClick("鼻子-提升");
            effectType = MTTuneEffectParam.Type.MT_NoseLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.NoseUpDown);
        } else if (checkedId == R.id.btn_nosewing) {
            reportButtonClick("鼻子-鼻翼");
            effectType = MTTuneEffectParam.Type.MT_NoseLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.NoseWingWidth);
        } else if (checkedId == R.id.btn_bridge_of_nose) {
            reportButtonClick("鼻子-鼻梁");
            effectType = MTTuneEffectParam.Type.MT_NoseLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.NoseBridgeWidth);
        } else if (checkedId == R.id.btn_nose_tip) {
            reportButtonClick("鼻子-鼻尖");
            effectType = MTTuneEffectParam.Type.MT_NoseLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.NoseHeadSize);
        } else if (checkedId == R.id.btn_lip_size) {
            reportButtonClick("嘴唇-大小");
            effectType = MTTuneEffectParam.Type.MT_MouthLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.MouthSize);
        } else if (checkedId == R.id.btn_lip_height) {
            reportButtonClick("嘴唇-高度");
            effectType = MTTuneEffectParam.Type.MT_MouthLift;
            faceStatus.setEnabled(false);
            faceStatus.setSelectedPart(MTTuneEffectParam.MouthHeight);
        }
        syncSeekBarsWithParams(selectedTab);
    }

    /**
     * The contrast button is usable only while some face has an effect.
     */
    private void updateContrastButton() {
        contrastButton.setEnabled(hasEffectChanges());
    }

    /**
     * True as soon as any face reports any processing; false for an empty list.
     */
    private boolean hasEffectChanges() {
        if (faceStates == null) {
            return false;
        }
        for (RemoldParams f : faceStates) {
            if (f.hasAnyProcess()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills faceRects before creating the dialog because the dialog is built from those
     * rectangles.
     */
    private void showMultiFaceChooser() {
        initFaceRects();
        faceChooseDialog = FaceChooseDialog.newInstance(faceRects);
        faceChooseDialog.setListener(faceChooseCallback);
        faceChooseDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
    }

    /**
     * Comes from FaceDataManager in the fast path, or from FaceDetector after detection in the
     * slow path.
     */
    private MTFaceData faceData;
    /**
     * Sized to the face count only when there are several faces; selectFace refills it from
     * faceStates on each face switch.
     */
    private MTTuneEffectParam[] effectParams;

    /**
     * The source image size, used by the fit-matrix calculation in setupRenderCallback and in
     * onPause.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Uses the fast path when the shared cached image is valid and face data already exists.
     * Otherwise it shows a wait dialog, loads the bitmap from the live procedure or the cached
     * original file, and detects faces asynchronously. Both paths then set the effect's face data,
     * load the 3D model if available, set up one or several faces, and create one RemoldParams per
     * face.
     */
    private void loadSourceImage() {
        exifComment = getSourceExifComment();
        nativeBitmap = null;
        faceData = FaceDataManager.getInstance().getFaceData();
        if (app.bitmap.BitmapUtil.isValid(BitmapCache.getImage())) {
            nativeBitmap = NativeBitmap.createBitmap(BitmapCache.getImage());
            imageWidth = nativeBitmap.getWidth();
            imageHeight = nativeBitmap.getHeight();
        }
        // A missing bitmap or missing face data sends loading down the slower detect path.
        if (!BitmapUtil.isBitmapValid(nativeBitmap) || faceData == null) {
            if (waitingDialog5 == null) {
                waitingDialog5 = new WaitingDialog(this);
            }
            waitingDialog5.show();
            Intent intent = getIntent();
            if (intent != null) {
                final String sourceProcedureId = intent.getStringExtra("extra_process_source_procedure_id");
                final String originalPath = intent.getStringExtra("extra_cache_path_as_original");
                WeakReference<ImageProcessProcedure> procedureRef = BitmapCache.weakProcedureCache.get(sourceProcedureId);
                if (procedureRef == null || procedureRef.get() == null) {
                    BitmapCache.weakProcedureCache.remove(sourceProcedureId);
                    if (originalPath != null) {
                        final CacheIndex cacheIndex = CacheIndex.create(originalPath);
                        nativeBitmap = cacheIndex.loadNativeBitmap();
                    }
                } else
                    nativeBitmap = procedureRef.get().mProcessPipeline.processed();
            }
            // For display the shared cached image is preferred over the bitmap loaded here.
            if (app.bitmap.BitmapUtil.isValid(BitmapCache.getImage())) {
                renderView.setBitmap(BitmapCache.getImage(), null);
            } else if (BitmapUtil.isBitmapValid(nativeBitmap)) {
                imageWidth = nativeBitmap.getWidth();
                imageHeight = nativeBitmap.getHeight();
                renderView.setNativeBitmap(nativeBitmap, null);
            }
            // Hidden until the faces are known; the detection callback decides what to show next.
            chooseFaceButton.setVisibility(View.GONE);
            if (BitmapUtil.isBitmapValid(nativeBitmap)) {
                final NativeBitmap finalBitmap = nativeBitmap;
                FaceDetector.getInstance().detectFacesAsync(nativeBitmap, new FaceDetector.FaceDetectCallback() {

                    @Override
                    public void onNoFace() {
                        // With no face the screen cannot be used, so it shows a toast and closes.
                        runOnUiThread(() -> {
                            if (waitingDialog5 != null && waitingDialog5.isShowing()) {
                                waitingDialog5.dismiss();
                            }
                            ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                                    BaseApplication.getApplication().getString(R.string.meitu_beauty__remold_no_face_tips));
                            finish();
                        });
                    }

                    @Override
                    public void onFaceDetected(int faceCount) {
                        // Runs on the UI thread. It stores the detected faces in FaceDataManager
                        // before setup, because initFaceRects reads the rectangles from there.
                        runOnUiThread(() -> {
                            faceData = FaceDetector.getInstance().getFaceData();
                            renderView.setNativeBitmap(finalBitmap, null);

                            FaceDataManager.getInstance().setFaceData(faceData);

                            ((MTTuneEffect) renderView.mProcessor).setFaceData(FaceUtil.toEffectFaceData(faceData));
                            ModuleEnum moduleEnum = ModuleEnum.MODULE_AR_3D_V2;
                            if (moduleEnum.isUsable()) {
                                ((MTTuneEffect) renderView.mProcessor).init3DFace(moduleEnum.getModulePath());
                            }
                            // 无/单/多 脸的处理
                            chooseFaceButton.setVisibility(View.GONE);
                            // One face is selected automatically. With several faces, effectParams
                            // is sized and the chooser is shown.
                            if (faceData.getFaceCounts() == 1) {
                                hasSingleFace = true;
                                renderView.post(ActivityRemold.this::initDefaultFace);
                            } else {
                                effectParams = new MTTuneEffectParam[faceData.getFaceCounts()];
                                showFaceChooser();
                            }
                            // One RemoldParams per face, indexed like the detector's faces.
                            for (int i = 0; i < faceData.getFaceCounts(); i++) {
                                faceStates.add(new RemoldParams(i));
                            }
                            updateContrastButton();

                            if (waitingDialog5 != null && waitingDialog5.isShowing()) {
                                waitingDialog5.dismiss();
                            }
                        });
                    }
                });
            } else {
                if (waitingDialog5 != null && waitingDialog5.isShowing()) {
                    waitingDialog5.dismiss();
                }
                ToastUtil.showToastWithContext(BaseApplication.getApplication(),
                        BaseApplication.getApplication().getString(R.string.load_pic_failed_restart_app));
                finish();
            }
            // The fast-path setup below must not run after the slow path has started.
            return;
        }


        if (app.bitmap.BitmapUtil.isValid(BitmapCache.getImage())) {
            renderView.setBitmap(BitmapCache.getImage(), null);
        } else {
            renderView.setNativeBitmap(nativeBitmap, null);
        }
        ((MTTuneEffect) renderView.mProcessor).setFaceData(FaceUtil.toEffectFaceData(faceData));

        ModuleEnum moduleEnum = ModuleEnum.MODULE_AR_3D_V2;
        if (moduleEnum.isUsable()) {
            ((MTTuneEffect) renderView.mProcessor).init3DFace(moduleEnum.getModulePath());
        }
        // 无/单/多 脸的处理
        if (faceData.getFaceCounts() <= 1) {
            setupRenderCallback();
        }
        if (faceData.getFaceCounts() == 1) {
            chooseFaceButton.setVisibility(View.GONE);
            hasSingleFace = true;
            renderView.post(this::initDefaultFace);
        } else {
            chooseFaceButton.setVisibility(View.GONE);
            effectParams = new MTTuneEffectParam[faceData.getFaceCounts()];
            showFaceChooser();
        }
        // One RemoldParams per face, in the same order as the face data.
        for (int i = 0; i < faceData.getFaceCounts(); i++) {
            faceStates.add(new RemoldParams(i));
        }
        updateContrastButton();
    }

    /**
     * When the GL surface is created, it sets the maximum zoom and writes the image's fit
     * transform into the view's handle matrix. Scale is divided by ImageMatrixHelper's ratio, and
     * translation is converted to normalized device coordinates.
     */
    public void setupRenderCallback() {
        renderView.setRenderComplete(new MTRenderer.RenderComplete() {
            @Override
            public void onSurfaceCreated() {
                renderView.setScaleMax(50.f);

                Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(renderView.getWidth(),
                        renderView.getHeight(),
                        imageWidth,
                        imageHeight);
                if (matrix != null) {
                    float ratio = ImageMatrixHelper.getInstance().getScale();
                    final float[] values = new float[9];
                    matrix.getValues(values);
                    // Half of how far the fitted image overflows the view on each axis.
                    float deltaX = ((imageWidth * values[Matrix.MSCALE_X] - renderView.getWidth()) / 2f);
                    float deltaY = ((imageHeight * values[Matrix.MSCALE_Y] - renderView.getHeight()) / 2f);

                    // The offset left after the matrix's own translation, in device units. For an
                    // image fitted 1200 wide in a 1080 view, transX -60 gives (60 - 60) * 2 / 1080
                    // = 0, while transX 0 gives about 0.111; y is negated for GL's upward axis.
                    deltaX = (Math.abs(deltaX) - Math.abs(values[Matrix.MTRANS_X])) * 2f / renderView.getWidth();
                    deltaY = -(Math.abs(deltaY) - Math.abs(values[Matrix.MTRANS_Y])) * 2f / renderView.getHeight();

                    Matrix4Util.setScaleX(renderView.getHandleChangeMatrix(), values[Matrix.MSCALE_X] / ratio);
                    Matrix4Util.setScaleY(renderView.getHandleChangeMatrix(), values[Matrix.MSCALE_Y] / ratio);
                    Matrix4Util.setTranslateX(renderView.getHandleChangeMatrix(), deltaX);
                    Matrix4Util.setTranslateY(renderView.getHandleChangeMatrix(), deltaY);
                    // Asks the view to redraw with the updated handle matrix.
                    renderView.requestChange();
                }

            }

            @Override
            public void onSurfaceDestroyed() {

            }

            @Override
            public void onDrawFrame() {

            }
        });
    }
}
