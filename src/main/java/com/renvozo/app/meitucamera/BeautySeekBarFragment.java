/*
 * Shows two beauty sliders, smoothing and skin tone, bound to CameraSettings.beautySmooth and
 * CameraSettings.skinTune in both directions. User drags write into the options and show a value
 * popup. Option changes arrive through onOptionChanged and move the sliders without writing back,
 * because programmatic progress changes are dropped by the fromUser check. Skin tone is stored
 * with an offset of 50 from slider progress, and each slider's default indicator hides when
 * progress is within 46 to 54. Colors depend on arguments passed by the caller and on the camera
 * ratio setting.
 */
package com.renvozo.app.meitucamera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera.settings.CameraSettings;
import app.camera.ui.BottomMenuController;
import app.material.observer.PrefOption;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MTSeekBar;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;

public class BeautySeekBarFragment extends BaseFragment implements PrefOption.OptionListener {

    /**
     * Set in onCreateView; onOptionChanged skips its update while the slider is still null.
     */
    private MTSeekBar skinSeekBar, smoothSeekBar;
    private ImageView skinIndicator, smoothIndicator;
    private TextView skinValueText, smoothValueText, skinLabel, smoothLabel;
    /**
     * Value popups, shown while dragging and dismissed when the touch ends.
     */
    private PopupWindow smoothPopup, skinPopup;

    public BeautySeekBarFragment() {

    }

    /**
     * Applies one of two color schemes, then forces a transparent background when refresh is true
     * or the trans_bg argument is set.
     */
    private void updateColors(View view, boolean refresh) {
        // arguments 为 null 时使用默认值
        boolean useColoredSeekBar = refresh;
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getBoolean("trans_bg", false)) {
                useColoredSeekBar = true;
            }
        }
        boolean fromPreviewPage = false;
        boolean previewPageHorizontalPicture = false;
        boolean previewPageRatio43 = false;
        if(arguments!=null){
            fromPreviewPage =arguments.getBoolean("key_from_preview_page",false);
            previewPageHorizontalPicture =  arguments.getBoolean("key_is_horizontal_picture",false);
            previewPageRatio43 =  arguments.getBoolean("key_should_be_treated_as_ratio_43",false);
        }
        // The preview-page scheme needs key_from_preview_page plus at least one of these: a ratio
        // setting not exactly equal to 1.7777778F, key_is_horizontal_picture, or
        // key_should_be_treated_as_ratio_43. Without arguments all three flags are false and the
        // other scheme applies.
        if ((fromPreviewPage &&
                (CameraSettings.ratioConfig.getFloat() != 1.7777778F || previewPageHorizontalPicture || previewPageRatio43))) {
            view.setBackgroundColor(Color.TRANSPARENT);
            int color = Color.parseColor("#cc000000");
            int colorForSeekbar = Color.parseColor("#FD4965");

            smoothIndicator.setBackgroundColor(colorForSeekbar);
            smoothLabel.setTextColor(color);
            skinIndicator.setBackgroundColor(colorForSeekbar);
            skinLabel.setTextColor(color);



        } else {
            view.setBackgroundColor(Color.parseColor("#80000000"));
            smoothIndicator.setBackgroundColor(Color.WHITE);
            smoothLabel.setTextColor(Color.WHITE);
            skinIndicator.setBackgroundColor(Color.WHITE);
            skinLabel.setTextColor(Color.WHITE);

        }

        // Checked last so it overrides the background chosen by either branch.
        if (useColoredSeekBar) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Does nothing before the view exists; otherwise the background always ends transparent
     * because refresh is true.
     */
    public void refreshColors() {
        View view = getView();
        if (view != null) {
            updateColors(view, true);
        }
    }

    @Override
    public void onOptionChanged(final PrefOption option) {
        if (option == CameraSettings.beautySmooth) {
            if (smoothSeekBar != null) {
                smoothSeekBar.setProgress(option.getInt());
                // Reads the progress back instead of reusing the option value, so the indicator
                // follows the slider's clamped progress.
                int smoothProgress = smoothSeekBar.getProgress();
                smoothIndicator.setVisibility(smoothProgress >= 46 && smoothProgress <= 54 ? View.INVISIBLE : View.VISIBLE);
            }
        } else if (option == CameraSettings.skinTune) {
            if (skinSeekBar != null) {
                // Stored skin tone is offset by 50: a stored -10 shows as progress 40 and keeps
                // the indicator visible, while a stored 2 shows as 52 and hides it.
                skinSeekBar.setProgress(option.getInt() + 50);
                int skinProgress = skinSeekBar.getProgress();
                skinIndicator.setVisibility(skinProgress >= 46 && skinProgress <= 54 ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.meitu_camera__beauty_seekbars, container, false);
        // A clickable root consumes touches on the panel background so they do not reach the views
        // beneath.
        view.setClickable(true);

        smoothLabel = view.findViewById(R.id.tv_smooth);
        smoothSeekBar = view.findViewById(R.id.seekbar_smooth);
        int smoothValue = CameraSettings.beautySmooth.getInt();
        smoothSeekBar.setProgress(smoothValue);
        smoothIndicator = view.findViewById(R.id.smooth_default_indicator);
        // The indicator is hidden when the starting value lies in 46..54, the same window used on
        // every later update.
        smoothIndicator.setVisibility(smoothValue >= 46 && smoothValue <= 54 ? View.INVISIBLE : View.VISIBLE);
        View smoothPopupContentView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        smoothPopup = new SecurePopupWindow(smoothPopupContentView, BeautySeekBarUtils.thumbWidth,
                BeautySeekBarUtils.popupOffsetY);
        smoothValueText = smoothPopupContentView.findViewById(R.id.pop_text);
        smoothSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from onOptionChanged arrive with fromUser false and stop here,
                // so they never write back into the option.
                if (!fromUser) {
                    return;
                }
                BeautySeekBarUtils.showProgressPopupValue(smoothPopup, smoothValueText, seekBar);
                smoothValueText.setText(String.valueOf(progress));
                // Progress goes into the option unshifted, and the popup shows the same number.
                CameraSettings.beautySmooth.setWithoutSave(progress);
                smoothIndicator.setVisibility(progress >= 46 && progress <= 54 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Shows the popup with the current value at touch start, before any movement.
                BeautySeekBarUtils.showProgressPopupValue(smoothPopup, smoothValueText, seekBar);
                final int progress = seekBar.getProgress();
                smoothValueText.setText(String.valueOf(progress));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                smoothPopup.dismiss();
                // No event is sent when the host is finishing, destroyed or gone, or has no bottom
                // menu; camera mode 0 reports 视频 and any other mode reports 直拍.
                ActivityCamera cameraActivity = (ActivityCamera) getActivitySafe();
                if (cameraActivity != null) {
                    BottomMenuController bottomMenu = cameraActivity.getBottomMenu();
                    if (bottomMenu != null) {
                        HashMap<String, String> eventMap = new HashMap<>();
                        int changeMode = bottomMenu.getCameraMode();
                        String fromStr = changeMode == 0 ? "视频" : "直拍";
                        eventMap.put("来源", fromStr);
                        eventMap.put("滑竿调整", "美颜");
                        EventReporter.onEvent("camera_beautybar", eventMap);
                    }
                }
            }
        });

        skinLabel = view.findViewById(R.id.tv_skin);
        skinSeekBar = view.findViewById(R.id.seekbar_skin_tune);
        // Initial progress applies the same 50 offset as onOptionChanged.
        int skinValue = CameraSettings.skinTune.getInt() + 50;
        skinSeekBar.setProgress(skinValue);
        skinIndicator = view.findViewById(R.id.skin_tune_default_indicator);
        skinIndicator.setVisibility(skinValue >= 46 && skinValue <= 54 ? View.INVISIBLE : View.VISIBLE);
        View skinPopupContentView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        skinPopup = new SecurePopupWindow(skinPopupContentView, BeautySeekBarUtils.thumbWidth,
                BeautySeekBarUtils.popupOffsetY);
        skinValueText = skinPopupContentView.findViewById(R.id.pop_text);
        skinSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                BeautySeekBarUtils.showProgressPopupValue(skinPopup, skinValueText, seekBar);
                skinValueText.setText(String.valueOf(progress - 50));
                // Subtracting 50 undoes the display offset, so progress 70 stores 20 and the popup
                // shows 20.
                CameraSettings.skinTune.setWithoutSave(progress - 50);
                skinIndicator.setVisibility(progress >= 46 && progress <= 54 ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BeautySeekBarUtils.showProgressPopupValue(skinPopup, skinValueText, seekBar);
                final int progress = seekBar.getProgress();
                skinValueText.setText(String.valueOf(progress - 50));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                skinPopup.dismiss();
                ActivityCamera cameraActivity = (ActivityCamera) getActivitySafe();
                if (cameraActivity != null) {
                    BottomMenuController bottomMenu = cameraActivity.getBottomMenu();
                    if (bottomMenu != null) {
                        HashMap<String, String> eventMap = new HashMap<>();
                        int changeMode = bottomMenu.getCameraMode();
                        String fromStr = changeMode == 0 ? "视频" : "直拍";
                        eventMap.put("来源", fromStr);
                        eventMap.put("滑竿调整", "肤色");
                        EventReporter.onEvent("camera_beautybar", eventMap);
                    }
                }
            }
        });
        // Runs after the labels and indicators are looked up, since updateColors writes to all
        // four of them; false leaves transparency to the trans_bg argument and the preview-page
        // scheme.
        updateColors(view, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subscribes once the sliders exist so onOptionChanged can move them;
        // BaseFragment.onDestroy removes both subscriptions.
        registerObserver(CameraSettings.beautySmooth)
                .registerObserver(CameraSettings.skinTune);
    }
}
