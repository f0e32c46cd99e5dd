/*
 * Two two-direction seek bars edit the pose parameters that the host callback returns: one writes
 * the waist-width slot and the other the shoulder-width slot. Progress is shifted by 100, so 100
 * is neutral. While a bar is dragged, a popup shows the value and setTouchBusy is raised. On
 * release the value is written again and commitEdit is called. updateSeekBarsEnabled turns each
 * bar off and covers its touch area with a toast-showing blocker when face status or face count
 * forbids that edit.
 */
package app.body;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvozo.core.openglEffect.MTPoseEffectParam;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.modularbeautify.bodyutils.BodyTwoDirSeekBar;
import com.renvozo.util.BeautySeekBarUtils;

import app.launch.TipsLauncher;
import toast.ToastUtil;

import java.text.DecimalFormat;

public class BodyCurveFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Value popup over the dragged thumb; built in initViews and dismissed when tracking stops.
     */
    private PopupWindow tipPopup;
    private TextView tipText = null;
    private MTPoseEffectParam poseParam;
    private BodyTwoDirSeekBar thickSeekBar;
    private BodyTwoDirSeekBar shoulderSeekBar;
    private View thickTouchArea;
    private View shoulderTouchArea;

    private void dismissTip() {
        if (tipPopup != null && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
    }

    /**
     * Needs a non-null callback, so this must run only while attached; later writes go into the
     * object the host returned.
     */
    private void initPoseParam() {
        poseParam = callback.getPoseParam();
    }

    /**
     * Bars and touch areas must all be assigned before updateSeekBarsEnabled runs at the end,
     * since it dereferences every one of them.
     */
    private void initViews(View view) {
        thickSeekBar = view.findViewById(R.id.thick_seekbar_intensity);
        shoulderSeekBar = view.findViewById(R.id.shoulder_seekbar_intensity);
        thickSeekBar.setOnSeekBarChangeListener(thickChangeListener);
        shoulderSeekBar.setOnSeekBarChangeListener(shoulderChangeListener);
        thickTouchArea = view.findViewById(R.id.thick_seekbar_intensity_fl);
        shoulderTouchArea = view.findViewById(R.id.shoulder_seekbar_intensity_fl);

        View help = view.findViewById(R.id.btn_help);
        help.setOnClickListener(this);
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.meitu_body__seekbar_tip_content, null);
        tipText = popupView.findViewById(R.id.pop_text);
        // The popup's size comes from BeautySeekBarUtils and it wraps the inflated tip layout.
        tipPopup = new SecurePopupWindow(popupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        updateSeekBarsEnabled();
    }

    /**
     * The "0" pattern prints a whole number with no fraction, for example -25 shows as "-25"; the
     * popup is then positioned against the given seek bar.
     */
    private void updateTipText(int paramValue, SeekBar seekBar) {
        DecimalFormat df = new DecimalFormat("0");
        String value = df.format(paramValue);
        tipText.setText(value);
        BeautySeekBarUtils.showProgressPopupValue(tipPopup, null, seekBar);
    }

    private void showHelp() {
        if (getActivitySafe() == null)
            return;
        // The tips screen is opened only for a live activity.
        TipsLauncher.showTips(getActivitySafe(), 1706);
    }

    /**
     * Progress 100 maps to parameter 0, so both edits return to neutral; this does nothing before
     * the views exist.
     */
    public void resetProgress() {
        if (thickSeekBar != null && shoulderSeekBar != null) {
            thickSeekBar.setProgress(100);
            shoulderSeekBar.setProgress(100);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_help) {
            showHelp();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.meitu_body__fragment_curve, container, false);
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed first so that later progress events on the torn-down bars cannot
        // write parameters or reach the host.
        if (shoulderSeekBar != null)
        shoulderSeekBar.setOnSeekBarChangeListener(null);
        if (thickSeekBar != null)
        thickSeekBar.setOnSeekBarChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The pose parameter is fetched before the listeners are wired, so no listener ever sees
        // it null.
        initPoseParam();
        initViews(view);
    }

    private final SeekBar.OnSeekBarChangeListener thickChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress minus 100 gives the signed parameter, for example 150 gives 50 and 40 gives
            // -60.
            int paramValue = (progress - 100);
            // Only user drags refresh the popup text; programmatic changes such as resetProgress
            // update the parameter silently.
            if (fromUser) {
                updateTipText(paramValue, seekBar);
            }
            poseParam.waistParam[MTPoseEffectParam.WaistWidth] = paramValue;
            // Every progress change sets the busy flag back to false after the value is written.
            callback.setTouchBusy(false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            int paramValue = (progress - 100);
            // The popup appears at touch-down with the current value, before the thumb moves.
            updateTipText(paramValue, seekBar);
            callback.setTouchBusy(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress =  seekBar.getProgress();
            int paramValue = (progress - 100);
            // The final value is written again before commitEdit, so the committed state matches
            // the thumb's resting position.
            poseParam.waistParam[MTPoseEffectParam.WaistWidth] = paramValue;
            callback.commitEdit();
            dismissTip();
        }
    };

    /**
     * Mirrors the thick listener exactly but targets the ShoulderWidth slot of shoulderWidthParam.
     */
    private final SeekBar.OnSeekBarChangeListener shoulderChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int paramValue = (progress - 100);
            if (fromUser) {
                updateTipText(paramValue, seekBar);
            }
            poseParam.shoulderWidthParam[MTPoseEffectParam.ShoulderWidth] = paramValue;
            callback.setTouchBusy(false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            int paramValue = (progress - 100);
            updateTipText(paramValue, seekBar);
            callback.setTouchBusy(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            int paramValue = (progress - 100);
            poseParam.shoulderWidthParam[MTPoseEffectParam.ShoulderWidth] = paramValue;
            callback.commitEdit();
            dismissTip();
        }
    };

    @Override
    public void updateSeekBarsEnabled() {
        // Needs the views from initViews; a null status array disables both bars.
        int[] apifaceStatus = callback.getFaceStatus();
        boolean canShowThin = true;
        boolean canShowThick = true;
        // More than one face by either count, for example getFaceCount() returning 2, disables
        // both bars whatever the status says.
        if (callback.getFaceCount() > 1 ||
                (callback.getFaceData() != null && callback.getFaceData().getFaceCounts() > 1)) {
            canShowThin = false;
            canShowThick = false;
        }
        if (apifaceStatus != null && apifaceStatus[indexThick] == 1 && canShowThin) {//瘦身
            thickSeekBar.setEnabled(true);
            // Clearing the listener removes any blocker set by an earlier call, so this method can
            // be rerun as the face state changes.
            thickTouchArea.setOnTouchListener(null);
        } else {
            thickSeekBar.setEnabled(false);
            thickTouchArea.setOnTouchListener(new FaceTouchBlocker());
        }

        if (apifaceStatus != null && apifaceStatus[indexShoulder] == 1 && canShowThick) {//瘦肩
            shoulderSeekBar.setEnabled(true);
            shoulderTouchArea.setOnTouchListener(null);
        } else {
            shoulderSeekBar.setEnabled(false);
            shoulderTouchArea.setOnTouchListener(new FaceTouchBlocker());
        }
    }

    /**
     * Placed on a disabled bar's touch area: on ACTION_DOWN it shows curve_no_exist when there is
     * at most one face, and face_uncorrect_tips otherwise. It returns false, so the touch is never
     * consumed.
     */
    private class FaceTouchBlocker implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.performClick();
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                if (callback.getFaceCount() <= 1 &&
                        (callback.getFaceData() == null || callback.getFaceData().getFaceCounts() <= 1)) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_body__curve_no_exist));
                } else {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), getString(R.string.meitu_body__face_uncorrect_tips));
                }
            }
            return false;
        }
    }
}
