/*
 * Drives the picture editor's crop panel. Ratio buttons, a rotate button, a mirror button and a
 * fine-tune seek bar edit working fields (angle, flipType, progress, ratioX/ratioY), and most
 * changes go straight into the PicturePreviewController given to setEditor. commitTransform maps
 * the editor's crop rect back to image space and copies the working values into the saved* fields
 * and into the CutParams that getCutParams hands out, then zeroes the working angle, flip and
 * progress. restoreCrop and applyCutParams bring the saved state back, while resetCrop returns to
 * the values read from the photo's earlier record. The constructor builds the views before any
 * editor exists, so setEditor must run before the rotate, flip and seek bar handlers or any public
 * crop method.
 */
package app.camera.ui;

import android.app.Activity;
import android.graphics.RectF;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.album2.multiPic.CutParams;
import com.renvozo.album2.multiPic.PhotoInfoBean;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.TwoDirSeekBar;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.util.BeautySeekBarUtils;

import java.util.HashMap;

import app.picture.preview.PicturePreviewController;

public class CropPanel extends AbsUIController implements View.OnClickListener {

    /**
     * The ratio button shown as selected; each path that changes it deselects the old view first,
     * so only one button stays selected.
     */
    private View selectedView;
    /**
     * The mirror button toggles between 0 and 2, and commitTransform mirrors the rect only for 2.
     */
    private int flipType = 0;//2左右翻转
    /**
     * Quarter-turn angle in degrees. The rotate button cycles 0 → 90 → 180 → 270 → 360 → 90, so
     * after a full turn an unrotated image is held as 360; the remaps, the statistics and
     * applyCutParams treat 0 and 360 alike.
     */
    private int angle = 0;
    /**
     * Fine-tune value, held as the seek bar position minus 20: bar 20 means 0 and bar 25 means 5.
     */
    private int progress = 0;
    // 当前选择的裁剪比例
    private float ratioX;
    private float ratioY;
    // 裁剪区域
    private RectF cropRect = new RectF(0, 0, 1, 1);

    // 记录初始值
    private int initialFlipType = flipType;
    /**
     * These initial values, with cropRect, come from the photo's record when there is one, and
     * resetCrop returns to them.
     */
    private int initialAngle = angle;
    private int initialProgress = progress;
    /**
     * The saved* fields hold the last state confirmed by commitTransform; restoreCrop and
     * applyCutParams bring it back, and hasCropChanged tests it.
     */
    private RectF savedRect = new RectF(0, 0, 1, 1);
    private int savedFlipType = initialFlipType;
    private int savedAngle = initialAngle;
    private int savedProgress = initialProgress;

    // 保存裁剪比例
    private float savedRatioX;
    private float savedRatioY;
    /**
     * Label of the last ratio button pressed; it goes into the statistics event and into
     * cutParams.statisticValue.
     */
    private String ratioLabel = "自由";
    private TwoDirSeekBar seekBar;
    private PopupWindow tipPopup;
    /**
     * Stays null until setEditor, so initView and the first ratio click run without it.
     */
    private PicturePreviewController editor;
    private IconView resetIcon;
    private TextView tipText;
    private View defaultCutView;
    private View seniorEditGroup;

    private PhotoInfoBean photoInfo;
    /**
     * Handed out by getCutParams. Its offsetX/offsetY carry the chosen ratio as whole numbers, for
     * example 16 and 9, and 0/0 means free.
     */
    private final CutParams cutParams = new CutParams();

    /**
     * Puts the saved state back into the editor and the working fields. Unlike restoreCrop, which
     * leaves a full 0..1 rect in the editor, this ends with savedRect applied and also resyncs
     * cutParams, the working ratio and the selected button.
     */
    public void applyCutParams() {
        editor.resetViewport();
        editor.setRendererAlpha(savedAngle);
        editor.setCropRect(new RectF(0, 0, 1, 1), savedFlipType, savedAngle);
        editor.setEffectProgress(savedProgress);
        editor.setCropRect(savedRect, savedFlipType, savedAngle);
        editor.setRenderEnabled(false);
        // 如果该角度不应该调换
        boolean shouldNotSwitch = savedAngle == 0 || savedAngle == 180 || savedAngle == 360;
        // Only 0, 180 and 360 pass false to swapCropDimensions and reset the crop view; 90 and 270
        // skip this block.
        if (shouldNotSwitch) {
            editor.updateScaledSize();
            editor.swapCropDimensions(false);
            editor.resetCropView();
        }

        cutParams.angle = savedAngle;
        cutParams.flipType = savedFlipType;
        cutParams.progress = savedProgress;
        cutParams.rectF.set(savedRect);

        angle = savedAngle;
        flipType = savedFlipType;
        progress = savedProgress;

        this.ratioX = this.savedRatioX;
        this.ratioY = this.savedRatioY;

        // Picks the button for savedRatioX/savedRatioY, which the lines above have just copied
        // into the working ratio.
        updateSelectedCut();
        updateIconColor();
    }

    /**
     * The activity must also implement UIControllerManager, or the cast throws ClassCastException.
     */
    public CropPanel(@NonNull Activity activity, WrappedUi rootUi, PhotoInfoBean photoInfoBean) {
        super(activity, (UIControllerManager) activity, rootUi);
        photoInfo = photoInfoBean;
        initView();
    }

    /**
     * The reset icon is dark while isModified is true and light grey otherwise. It is still null
     * when initView's first ratio click calls this, so that call does nothing.
     */
    private void updateIconColor() {
        if (resetIcon != null) {
            resetIcon.setIconColorRes(isModified() ? R.color.black : R.color.color_dddddd);
        }
    }

    /**
     * Creates the tip popup and its text view on the first call and reuses them after that.
     * initView calls it, so the seek bar listener always has a popup to show and dismiss.
     */
    private void ensureTipPopup() {
        if (tipPopup == null) {
            final View tipPopupContent = View.inflate(getActivity(), R.layout.seekbar_tip_content,
                    null);
            tipText = (TextView) tipPopupContent.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(tipPopupContent, BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }
    }

    /**
     * With a prior cut record, the working, initial and saved values and cutParams all start from
     * it, and the record's offsetX/offsetY choose the ratio button. A pair not in the list, or no
     * record at all, selects the free button.
     */
    private void initView() {
        seniorEditGroup = findViewById(R.id.group_senior_edit);
        ensureTipPopup();
        if (photoInfo != null && photoInfo.cutParams != null) {
            // 改图记录状态作为初始值
            flipType = photoInfo.cutParams.flipType;
            angle = photoInfo.cutParams.angle;
            progress = photoInfo.cutParams.progress;
            ratioX = photoInfo.cutParams.offsetX;
            ratioY = photoInfo.cutParams.offsetY;
            initialFlipType = flipType;
            initialAngle = angle;
            initialProgress = progress;
            cropRect.set(photoInfo.cutParams.rectF);
            savedFlipType = photoInfo.cutParams.flipType;
            savedAngle = photoInfo.cutParams.angle;
            savedProgress = photoInfo.cutParams.progress;
            savedRect.set(photoInfo.cutParams.rectF);

            cutParams.offsetX = photoInfo.cutParams.offsetX;
            cutParams.offsetY = photoInfo.cutParams.offsetY;
            cutParams.angle = photoInfo.cutParams.angle;
            cutParams.rectF.set(photoInfo.cutParams.rectF);
            cutParams.flipType = photoInfo.cutParams.flipType;
            cutParams.progress = photoInfo.cutParams.progress;
            if (ratioX == 1 && ratioY == 1) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_1_1);
            } else if (ratioX == 3 && ratioY == 2) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_3_2);
            } else if (ratioX == 4 && ratioY == 3) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_4_3);
            } else if (ratioX == 2 && ratioY == 3) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_2_3);
            } else if (ratioX == 3 && ratioY == 4) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_3_4);
            } else if (ratioX == 16 && ratioY == 9) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_16_9);
            } else if (ratioX == 9 && ratioY == 16) {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_9_16);
            } else {
                defaultCutView = seniorEditGroup.findViewById(R.id.cut_free);
            }
        } else {
            defaultCutView = seniorEditGroup.findViewById(R.id.cut_free);
        }
        RatioClickListener listener = new RatioClickListener();
        seniorEditGroup.findViewById(R.id.cut_1_1).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_3_2).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_4_3).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_2_3).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_3_4).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_16_9).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_9_16).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.cut_free).setOnClickListener(listener);
        seniorEditGroup.findViewById(R.id.rotateLeft).setOnClickListener(this);
        seniorEditGroup.findViewById(R.id.rotateHorizontal).setOnClickListener(this);

        defaultCutView.setOnClickListener(listener);
        // The bar is set before its listener is attached, so this first setProgress does not run
        // onProgressChanged, which would call the still-null editor. A record progress of -5 shows
        // as bar 15.
        seekBar = (TwoDirSeekBar) seniorEditGroup.findViewById(R.id.seekbar);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.setProgress(progress + 20);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // This sets ratioX/Y, ratioLabel and cutParams.offsetX/offsetY from the default button. Because editor
        // is null, the listener changes neither the crop size nor the selection, so both lines
        // below set the selection by hand.
        defaultCutView.callOnClick();
        defaultCutView.setSelected(true);
        selectedView = defaultCutView;

        // The reset icon is looked up in the parent of the edit group, not inside it.
        resetIcon = (IconView) ((View) seniorEditGroup.getParent()).findViewById(R.id.btn_reset_cut);
        updateIconColor();
    }

    /**
     * Maps savedRatioX/savedRatioY to a button, falling back to free for 0/0 and for any pair not
     * listed. Selection changes only when the target differs from the current button.
     */
    private void updateSelectedCut() {
        int id;
        if (savedRatioX == 1 && savedRatioY == 1) {
            id = R.id.cut_1_1;
        } else if (savedRatioX == 2 && savedRatioY == 3) {
            id = R.id.cut_2_3;
        } else if (savedRatioX == 3 && savedRatioY == 2) {
            id = R.id.cut_3_2;
        } else if (savedRatioX == 3 && savedRatioY == 4) {
            id = R.id.cut_3_4;
        } else if (savedRatioX == 4 && savedRatioY == 3) {
            id = R.id.cut_4_3;
        } else if (savedRatioX == 9 && savedRatioY == 16) {
            id = R.id.cut_9_16;
        } else if (savedRatioX == 16 && savedRatioY == 9) {
            id = R.id.cut_16_9;
        } else if (savedRatioX == 0 && savedRatioY == 0) {
            id = R.id.cut_free;
        } else {
            id = R.id.cut_free;
        }
        View target = seniorEditGroup.findViewById(id);
        if (selectedView != target) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            target.setSelected(true);
            selectedView = target;
        }
    }

    /**
     * Compares the working fields with zero, not with the initial values, so a photo whose record
     * has a rotation counts as modified at once. After commitTransform only a non-free ratio keeps
     * this true.
     */
    private boolean isModified() {
        return ratioX != 0 || ratioY != 0 || angle != 0 || flipType != 0 || progress != 0;
    }

    /**
     * Zeroes the working angle, flip and progress but leaves the ratio as it is.
     */
    private void resetState() {
        flipType = 0;
        angle = 0;
        progress = 0;
    }

    /**
     * Converts the editor's crop rect from the rotated, flipped view back to unrotated image
     * space, all in 0..1 fractions. Rotation is undone before the flip. For angle 90, view (l0.1,
     * t0.2, r0.5, b0.6) becomes (l0.2, t0.5, r0.6, b0.9). A flip then turns left 0.2, right 0.6
     * into left 0.4, right 0.8. Angle 180 mirrors both axes; 360 gets no remap.
     */
    public void commitTransform() {
        RectF tempRect = new RectF();
        tempRect.set(editor.getCropRectRatio());
        // A second rect is used so the remap reads tempRect's original edges while it writes
        // ratioCropRect; remapping in place would read edges already overwritten.
        RectF ratioCropRect = new RectF();
        ratioCropRect.set(tempRect);

        if (angle == 90) {
            ratioCropRect.left = tempRect.top;
            ratioCropRect.top = 1 - tempRect.right;
            ratioCropRect.right = tempRect.bottom;
            ratioCropRect.bottom = 1 - tempRect.left;
        } else if (angle == 180) {
            ratioCropRect.left = 1 - tempRect.right;
            ratioCropRect.top = 1 - tempRect.bottom;
            ratioCropRect.right = 1 - tempRect.left;
            ratioCropRect.bottom = 1 - tempRect.top;
        } else if (angle == 270) {
            ratioCropRect.top = tempRect.left;
            ratioCropRect.left = 1 - tempRect.bottom;
            ratioCropRect.right = 1 - tempRect.top;
            ratioCropRect.bottom = tempRect.right;
        }

        if (flipType == 2) {
            float temp = ratioCropRect.left;
            ratioCropRect.left = 1 - ratioCropRect.right;
            ratioCropRect.right = 1 - temp;
        }

        editor.setCropRect(ratioCropRect, flipType, angle);
        editor.setRenderEnabled(false);

        // 设置旋转
        editor.setRotation(angle);

        // The saved values are copied from the working ones before resetState zeroes them.
        savedRect.set(ratioCropRect);
        savedFlipType = flipType;
        savedAngle = angle;
        savedProgress = progress;

        //统计剪裁的统计信息
        reportCutStatistics();

        // Has to follow the statistics call, which reads angle, flipType and progress. After this
        // the committed values live only in saved* and cutParams.
        resetState();

        cutParams.angle = savedAngle;
        cutParams.flipType = savedFlipType;
        cutParams.progress = savedProgress;
        cutParams.rectF.set(savedRect);
        // The ratio is committed from cutParams, which the last ratio click or resetCrop wrote.
        savedRatioX = cutParams.offsetX;
        savedRatioY = cutParams.offsetY;
    }

    /**
     * Sends one event with the ratio label, the fine-tune progress, whether the angle is off a
     * multiple of 360 (0 and 360 both count as not rotated) and whether a flip is set. It reads
     * the working fields, so it gives the committed values only before resetState.
     */
    private void reportCutStatistics() {
        HashMap<String, String> map = new HashMap<>(8);
        map.put("分类", ratioLabel);
        map.put("旋转", progress + "");
        map.put("是否点击旋转90度", angle % 360 == 0 ? "否" : "是");
        map.put("翻转", flipType == 0 ? "无" : "有");
        EventReporter.onEvent("camera_editcutrateyes", map);
    }

    /**
     * Returns the panel's own instance rather than a copy, so later changes made here show through
     * to callers.
     */
    @Nullable
    public CutParams getCutParams() {
        return cutParams;
    }

    /**
     * Builds the editor's crop rect after a flip (true) or a quarter turn (false), starting from
     * the editor's current ratio rect. With true at 0, 180 or 360, (l0.1, t0.2, r0.5, b0.6)
     * mirrors left-right into (l0.5, t0.2, r0.9, b0.6); at 90 or 270 it mirrors top-bottom
     * instead. With false, the same rect turns into (l0.4, t0.1, r0.8, b0.5).
     */
    public RectF computeRect(boolean updateState) {
        RectF ratio = new RectF();
        RectF ratioR = new RectF();
        ratio.set(editor.getCropRectRatio());
        if (updateState) {
            if (angle == 90 || angle == 270) {
                ratioR.top = 1 - ratio.bottom;
                ratioR.right = ratio.right;
                ratioR.bottom = 1 - ratio.top;
                ratioR.left = ratio.left;
            } else {
                ratioR.top = ratio.top;
                ratioR.right = 1 - ratio.left;
                ratioR.bottom = ratio.bottom;
                ratioR.left = 1 - ratio.right;
            }
        } else {
            ratioR.top = ratio.left;
            ratioR.right = 1 - ratio.top;
            ratioR.bottom = ratio.right;
            ratioR.left = 1 - ratio.bottom;
        }
        return ratioR;
    }

    // 判断裁剪状态是否发生了变化：
    // 判断裁剪框位置、尺寸、旋转角度、镜像状态，以及微调进度是否有改变
    public boolean hasCropChanged() {
        // Tests the committed saved* values, not the working ones, and a chosen ratio alone does
        // not count.
        return savedRect.left != 0 || savedRect.top != 0 || savedRect.right != 1 ||
                savedRect.bottom != 1 || savedAngle != 0 || savedFlipType != 0 ||
                savedProgress != 0;
    }

    // 恢复默认裁剪状态
    public void resetCrop() {
        // There is nothing to undo while every working field is zero.
        if (!isModified()) {
            return;
        }
        seekBar.setProgress(initialProgress + 20);
        editor.resetViewport();
        editor.setRendererAlpha(initialAngle);
        editor.setEffectProgress(initialProgress);

        // 恢复初始裁剪参数（这里使用 initial 值）
        editor.setCropRect(cropRect, initialFlipType, initialAngle);
        editor.setRenderEnabled(true);

        // 更新本地变量
        angle = initialAngle;
        progress = initialProgress;
        flipType = initialFlipType;
        // The ratio always goes back to free, even when the record held one, and the saved* fields
        // are left as they were.
        this.ratioX = 0;
        this.ratioY = 0;
        cutParams.offsetX = 0;
        cutParams.offsetY = 0;
        cutParams.angle = angle;
        cutParams.flipType = flipType;
        cutParams.progress = progress;
        cutParams.rectF.set(cropRect);

        int defaultId = R.id.cut_free;
        View defaultView = seniorEditGroup.findViewById(defaultId);
        if (selectedView != defaultView) {
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            defaultView.setSelected(true);
            selectedView = defaultView;
        }

        // 调用 editor 的 resetCrop 方法
        editor.resetCrop();

        updateIconColor();
    }

    // 恢复上一次确认的状态（保存在 savedX 中）
    public void restoreCrop() {
        // Returns the working angle, flip and progress to the last committed values and redraws
        // with the full 0..1 rect. Ratio, selection and cutParams stay unchanged.
        seekBar.setProgress(savedProgress + 20);
        editor.resetViewport();
        editor.setRendererAlpha(savedAngle);
        editor.setEffectProgress(savedProgress);

        // 恢复旋转角度和裁剪框：以全图为基础实时更新
        editor.setCropRect(new RectF(0, 0, 1, 1), savedFlipType, savedAngle);
        editor.setRenderEnabled(true);

        // 更新本地变量（确保与上次确认的状态一致）
        angle = savedAngle;
        progress = savedProgress;
        flipType = savedFlipType;
    }


    /**
     * Must run before the rotate, flip and seek bar handlers or the public crop methods; only the
     * ratio listener checks for a null editor.
     */
    public void setEditor(PicturePreviewController mEditor) {
        editor = mEditor;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rotateLeft) {
            // Steps through 0, 90, 180, 270, 360; then 360 + 90 = 450 is over 360, so the angle
            // becomes 360 - 270 = 90.
            angle = angle + 90 > 360 ? angle - 270 : angle + 90;
            editor.resetViewport();
            editor.setRendererAlpha(angle);
            editor.setEffectProgress(progress);
            // 更新裁剪框，根据当前角度调整
            editor.setCropRect(new RectF(0, 0, 1, 1), flipType, angle);
            editor.setRenderEnabled(true);

            // The editor's current rect is turned a quarter by computeRect(false) and put back
            // after the editor swaps the crop box's width and height.
            RectF temp = computeRect(false);
            editor.swapCropDimensions(true);
            editor.updateCropRect(temp);
            EventReporter.onEvent("camera_editsubclick", "分类", "90度旋转");
            updateIconColor();
        } else if (id == R.id.rotateHorizontal) {
            if (flipType == 0) {
                flipType = 2;
            } else {
                flipType = 0;
            }
            editor.setCropRect(new RectF(0, 0, 1, 1), flipType, angle);
            editor.setRenderEnabled(true);
            RectF temp = computeRect(true);
            editor.updateCropRect(temp);
            // Mirrors the fine-tune value: progress 5 sets the bar to 15, which the seek bar
            // listener reads back as progress -5.
            seekBar.setProgress(20 - progress);
            EventReporter.onEvent("camera_editsubclick", "分类", "左右翻转");
            updateIconColor();
        }
    }

    /**
     * Sets the working ratio and label for the pressed button and writes them to cutParams. The
     * ratio is zeroed first, so an unknown id ends as free 0/0 while ratioLabel keeps its old
     * text. The editor's crop size and the button selection change only once an editor is set.
     */
    private class RatioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            ratioX = 0;
            ratioY = 0;

            if (id == R.id.cut_1_1) {
                ratioX = 1;
                ratioY = 1;
                ratioLabel = "1:1";
            } else if (id == R.id.cut_2_3) {
                ratioX = 2;
                ratioY = 3;
                ratioLabel = "2:3";
            } else if (id == R.id.cut_3_2) {
                ratioX = 3;
                ratioY = 2;
                ratioLabel = "3:2";
            } else if (id == R.id.cut_3_4) {
                ratioX = 3;
                ratioY = 4;
                ratioLabel = "3:4";
            } else if (id == R.id.cut_4_3) {
                ratioX = 4;
                ratioY = 3;
                ratioLabel = "4:3";
            } else if (id == R.id.cut_9_16) {
                ratioX = 9;
                ratioY = 16;
                ratioLabel = "9:16";
            } else if (id == R.id.cut_16_9) {
                ratioX = 16;
                ratioY = 9;
                ratioLabel = "16:9";
            } else if (id == R.id.cut_free) {
                ratioX = 0;
                ratioY = 0;
                ratioLabel = "自由";
            }

            // The ratios are whole numbers, so the int casts lose nothing.
            cutParams.offsetX = (int) ratioX;
            cutParams.offsetY = (int) ratioY;
            cutParams.statisticValue = ratioLabel;
            if (null != editor) {
                editor.setCropSize((int) ratioX, (int) ratioY);
                if (selectedView != v) {
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedView = v;
                }
            }
            updateIconColor();
        }
    }

    /**
     * Created with the field, before the constructor body runs, so initView can attach it. Each
     * change maps the bar back to progress (bar 25 gives 5), sends it to the editor with a full
     * 0..1 rect and redraws.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            progress = progressValue - 20;
            editor.setEffectProgress(progress);
            editor.setCropRect(new RectF(0, 0, 1, 1), flipType, angle);
            editor.setRenderEnabled(true);
            // The value popup shows only for user drags, so calls to setProgress from code skip
            // it.
            if (fromUser) {
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar, progress, false);
            }
            updateIconColor();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // initView creates tipPopup, so it is set by the time a drag can end.
            tipPopup.dismiss();
        }
    };
}
