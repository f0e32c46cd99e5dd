/*
 * Runs a photo-editing screen that brightens eyes in one of two modes: automatically for each
 * detected face, at a strength set on a seek bar, or manually from strokes drawn on the image
 * view. Adjustments, strokes and the final save each run as a task inside a progress dialog. The
 * adjust and stroke tasks add a step to the inherited process procedure, copy the processed image
 * into the bitmap field, then send message 1 to the handler, which reloads the view and refreshes
 * the undo and compare buttons. Automatic strengths are stored per face, and every automatic
 * adjustment starts again from the state stashed after the last manual stroke. onCreate binds
 * views before loading data and listeners, and a queued message then selects manual mode.
 */
package com.renvozo.meitupic.modularbeautify;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.renvozo.common.BitmapCache;
import com.renvozo.core.MTExifCore.MTExifUserCommentManager;
import com.renvozo.core.parse.MteDict;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.image_process.types.ImageState;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.modularbeautify.remold.FaceChooseDialog;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.util.BeautySeekBarUtils;
import com.renvozo.util.BitmapRecycler;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.util.FaceDataManager;
import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.ChooseThumbView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.event.TimeEvent;

import app.bitmap.BitmapUtil;
import events.EventDispatcher;
import app.ui.handler.WeakActivityHandler;
import app.launch.TipsLauncher;
import logging.Logger2;
import config.ConfigStore;
import processor.ProcessorState;
import screen.ScreenConfig;
import app.stats.StackStatGroup;
import constants.FileConstants;
import toast.ToastUtil;
import ui.BitmapUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Listens for button clicks and for finished strokes from its image view. All processing goes
 * through the procedure returned by createProcedure.
 */
public class BrightEyesActivity extends MTImageProcessActivity implements View.OnClickListener, BrightEyesView.StrokeListener
{
    private ImageView chooseFaceButton;
    private TextView tipText = null;
    /**
     * Ensures the manual-mode hint toast appears only the first time manual mode is chosen.
     */
    private boolean hintShown = false;
    /**
     * True while the compare button or a long press is held. The Glide callback checks it, so a
     * load that arrives after release does not replace the processed image.
     */
    private boolean overlayPressed = false;
    /**
     * True while the original image, not the processed one, is shown in the view.
     */
    private boolean overlayShown = false;
    /**
     * Set once a default strength has been applied or a face has been chosen. After that,
     * switching back to automatic mode keeps the user's value instead of applying the default
     * again.
     */
    private boolean userAdjusted = false;
    /**
     * Seek-bar progress of the face being edited. For each other face the value lives in
     * progressByFace.
     */
    private int progressValue = 0;
    /**
     * Set only while a save is committing; it blocks new tasks through isBusy.
     */
    private boolean saving = false;
    /**
     * Makes requestClose call finish at most once until onResume clears the flag.
     */
    private boolean finishRequested = false;
    /**
     * Set after a manual stroke clears all face progress, so the next switch to automatic mode
     * puts the seek bar back to 0.
     */
    private boolean pendingProgressReset = false;
    /**
     * Maps a face index to its seek-bar progress. It is cleared by undo and by manual strokes,
     * because those change the stashed baseline that the strengths are re-applied on.
     */
    private HashMap<Integer, Integer> progressByFace;

    // <editor-fold desc="Members">
    private PopupWindow tipPopup;
    /**
     * Time of the last "auto failed" toast. With toastIntervalMs it allows at most one such toast
     * per 3500 ms.
     */
    private long lastToastTime = 0;
    public long toastIntervalMs = 3500;

    private BrightEyesView brightEyesView;
    private TextView nameText;
    private ChooseThumbView thumbView;
    private SeekBar intensitySeekBar;
    private View undoButton;
    private RadioGroup modeGroup;
    private View contrastButton;
    private ViewGroup autoLayout;
    private ViewGroup manualLayout;

    private Bitmap bitmap;
    private MtprogressDialog progressDialog3;

    /**
     * Stays null until the radio group first reports a mode; the startup message 2 sets it to
     * MANUAL.
     */
    private OperateMode operateMode;

    private MteDict dict;
    /**
     * True when the image came from BitmapCache in initData. setProcessedImage then keeps that
     * bitmap and does not load the procedure's image.
     */
    private boolean hasPreloadedBitmap = false;
    /**
     * Index of the face that the seek bar currently adjusts; it is passed to AutoEffect.
     */
    private int currentFace = 0;
    private int faceCount = 0;
    /**
     * The first switch to automatic mode calls detectFaces, which can open the chooser. Later
     * switches only reload face data.
     */
    private boolean firstFaceChoose = true;
    /**
     * Face rectangles mapped through the view's scaleRectToBitmap. They are filled once and passed
     * to a newly created chooser dialog.
     */
    private ArrayList<RectF> faceRects = new ArrayList<>();
    private FaceChooseDialog facesDialog;
    /**
     * True while the face chooser is open, so a mode switch in that time does not apply the
     * default strength.
     */
    private boolean facesChoosing = false;
    // </editor-fold>

    private ProcessorState originalSource;
    /**
     * Consumes every touch on the automatic and manual panels, so those touches go no further.
     */
    private View.OnTouchListener touchPassthrough = (v, ev) -> {
        v.performClick();
        return true;
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
        {
            if (fromUser)
            {
                BeautySeekBarUtils.showProgressPopupValue(tipPopup, tipText, seekBar);
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar)
        {
        }

        // Processing runs only when the finger lifts, not on every progress change during a drag.
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar)
        {
            applyIntensity(seekBar);

            BeautySeekBarUtils.dismissPopup(tipPopup);
        }
    };

    private void resetIntensity()
    {
        intensitySeekBar.setProgress(0);
    }

    /**
     * Turns the seek-bar position into a strength rounded half-up to one decimal. For example,
     * progress 37 of max 100 gives 0.37, which becomes 0.4. Strength therefore moves in steps of
     * 0.1, and nothing happens when no face is known.
     */
    private void applyIntensity(SeekBar seekBar)
    {
        if (!hasFace())
        {
            return;
        }

        progressValue = seekBar.getProgress();
        float num = ((float) progressValue / (float) seekBar.getMax());
        BigDecimal bd = new BigDecimal(num);
        float num2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        applyIntensityAsync(num2);
    }

    // Restores the manual stash and re-applies the stored intensity of every face except the current one
    private void reapplyOtherFaces()
    {
        if (this.processProcedure == null)
        {
            return;
        }
        // Goes back to the state saved after manual strokes, so automatic steps from earlier
        // adjustments are thrown away rather than stacked.
        this.processProcedure.mProcessPipeline.fromStash("process_tag_shape_manual_bright_eyes");
        for (Map.Entry<Integer, Integer> entry : this.progressByFace.entrySet())
        {
            if (entry.getKey() == this.currentFace)
            {
                continue;
            }

            // Uses the same rounding as applyIntensity, so a face's stored progress always gives
            // the strength it got when it was adjusted.
            float num = ((float) entry.getValue() / (float) this.intensitySeekBar.getMax());
            BigDecimal bd = new BigDecimal(num);
            float num2 = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
            // autoEffect is one shared object. Each call rewrites its parameters and applies the
            // pipeline step at once, and applyIntensityAsync then rewrites them again for the
            // current face.
            this.autoEffect.withParams(num2, entry.getKey()).configure(processProcedure.mProcessPipeline);
        }
    }

    private void finishStatistics()
    {
        // Sends the stacked adjustment values gathered by applyCurrentIntensity; it is called only
        // after a successful save.
        statistics.flush();
    }

    // <editor-fold desc="Faces">
    private void loadFaceData()
    {
        // Sets the face count and face data in FaceDataManager without opening the chooser. It is
        // used when automatic mode is entered again.
        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null)
        {
            return;
        }

        // If no bitmap is loaded yet, the face data is not stored. Only the chooser button is
        // shown and the seek bar reset for multi-face photos.
        Bitmap localBitmap = bitmap;
        if (!BitmapUtils.isValid(localBitmap))
        {
            if (faceData.getFaceCounts() > 1)
            {
                chooseFaceButton.setVisibility(View.VISIBLE);
                progressHandler.post(() -> {
                    resetIntensity();
                });
            }
            return;
        }

        int width = BitmapUtils.isValid(localBitmap) ? localBitmap.getWidth() : 1;
        int height = (BitmapUtils.isValid(localBitmap)) ? localBitmap.getHeight() : 1;

        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, width, height);
        FaceDataManager.getInstance().prepare();

        // Rectangles are collected early, so a later chooser opened with the button has them
        // ready.
        if (faceCount > 1)
        {
            collectFaceRects();
        }
    }

    private boolean hasFace()
    {
        // Reads the count that loadFaceData or detectFaces stored; it stays below 1 until one of
        // them has run with a valid bitmap.
        return FaceDataManager.getInstance().getFaceCount() >= 1;
    }

    private void updateUndoState()
    {
        // Compare is enabled whenever a step can be undone, or when the image still differs from
        // the original even though nothing can be undone.
        if (this.processProcedure != null && processProcedure.canUndo())
        {
            contrastButton.setEnabled(true);
            undoButton.setEnabled(true);
        }
        else
        {
            contrastButton.setEnabled(this.processProcedure != null && !processProcedure.canUndoToOriginal());
            undoButton.setEnabled(false);
        }
    }

    public void resetFaceProgress()
    {
        // Also zeroes the current face's progress so that it agrees with the cleared map.
        this.progressByFace.clear();
        progressValue = 0;
    }

    private void detectFaces()
    {
        // Hidden first so the button reappears only once more than one face has been found.
        chooseFaceButton.setVisibility(View.GONE);

        MTFaceData faceData = processProcedure.mProcessPipeline.getFaceData();
        if (faceData == null)
        {
            return;
        }

        Bitmap localBitmap = bitmap;
        boolean isBitmapValid = BitmapUtils.isValid(localBitmap);
        if (!isBitmapValid)
        {
            // Without a bitmap the face data cannot be mapped. The button is still offered and the
            // seek bar zeroed through the handler.
            if (faceData.getFaceCounts() > 1)
            {
                chooseFaceButton.setVisibility(View.VISIBLE);

                progressHandler.post(() -> {
                    resetIntensityAfterLoad();
                });
            }
            return;
        }

        int bitmapWidth = 1;
        int bitmapHeight = 1;
        if (isBitmapValid)
        {
            bitmapWidth = localBitmap.getWidth();
            bitmapHeight = localBitmap.getHeight();
        }

        faceCount = faceData.getFaceCounts();
        FaceDataManager.getInstance().setFaceData(faceData, bitmapWidth, bitmapHeight);
        FaceDataManager.getInstance().prepare();

        if (faceCount > 1)
        {
            // Resets the view's fit before the chooser opens, for multi-face photos only.
            brightEyesView.fitToView(false, true, 0, false);
            brightEyesView.invalidate();
            showFaceChooser();
        }
    }

    private void collectFaceRects()
    {
        // Runs only while the list is empty, so repeated calls do not append duplicate rectangles.
        if (this.faceRects == null || this.faceRects.isEmpty())
        {
            for (int i = 0; i < faceCount; i++)
            {
                RectF faceRect = FaceDataManager.getInstance().getFaceRect(i);
                if (faceRect != null)
                {
                    this.faceRects.add(i, this.brightEyesView.scaleRectToBitmap(faceRect));
                }
            }
        }
    }

    private void showFaceRegion(int faceIndex)
    {
        // Zooms the view onto the chosen face's rectangle.
        brightEyesView.fitRect(FaceDataManager.getInstance().getFaceRect(faceIndex));
        brightEyesView.invalidate();
    }

    private void showFaceChooser()
    {
        this.facesChoosing = true;
        collectFaceRects();
        // A dialog already known to the fragment manager under the tag is reused. The listener is
        // set on both paths, so the dialog reports to this activity.
        if (facesDialog == null)
        {
            facesDialog = (FaceChooseDialog) getSupportFragmentManager().
                    findFragmentByTag("MultiFacesChooseDialogFragment");
        }
        if (facesDialog != null)
        {
            facesDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
            facesDialog.setListener(this.facesDialogListener);
        }
        else
        {
            facesDialog = FaceChooseDialog.newInstance(this.faceRects);
            facesDialog.setListener(this.facesDialogListener);
            facesDialog.show(getSupportFragmentManager(), "MultiFacesChooseDialogFragment");
        }
    }

    /**
     * The first choice takes the default strength: progressValue is set to 65, or to 10 when the
     * image already carries the bright-eyes EXIF flag, and is then stored for the chosen face.
     * Later choices store the old face's value and load the new one's, which is 0 if that face is
     * new. For example, with face 0 at 65, choosing face 1 gives a map of {0:65, 1:0} and a bar at
     * 0. The effect is applied again only when some face has progress above 0.
     */
    private FaceChooseDialog.FaceChooseCallback facesDialogListener = new FaceChooseDialog.FaceChooseCallback()
    {
        @Override
        public void onFaceSelected(int rectIndex)
        {
            if (!userAdjusted)
            {
                currentFace = rectIndex;
                userAdjusted = true;

                progressValue = hasBrightEyesComment() ? 10 : 65;
            }
            FaceDataManager.getInstance().setCurrentFace(rectIndex);
            if (progressByFace.get(rectIndex) == null)
            {
                progressByFace.put(rectIndex, 0);
            }
            // currentFace still points to the previous face here; it moves to rectIndex only after
            // the value is saved.
            progressByFace.put(currentFace, progressValue);
            progressValue = progressByFace.get(rectIndex);
            intensitySeekBar.setProgress(progressValue);

            showFaceRegion(rectIndex);
            chooseFaceButton.setVisibility(View.VISIBLE);
            facesChoosing = false;
            currentFace = rectIndex;
            if (hasAdjustedFace())
            {
                applyIntensity(intensitySeekBar);
            }
            facesDialog.dismissAllowingStateLoss();
        }

        @Override
        public void onCancel()
        {
            chooseFaceButton.setVisibility(View.VISIBLE);
            facesChoosing = false;
            if (!userAdjusted)
            {
                applyDefaultIntensity();
            }
        }
    };

    /**
     * Records the current strength for statistics, with -1 standing for a manual stroke.
     */
    private void applyCurrentIntensity()
    {
        int progress = progressValue;
        if (operateMode == OperateMode.MANUAL)
        {
            progress = -1;
        }
        statistics.push(progress);
    }

    private void bindViews()
    {
        nameText = findViewById(R.id.txt_name);
        brightEyesView = findViewById(R.id.img_photo);
        // Long-pressing the image acts like holding the compare button, but only in automatic
        // mode.
        brightEyesView.setLongPressCallback(new BrightEyesListener.TouchCallback()
        {
            @Override
            public void onTouchEnd()
            {
                if (operateMode == OperateMode.AUTO)
                {
                    // The processed image is restored if the original was put on screen or is
                    // still being loaded.
                    if (overlayShown || overlayPressed)
                    {
                        if (contrastButton != null)
                        {
                            contrastButton.setPressed(false);
                        }
                        setOverlayPressed(false);
                    }

                }
            }

            @Override
            public void onLongPress4()
            {
                if (operateMode == OperateMode.AUTO)
                {
                    if (contrastButton != null)
                    {
                        contrastButton.setPressed(true);
                    }
                    setOverlayPressed(true);
                }
            }
        });
        thumbView = findViewById(R.id.sb_penSize);
        undoButton = findViewById(R.id.btn_undo);
        modeGroup = findViewById(R.id.radiogroup);
        intensitySeekBar = findViewById(R.id.seekbar_intensity);
        manualLayout = findViewById(R.id.layout_manual);
        autoLayout = findViewById(R.id.layout_auto);
        contrastButton = findViewById(R.id.pic_contrast);
        chooseFaceButton = (ImageView) findViewById(R.id.btn_choose_face);
        chooseFaceButton.setOnClickListener(this);
    }

    /**
     * Uses the image in BitmapCache if one is valid; otherwise bitmap stays null until
     * setProcessedImage supplies the procedure's image.
     */
    private void initData()
    {
        progressByFace = new HashMap<>();

        if (BitmapUtil.isValid(BitmapCache.getImage()))
        {
            bitmap = BitmapCache.getImage();
            hasPreloadedBitmap = true;
        }

        if (BitmapUtils.isValid(bitmap))
        {
            brightEyesView.loadBitmap(bitmap, true);
            brightEyesView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Removed at once so the fit runs only on the first layout, when the view's
                    // size is known.
                    brightEyesView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(brightEyesView.getWidth(), brightEyesView.getHeight(), bitmap.getWidth(), bitmap.getHeight());
                    if (matrix != null)
                    {
                        float[] matrixValueBase = new float[9];
                        float fitScale = brightEyesView.getFitScale();
                        // Stops a division by zero when the view has no fit scale yet.
                        if (fitScale == 0)
                        {
                            return;
                        }
                        matrix.getValues(matrixValueBase);
                        brightEyesView.setBitmapMatrix(matrix);
                        // Passes the zoom of the fitted matrix relative to the view's own fit
                        // scale.
                        brightEyesView.onScaleUpdated(matrixValueBase[Matrix.MSCALE_X] / fitScale);
                    }
                }
            });
        }

        nameText.setText(getResources().getString(R.string.meitu_brighten__main_brighteye_rect));
        // A size of 0.25 matches thumb position 1, because ThumbListener maps position p to p / 4.
        setEyeSize(0.25F);
        thumbView.setPosition(1);
        updateUndoState();

        if (tipPopup == null)
        {
            View contentView = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = (TextView) contentView.findViewById(R.id.pop_text);
            // One popup is made and reused to show the seek-bar value while dragging.
            tipPopup = new SecurePopupWindow(contentView, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        }
    }

    private void bindListeners()
    {
        this.undoButton.setOnClickListener(this);
        this.findViewById(R.id.btn_ok).setOnClickListener(this);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
        this.findViewById(R.id.btn_help).setOnClickListener(this);
        this.brightEyesView.setOnBrightEyesListener(this);
        // The compare button has its own listener that shows the original image while it is held
        // down.
        this.findViewById(R.id.pic_contrast).setOnTouchListener(new PicContrastTouchListener());
        this.thumbView.setOnCheckedPositionListener(new ThumbListener());
        this.modeGroup.setOnCheckedChangeListener(radioListener);
        this.intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);
        autoLayout.setOnTouchListener(touchPassthrough);
        manualLayout.setOnTouchListener(touchPassthrough);
    }

    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {

            RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
            // Ignores the callback for a button that is not checked, so only the newly selected
            // mode is handled.
            if (radioButton != null && !radioButton.isChecked())
            {
                return;
            }
            // Automatic mode needs a detected face. Without one it shows a throttled toast and
            // switches back to manual mode.
            if (checkedId == R.id.radio_one)
            {
                if (!BrightEyesActivity.this.hasFace())
                {
                    long now = System.currentTimeMillis();
                    if (now - lastToastTime > toastIntervalMs)
                    {
                        ToastUtil.showLongToast(getString(R.string.meitu_beauty__auto_fail));
                        lastToastTime = now;
                    }
                    // Checking the manual button calls this listener again, which sets up manual
                    // mode.
                    group.check(R.id.radio_two);
                    chooseFaceButton.setVisibility(View.GONE);
                    return;
                }
                if (firstFaceChoose)
                {
                    detectFaces();
                    firstFaceChoose = false;
                }
                else
                {
                    MTFaceData faceData = FaceDataManager.getInstance().getFaceData();
                    if (faceData == null)
                    {
                        chooseFaceButton.setVisibility(View.GONE);
                        return;
                    }
                    faceCount = faceData.getFaceCounts();
                    if (faceCount > 1)
                    {
                        chooseFaceButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        chooseFaceButton.setVisibility(View.GONE);
                    }

                    loadFaceData();
                }
                operateMode = OperateMode.AUTO;
                brightEyesView.setOperateEnable(false);
                manualLayout.setVisibility(View.GONE);
                autoLayout.setVisibility(View.VISIBLE);
                // The default strength is applied only on the first entry and never while the
                // chooser is open. Otherwise the user's value stays, unless a manual stroke has
                // asked for a reset.
                if (!BrightEyesActivity.this.userAdjusted && !facesChoosing)
                {
                    applyDefaultIntensity();
                }
                else
                {
                    intensitySeekBar.setEnabled(true);
                    if (pendingProgressReset)
                    {
                        intensitySeekBar.setProgress(0);
                        pendingProgressReset = false;
                    }
                }
            }
            else if (checkedId == R.id.radio_two)
            {
                if (!hintShown)
                {
                    showCenterToast(getString(R.string.meitu_brighten__can_be_bright_eye));
                    hintShown = true;
                }
                // The chooser button is for automatic mode only.
                chooseFaceButton.setVisibility(View.GONE);
                operateMode = OperateMode.MANUAL;
                brightEyesView.setOperateEnable(true);
                autoLayout.setVisibility(View.GONE);
                manualLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sets the bar to 10 when the original already carries the bright-eyes flag, or to 65
     * otherwise. It then selects a mode by whether a face exists and applies the strength. For
     * example, 65 of max 100 is about 0.65 as a float, which rounds to a strength of 0.6 or 0.7.
     * userAdjusted is set afterwards, so the default is used only once.
     */
    private void applyDefaultIntensity()
    {
        intensitySeekBar.setProgress(hasBrightEyesComment() ? 10 : 65);
        modeGroup.check(hasFace() ? R.id.radio_one : R.id.radio_two);
        applyIntensity(intensitySeekBar);
        userAdjusted = true;
        pendingProgressReset = false;
    }

    private void resetIntensityAfterLoad()
    {
        intensitySeekBar.setProgress(0);
    }

    // </editor-fold>
    private void setEyeSize(float size)
    {
        float scaleSize = (size * 40 + 20) * ScreenConfig.density;
        brightEyesView.penSize = (int) scaleSize;
        brightEyesView.invalidate();
    }

    /**
     * Holds the activity weakly. Message 0 reloads the bitmap with the view's load flag set;
     * message 1 reloads it with the flag cleared and refreshes the undo and compare buttons;
     * message 2 switches to manual mode. Other messages go to the default handling.
     */
    private static class ProgressHandler extends WeakActivityHandler<BrightEyesActivity>
    {

        public ProgressHandler(BrightEyesActivity activity)
        {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(BrightEyesActivity context, Message msg)
        {
            switch (msg.what)
            {
                case 0:
                    context.brightEyesView.loadBitmap(context.bitmap, true);
                    context.brightEyesView.invalidate();
                    break;
                case 1:
                    context.brightEyesView.loadBitmap(context.bitmap, false);
                    context.brightEyesView.invalidate();
                    context.updateUndoState();
                    break;
                case 2:
                    context.modeGroup.check(R.id.radio_two);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Every task result returns through this handler, including the startup message from initView.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    // <editor-fold desc="Events">
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.btn_ok)
        {
            // The time event is posted even when saveAndFinish returns at once because a task is
            // running.
            saveAndFinish();
            EventDispatcher.getInstance().post(new TimeEvent(209L));
        }
        else if (id == R.id.btn_cancel)
        {
            EventReporter.onEvent("mr_brightenno");
            requestClose();
        }
        else if (id == R.id.btn_help)
        {
            showHelp();
        }
        else if (id == R.id.btn_undo)
        {
            undoLastStep();
        }
        else if (id == R.id.btn_choose_face)
        {
            // The button runs detection again, which opens the chooser again for multi-face
            // photos.
            EventReporter.onEvent("mr_facechangeclic", "分类", "亮眼");
            detectFaces();
        }
    }

    private void showHelp()
    {
        TipsLauncher.showTips(this, 1605);
    }

    private boolean isBusy()
    {
        // Any running dialog task, save or close request blocks new work, so only one task can
        // change the procedure at a time.
        return this.isFinishing() || this.progressDialog3 != null || this.saving || this.finishRequested;
    }

    private void requestClose()
    {
        if (isBusy())
        {
            return;
        }
        // The isBusy check above has already ruled out a set flag, so finish runs only once.
        if (!this.finishRequested)
        {
            this.finishRequested = true;
            finish();
        }
    }

    /**
     * Commits only when the procedure holds a valid change from the original. It first marks the
     * result with the bright-eyes EXIF comment that hasBrightEyesComment reads on later visits.
     * The finally block always closes the dialog and finishes, even when nothing was committed or
     * the commit threw.
     */
    private void saveAndFinish()
    {
        if (isBusy())
        {
            return;
        }
        progressDialog3 = new MtprogressDialog(this, false)
        {
            @Override
            public void runTask()
            {
                if (BrightEyesActivity.this.saving)
                {
                    return;
                }

                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("亮眼", processProcedure);
                try
                {
                    if (processProcedure != null && processProcedure.hasValidProcessFromOriginal())
                    {
                        saving = true;
                        MTExifUserCommentManager manager = new MTExifUserCommentManager();
                        manager.setIsBrightEyes(true);
                        processProcedure.mProcessPipeline.pipeline_comment(ImageState.PROCESSED, manager, true);
                        processProcedure.appendImageProcessedState(4);
                        commitResult(null);
                        finishStatistics();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    ImageProcessMonitor.Companion.getInstance().recordAction("亮眼", null, null, processProcedure);
                    progressDialog3.dismissDialog();
                    progressDialog3 = null;

                    // The reported value is 0 unless the user set a strength, whatever position
                    // the bar shows.
                    int progress = 0;
                    if (userAdjusted) progress = intensitySeekBar.getProgress();
                    EventReporter.onEvent("mr_brightenyes", "滑竿值", String.valueOf(progress));
                    finish();
                    saving = false;
                }
            }
        };
        progressDialog3.show();
    }

    /**
     * Drops the last step together with its statistics entry. The undone state is stashed as the
     * new manual baseline, and all face progress is cleared, because old strengths no longer match
     * that baseline.
     */
    private void undoLastStep()
    {
        if (this.processProcedure == null || !this.processProcedure.undo())
        {
            return;
        }

        statistics.pop();
        NativeBitmap processed = this.processProcedure.mProcessPipeline.processed();
        this.processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_bright_eyes");
        if (com.renvozo.image_process.BitmapUtil.isBitmapValid(processed))
        {
            // Prefers a bitmap kept in the temporary store under the processed image's hash, and
            // falls back to the image's own bitmap.
            bitmap = TempBitmapStore.getInstance().takeBitmap(processed.hashCode());
            if (!BitmapUtil.isValid(bitmap))
            {
                bitmap = processed.getImage();
            }
            resetFaceProgress();
            intensitySeekBar.setProgress(0);
            Message msg = Message.obtain();
            msg.what = 1;
            progressHandler.sendMessage(msg);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Lifecycle">
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Configuration for both effects; when it is null, neither effect adds a pipeline step.
        dict =  ConfigStore.get("美容-亮眼");
        setContentView(R.layout.meitu_brighten__activity_brighteye);
        ButtonLayoutHelper.applyFullLayout(getWindow().getDecorView());
        // The order matters: initData uses the bound views, and listeners are attached only after
        // the initial data is set.
        bindViews();
        initData();
        bindListeners();
        initView();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the view's bitmap before the bitmap is recycled, so the view does not draw a
        // recycled bitmap.
        brightEyesView.setBitmap(null);
        brightEyesView = null;
        BitmapCache.setImage(null);
        BitmapRecycler.recycleBitmap(bitmap);
        if (this.processProcedure != null)
        {
            // Passes whether the activity is finishing, not just being recreated, so the procedure
            // can decide how much to release.
            this.processProcedure.destroy(isFinishing());
        }
        if (progressDialog3 != null)
        {
            progressDialog3.dismissDialog();
            progressDialog3 = null;
        }
        TempBitmapStore.getInstance().clear();
        // FaceDataManager is shared, so the face choice is reset for the next screen that uses it.
        FaceDataManager.getInstance().setCurrentFace(0);
    }

    private void initView()
    {
        // Queued rather than called directly, so manual mode is selected after onCreate has
        // finished and the listeners are attached.
        Message msg = progressHandler.obtainMessage(2);
        progressHandler.sendMessage(msg);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back acts like the cancel button: it leaves without saving, unless a task is running.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            EventReporter.onEvent("mr_brightenno");
            requestClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    // </editor-fold>

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the current zoom and pan to the shared matrix helper.
        Matrix matrix = brightEyesView.getBitmapMatrix();
        if (matrix != null)
        {
            ImageMatrixHelper.getInstance().setMatrix(matrix);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Allows a close request again after returning to the screen.
        finishRequested = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.processProcedure != null)
        {
            this.processProcedure.saveInstanceState(outState);
        }
    }

    /**
     * Re-applies every other face on the manual baseline, then adds a step for the current face.
     * On success it takes the new image and records the strength. The finally block always sends
     * message 1, so the view and buttons refresh even when the step failed.
     */
    private void applyIntensityAsync(final float strength)
    {
        if (isBusy())
        {
            return;
        }
        progressDialog3 = new MtprogressDialog(this, false)
        {
            @Override
            public void runTask()
            {
                try
                {
                    if (processProcedure != null)
                    {
                        reapplyOtherFaces();
                        if (processProcedure.appendProcessForAdjust(autoEffect.withParams(strength, currentFace)))
                        {
                            bitmap = processProcedure.mProcessPipeline.processed().getImage();

                            applyCurrentIntensity();
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    Message msg = new Message();
                    msg.what = 1;
                    progressHandler.sendMessage(msg);
                    progressDialog3.dismissDialog();
                    progressDialog3 = null;
                }
            }
        };
        progressDialog3.show();
    }
    private AutoEffect autoEffect = new AutoEffect();

    private class AutoEffect implements PipelineCallback
    {
        /**
         * -1 means no strength has been set; configure adds no step until withParams is called.
         */
        float strength = -1f;
        int faceIndex = 0;

        @Override
        public void configure(ImageProcessPipeline pipeline)
        {
            if (pipeline != null && strength != -1 && dict != null)
            {
                // The pipeline receives three quarters of the strength, so 0.4 becomes 0.3.
                pipeline.pipeline_autoBrightEye(dict.dictForKey("自动"), strength * 0.75f, faceIndex);
            }
        }

        AutoEffect withParams(final float strength, final int faceIndex)
        {
            this.faceIndex = faceIndex;
            this.strength = strength;
            return this;
        }
    }
    private ManualEffect manualEffect = new ManualEffect();

    private class ManualEffect implements PipelineCallback
    {
        /**
         * Stroke mask from the image view, passed to the manual pipeline step.
         */
        Bitmap bitmap;

        @Override
        public void configure(ImageProcessPipeline pipeline)
        {
            if (pipeline != null && dict != null)
            {
                pipeline.pipeline_manualBrightEye(dict.dictForKey("手动"), bitmap);
            }
        }

        ManualEffect withBitmap(Bitmap bitmap)
        {
            this.bitmap = bitmap;
            return this;
        }
    }

    @Override
    public ImageProcessProcedure createProcedure()
    {
        String path = FileConstants.defaultDir;
        // Flag 2048 is added only when the default directory is a valid path.
        int flags = (FileConstants.isValidPath(path) ? 2048 : 0) | 0x85;
        ImageProcessProcedure procedure = new ImageProcessProcedure("美容-亮眼", path, flags, 5, true);
        // The original-image source for the compare action is created together with the procedure,
        // so both use the same pipeline.
        this.originalSource = new ProcessorState(procedure.mProcessPipeline, ImageState.ORIGINAL, UUID.randomUUID().toString());
        return procedure;
    }

    @Override
    public void onStrokeFinished(Bitmap bm)
    {
        if (isBusy())
        {
            return;
        }
        progressDialog3 = new MtprogressDialog(this, false)
        {
            private void invalidateView()
            {
                if (brightEyesView != null)
                {
                    brightEyesView.clearStrokeCanvas();
                }
            }

            @Override
            public void runTask()
            {
                try
                {
                    if (processProcedure != null && processProcedure.appendProcess(manualEffect.withBitmap(bm)))
                    {
                        bitmap = processProcedure.mProcessPipeline.processed().getImage();
                        processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_bright_eyes");

                        applyCurrentIntensity();
                    }
                    // The stroke canvas is cleared on the UI thread whichever thread runs the
                    // task.
                    runOnUiThread(() -> {
                        invalidateView();
                    });
                    if (operateMode == OperateMode.MANUAL)
                    {
                        pendingProgressReset = true;
                        resetFaceProgress();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                } finally
                {
                    Message msg = new Message();
                    msg.what = 1;
                    progressHandler.sendMessage(msg);
                    progressDialog3.dismissDialog();
                    progressDialog3 = null;
                }
            }
        };
        progressDialog3.show();
    }

    private void fitBitmapToView()
    {
        // Recomputes the view's size-dependent values before the image is fitted to it again.
        brightEyesView.onSizeChanged(brightEyesView.getWidth(), brightEyesView.getHeight(), 0, 0);
        Matrix matrix = ImageMatrixHelper.getInstance().computeFitMatrix(brightEyesView.getWidth(), brightEyesView.getHeight(), bitmap.getWidth(), bitmap.getHeight());
        if (matrix != null)
        {
            float[] matrixValueBase = new float[9];
            matrix.getValues(matrixValueBase);
            float fitScale = brightEyesView.getFitScale();
            if (fitScale == 0)
            {
                return;
            }
            brightEyesView.setBitmapMatrix(matrix);
            brightEyesView.onScaleUpdated(matrixValueBase[Matrix.MSCALE_X] / fitScale);
        }
        brightEyesView.invalidate();
    }

    @Override
    public boolean isAutoCloseActivity()
    {
        return true;
    }

    /**
     * True when at least one face has progress above 0; face selection uses it to decide whether
     * to apply the effect again.
     */
    public boolean hasAdjustedFace()
    {
        if (this.progressByFace != null)
        {
            for (Integer value : this.progressByFace.values())
            {
                if (value > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the JSON EXIF comment of the original image. The flag is written by saveAndFinish, so
     * an already brightened photo starts at the lower default of 10.
     */
    private boolean hasBrightEyesComment()
    {
        MTExifUserCommentManager manager = MTExifUserCommentManager.readExifUserCommentInfoFromJson
                (processProcedure.mProcessPipeline.fetchComment(ImageState.ORIGINAL));
        if (manager == null || !manager.getIsBrightEyes())
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void setProcessedImage(Bitmap bitmap)
    {
        super.setProcessedImage(bitmap);
        // Without a preloaded bitmap, the procedure's processed image becomes the working bitmap,
        // and fitting waits for the view's next layout pass.
        if (!hasPreloadedBitmap)
        {
            if (this.processProcedure != null && com.renvozo.image_process.BitmapUtil.isBitmapValid(this.processProcedure.getProcessedImage()))
            {
                this.bitmap = processProcedure.getProcessedImage().getImage();
                brightEyesView.loadBitmap(this.bitmap, true);
                brightEyesView.post(() -> {
                    fitBitmapToView();
                });
            }
        }
        if (this.processProcedure != null)
        {
            // Always stashes the loaded state as the first manual baseline, which
            // reapplyOtherFaces and later adjustments return to.
            this.processProcedure.mProcessPipeline.pipeline_stash_apply("process_tag_shape_manual_bright_eyes");
        }
    }

    /**
     * Pressing loads the original through Glide with no disk cache. Releasing shows the working
     * bitmap again if it is valid.
     */
    public void setOverlayPressed(boolean pressed)
    {
        this.overlayPressed = pressed;
        if (pressed && originalSource != null)
        {
            Glide.with(this).load(originalSource).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(new SimpleTarget<Drawable>()
            {
                @Override
                public void onResourceReady(@NonNull Drawable drawable, Transition<? super Drawable> transition)
                {
                    // Skipped if the press ended before the load finished, so the processed image
                    // stays on screen.
                    if (drawable instanceof BitmapDrawable && overlayPressed)
                    {
                        brightEyesView.loadBitmap(((BitmapDrawable) drawable).getBitmap(), false);
                        brightEyesView.invalidate();
                        overlayShown = true;
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder)
                {
                    super.onLoadCleared(placeholder);
                    // When Glide clears the load, the view's bitmap is cleared as well.
                    brightEyesView.setBitmapSilently(null, false);
                }
            });
        }
        else if (BitmapUtils.isValid(bitmap))
        {
            brightEyesView.loadBitmap(bitmap, false);
            brightEyesView.invalidate();
            overlayShown = false;
        }
    }

    private class PicContrastTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            v.performClick();
            if (BrightEyesActivity.this.processProcedure != null)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    BrightEyesActivity.this.setOverlayPressed(true);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    BrightEyesActivity.this.setOverlayPressed(false);
                }
            }
            // Returns false so the button still gets its normal touch and pressed-state handling.
            return false;
        }
    }

    private class ThumbListener implements ChooseThumbView.PositionChangeListener
    {
        @Override
        public void onPositionSelected(int position)
        {
            Logger2.debug("beauty", "positon = " + position);
            if (brightEyesView != null)
            {
                brightEyesView.showCenterPoint = true;
                // Position p maps to size p / 4, so position 1 gives 0.25, the same as the initial
                // size.
                setEyeSize(position / 4f);
            }
        }

        @Override
        public void onPositionScrolled(float value)
        {
            Logger2.debug("beauty", "value = " + value);
            if (brightEyesView != null)
            {
                brightEyesView.showCenterPoint = true;
                setEyeSize(value);
            }
        }

        @Override
        public void onStop()
        {
            if (brightEyesView != null)
            {
                // Keeps the pen preview's centre point visible for 100 ms after the thumb stops,
                // then hides it.
                brightEyesView.postDelayed(() -> resetHighlight(), 100);
            }
        }

        private void resetHighlight()
        {
            if (brightEyesView != null)
            {
                brightEyesView.showCenterPoint = false;
                brightEyesView.invalidate();
            }
        }
    }

    /**
     * Takes one entry per successful adjustment or stroke, loses one per undo, and is flushed on
     * save.
     */
    StackStatGroup statistics = new StackStatGroup("03027033", "03027032");
}
