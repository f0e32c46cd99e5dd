/*
 * Shows a panel for an imported photo with a smoothing slider, a skin tone slider and two toggle
 * icons, beauty_iv and quban_iv. Moving a slider writes the value straight into a CameraSettings
 * import value and shows a popup with the number. A toggle click runs the preview controller's
 * toggle on BackgroundExecutor behind a loading dialog, then reports the step to the host activity
 * on the UI thread. The host activity reference and the loading dialog are shared between UI code
 * and that worker code, so setLoading and onDetach both lock the fragment. Arguments read in
 * onCreate pick the theme and the starting slider values.
 */
package com.renvozo.app.meitucamera;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;

import app.picture.preview.PicturePreviewController;

import app.camera.settings.CameraSettings;

import app.async.BackgroundExecutor;

public class BeautySeekBarFragment2 extends BaseCameraFragment {

    /**
     * Host activity, cast in onAttach and set to null in onDetach; each callback that uses it
     * checks for null first, because background work can finish after the fragment detaches.
     */
    private BasePicturePostProcessActivity postActivity;
    private PicturePreviewController beautyController;
    private PhotoInfoBean photoInfo;
    /**
     * True unless the arguments ask for a dark background; picks the branch taken in applyTheme.
     */
    private boolean useLightTheme = true;

    private TextView smoothLabel;
    private ImageView smoothDefaultIndicator;
    private PopupWindow smoothPopup;
    private TextView smoothPopupText;

    private TextView skinToneLabel;
    private ImageView skinToneDefaultIndicator;
    private PopupWindow skinTonePopup;
    private TextView skinTonePopupText;
    /**
     * Created lazily by the first setLoading(true) and dropped in onDetach; both accesses hold the
     * fragment's lock.
     */
    private WaitingBarrier loadingDialog = null;

    /**
     * 注意！！！
     * 对应 BeautySeekBar 皮肤色调 取值为 mProgress - 50
     **/

    private View.OnClickListener clickListener = BeautySeekBarFragment2.this::onControlClick;

    /**
     * Needs the two label fields and the two indicator fields already bound, which is why
     * onCreateView calls it last. The light theme gives a white root, translucent dark text and a
     * pink indicator; the dark theme gives a translucent black root with white text and
     * indicators.
     */
    private void applyTheme(View root) {
        if (useLightTheme) {
            root.setBackgroundColor(Color.WHITE);
            int tipTextColor = Color.parseColor("#cc000000");
            int indicatorColor = Color.parseColor("#FD4965");

            //美肤项
            smoothLabel.setTextColor(tipTextColor);
            smoothDefaultIndicator.setBackgroundColor(indicatorColor);

            //肤色项
            skinToneLabel.setTextColor(tipTextColor);
            skinToneDefaultIndicator.setBackgroundColor(indicatorColor);
        } else {
            root.setBackgroundColor(Color.parseColor("#80000000"));
            int tipTextColor = Color.WHITE;
            int indicatorColor = Color.WHITE;

            //美肤项
            smoothLabel.setTextColor(tipTextColor);
            smoothDefaultIndicator.setBackgroundColor(indicatorColor);

            //肤色项
            skinToneLabel.setTextColor(tipTextColor);
            skinToneDefaultIndicator.setBackgroundColor(indicatorColor);
        }
    }

    /**
     * 美型、去斑开关的点击处理
     */
    private void onControlClick(View v) {
        int id = v.getId();

        // Clicks after detach are ignored, because the finishing step needs the activity.
        if (postActivity == null) {
            return;
        }

        if (id == R.id.beauty_iv) {// 美型
            // The setting is read before the toggle runs, so false here means the effect is off
            // and this click turns it on. Full alpha marks the on state, and the 0.2 alpha in the
            // else branch marks the off state.
            if (!CameraSettings.importBeautyShape.getBoolean()) { // 美型关 改为开
                v.setAlpha(1f);
                setLoading(true);
                // The toggle runs off the UI thread while the loading dialog is shown; when it
                // returns, onFinished is posted to the UI thread to report the step and dismiss
                // the dialog.
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        beautyController.toggleSharpen();
                        // onDetach may have cleared postActivity while the work ran; it has then
                        // already dismissed the dialog, so nothing more is posted.
                        if (postActivity != null) {
                            postActivity.runOnUiThread(() -> onFinished());
                        }
                    }

                    private void onFinished() {
                        if (postActivity != null) {
                            postActivity.onPostProcessStep(R.string.meitu_beauty_open_slim);
                        }
                        setLoading(false);
                    }
                });
            } else { //美型开 改为关
                // Same flow as the branch above; only the alpha and the reported string differ.
                v.setAlpha(0.2f);
                setLoading(true);
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        beautyController.toggleSharpen();
                        if (postActivity != null) {
                            postActivity.runOnUiThread(() -> onFinished());
                        }
                    }

                    private void onFinished() {
                        if (postActivity != null) {
                            postActivity.onPostProcessStep(R.string.meitu_beauty_close_slim);
                        }
                        setLoading(false);
                    }
                });
            }
        } else if (id == R.id.quban_iv) { //去斑
            // Same pattern as beauty_iv, but driven by the importRemoveAcne flag and toggleOption.
            if (!CameraSettings.importRemoveAcne.getBoolean()) { // 去斑关 改为开
                v.setAlpha(1f);
                setLoading(true);

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        beautyController.toggleOption();
                        if (postActivity != null) {
                            postActivity.runOnUiThread(() -> onFinished());
                        }
                    }

                    private void onFinished() {
                        if (postActivity != null) {
                            postActivity.onPostProcessStep(R.string.meitu_beauty_open_qunban);
                        }
                        setLoading(false);
                    }
                });
            } else { //去斑开 改为关
                v.setAlpha(0.2f);
                setLoading(true);

                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        beautyController.toggleOption();
                        if (postActivity != null) {
                            postActivity.runOnUiThread(() -> onFinished());
                        }
                    }

                    private void onFinished() {
                        if (postActivity != null) {
                            postActivity.onPostProcessStep(R.string.meitu_beauty_close_qunban);
                        }
                        setLoading(false);
                    }
                });
            }
        }
    }

    /**
     * Does nothing before onCreateView or after the view is destroyed, since getView is null then.
     */
    public void refreshTheme() {
        View root = getView();
        if (root != null) {
            applyTheme(root);
        }
    }

    /**
     * Synchronized with the block in onDetach, so a show or dismiss never runs while the dialog is
     * being cleared. A show reuses one dialog per attachment. A hide calls dismissWhenIdle but
     * keeps the instance, so the next show reuses it. Without an activity both calls do nothing.
     */
    public synchronized void setLoading(boolean isLoading) {
        BasePicturePostProcessActivity activity = this.postActivity;
        if (activity == null) {
            return;
        }

        if (isLoading) {
            if (loadingDialog == null) {
                loadingDialog = new WaitingBarrier(activity);
            }
            loadingDialog.show();
            loadingDialog.setTitle("");
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismissWhenIdle();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BasePicturePostProcessActivity, otherwise this cast throws.
        postActivity = (BasePicturePostProcessActivity) getHostActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the same lock as setLoading. The dialog is dismissed and both references are
        // cleared together, so a worker that finishes later sees a null activity and skips its UI
        // step.
        synchronized (this) {
            if (loadingDialog != null) {
                loadingDialog.dismissWhenIdle();
                loadingDialog = null;
            }
            postActivity = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing flag counts as false, which gives the light theme.
            useLightTheme = !bundle.getBoolean("arg_boolean_use_dark_background", false);
            photoInfo = bundle.getParcelable("key_photo_info_bean");
        }

        // Without photo info the four import settings are reset, and the sliders below start at 0
        // and 50.
        if (photoInfo == null) {
            CameraSettings.importRemoveAcne.reset();
            CameraSettings.importBeautyShape.reset();

            CameraSettings.importBeautySmooth.reset();
            CameraSettings.importSkinTune.reset();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_camera__post_beauty_seekbars, container, false);
        // A clickable root consumes touches, so they do not fall through to views behind the
        // panel.
        root.setClickable(true);

        ImageView beautyIv = root.findViewById(R.id.beauty_iv);
        beautyIv.setOnClickListener(clickListener);

        ImageView qubanIv = root.findViewById(R.id.quban_iv);
        qubanIv.setOnClickListener(clickListener);

        // 美肤项
        smoothLabel = root.findViewById(R.id.tv_smooth);
        SeekBar beautySeekBar = root.findViewById(R.id.seekbar_smooth);
        // Progress is set before the listener is attached, so the starting value is not written
        // back into settings.
        if (photoInfo != null) {
            beautySeekBar.setProgress(photoInfo.skinCareLevel);
        } else {
            beautySeekBar.setProgress(0);
        }

        smoothDefaultIndicator = root.findViewById(R.id.smooth_default_indicator);

        View smoothPopupView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        smoothPopup = new SecurePopupWindow(smoothPopupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        smoothPopupText = smoothPopupView.findViewById(R.id.pop_text);


        beautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes neither show the popup nor touch the setting; only
                // drags do.
                if (!fromUser) {
                    return;
                }

                BeautySeekBarUtils.showProgressPopupValue(smoothPopup, smoothPopupText, seekBar);
                smoothPopupText.setText(String.valueOf(progress));
                // The smoothing setting stores the raw progress.
                CameraSettings.importBeautySmooth.setValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BeautySeekBarUtils.showProgressPopupValue(smoothPopup, smoothPopupText, seekBar);
                smoothPopupText.setText(String.valueOf(seekBar.getProgress()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dismisses the popup and reports one analytics event per drag, labelled as an
                // album import of the beauty slider.
                smoothPopup.dismiss();
                HashMap<String, String> map = new HashMap<>();
                map.put("来源", "相册导入");
                map.put("滑竿调整", "美颜");
                EventReporter.onEvent("camera_beautybar", map);
            }
        });

        // 肤色

        View skinTonePopupView = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        skinTonePopup = new SecurePopupWindow(skinTonePopupView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        skinTonePopupText = skinTonePopupView.findViewById(R.id.pop_text);

        skinToneLabel = root.findViewById(R.id.tv_skin);
        SeekBar skinToneSeekBar = root.findViewById(R.id.seekbar_skin_tune);
        if (photoInfo != null) {
            // Skin tone is stored centred on zero and shown shifted by 50. A saved level of -20
            // starts the bar at 30, and no photo starts it at 50.
            skinToneSeekBar.setProgress(photoInfo.skinColorLevel + 50);
        } else {
            skinToneSeekBar.setProgress(50);
        }

        skinToneDefaultIndicator = root.findViewById(R.id.skin_tune_default_indicator);
        // Hidden at start whatever the initial progress is; only a drag can show it.
        skinToneDefaultIndicator.setVisibility(View.INVISIBLE);
        skinToneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                BeautySeekBarUtils.showProgressPopupValue(skinTonePopup, skinTonePopupText, seekBar);
                // The popup and the setting both use the centred value, so progress 30 shows and
                // stores -20.
                skinTonePopupText.setText(String.valueOf(progress - 50));
                CameraSettings.importSkinTune.setValue(progress - 50);

                // Visible once the value leaves -6..6. Progress 60 gives 10 and shows it; progress
                // 53 gives 3 and hides it.
                skinToneDefaultIndicator.setVisibility((progress < 44 ||
                        progress > 56) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BeautySeekBarUtils.showProgressPopupValue(skinTonePopup, skinTonePopupText, seekBar);
                skinTonePopupText.setText(String.valueOf(seekBar.getProgress() - 50));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same event as the smoothing slider, labelled for skin tone.
                skinTonePopup.dismiss();
                HashMap<String, String> map = new HashMap<>();
                map.put("来源", "相册导入");
                map.put("滑竿调整", "肤色");
                EventReporter.onEvent("camera_beautybar", map);
            }
        });

        applyTheme(root);
        return root;
    }
}
