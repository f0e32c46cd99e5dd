/*
 * Runs the editor's rotate-and-flip screen. Buttons turn the picture a quarter turn or mirror it,
 * and the seek bar and finger gestures on RotateView add fine rotation. The source bitmap comes
 * from BitmapCache or from the activity's ImageProcessProcedure, which is held weakly. Quarter
 * turns are tracked in angle and its neighbours, and fine turns in progressOffset; both drive
 * RotateView. On commit, commitRotation queues the shared CenterCutProcessor on the procedure,
 * which later applies rotateCenterCut with the view's matrix and angle. onAttach, which the
 * lifecycle runs before onCreateView, supplies the procedure that bitmap loading needs.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.processor.ImageEditProcessor;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularembellish.IMGEditActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.view.RotateView;

import java.lang.ref.WeakReference;

import toast.ToastUtil;
import display.DensityUtils;
import app.viewutil.ViewUtils;
import logging.Logger2;

/**
 * Serves as click listener for the four action buttons and reset, and as RotateView's callback for
 * finger rotation.
 */
public class RotateFragment extends Fragment implements View.OnClickListener, RotateView.RotateCallback {

    /**
     * Per instance, so the host message is sent once per fragment, not on each view recreation.
     */
    private boolean initSent = false;

    private RotateView rotateView;
    private SeekBar intensitySeekBar;

    /**
     * Taken from BitmapCache when that image is valid, otherwise from the procedure's processed
     * image.
     */
    private Bitmap bitmap;
    private PopupWindow tipPopup;
    private TextView tipText;
    /**
     * Weak, so the fragment does not hold the activity's procedure; each reader re-fetches it and
     * falls back to a toast or a no-op when it is null or cleared.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;
    private Button resetButton;

    /**
     * Quarter-turn bookkeeping: after every rotateLeft, rotateRight and resetRotation, angleBase
     * equals angle, angleLow is angle - 90 and angleHigh is angle + 90. One left turn from the
     * start gives angle -90, low -180, base -90, high 0.
     */
    private float angle = 0F;
    private float angleLow = -90F;
    private float angleBase = 0F;
    private float angleHigh = 90F;
    private boolean animating = false;

    /**
     * Progress runs 0..40 with 20 as neutral, so scores run -20..20; progressOffset keeps the last
     * score applied so each move rotates only by the difference.
     */
    private final int maxProgress = 40;
    /**
     * 进度偏移量
     */
    public int progressOffset =  0;
    /**
     * 手指旋转
     */
    private boolean fingerRotated = false;
    /**
     * 滑动条旋转
     */
    private boolean seekBarRotated = false;

    private final int stepOne = 1;
    private final int stepTwo = 2;

    /**
     * Read by applyRotation to pick the sign handed to rotate.
     */
    private int mirrorMode = 1;

    /**
     * A user move from progress 20 to 25 gives score 5 and dst 5, so the view turns by 5 in mirror
     * mode 1; a later move to 23 gives score 3 and dst -2.
     */
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (fromUser) {
                seekBarRotated = true;
                int score = progress - 20;
                Logger2.debug("IMGEditRotateFragment", "onProgressChanged: " + score);
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, score, false);
                int dst = score - progressOffset;
                applyRotation(-dst);
                progressOffset = score;
            } else {
                // Programmatic changes only resync the offset without rotating, so
                // resetIntensityBar (progress 20) sets it to 0.
                progressOffset = progress - 20;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching the bar counts as an edit, so reset becomes available.
            if (resetButton != null) {
                resetButton.setEnabled(true);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The value tip shown while dragging is hidden on release.
            if (tipPopup != null) {
                tipPopup.dismiss();
            }
        }
    };

    /**
     * Needs rotateView already found, so onCreateView calls it after the view lookups.
     */
    private void loadOriginalBitmap() {
        ImageProcessProcedure procedure = null;
        if (procedureRef != null) {
            procedure = procedureRef.get();
        }
        if (procedure != null) {
            // The cached image wins over the procedure's processed image whenever it is valid.
            if (app.bitmap.BitmapUtil.isValid(BitmapCache.getImage())) {
                bitmap = BitmapCache.getImage();
            } else {
                bitmap = procedure.getProcessedImage().getImage();
            }
            // With no image at all the screen cannot work, so the activity is closed after a
            // toast.
            if (bitmap == null) {
                ToastUtil.showResToast(R.string.load_pic_failed_restart_app);
                getActivity().finish();
                return;
            }
            rotateView.setOriginalBitmap(bitmap);
        } else {
            // Without a procedure the view is left with no original bitmap.
            ToastUtil.showResToast(R.string.meitu_edit__img_init_cut_failed);
        }
    }

    /**
     * One instance is reused; each setParams call overwrites the previous matrix and angle.
     */
    private CenterCutProcessor cutProcessor = new CenterCutProcessor();

    /**
     * Pipeline step that crops the processed image to the rotated centre region once parameters
     * are set.
     */
    class CenterCutProcessor implements PipelineCallback {
        float[] matrix = null;
        float cutAngle = -1f;

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            ImageProcessProcedure procedure = null;
            if (procedureRef != null) {
                procedure = procedureRef.get();
            }
            // cutAngle -1 means parameters were never set; the step is also skipped when the
            // procedure is gone or the pipeline's current bitmap is not valid.
            if (procedure == null || pipeline == null || matrix == null
                    || cutAngle == -1f || !BitmapUtil.isBitmapValid(pipeline.current())) {
                return;
            }
            ImageEditProcessor.rotateCenterCut(procedure.getProcessedImage(), matrix, cutAngle);
        }

        CenterCutProcessor setParams(float[] matrix, float cutAngle) {
            this.matrix = matrix;
            this.cutAngle = cutAngle;
            return this;
        }
    }

    /**
     * 左右翻转
     */
    private void flipHorizontal() {
        if (animating) {
            return;
        }
        animating = true;
        // When the image is sideways (Java's % keeps the sign, so -90 and -270 are listed too),
        // the screen's horizontal is the image's vertical, so the scale axes swap.
        if (((angle % 360) == -90) || ((angle % 360) == -270) || ((angle % 360) == 90) || ((angle % 360) == 270)) {
            rotateView.scale(1, -1);
        } else {
            rotateView.scale(-1, 1);
        }
        // Passes mode 1 here and mode 2 in flipVertical.
        rotateView.setMirror(1);
        animating = false;
    }

    /**
     * 上下翻转
     */
    private void flipVertical() {
        if (animating) {
            return;
        }
        animating = true;
        if (((angle % 360) == -90) || ((angle % 360) == -270) || ((angle % 360) == 90) || ((angle % 360) == 270)) {
            rotateView.scale(-1, 1);
        } else {
            rotateView.scale(1, -1);
        }
        rotateView.setMirror(2);
        animating = false;
    }

    /**
     * 重置旋转
     */
    private void resetRotation() {
        resetButton.setEnabled(false);
        // True for odd multiples of 90; angle -270 gives -3 % 2 = -1, so delta is -90 and the view
        // animates from -90 to 0.
        if (Math.abs((angle / 90f) % 2) == 1) {
            int delta = ((int) (angle / 90f % 2f)) * 90;
            rotateView.animateRotate(delta, 0, rotateView.getMidX(), rotateView.getMidY(), rotateView.getMultiple(), 1, true);

        } else if (Math.abs(angle % 360) == 180) {
            // Covers 180 and -180; multiples of 360 take neither branch and skip the animation.
            int delta = (int) (angle % 360);
            rotateView.animateRotate(delta, 0, rotateView.getMidX(), rotateView.getMidY(), 1, 1, true);
        }
        // After the animation is queued, the view state and all quarter-turn fields go back to
        // their starting values.
        rotateView.reset();
        mirrorMode = 1;

        angle = 0;
        angleLow = -90;
        angleBase = 0;
        angleHigh = 90;
    }

    private void resetIntensityBar() {
        if (intensitySeekBar != null) {
            // Fires the listener with fromUser false, which sets progressOffset to 0.
            intensitySeekBar.setProgress(maxProgress / 2);
        }
    }

    /**
     * 纠正旋转
     *
     * @param degrees 被旋转的角度
     */
    private void applyRotation(float degrees) {
        if (rotateView != null) {
            // mirrorMode starts at 1, the vertical flip button toggles it between 1 and 2, and reset returns it to 1.
            // In mode 1 the sign flips back, so rotate receives dst itself.
            if (mirrorMode == 1) {
                degrees = -degrees;
            }
            rotateView.rotate(degrees);
        }
    }

    /**
     * 左旋转
     */
    private void rotateLeft() {
        if (animating) {
            return;
        }
        animating = true;
        // Sideways start passes getMultiple() as the fifth argument, upright start as the sixth,
        // matching the swap in the reset animation.
        if (((angle % 360) == -90) || ((angle % 360) == -270) || ((angle % 360) == 90) || ((angle % 360) == 270)) {
            rotateView.animateRotate(angle, angleLow, rotateView.getMidX(), rotateView.getMidY(), 1, rotateView.getMultiple(), true);
        } else {
            rotateView.animateRotate(angle, angleLow, rotateView.getMidX(), rotateView.getMidY(), rotateView.getMultiple(), 1, true);
        }
        // Reports the turn as a relative step of -90.
        rotateView.setRealAngle(-90);
        // From the start (0, -90, 0, 90) this yields angle -90, low -180, base -90, high 0,
        // keeping the neighbour invariant.
        angleBase = angle - 90;
        angleHigh = angleLow + 90;
        angle = angle - 90;
        angleLow = angleLow - 90;
        animating = false;
    }

    /**
     * 右旋转
     */
    private void rotateRight() {
        if (animating) {
            return;
        }
        animating = true;
        // Animates from angleBase to angleHigh; from the start that is 0 to 90.
        if (((angle % 360) == -90) || ((angle % 360) == -270) || ((angle % 360) == 90) || ((angle % 360) == 270)) {
            rotateView.animateRotate(angleBase, angleHigh, rotateView.getMidX(), rotateView.getMidY(), 1, rotateView.getMultiple(), true);
        } else {
            rotateView.animateRotate(angleBase, angleHigh, rotateView.getMidX(), rotateView.getMidY(), rotateView.getMultiple(), 1, true);
        }

        rotateView.setRealAngle(90);
        // From the start this yields angle 90, low 0, base 90, high 180.
        angle = angleBase + 90;
        angleLow = angleHigh - 90;
        angleBase = angleBase + 90;
        angleHigh = angleHigh + 90;
        animating = false;
    }

    /**
     * 裁剪
     *
     * @return 是否裁剪了
     */
    public boolean appendCutProcess() {
        ImageProcessProcedure procedure = null;
        if (procedureRef != null) {
            procedure = procedureRef.get();
        }
        if (procedure != null) {
            // Takes the view's second value array and the first element of its third as matrix and
            // angle for the crop step.
            if (procedure.appendProcess(cutProcessor.setParams(
                    rotateView.getValue2(), rotateView.getValue3()[0]))) {
                // ensureProcess runs only when the procedure accepted the step.
                procedure.ensureProcess();
            }
        } else {
            return false;
        }
        // Returns true whenever the procedure is reachable, whether or not appendProcess accepted
        // the step.
        return true;
    }

    /**
     * 旋转裁剪
     *
     * @return 是否旋转了裁剪
     */
    public boolean commitRotation() {
        // Runs before the change check and before appendCutProcess reads the view's values.
        rotateView.refreshMatrixValues();
        boolean isRotated = false;
        if (isRotateChanged()) {
            if (appendCutProcess()) {
                isRotated = true;
            }
        }
        // rotated only ever goes from false to true, so one successful commit keeps it set.
        if (!rotated) {
            rotated = isRotated;
        }
        return isRotated;
    }

    /**
     * 旋转裁剪是否改变
     */
    public boolean isRotateChanged() {
        if (rotateView != null) {
            // Without a view, which is cleared in onDestroyView, nothing counts as changed.
            return rotateView.hasEdits();
        }
        return false;
    }

    /**
     * 旋转裁剪是否是手动调整的
     *
     * @return 手动or rotated
     */
    public boolean isManualRotate() {
        // Reports both flags as yes/no events; both flags are set to true and never cleared in
        // this class.
        EventReporter.onEvent("mh_rotate", "调整", (seekBarRotated ? "是" : "否"));
        EventReporter.onEvent("mh_fingerrotate", "使用", (fingerRotated ? "是" : "否"));
        return seekBarRotated || fingerRotated;
    }

    @Override
    public void onRotate() {
        // Finger rotation is an edit, so reset is enabled.
        if (!resetButton.isEnabled()) {
            resetButton.setEnabled(true);
        }
        // Re-centres the bar, and its offset, after a gesture.
        resetIntensityBar();

        fingerRotated = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave procedureRef null, so loading shows the init-failed toast.
        if (context instanceof MTImageProcessActivity) {
            MTImageProcessActivity activity = (MTImageProcessActivity) context;
            procedureRef = new WeakReference<>(activity.getProcessProcedure());
        }
    }

    public boolean rotated = false;

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Clicks are ignored while the view animates.
        if (rotateView.isAnimating()) {
            return;
        }
        if (viewId == R.id.btn_reset) {
            // Module id -1 and 15 choose between two event names; other ids send no event.
            long modularId = ((IMGEditActivity) getActivity()).getModularId();
            if (modularId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击", "旋转重置");
            } else if (modularId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类", "旋转重置");
            }

            resetIntensityBar();
            resetRotation();
        } else if (viewId == R.id.rotateLeft) {
            resetButton.setEnabled(true);
            long modularId = ((IMGEditActivity) getActivity()).getModularId();
            if (modularId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击", "逆时针");
            } else if (modularId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类", "逆时针");
            }

            rotateLeft();
        } else if (viewId == R.id.rotateRight) {
            resetButton.setEnabled(true);
            long modularId = ((IMGEditActivity) getActivity()).getModularId();
            if (modularId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击", "顺时针");
            } else if (modularId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类", "顺时针");
            }

            rotateRight();
        } else if (viewId == R.id.rotateVertical) {
            resetButton.setEnabled(true);
            long modularId = ((IMGEditActivity) getActivity()).getModularId();
            if (modularId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击", "上下翻转");
            } else if (modularId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类", "上下翻转");
            }

            flipVertical();
            // The toggle runs after the flip, so the flip itself sees the previous mode.
            if (mirrorMode == 2) {
                mirrorMode = 1;
            } else {
                mirrorMode = 2;
            }
        } else if (viewId == R.id.rotateHorizontal) {
            resetButton.setEnabled(true);
            long modularId = ((IMGEditActivity) getActivity()).getModularId();
            if (modularId == -1) {
                EventReporter.onEvent("mh_editsubbuttonclick", "点击", "左右翻转");
            } else if (modularId == 15) {
                EventReporter.onEvent("camera_editsubclick", "分类", "左右翻转");
            }

            flipHorizontal();
            // Mirrors the offset: offset 5 sets progress 15, and the non-user callback turns the
            // offset into -5 without rotating.
            intensitySeekBar.setProgress(20 - progressOffset);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.meitu_edit__layout_fragment_img_rotate, container, false);

        // Reset starts disabled until an edit happens.
        resetButton = rootView.findViewById(R.id.btn_reset);
        resetButton.setOnClickListener(this);
        resetButton.setEnabled(false);
        Drawable drawable = getResources().getDrawable(R.drawable.meitu_edit__icon_reset);
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to 24dp
        // square first.
        drawable.setBounds(0, 0, DensityUtils.dp2px(24.0F), DensityUtils.dp2px(24.0F));
        resetButton.setCompoundDrawables(drawable, null, null, null);

        rootView.findViewById(R.id.rotateLeft).setOnClickListener(this);
        rootView.findViewById(R.id.rotateRight).setOnClickListener(this);
        rootView.findViewById(R.id.rotateHorizontal).setOnClickListener(this);
        rootView.findViewById(R.id.rotateVertical).setOnClickListener(this);
        // Created once per instance, so the popup survives view recreation.
        if (tipPopup == null) {
            View tipView = View.inflate(getActivity(), R.layout.seekbar_tip_content, null);
            tipText = (TextView) tipView.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipView, BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }
        intensitySeekBar = rootView.findViewById(R.id.seekbar_velnedor__rorate_intensity);
        // The maximum is set before the listener is attached.
        intensitySeekBar.setMax(maxProgress);
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        rotateView = rootView.findViewById(R.id.img_photo);
        // Registers this fragment for onRotate callbacks.
        rotateView.setHost(this);
        ViewUtils.disableHardwareLayer(rotateView);
        loadOriginalBitmap();

        // 仅在首次创建时通知宿主页面
        if (!initSent) {
            // Only IMGEditActivity hosts receive the message.
            FragmentActivity activity = getActivity();
            if (activity instanceof IMGEditActivity) {
                ((IMGEditActivity) activity).getUiHandler().sendEmptyMessage(19);
            }
            initSent = true;
        }
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The view's bitmap is released and the field nulled; applyRotation and isRotateChanged
        // check for null.
        rotateView.recycleBitmap();
        rotateView = null;
        super.onDestroyView();
    }
}
