/*
 * Lets the user pick one of three deformation types (horizontal, vertical, center) with radio
 * buttons and set its strength with a seek bar, drawing the result live on a GL surface view.
 * onAttach takes the host's image process procedure weakly. onActivityCreated then loads that
 * procedure's image into the views that onCreateView built. Per-type slider positions live in
 * progressValues. When a drag starts on a type other than the last committed one,
 * prepareDrawTexture is called on the effect before the earlier type's value is reset. Reset
 * restores the bitmap and hands it back to the procedure on a background thread, and a contrast
 * button or a long press shows the original texture.
 */
package app.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.async.BackgroundExecutor;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.core.openglEffect.MTDeformationEffect;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularembellish.IMGEditActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.view.CorrectView;
import com.renvozo.view.MTCorrectGLSurfaceView;

import java.lang.ref.WeakReference;

import logging.Logger2;

import toast.ToastUtil;

import display.DensityUtils;

public class ImageCorrectFragment extends Fragment {
    /**
     * Deformation type the slider currently drives; set by the radio listener and read by
     * applyIntensity and the drag handlers.
     */
    private MTDeformationEffect.Type type;
    private MTCorrectGLSurfaceView glSurfaceView;
    private SeekBar intensitySeekBar;
    private PopupWindow tipPopup;
    private TextView tipText;
    private View contrastButton;
    private Button resetButton;
    private CorrectView correctView;

    /**
     * Image taken from the procedure; its size sizes the correction overlay at drag start, and
     * reset pushes it back into the GL view and the procedure.
     */
    private Bitmap bitmap;
    /**
     * Held weakly so the fragment does not keep the host's procedure alive; a cleared or never-set
     * reference makes loading show a failure toast and makes applyProcedure do nothing.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;
    /**
     * Type whose slider value was last committed; compared with type at the next drag start to
     * decide whether the earlier effect must be fixed first.
     */
    private MTDeformationEffect.Type lastType;
    /**
     * Stored slider position per type, indexed by Type.ordinal(); reset and load write the
     * straight default to slots 0 and 1 and the center default to slot 2, and until load runs
     * every entry is zero.
     */
    private int[] progressValues = new int[3];
    /**
     * Set only when restoring from saved state; makes the next load take the procedure's original
     * image instead of the processed one.
     */
    private boolean useOriginalImage = false;
    /**
     * Horizontal and vertical sliders run 0..200 with 100 as neutral, so their tip shows progress
     * minus 100, from -100 to +100.
     */
    public int defaultProgress = 100;//横向 和 纵向
    public float defaultMax = 200;
    public int centerDefaultProgress = 30;//中心
    /**
     * Center slider runs 0..60, twice its neutral 30, so its tip ranges from -30 to +30.
     */
    public float centerMax = centerDefaultProgress * 2;
    /**
     * Neutral position and maximum of the active type; the tip shows progress relative to
     * currentProgress, and applyIntensity divides by currentMax.
     */
    public int currentProgress = defaultProgress;
    public float currentMax = defaultMax;
    private ImageView previewImage;
    /**
     * Set when a drag ends and cleared on drag start, reset and load; isEffectApplied exposes it
     * to the host.
     */
    private boolean effectApplied = false;
    /**
     * Cleared during a drag so the contrast button cannot show the original mid-adjustment.
     */
    private boolean contrastEnabled = true;
    /**
     * Records that the original texture is showing, so releasing a long press knows to switch
     * back.
     */
    private boolean contrastPressed = false;
    /**
     * Each branch logs an event chosen by the host's modular id (only -1 and 15 report), then
     * switches the slider to that type's range. The max is set before the stored progress because
     * SeekBar clamps progress to its max: going from center (max 60) to horizontal with a stored
     * 100 would otherwise clamp to 60. Programmatic setProgress reports fromUser false, so no
     * effect is drawn here.
     */
    private final RadioGroup.OnCheckedChangeListener radioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.rbtn_edit_transverse) {
                //横向
                final long modularId = ((IMGEditActivity) getActivity()).getModularId();
                if (modularId == -1L) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "横向");
                } else if (modularId == 15L) {
                    EventReporter.onEvent("camera_editsubclick", "分类", "横向");
                }

                currentProgress = defaultProgress;
                currentMax = defaultMax;
                intensitySeekBar.setMax((int) currentMax);
                type = MTDeformationEffect.Type.MT_HORIZONTAL;
                intensitySeekBar.setProgress(progressValues[type.ordinal()]);

            } else if (checkedId == R.id.rbtn_edit_upright) {
                //纵向
                final long modularId = ((IMGEditActivity) getActivity()).getModularId();
                if (modularId == -1L) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "纵向");
                } else if (modularId == 15L) {
                    EventReporter.onEvent("camera_editsubclick", "分类", "纵向");
                }

                currentProgress = defaultProgress;
                currentMax = defaultMax;
                intensitySeekBar.setMax((int) currentMax);
                type = MTDeformationEffect.Type.MT_VERTICAL;
                intensitySeekBar.setProgress(progressValues[type.ordinal()]);

            } else if (checkedId == R.id.rbtn_edit_centrality) {
                //中心
                final long modularId = ((IMGEditActivity) getActivity()).getModularId();
                if (modularId == -1L) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "中心");
                } else if (modularId == 15L) {
                    EventReporter.onEvent("camera_editsubclick", "分类", "中心");
                }

                currentProgress = centerDefaultProgress;
                currentMax = centerMax;
                intensitySeekBar.setMax((int) currentMax);
                type = MTDeformationEffect.Type.MT_CENTER;
                intensitySeekBar.setProgress(progressValues[type.ordinal()]);
            }
        }
    };
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Ignores changes once the host is gone or finishing, so nothing draws into a closing
            // activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // Only user drags redraw; thumb moves made by the radio listener and reset are
            // skipped.
            if (fromUser) {
                Logger2.debug("IMGEditActivity", "onProgressChanged: " + (progress - currentProgress));
                // Shows the offset from neutral, e.g. progress 150 on the horizontal slider
                // displays 50.
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, progress - currentProgress, false);
                applyIntensity(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // 切换了变形类型时，先固化上一类型的效果并复位其进度
            if (lastType != type) {
                // The earlier type is handled only when it was moved off its neutral value; its
                // stored value then returns to neutral. lastType advances here only when a branch
                // matches, otherwise in onStopTrackingTouch.
                if (lastType == MTDeformationEffect.Type.MT_CENTER && progressValues[lastType.ordinal()] != centerDefaultProgress) {
                    ((MTDeformationEffect) glSurfaceView.mProcessor).prepareDrawTexture();
                    progressValues[lastType.ordinal()] = centerDefaultProgress;
                    lastType = type;
                } else if (lastType == MTDeformationEffect.Type.MT_HORIZONTAL && progressValues[lastType.ordinal()] != defaultProgress) {
                    ((MTDeformationEffect) glSurfaceView.mProcessor).prepareDrawTexture();
                    progressValues[lastType.ordinal()] = defaultProgress;
                    lastType = type;
                } else if (lastType == MTDeformationEffect.Type.MT_VERTICAL && progressValues[lastType.ordinal()] != defaultProgress) {
                    ((MTDeformationEffect) glSurfaceView.mProcessor).prepareDrawTexture();
                    progressValues[lastType.ordinal()] = defaultProgress;
                    lastType = type;
                }
            }
            // A drag counts as an edit: reset and contrast become enabled, but reset is
            // unclickable and contrast is ignored until the drag ends.
            resetButton.setEnabled(true);
            contrastButton.setEnabled(true);
            resetButton.setClickable(false);
            contrastEnabled = false;
            effectApplied = false;
            previewImage.setVisibility(View.INVISIBLE);
            // Uses the loaded bitmap plus the surface's current size and image matrix, so
            // loadProcessedImage must have set bitmap first.
            correctView.setCropSize(bitmap.getWidth(), bitmap.getHeight(), glSurfaceView.getWidth(), glSurfaceView.getHeight(), glSurfaceView.getImageMatrix());
            correctView.setVisible(true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Commits the drag: stores the final value for the type and makes it the last
            // committed type for the next drag start.
            effectApplied = true;
            contrastEnabled = true;
            resetButton.setClickable(true);
            correctView.setVisible(false);
            lastType = type;
            progressValues[type.ordinal()] = seekBar.getProgress();
            tipPopup.dismiss();
        }
    };

    /**
     * Touch handler for the GL surface: the detector's long press shows the original texture, and
     * release or cancel switches back. Returns false, so the event is not reported as consumed.
     */
    private boolean onContrastLongTouch(GestureDetector detector, View v, MotionEvent event) {
        v.performClick();
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (contrastPressed) {
                if (contrastButton != null) {
                    contrastButton.setPressed(false);
                }
                glSurfaceView.showOrgTexture(false);
            }
        }
        return false;
    }

    /**
     * Press-and-hold comparison: down shows the original and up or cancel restores the processed
     * view, both only while contrastEnabled. Returns true so the button keeps the whole gesture.
     */
    private boolean onContrastButtonTouch(View v, MotionEvent event) {
        v.performClick();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (contrastEnabled) {
                    v.setPressed(true);
                    glSurfaceView.showOrgTexture(true);
                    contrastPressed = true;
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (contrastEnabled) {
                    v.setPressed(false);
                    glSurfaceView.showOrgTexture(false);
                    contrastPressed = false;
                }
            }
            break;
        }
        return true;
    }

    //将当前图片交给处理流程
    private void applyProcedure() {
        ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;
        if (procedure != null) {
            NativeBitmap bmp = NativeBitmap.createBitmap();
            bmp.setImage(bitmap);
            procedure.accept(bmp);
            procedure.ensureProcess();
        }
    }

    /**
     * Returns the slider to the active type's neutral value and reloads the kept bitmap into the
     * GL view. It restores every stored position and resubmits the bitmap to the procedure in the
     * background. Reset and contrast stay disabled until the next drag.
     */
    private void onResetClick(View v) {
        final long modularId = ((IMGEditActivity) getActivity()).getModularId();
        if (modularId == -1L) {
            EventReporter.onEvent("mh_editsubbuttonclick", "点击", "矫正重置");
        } else if (modularId == 15L) {
            EventReporter.onEvent("camera_editsubclick", "分类", "矫正重置");
        }

        // Programmatic, so no effect is drawn; the GL view is reset by setBitmap below.
        intensitySeekBar.setProgress(currentProgress);
        glSurfaceView.setBitmap(bitmap, null);
        progressValues[0] = progressValues[1] = defaultProgress;
        progressValues[2] = centerDefaultProgress;
        BackgroundExecutor.execute(this::applyProcedure);

        v.setEnabled(false);
        effectApplied = false;
        contrastButton.setEnabled(false);
    }

    /**
     * Loads the procedure's image into the views and resets slider state, or shows a toast when
     * the procedure is gone.
     */
    private void loadProcessedImage() {
        ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;

        if (procedure != null) {//加载图片
            NativeBitmap map;

            // On restore, accept also makes the original the procedure's current image; the flag
            // is cleared so later loads take the processed image.
            if (useOriginalImage) {
                map = procedure.getOriginalImage();
                procedure.accept(map);
                useOriginalImage = false;
            } else {
                map = procedure.getProcessedImage();
            }

            // Kept for overlay sizing, reset and applyProcedure.
            bitmap = map.getImage();
            glSurfaceView.showPreviewBitmap(getActivity(), previewImage, bitmap);
            glSurfaceView.setImageProcessProcedureRef(procedureRef);
            progressValues[0] = progressValues[1] = defaultProgress;
            progressValues[2] = centerDefaultProgress;
            resetButton.setEnabled(false);
            effectApplied = false;
        } else {
            ToastUtil.showResToast(R.string.meitu_edit__img_init_correct_failed);
        }
    }

    /**
     * The parameter shadows the field, so scale is the slider position over the active max:
     * horizontal 100/200 gives 0.5, center 30/60 gives 0.5.
     */
    private void applyIntensity(int currentProgress) {
        MTDeformationEffect effect = ((MTDeformationEffect) glSurfaceView.mProcessor);
        float scale = currentProgress / currentMax;
        if (type == MTDeformationEffect.Type.MT_CENTER) {
            // Above the center neutral the divisor becomes 66.6, so 31 gives about 0.465 and 60
            // gives about 0.90.
            if (currentProgress > centerDefaultProgress) {
                scale = currentProgress / 66.6F;
            }
        }

        effect.applyEffetTexture(type, scale);
    }

    /**
     * Delegates to the GL view, so it needs onCreateView to have run.
     */
    public void setCorrectListener(MTCorrectGLSurfaceView.BitmapCallback bitmapCallback) {
        glSurfaceView.processBitmap(bitmapCallback);
    }

    public boolean isEffectApplied() {
        return effectApplied;
    }

    /**
     * A null bitmap keeps the previous image but still makes the preview visible; nothing happens
     * before the view exists.
     */
    public void setPreviewBitmap(Bitmap bm) {
        if (previewImage == null) {
            return;
        }

        if (bm != null) {
            previewImage.setImageBitmap(bm);
        }

        previewImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        useOriginalImage = false;
        if (savedInstanceState != null) useOriginalImage = savedInstanceState.getBoolean("isErrorExit");
        loadProcessedImage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MTImageProcessActivity) {
            procedureRef = new WeakReference<>(((MTImageProcessActivity) context).getProcessProcedure());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_edit__layout_fragment_img_correct, container, false);//初始化布局

        View surfaceView = root.findViewById(R.id.img_photo);
        final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (contrastButton != null) {
                    contrastButton.setPressed(true);
                }
                glSurfaceView.showOrgTexture(true);
                contrastPressed = true;
            }
        });

        surfaceView.setOnTouchListener((v, event) -> onContrastLongTouch(detector, v, event));

        glSurfaceView = (MTCorrectGLSurfaceView) surfaceView;
        // Background colour given as red, green, blue and alpha components.
        glSurfaceView.setBackgroundColor(44, 46, 48, 255);
        glSurfaceView.setZOrderMediaOverlay(true);
        glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glSurfaceView.setViewType(MTSurfaceView.ViewType.MT_DEFORMATION_VIEW);

        correctView = root.findViewById(R.id.correctview);

        // Both start equal, so the first drag does not call prepareDrawTexture.
        lastType = type = MTDeformationEffect.Type.MT_HORIZONTAL;

        previewImage = root.findViewById(R.id.surfaceview_img);

        intensitySeekBar = root.findViewById(R.id.seekbar_intensity);
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        intensitySeekBar.setProgress(currentProgress);
        intensitySeekBar.setMax((int) currentMax);
        //进度提示textview
        if (tipPopup == null) {
            View tipContent = View.inflate(getActivity(), R.layout.seekbar_tip_content, null);
            tipText = tipContent.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipContent, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }

        RadioGroup radioGroup = root.findViewById(R.id.layout_edit_correct);
        radioGroup.setOnCheckedChangeListener(radioCheckedListener);

        contrastButton = root.findViewById(R.id.btn_contrast);
        contrastButton.setOnTouchListener((View v, MotionEvent event) -> onContrastButtonTouch(v, event));

        contrastButton.setEnabled(false);//初始未调整，对比按钮置灰


        resetButton = root.findViewById(R.id.btn_reset);
        // setCompoundDrawables uses the drawable's existing bounds, so they are first set to 24dp
        // square.
        Drawable resetIconDrawable = getResources().getDrawable(R.drawable.meitu_edit__icon_reset);
        resetIconDrawable.setBounds(0, 0, DensityUtils.dpToPx(24), DensityUtils.dpToPx(24));
        resetButton.setCompoundDrawables(resetIconDrawable, null, null, null);
        resetButton.setOnClickListener(ImageCorrectFragment.this::onResetClick);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (glSurfaceView != null) {
            glSurfaceView.releaseGL();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isErrorExit", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
