/*
 * Hosts a slider panel for three deformation corrections: horizontal, vertical and center. A radio
 * group picks which correction the single seek bar edits, and the chosen type's ordinal indexes
 * currentValues. Drags update currentValues, mirror them into an optional seniorParams map, and
 * push normalized floats to the preview editor through applyParams. savedValues holds the last
 * confirmed state: saveCurrent commits to it and reports an event, while restoreSaved rolls back
 * to it. setEditor must be called before any drag or refresh, because those paths call the editor
 * directly.
 */
package app.camera.ui;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.core.openglEffect.MTDeformationEffect;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.TwoDirSeekBar;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.pug.core.PugLog;

import java.util.HashMap;
import java.util.Map;

import app.picture.preview.PicturePreviewController;

public class SeniorCorrectPanel extends AbsUIController {
    public static int defaultValue = 50;
    public static float defaultMax = 100f;
    public static int defaultCentralValue = 30;
    public static float centralMax = 60f;
    /**
     * Mutable statics shared by every instance: the selected tab's neutral value and slider max.
     * The tip popup subtracts currentDefault so the neutral point displays as zero.
     */
    public static int currentDefault = defaultValue;
    public static float currentMax = defaultMax;

    private View rootView;
    private RadioGroup editRadioGroup;
    private IconView resetButton;
    private PopupWindow tipPopup;
    private TextView tipText;
    private PhotoInfoBean photoInfo;
    private PicturePreviewController editor;
    private TwoDirSeekBar intensitySeekBar;
    private Map<String, Integer> seniorParams;

    private boolean tracking;
    private MTDeformationEffect.Type deformType = MTDeformationEffect.Type.MT_HORIZONTAL;
    /**
     * Indexed by deformation ordinal, but initViews, reportCorrect and applyParams use fixed slots
     * 0, 1 and 2 for horizontal, vertical and center, so the enum order must match that layout.
     */
    private int[] currentValues = new int[3];
    private int[] savedValues = new int[3];

    /**
     * Each branch resets the slider range and restores the stored value for the chosen type. It
     * enables reset only when that value differs from the saved one, and never disables reset
     * here.
     */
    private final RadioGroup.OnCheckedChangeListener editCheckListener = (radioGroup, checkedId) -> {
        if (checkedId == R.id.rbtn_edit_transverse) {
            currentDefault = defaultValue;
            currentMax = defaultMax;
            intensitySeekBar.setMax((int) currentMax);
            deformType = MTDeformationEffect.Type.MT_HORIZONTAL;
            intensitySeekBar.setProgress(currentValues[deformType.ordinal()]);
            if (currentValues[deformType.ordinal()] != savedValues[deformType.ordinal()]) {
                resetButton.setEnabled(true);
                resetButton.setIconColorRes(R.color.black);
            }
            EventReporter.onEvent("camera_editsubclick", "\u5206\u7c7b", "\u6a2a\u5411");
        } else if (checkedId == R.id.rbtn_edit_upright) {
            currentDefault = defaultValue;
            currentMax = defaultMax;
            intensitySeekBar.setMax((int) currentMax);
            deformType = MTDeformationEffect.Type.MT_VERTICAL;
            intensitySeekBar.setProgress(currentValues[deformType.ordinal()]);
            if (currentValues[deformType.ordinal()] != savedValues[deformType.ordinal()]) {
                resetButton.setEnabled(true);
                resetButton.setIconColorRes(R.color.black);
            }
            EventReporter.onEvent("camera_editsubclick", "\u5206\u7c7b", "\u7eb5\u5411");
        } else if (checkedId == R.id.rbtn_edit_centrality) {
            // The center slider spans 0 to 60 with neutral at 30, unlike the 0 to 100 range with
            // neutral at 50 used by the other two.
            currentDefault = defaultCentralValue;
            currentMax = centralMax;
            intensitySeekBar.setMax((int) currentMax);
            deformType = MTDeformationEffect.Type.MT_CENTER;
            intensitySeekBar.setProgress(currentValues[deformType.ordinal()]);
            if (currentValues[deformType.ordinal()] != savedValues[deformType.ordinal()]) {
                resetButton.setEnabled(true);
                resetButton.setIconColorRes(R.color.black);
            }
            EventReporter.onEvent("camera_editsubclick", "\u5206\u7c7b", "\u4e2d\u5fc3");
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
            // Only user drags get through, since tracking is set only between start and stop
            // touch. Programmatic setProgress calls from tab switches, reset or restore therefore
            // do not rewrite values here.
            if (tracking) {
                // Shows the offset from neutral; for example, progress 70 on the horizontal tab
                // shows +20.
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, progress - currentDefault, false);
                if (seniorParams != null) {
                    if (deformType == MTDeformationEffect.Type.MT_HORIZONTAL) {
                        seniorParams.put("seniorCorrectHorizontal", progress);
                    } else if (deformType == MTDeformationEffect.Type.MT_VERTICAL) {
                        seniorParams.put("seniorCorrectVertical", progress);
                    } else if (deformType == MTDeformationEffect.Type.MT_CENTER) {
                        seniorParams.put("seniorCorrectCenteral", progress);
                    }
                }
                updateProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
            editor.setCorrectVisibility(View.VISIBLE);
            resetButton.setEnabled(true);
            resetButton.setIconColorRes(R.color.black);
            // Reset is lit during a drag but made unclickable until the drag ends, so it cannot
            // fire mid-gesture.
            resetButton.setClickable(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
            tipPopup.dismiss();
            editor.setCorrectVisibility(View.GONE);

            resetButton.setClickable(true);
            // Stores the final position again in case the last onProgressChanged call arrived
            // outside tracking.
            currentValues[deformType.ordinal()] = seekBar.getProgress();
        }
    };

    public SeniorCorrectPanel(
            @NonNull Activity activity, WrappedUi wrappedUi
            , PhotoInfoBean photo
    ) {
        super(activity, (UIControllerManager) activity, wrappedUi);
        this.photoInfo = photo;
        initViews();
    }

    private void reportCorrect() {
        HashMap<String, String> param = new HashMap<>(3);
        // Reports each axis as an offset from its neutral value, matching what the tip popup
        // showed.
        param.put("\u6a2a\u5411", "" + (currentValues[0] - defaultValue));
        param.put("\u7eb5\u5411", "" + (currentValues[1] - defaultValue));
        param.put("\u4e2d\u5fc3", "" + (currentValues[2] - defaultCentralValue));
        EventReporter.onEvent("camera_correctyes", param);
    }

    private void initTipPopup() {
        if (tipPopup == null) {
            View tipContent = View.inflate(getActivity(), R.layout.seekbar_tip_content, null);
            tipText = tipContent.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    private void initViews() {
        rootView = findViewById(R.id.group_senior_correct);
        initTipPopup();
        intensitySeekBar = rootView.findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        intensitySeekBar.setMax((int) defaultMax);
        // The initial tab is horizontal (deformType's initial value), so the slider starts on the
        // horizontal range and value.
        intensitySeekBar.setProgress(defaultValue);
        editRadioGroup = rootView.findViewById(R.id.layout_edit_correct);
        editRadioGroup.setOnCheckedChangeListener(editCheckListener);
        resetButton = (IconView) findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this::onResetClick);
        // With no photo, both current and saved states start neutral. Otherwise both take the
        // photo's stored corrections, so nothing counts as changed against the saved state yet.
        if (photoInfo == null) {
            currentValues[0] = defaultValue;
            currentValues[1] = defaultValue;
            currentValues[2] = defaultCentralValue;
            savedValues[0] = defaultValue;
            savedValues[1] = defaultValue;
            savedValues[2] = defaultCentralValue;
        } else {
            currentValues[0] = photoInfo.correctHorizontal;
            currentValues[1] = photoInfo.correctVertical;
            currentValues[2] = photoInfo.correctCentral;
            savedValues[0] = photoInfo.correctHorizontal;
            savedValues[1] = photoInfo.correctVertical;
            savedValues[2] = photoInfo.correctCentral;
            intensitySeekBar.setMax((int) defaultMax);
            intensitySeekBar.setProgress(photoInfo.correctHorizontal);
        }
    }

    private void onResetClick(View view) {
        currentValues[0] = defaultValue;
        currentValues[1] = defaultValue;
        currentValues[2] = defaultCentralValue;
        // The reset analytics event is sent only when a params map is attached.
        if (seniorParams != null) {
            seniorParams.put("seniorCorrectHorizontal", defaultValue);
            seniorParams.put("seniorCorrectVertical", currentValues[1]);
            seniorParams.put("seniorCorrectCenteral", currentValues[2]);
            EventReporter.onEvent("camera_editsubclick", "\u5206\u7c7b", "\u77eb\u6b63\u91cd\u7f6e");
        }
        // setProgress runs while tracking is false, so the listener ignores it and refreshParams
        // applies the reset values instead.
        intensitySeekBar.setProgress(currentValues[deformType.ordinal()]);
        refreshParams();

        resetButton.setIconColorRes(R.color.color_dddddd);
        // The view is the reset button itself, so this disables it until the next change.
        view.setEnabled(false);
    }

    /**
     * Records the value for the active type only and re-applies all three at once.
     */
    private void updateProgress(int progress) {
        currentValues[deformType.ordinal()] = progress;
        refreshParams();
    }

    public void setSeniorParams(@Nullable Map<String, Integer> seniorParams) {
        this.seniorParams = seniorParams;
    }

    public void setEditor(PicturePreviewController mGLSurfaceViewCamera) {
        this.editor = mGLSurfaceViewCamera;
    }

    public void refreshParams() {
        applyParams(true);
    }

    /**
     * Maps horizontal and vertical linearly: slider 100 gives 0.75, 50 gives 0.5 and 0 gives 0.25.
     * Center uses two slopes that meet at 0.5 when the slider is 30. Above 30, 60 gives 30/75 +
     * 0.5 = 0.9. At or below 30, the value is divided by 60, so 0 gives 0 and 15 gives 0.25.
     */
    public void applyParams(boolean rightNow) {
        // Map slider values to the effect's range, where 0.5 means no deformation
        float[] values = new float[3];
        values[0] = (currentValues[0] - defaultValue) / 200f + 0.5f;
        values[1] = (currentValues[1] - defaultValue) / 200f + 0.5f;
        if (currentValues[2] > defaultCentralValue) {
            values[2] = (currentValues[2] - defaultCentralValue) / (1.25f * centralMax) + 0.5f;
        } else {
            values[2] = currentValues[2] / (centralMax);
        }
        PugLog.recordLevel1("PictureData", "correct params: " + values[0] + "," + values[1] + "," + values[2]);
        editor.applyCorrectValues(values, rightNow);
    }

    /**
     * Compares against the neutral defaults, not savedValues, so a photo saved with corrections
     * still reports changes.
     */
    public boolean hasChanges() {
        return currentValues[0] != defaultValue
                || currentValues[1] != defaultValue
                || currentValues[2] != defaultCentralValue;
    }

    /**
     * Discards edits made since the last save, writes the saved values back to the params map and
     * to the preview, and greys out reset.
     */
    public void restoreSaved() {
        resetButton.setIconColorRes(R.color.color_dddddd);
        resetButton.setEnabled(false);
        currentValues[0] = savedValues[0];
        currentValues[1] = savedValues[1];
        currentValues[2] = savedValues[2];
        if (seniorParams != null) {
            seniorParams.put("seniorCorrectHorizontal", currentValues[0]);
            seniorParams.put("seniorCorrectVertical", currentValues[1]);
            seniorParams.put("seniorCorrectCenteral", currentValues[2]);
        }
        intensitySeekBar.setProgress(currentValues[deformType.ordinal()]);
        refreshParams();
    }

    /**
     * Commits the current values as the new rollback point and reports them. It does not touch the
     * editor, which already shows these values.
     */
    public void saveCurrent() {
        resetButton.setIconColorRes(R.color.color_dddddd);
        resetButton.setEnabled(false);
        savedValues[0] = currentValues[0];
        savedValues[1] = currentValues[1];
        savedValues[2] = currentValues[2];
        reportCorrect();
    }
}
