/*
 * Lets the user make a photo taller or shorter by stretching a horizontal band of it. Two
 * draggable lines over the preview mark the band, and a two-way seek bar centred at half its
 * maximum sets how far the band is stretched through an EffectLinearStretch effect. The seek bar
 * normally has a listener that only clamps progress; while the bar is held the activity itself
 * listens and applies the stretch. Confirming appends the band ratios and scale to an
 * ImageProcessProcedure as a pipeline step and returns the result, with delayed UiHandler messages
 * finishing the UI work. Several fields are shared between these paths: the stretch limit, the
 * baseline offset and the refresh flags.
 */
package com.renvozo.meitupic.modularbeautify;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import app.bitmap.BitmapUtil;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.BitmapCache;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.image_process.ImageProcessPipeline;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.PipelineCallback;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.library.uxkit.widget.TwoDirSeekBar;
import com.renvozo.meitupic.modularbeautify.stretch.EffectLinearStretch;
import com.renvozo.meitupic.modularbeautify.widget.RectBoundIndicateLine;
import com.renvozo.meitupic.modularbeautify.widget.RectIndicateBlock;
import com.renvozo.util.ButtonLayoutHelper;
import constants.FileConstants;
import display.DensityUtils;
import app.ui.handler.WeakActivityHandler;
import logging.Logger2;
import app.launch.TipsLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 增高
 */
public class ActivityHeighten extends CompoundEffectActivityBase implements View.OnTouchListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, EffectLinearStretch.StretchListener, RectBoundIndicateLine.SizeChangeListener {

    /**
     * 上下限距离屏幕默认padding
     */
    private int defaultPaddingV = 94;

    /**
     * 说明条和控件之间的padding
     */
    private int PADDING_NORMAL = 120;

    /**
     * toast 提示的最小间隔（毫秒）
     */
    public long TOAST_TIME_INTEVAL = 3500;

    /**
     * 当前拉伸区域的指示块
     */
    private RectIndicateBlock indicateBlock;
    /**
     * 图片高度
     */
    private int imageHeight;
    /**
     * 是否处于按下预览原图状态
     */
    private boolean pressing = false;
    /**
     * 原图是否未被修改
     */
    private boolean unchanged = true;
    /**
     * 控制上下框拉伸的线
     */
    private ArrayList<RectBoundIndicateLine> mIndicateLine = new ArrayList<RectBoundIndicateLine>(2);

    /**
     * 拉伸线是否被拖动过
     */
    private boolean isCanMoved = false;
    /**
     * seek Bar的最大值
     */
    private int mHeightenProgressValue = 200;
    /**
     * 拉伸限制（满足触发触碰到图片边界的计算条件情况下）
     */
    private int DEFAULT_STRETCHED_MAX_VALUE = 101;//默认超出1代表未触发边界检测

    /**
     * 辅助说明：seek bar控制拉伸当前图所拉伸幅度记录
     */
    private int nBaseline = 0;
    /**
     * 更新拉伸数据
     */
    private boolean needRefresh = false;

    /**
     * 重算需求标记。与拉伸不一样，该标记值负责底边时，强制seekbar响应一次以重新拉伸
     */
    private boolean needForceRefresh = true;

    /**
     * 异步执行标示
     */
    private boolean isProcessing = false;

    /**
     * 线条移动记录初始位置
     */
    private int mLineStart = 0;

    /**
     * 按下时的原始Y坐标
     */
    private int mRawY = 0;

    /**
     *
     * 单指触控记录线条是初始动作（单指其他手指），需要和多指触控区分（可以通过操作指针交互区分），避免误操作；
     * 同时可以作为线条交互的初始动作检测（事件中Action_Move）
     */
    private boolean isInstanceFirstAction = true;

    /**
     * 用户有对拉伸线进行移动，以区分是否为触碰
     */
    private boolean isMovedEvent = false;

    private Button resetButton;
    private TwoDirSeekBar seekBar;
    private View btn_contrast;
    /**
     * Created on the first applyEffectBitmap call and null before it, so the touch and click
     * handlers expect an effect bitmap to have arrived first.
     */
    private EffectLinearStretch slice;
    /**
     * Only clamps progress to the current stretch limit and never stretches; installed whenever
     * the activity sets progress itself, so that centring the bar does not re-stretch the image.
     */
    private SeekBar.OnSeekBarChangeListener defaultListener;

    /**
     * The line being dragged; while it is set, touches on the other line are refused so that two
     * lines cannot move at once.
     */
    private RectBoundIndicateLine pressLine;

    /**
     * Runs delayed UI steps on the main thread: code 1 re-lays out the lines after a reset, code 2
     * finishes the activity after the confirm task, and code 3 restores the lines and the clamping
     * listener after the seek bar is released.
     */
    private static class UiHandler extends WeakActivityHandler<ActivityHeighten> {

        public UiHandler(ActivityHeighten activityInWeakReference) {
            super(activityInWeakReference);
        }

        @Override
        protected void handleActivityMessage(ActivityHeighten activity, Message msg) {
            switch (msg.what) {
                case 1:
                    activity.onUpdateFinished();
                    break;
                case 2:
                    activity.onProcessFinished();
                    break;
                case 3:
                    activity.onApplyFinished();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 本地画面更新的已完成
     */
    private void onUpdateFinished() {
        // Lays out the lines and the band block from their current offsets before showing the
        // lines; the block stays hidden until a line is pressed.
        updateIndicateLine();
        showLine();
        hideIndicateBlock();
    }

    /**
     * 处理已完成
     */
    private void onProcessFinished() {
        finish();
    }

    /**
     * 拉伸应用完成
     */
    private void onApplyFinished() {
        showLine();
        hideSeekBarEvent();
    }

    /**
     * 切换为默认的 seekbar 监听
     */
    private void hideSeekBarEvent() {
        // Called before most programmatic setProgress calls so that progress changes go only
        // through the clamping listener and not through onProgressChanged.
        seekBar.setOnSeekBarChangeListener(defaultListener);
    }

    /**
     * Retrieve the actual progress from seek bar progress
     *
     * @param progress
     * @return offset
     */
    private int offsetProgress(final int progress) {
        // Maps bar progress 0..max to a signed offset around the centre, clamping out-of-range
        // input. With max 200: progress 150 gives 50, -5 gives -100 and 250 gives 100.
        if (progress < 0 || progress > mHeightenProgressValue) {
            if (progress < 0) {
                return -mHeightenProgressValue / 2;
            } else {
                return mHeightenProgressValue / 2;
            }
        } else {
            return progress - mHeightenProgressValue / 2;
        }
    }

    private void indicateBlockVisibilityChange(boolean canShow) {
        indicateBlock.setVisibility(canShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 交互辅助线顶部的定位文字
     */
    private void showIndicateBlock() {
        indicateBlockVisibilityChange(true);
    }

    /**
     * 隐藏交互辅助线顶部的定位文字
     */
    private void hideIndicateBlock() {
        indicateBlockVisibilityChange(false);
    }

    /**
     * 拉伸线条和指示器的可见性更改
     *
     * @param canShow
     */
    private void lineVisibilityChange(boolean canShow) {
        // Both lines share one visibility; the band block is switched separately.
        for (RectBoundIndicateLine line : mIndicateLine) {
            line.setVisibility(canShow ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 隐藏拉伸线条
     */
    private void lineReset() {
        lineVisibilityChange(false);
    }

    /**
     * 显示拉伸线条
     */
    private void showLine() {
        lineVisibilityChange(true);
    }

    /**
     * From actual offset to seek bar progress
     *
     * @param offset
     */
    private int reverseOffsetProgress(final int offset) {
        // The inverse of offsetProgress. With max 200: offset 0 gives 100 and -30 gives 70. An
        // offset of 101 is above max/2 and gives 200, so the default limit of 101 lets the bar
        // reach its end, while a limit of 0 gives 100 and pins the bar at the centre.
        if (offset >= -mHeightenProgressValue / 2 && offset <= mHeightenProgressValue / 2) {
            return offset + mHeightenProgressValue / 2;
        } else {
            if (offset < -mHeightenProgressValue / 2) {
                return 0;
            } else {
                return mHeightenProgressValue;
            }
        }
    }

    /**
     * 根据当前的界面尺寸，对拉伸指示线和指示器进行排版、渲染更新
     */
    private void updateIndicateLine() {
        // Without a valid bitmap there is no width for the block, so layout is skipped.
        Bitmap ori = slice.getBitmap();
        if (!BitmapUtil.isValid(ori)) {
            return;
        }
        final int len = mIndicateLine.size();
        // The lines are keyed by their offset so that the sorted offsets can be turned back into
        // lines; the drag code keeps the two offsets distinct for this reason.
        SparseArray<RectBoundIndicateLine> map = new SparseArray<>();
        int[] lineObjects = new int[len];
        for (int i = 0; i < len; i++) {
            RectBoundIndicateLine line = mIndicateLine.get(i);
            lineObjects[i] = line.getOffsetTop();
            map.append(lineObjects[i], line);
        }
        // Sorting lets the lines cross while being dragged: whichever is higher becomes type 1 and
        // the lower one type 2, so the roles swap when they pass each other.
        Arrays.sort(lineObjects);
        RectBoundIndicateLine topLine = map.get(lineObjects[0]);
        RectBoundIndicateLine bottomLine = map.get(lineObjects[1]);
        topLine.setType(1);
        bottomLine.setType(2);

        final int baseTop = topLine.getOffsetTop();
        final int baseBottom = bottomLine.getOffsetTop();
        final int stretchIndicateWidth = ori.getWidth();
        // The block covers the band between the two lines, starting at the top line's left edge
        // and as wide as the bitmap.
        indicateBlock.updateLayout(topLine.getRect().left, baseTop, stretchIndicateWidth, baseBottom - baseTop);
    }

    /**
     * 初始化添加交互操作、拉伸效果的-拉伸线
     *
     * @param canvasLayout
     */
    private void initIndicateLine(ViewGroup canvasLayout) {
        // The lines report their measured height through the size-change listener, which supplies
        // linesGap. They are added hidden and stay so until settleSliceView positions them.
        RectBoundIndicateLine re1 = (RectBoundIndicateLine) View.inflate(getApplicationContext(),
                R.layout.meitu_height__indicate_line2, null);
        re1.setType(1);
        re1.setSizeChangeListener(this);
        mIndicateLine.add(re1);
        canvasLayout.addView(re1);

        RectBoundIndicateLine re2 = (RectBoundIndicateLine) View.inflate(getApplicationContext(),
                R.layout.meitu_height__indicate_line2, null);
        re2.setType(2);
        re2.setSizeChangeListener(this);
        mIndicateLine.add(re2);
        canvasLayout.addView(re2);
        lineReset();//交互线条交插隐藏

        indicateBlock = (RectIndicateBlock) View.inflate(getApplicationContext(),
                R.layout.meitu_height__indicate_block2, null);
        indicateBlock.setIndicateText(getString(R.string.meitu_height__area_indicate));
        canvasLayout.addView(indicateBlock);
        hideIndicateBlock();
    }

    /**
     * 渲染拉伸操作
     */
    private void slice() {
        // Recomputes the band from the line positions only when a refresh is pending. It clears
        // needRefresh but leaves needForceRefresh set, so after a load or a reset every press on
        // the bar recomputes the band until a release clears that flag.
        if (needRefresh || needForceRefresh) {
            // Index order is enough here because applySliceLines sorts the offsets itself.
            RectBoundIndicateLine topLine = mIndicateLine.get(0);
            RectBoundIndicateLine bottomLine = mIndicateLine.get(1);

            applySliceLines(topLine, bottomLine);
            // Kept for converting between bar offsets and pixels in onProgressChanged and
            // onAutoFit.
            imageHeight = slice.getBitmap().getHeight();
            // Centring the bar must not stretch anything, so the clamping listener is installed
            // before setProgress and the baseline is cleared.
            seekBar.setOnSeekBarChangeListener(defaultListener);
            seekBar.setProgress(mHeightenProgressValue / 2);
            nBaseline = 0;
            // An overflowed stretch sets the limit to 0, which pins the bar at the centre so that
            // only shrinking is allowed. Otherwise the limit is reset to 101, which means no limit
            // has been reached.
            if (slice.isOverflowed()) {
                DEFAULT_STRETCHED_MAX_VALUE = 0;
            } else {
                DEFAULT_STRETCHED_MAX_VALUE = 101;
            }
            needRefresh = false;
        }
    }

    /**
     * 根据两条拉伸线的位置设置拉伸区域
     */
    private void applySliceLines(RectBoundIndicateLine topLine, RectBoundIndicateLine bottomLine) {
        if (topLine != null && bottomLine != null) {
            // Converts the line offsets from preview space to bitmap space by removing the empty
            // margin above the centred bitmap. With a preview height of 1000 and a bitmap height
            // of 600 the margin is 200, so lines at 400 and 600 give a band of 200..400.
            float surplusH = (preview.getHeight() - slice.getBitmap().getHeight()) * 0.5F;
            int[] offsets = new int[2];
            offsets[0] = (int) (topLine.getOffsetTop() - surplusH);
            offsets[1] = (int) (bottomLine.getOffsetTop() - surplusH);
            // The lines can be in either order after a drag, so the smaller offset is used as the
            // top.
            Arrays.sort(offsets);
            int top = offsets[0];
            int bottom = offsets[1];
            // 拉伸区域不能超过预览底部预留的边距
            int limit = preview.getBottom() - (linesGap != -1 ? linesGap / 2 : defaultPaddingV);
            // Keeps the top strictly above the limit so that a band of at least one pixel fits.
            if (top >= limit) {
                top = limit - 1;
            }
            int start = 0;
            // A negative top, from a line above the bitmap, is clamped to 0.
            if (top >= 0) {
                start = top;
            }
            if (bottom >= limit) {
                bottom = limit;
            }
            try {
                // A band with equal top and bottom is widened to one row because the effect needs
                // a non-empty range. Invalid bounds are only logged.
                int end = start == bottom ? start + 1 : bottom;
                slice.setSliceBounds(start, end);
            } catch (EffectLinearStretch.InvalidStretchParameterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 拉伸初始化应用：初始化拉伸线坐标和显示的图像range
     */
    private void settleSliceView() {
        // Places the lines evenly over the bitmap's height inside the preview and records those
        // positions as the defaults that clear() restores.
        Bitmap indicateLinePositionBitmap = slice.getBitmap();
        final int w = indicateLinePositionBitmap.getWidth();
        final int h = indicateLinePositionBitmap.getHeight();
        final int length = mIndicateLine.size();
        for (int index = 0; index < length; index++) {
            int surplusH = preview.getHeight() - h;
            int top = surplusH / 2;
            int subH = surplusH / 2 + h;

            int left = (preview.getWidth() - w) / 2;
            int right = left + w;

            // The bitmap is split into length+1 equal parts. With a preview height of 1000, a
            // bitmap height of 600 and two lines, top is 200, so the lines sit at 400 and 600.
            int offset = (h / (length + 1)) * (index + 1) + top;

            RectBoundIndicateLine indicateLine = mIndicateLine.get(index);
            // Each line's rect spans the whole bitmap area, and its offset is then set within that
            // area.
            indicateLine.setRect(left, top, right, subH);
            indicateLine.setOffsetTop(offset);
            indicateLine.setDefaultTopOffset(offset);
            indicateLine.setOnTouchListener(this);
        }
        updateIndicateLine();
        showLine();
        // Forces slice() to compute the band from the new positions, and the clamping listener
        // keeps the centring step from stretching.
        needRefresh = true;
        hideSeekBarEvent();
        slice();
    }


    private void initViews() {
        resetButton = (Button) findViewById(R.id.button_reset);
        resetButton.setOnClickListener(this);
        Drawable drawable = getResources().getDrawable(R.drawable.meitu_beauty__icon_reset);
        drawable.setBounds(0, 0, DensityUtils.dp2px(24), DensityUtils.dp2px(24));
        resetButton.setCompoundDrawables(drawable, null, null, null);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.button_help).setOnClickListener(this);

        btn_contrast = findViewById(R.id.button_pic_contrast);

        // Holding this button shows the unstretched image; it stays disabled until a stretch has
        // been made.
        btn_contrast.setOnTouchListener((v, event) -> onContrastTouch(v, event));

        btn_contrast.setEnabled(false);
        initIndicateLine((ViewGroup) findViewById(R.id.stretch_view_container));

        seekBar = findViewById(R.id.heighten_seekbar);
        // The bar's real maximum replaces the field's initial 200, and every centre and limit
        // computation uses this value.
        mHeightenProgressValue = seekBar.getMax();
        seekBar.setOnTouchListener((v, event) -> onSeekBarTouch(v, event));
        defaultListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Snaps progress back to the current limit. With the default limit of 101 this is
                // the bar's maximum, so nothing is clamped.
                if (progress >= reverseOffsetProgress(DEFAULT_STRETCHED_MAX_VALUE)) {
                    seekBar.setProgress(reverseOffsetProgress(
                            DEFAULT_STRETCHED_MAX_VALUE));
                }

            }
        };

    }

    /**
     * 创建预览控件并设置触摸监听
     */
    @Override
    @NonNull
    public CompoundEffectPreview createPreview() {
        View imageView = findViewById(R.id.img_photo);
        // A long press on the image shows the unstretched image and hides the lines;
        // onPreviewTouch undoes this when the finger lifts.
        final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(final MotionEvent event) {
                super.onLongPress(event);
                if (null != btn_contrast) {
                    btn_contrast.setPressed(true);
                }
                setStretchPreviewing(true);
                setLinePreviewing(true);
            }
        });
        imageView.setOnTouchListener((v, event) -> onPreviewTouch(gestureDetector, v, event));
        // Reserves vertical room for the lines: half a line's height plus half the normal padding
        // once linesGap is known, otherwise 77 dp.
        if (-1 != linesGap) {
            ((CompoundEffectPreview) imageView)
                    .setMinimalVerticalPadding(linesGap / 2 + PADDING_NORMAL / 2);
        } else {
            ((CompoundEffectPreview) imageView).setMinimalVerticalPaddingInDip(77);
        }
        ((CompoundEffectPreview) imageView).setNeedTouchEditHelper(false);
        return (CompoundEffectPreview) imageView;
    }

    private boolean onPreviewTouch(GestureDetector gestureDetector, View v, MotionEvent event) {
        v.performClick();
        gestureDetector.onTouchEvent(event);
        // Preview mode is left only on release or cancel and only if a long press or the contrast
        // button entered it, which is tracked by pressing.
        boolean isUp = event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || event.getActionMasked() == MotionEvent.ACTION_UP;
        if (isUp && pressing) {
            if (null != btn_contrast) {
                btn_contrast.setPressed(false);
            }
            setStretchPreviewing(false);//取消预览模式，恢复编辑模式
            setLinePreviewing(false);
        }
        return true;
    }

    /**
     * Shows the unstretched image while the button is held and returns to editing on release.
     */
    private boolean onContrastTouch(View v, MotionEvent event) {
        v.performClick();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                setStretchPreviewing(true);
                setLinePreviewing(true);
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                setStretchPreviewing(false);//取消预览模式，恢复编辑模式
                setLinePreviewing(false);
                break;
        }
        return true;
    }

    /**
     * On press the band is first recomputed with the clamping listener in place, and only then
     * does the activity become the bar's listener, so that later drags stretch the image.
     */
    private boolean onSeekBarTouch(View v, MotionEvent event) {
        v.performClick();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hideSeekBarEvent();
                slice();
                seekBar.setOnSeekBarChangeListener(this);

                // A press on the thumb hides the lines for the drag; a press elsewhere on the
                // track leaves them visible.
                if (seekBar.getSeekBarThumb().getBounds().contains((int) event.getX(),
                        (int) event.getY())) {
                    lineReset();
                }
                // When the stretch has already overflowed, the user is told the limit was reached
                // instead of the effect being notified. The message is throttled to one per
                // TOAST_TIME_INTEVAL using mTime.
                if (!slice.isOverflowed()) {
                    slice.notifyChanged();
                } else {
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - mTime > TOAST_TIME_INTEVAL) {
                        toastOnUIThread(getString(R.string.meitu_height__stretch_reach_limit));
                        mTime = currentTime;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the stretch is reapplied at once. Message 3 follows 150 ms later to
                // show the lines and restore the clamping listener, and needForceRefresh is
                // cleared so the next press recomputes the band only if needRefresh is set.
                slice.reapplyStretch();
                Message message = Message.obtain();
                message.what = 3;
                uiHandler.sendMessageDelayed(message, 150);
                needForceRefresh = false;
                break;
        }
        // Returning false lets the seek bar handle the event too, so its thumb still moves.
        return false;
    }

    private final UiHandler uiHandler = new UiHandler(this);

    @Override
    protected void applyEffectBitmap(Bitmap effect) {
        // The effect is built once, with its height capped at the preview height minus twice the
        // line height, or minus twice the default padding and one more pixel before the line
        // height is known.
        if (slice == null) {
            slice = new EffectLinearStretch(preview, 2, 3, 1);
            slice.setListener(ActivityHeighten.this);
            if (-1 != linesGap) {
                slice.setMaxVerticalSize(preview.getHeight() - linesGap * 2);
            } else {
                slice.setMaxVerticalSize(preview.getHeight() - defaultPaddingV * 2 - 1);
            }
            preview.addEffect(slice);
        }
        slice.onBitmapChanged(effect);
        // Each new effect bitmap re-centres the lines and recomputes the band.
        settleSliceView();
    }

    @Override
    public void onStretchChanged(EffectLinearStretch effect) {
        // Re-applies the current baseline offset each time the effect reports a change.
        effect.applyStretchOffset(nBaseline);
    }

    /**
     * @param needStretchedHeight 达到满足拉伸至图片边缘时的拉伸，更新当前拉伸边界数据，以限制最大尺寸
     */
    @Override
    public void onAutoFit(EffectLinearStretch effect, float needStretchedHeight) {
        int newMaxValue;
        // Only the first time within a stretch session: a limit other than 101 means one is
        // already set. The limit converts the pixel height needed to reach the edge into bar
        // units, the inverse of onProgressChanged's scale. With an image height of 600 and 20 px
        // needed, 20*3000/600 gives 100; a result of 0 or less becomes 1.
        if (DEFAULT_STRETCHED_MAX_VALUE == 101) {
            int sourceMaxValue = (int) (needStretchedHeight * 3000 / imageHeight);
            newMaxValue = 0 >= sourceMaxValue ? 1 : sourceMaxValue;
            DEFAULT_STRETCHED_MAX_VALUE = newMaxValue;
            // Moves the bar to the new limit and shows the throttled limit message.
            seekBar.setProgress(reverseOffsetProgress(DEFAULT_STRETCHED_MAX_VALUE));

            long currentTime = System.currentTimeMillis();
            if (currentTime - mTime > TOAST_TIME_INTEVAL) {
                toastOnUIThread(getString(R.string.meitu_height__stretch_reach_limit));
                mTime = currentTime;
            }
        }
    }

    @Override
    public ImageProcessProcedure createProcedure(Bundle savedInstanceState) {
        // The procedure is created only once and then reused when this method is called again.
        if (procedure == null) {
            procedure = new ImageProcessProcedure("美容-增高",
                    FileConstants.CACHE_DIR, 129,
                    0, false);
        }

        // On a fresh start the source procedure is looked up by the id from the intent in the
        // shared weak cache. If it is absent or already collected, the stale entry is dropped and
        // work starts from the cached file path and its EXIF comment, when a path was given.
        if (savedInstanceState == null) {
            String sourceProcedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
            HashMap<String, WeakReference<ImageProcessProcedure>> procedureCache = BitmapCache.weakProcedureCache;
            WeakReference<ImageProcessProcedure> ref = procedureCache.get(sourceProcedureId);
            if (ref == null || ref.get() == null) {
                procedureCache.remove(sourceProcedureId);
                String filePath = this.getIntent().
                        getStringExtra("extra_cache_path_as_original");
                String exifComment = this.getIntent()
                        .getStringExtra("extra_exif_comment_as_original");
                if (filePath != null) {
                    CacheIndex cacheIndex = CacheIndex.create(filePath).setExifComment(exifComment);
                    procedure.startFromCacheIndex(cacheIndex);
                }
            } else {
                procedure.startFromProcedure(ref.get());
            }
        } else {
            // When the activity is being recreated, the procedure restores its own state instead.
            procedure.restoreInstanceState(savedInstanceState);
        }
        return procedure;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // The isProcessing flag ignores repeated taps while a confirm is in progress.
            if (isProcessing) {
                return;
            }
            isProcessing = true;
            // Commits any pending stretch before deciding whether there is anything to return.
            finishEffect();
            hideSeekBarEvent();
            // When something changed, the result is returned inside a progress dialog task, and
            // message 2 then finishes the activity through the handler. Exceptions from returning
            // the result are printed, and the activity still finishes.
            if (!unchanged) {
                new MtprogressDialog(ActivityHeighten.this, false) {
                    @Override
                    public void runTask() {
                        try {
                            if (procedure != null && procedure.hasValidProcessFromOriginal()) {
                                returnResult();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dismissDialog();
                        isProcessing = true;
                        Message msg = Message.obtain();
                        msg.what = 2;
                        uiHandler.sendMessage(msg);
                    }

                }.show();
            } else {
                isProcessing = false;
                finish();
            }
            //埋点
            EventReporter.onEvent("mr_talleryes", "滑竿", "" + (seekBar.getProgress() - 100));
        } else if (v.getId() == R.id.btn_cancel) {
            //埋点
            EventReporter.onEvent("mr_tallerno");
            // Cancel finishes without committing anything pending.
            hideSeekBarEvent();
            finish();
        } else if (v.getId() == R.id.button_reset) {
            hideSeekBarEvent();
            clear();
        } else if (v.getId() == R.id.button_help) {
            TipsLauncher.showTips(this, 1607);
        }
    }

    /**
     * 提交当前拉伸结果，并追加到处理流程
     */
    private void finishEffect() {
        // Commits only when the bar is off-centre. The effect then decides whether a stretch is
        // pending, and if so the band ratios and scale are appended to the procedure. needRefresh
        // is set so that the next press on the bar recomputes the band from the lines.
        if (seekBar.getProgress() != mHeightenProgressValue / 2) {
            if (slice.applyIfPending()) {
                slice.invalidatePreview();
                resetButton.setEnabled(true);
                btn_contrast.setEnabled(true);
                if (procedure != null) {
                    procedure.appendProcess(
                            mSliceStep.setStretch(slice.getStartRatio(), slice.getEndRatio(), slice.getScale())
                    );
                }
            }
            // Being off-centre marks the image as changed even when no stretch was pending.
            unchanged = false;
        }
        needRefresh = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_height__activity_heighten);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());
        initViews();
        // The paddings are stored in pixels from here on: 47 dp and 60 dp converted with the
        // screen density, replacing the initial field values.
        float density = getResources().getDisplayMetrics().density;
        defaultPaddingV = (int) (47 * density);
        PADDING_NORMAL = (int) (60 * density);
    }

    @Override
    public void onDestroy() {
        if (null != slice) {
            slice.release();
        }
        // Drops any pending delayed messages so that none of them runs against a destroyed
        // activity.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // 直接按返回键不处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like Cancel: it reports the same event and finishes without committing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideSeekBarEvent();
            //埋点：增高-点击返回
            EventReporter.onEvent("mr_tallerno");
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 追加到处理流程的拉伸步骤
     */
    private StretchPipelineStep mSliceStep = new StretchPipelineStep();

    /**
     * A pipeline step for the vertical stretch. Its values are -1 until setStretch is called, and
     * configure adds the stretch only when all three are set.
     */
    private class StretchPipelineStep implements PipelineCallback {
        float startRatio;
        float endRatio;
        float scale;

        private StretchPipelineStep() {
            startRatio = endRatio = scale = -1;
        }

        @Override
        public void configure(ImageProcessPipeline pipeline) {
            if (pipeline != null && startRatio != -1 && endRatio != -1 && scale != -1) {
                pipeline.pipeline_stretchVertical(startRatio, endRatio, scale);
            }
        }

        /**
         * Returns this so the step can be passed straight to appendProcess.
         */
        StretchPipelineStep setStretch(float startRatio, float endRatio, float scale) {
            this.startRatio = startRatio;
            this.endRatio = endRatio;
            this.scale = scale;
            return this;
        }
    }

    /**
     * 切换到预览模式
     */
    private void setStretchPreviewing(boolean previewing) {
        slice.setPreviewing(previewing);
        preview.invalidate();
    }

    private void setLinePreviewing(boolean visible) {
        // Preview mode hides the lines and normal mode shows them; pressing records the state for
        // onPreviewTouch.
        lineVisibilityChange(!visible);
        pressing = visible;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // The lines are hidden on every progress change and shown again by message 3 after
        // release.
        lineReset();
        int currentProgress = offsetProgress(progress);
        // Buttons are updated only for programmatic changes. At the centre the image still counts
        // as changed if the effect has already computed a stretch.
        if (currentProgress != 0) {
            if (!fromUser) {
                resetButton.setEnabled(true);
                btn_contrast.setEnabled(true);
            }
            unchanged = false;
        } else {
            if (!fromUser) {
                resetButton.setEnabled(slice.isComputed());
                btn_contrast.setEnabled(slice.isComputed());
            }
            unchanged = !slice.isComputed();
        }
        // Offsets below the limit stretch the image, and anything at or above it is pushed back to
        // the limit. With the limit at 101 and max 200, the largest offset of 100 always passes;
        // with the limit at 0, any offset of 0 or more is pinned to the centre.
        if (currentProgress < DEFAULT_STRETCHED_MAX_VALUE) {
            if (fromUser) {
                // Converts the offset to pixels: with an image height of 600 and an offset of 50,
                // the result is 600/3000*50, which is 10 px.
                int sliceStretchValue = (int) (imageHeight / 3000.0F * currentProgress);
                /* 前景容器高度小于背景区域，且当前总偏移量不处于最大限制时*/
                if (slice.getBitmap().getHeight() < preview.getHeight()
                        || nBaseline > sliceStretchValue) {
                    // The stretch is applied while the bitmap is still shorter than the preview,
                    // or when it shrinks the current stretch, so growth stops once the preview is
                    // filled.
                    nBaseline = sliceStretchValue;
                    slice.applyStretchOffset(sliceStretchValue);
                }
            }
        } else {
            seekBar.setProgress(reverseOffsetProgress(DEFAULT_STRETCHED_MAX_VALUE));
            if (fromUser) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - mTime > TOAST_TIME_INTEVAL) {
                    toastOnUIThread(getString(R.string.meitu_height__stretch_reach_limit));
                    mTime = currentTime;
                }
            }
        }
    }

    // 上次显示 toast 的时间
    private long mTime = 0;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger2.log("ActivityHeighten", "onStartTrackingTouch");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger2.log("ActivityHeighten", "onStopTrackingTouch: " + seekBar.getProgress());
        // Releases within 5 units of the centre snap back to it. With max 200, a release at 97
        // becomes 100.
        if (Math.abs(seekBar.getProgress() - mHeightenProgressValue / 2) < 5) {
            seekBar.setProgress(mHeightenProgressValue / 2);
        } else {
            int offset = offsetProgress(seekBar.getProgress());
            if (offset != 0) {
                resetButton.setEnabled(true);
                btn_contrast.setEnabled(true);
            } else {
                resetButton.setEnabled(slice.isComputed());
                btn_contrast.setEnabled(slice.isComputed());
            }
        }
    }

    /**
     * 重置拉伸效果
     */
    private void clear() {
        // Resetting restores the preview padding, puts the original image back into the effect and
        // returns the lines to their default positions. Message 1 follows 100 ms later to lay out
        // and show the lines again.
        if (-1 != linesGap) {
            preview.setMinimalVerticalPadding(linesGap / 2 + PADDING_NORMAL / 2);
        } else {
            preview.setMinimalVerticalPaddingInDip(77);
        }
        slice.onBitmapChanged(originalImage);
        slice.reset();
        slice.invalidatePreview();

        for (RectBoundIndicateLine line : mIndicateLine) {
            line.setOffsetTop(line.getDefaultTopOffset());
        }
        lineReset();
        Message message = Message.obtain();
        message.what = 1;
        uiHandler.sendMessageDelayed(message, 100);
        seekBar.setOnSeekBarChangeListener(defaultListener);
        // The bar is centred under the clamping listener, and the limit, baseline and both refresh
        // flags are reset, so the next press on the bar recomputes the band.
        seekBar.setProgress(mHeightenProgressValue / 2);
        nBaseline = 0;
        DEFAULT_STRETCHED_MAX_VALUE = 101;
        needRefresh = true;
        needForceRefresh = true;
        hideSeekBarEvent();
        // All appended steps are discarded and the buttons are disabled because nothing is applied
        // any more.
        if (procedure != null) {
            procedure.resetProcess();
        }
        resetButton.setEnabled(false);
        btn_contrast.setEnabled(false);
        unchanged = true;
    }


    /**
     * How far, in raw screen pixels, a finger must move vertically before a press on a line counts
     * as a drag.
     */
    private static final int MOVED_DISTANCE = 8;
    /**
     * 拉伸线条的高度，-1表示未初始化
     */
    private int linesGap = -1;


    /**
     * 检索指定的拉伸线条的另一端对应的拉伸边
     *
     * @param currentLine
     * @return
     */
    private RectBoundIndicateLine geRectBoundIndicateLine(RectBoundIndicateLine currentLine) {
        // Returns the partner of either line, or null for any other view.
        if (mIndicateLine != null) {
            if (currentLine == mIndicateLine.get(0)) {
                return mIndicateLine.get(1);
            } else if (currentLine == mIndicateLine.get(1)) {
                return mIndicateLine.get(0);
            }
        }
        return null;
    }

    /**
     * 线条触控事件
     *
     * @param v
     * @param event
     * @return 是否禁止；
     * 该方法会在touch形成时，多次被调用，根据返回值判断后续是否处理
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on views other than lines are consumed without effect, and a second line is
        // ignored while one is pressed.
        v.performClick();
        if (!(v instanceof RectBoundIndicateLine)) {
            return true;
        }
        final RectBoundIndicateLine newPt = (RectBoundIndicateLine) v;
        if (pressLine != null && pressLine != newPt) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Lifting the first finger while another stays down ends the drag just as ACTION_UP
            // does. It also sets isInstanceFirstAction, so the later ACTION_UP of the remaining
            // finger is ignored.
            case MotionEvent.ACTION_POINTER_UP: {
                if (0 == event.getActionIndex()) {
                    /* 在用户在有操作，同时手动抬起线条时，才会有触发；
                     *  1. 需要拉出食指（离开多指操作状态），滑动线条，最后重置；
                     */
                    mLineStart = 0;
                    v.setPressed(false);
                    pressLine = null;
                    hideIndicateBlock();
                    isInstanceFirstAction = true;
                    if (isCanMoved) {
                        if (slice.isOverflowed()) {
                            DEFAULT_STRETCHED_MAX_VALUE = 0;
                            // Unlike ACTION_UP, this path also marks the image as changed when the
                            // stretch has overflowed.
                            unchanged = false;
                        } else {
                            DEFAULT_STRETCHED_MAX_VALUE = 101;
                        }
                        finishEffect();
                        // After a drag the bar goes back to the centre with the clamping listener,
                        // and needRefresh makes the next press on the bar rebuild the band from
                        // the new line positions.
                        seekBar.setOnSeekBarChangeListener(defaultListener);
                        seekBar.setProgress(mHeightenProgressValue / 2);
                        nBaseline = 0;
                        needRefresh = true;
                        needForceRefresh = false;
                        hideSeekBarEvent();
                        showLine();
                        isCanMoved = false;
                    }
                }
            }
            break;
            case MotionEvent.ACTION_DOWN:
                // 初始化斩断标识符
                this.isInstanceFirstAction = false;
                this.isMovedEvent = false;
                /* 初始触发动作时，pointIdx=0 */
                v.setPressed(true);
                // The pressed line is brought to the front so it is drawn over its partner, and
                // the start offset and raw Y are recorded as the base for moves.
                v.bringToFront();
                updateIndicateLine();
                // 记录当前上指标记，修正偏移量；
                mLineStart = newPt.getOffsetTop();
                mRawY = (int) (event.getRawY());
                pressLine = newPt;
                isCanMoved = false;
                showIndicateBlock();
                break;
            case MotionEvent.ACTION_MOVE:
                int distanceY = (int) (event.getRawY() - mRawY);
                // Once the finger has moved 8 px, the press counts as a drag for the rest of the
                // gesture.
                if (Math.abs(distanceY) >= MOVED_DISTANCE) {
                    isMovedEvent = true;
                }
                if (!isInstanceFirstAction && isMovedEvent) {
                    /*
                     * 线条移动偏移量合并区域限制，即当前拉伸区域的偏移量，决定当前拉伸线条区域，仅在这个范围内生效；
                     * 防止超出拉伸预览区域，以及通过多指进行线条翻转以达到预览区域收缩效果；
                     */
                    int tmpOffsetTop = distanceY + mLineStart;
                    // The line is kept inside the stretched image, whose top is centred in the
                    // preview. With a preview height of 1000, a bitmap height of 600 and a total
                    // offset of 40, the top is 180 and the bottom is 819, so offsets are held
                    // within 181..819.
                    int sliceTopOffsetTop = (preview.getHeight() - (slice.getBitmap()
                            .getHeight() + slice.getTotalOffset())) / 2;
                    /* 限制：当前的偏移量必须大于图片前景顶部的相应偏移量 */
                    if (tmpOffsetTop <= sliceTopOffsetTop) {
                        tmpOffsetTop = sliceTopOffsetTop + 1;
                    }
                    int sliceBottomOffsetTop = slice.getBitmap().getHeight() + sliceTopOffsetTop
                            + slice.getTotalOffset() - 1;
                    if (tmpOffsetTop >= sliceBottomOffsetTop) {
                        tmpOffsetTop = sliceBottomOffsetTop;
                    }
                    // 根据当前已存在的拉伸线条的偏移量做交错处理，防止极限状态下拉伸线条区域被多指翻转（产生负1层数）
                    RectBoundIndicateLine otherLine = geRectBoundIndicateLine(newPt);
                    // A line landing on its partner is nudged by one pixel, up unless it is at the
                    // top edge, which keeps the two offsets distinct for the sort in
                    // updateIndicateLine.
                    if (null != otherLine && otherLine.getOffsetTop() == tmpOffsetTop) {
                        tmpOffsetTop = (tmpOffsetTop > sliceTopOffsetTop + 1) ? tmpOffsetTop - 1 : tmpOffsetTop + 1;
                    }
                    newPt.setOffsetTop(tmpOffsetTop);
                    updateIndicateLine();
                    isCanMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // 防止手指在多指停留时拖动多选框，
                if (!isInstanceFirstAction) {
                    // The drag is committed only if the line actually moved; a plain tap just
                    // releases the line and hides the band block.
                    mLineStart = 0;
                    v.setPressed(false);
                    pressLine = null;
                    hideIndicateBlock();
                    if (isCanMoved) {
                        if (slice.isOverflowed()) {
                            DEFAULT_STRETCHED_MAX_VALUE = 0;
                        } else {
                            DEFAULT_STRETCHED_MAX_VALUE = 101;
                        }
                        // Any pending bar stretch is committed before the bar is re-centred, and
                        // the next press on the bar then recomputes the band from the moved lines.
                        finishEffect();
                        seekBar.setOnSeekBarChangeListener(defaultListener);
                        seekBar.setProgress(mHeightenProgressValue / 2);
                        nBaseline = 0;
                        needRefresh = true;
                        needForceRefresh = false;
                        hideSeekBarEvent();
                        showLine();
                        isCanMoved = false;
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void onSizeChanged(RectBoundIndicateLine line, int w, int h, int oldW, int oldH) {
        // A line's measured height becomes linesGap, which the preview padding, the band's lower
        // limit and the effect's maximum height all use.
        if (line != null && (line == mIndicateLine.get(0) || line == mIndicateLine.get(1))) {
            linesGap = h;
            if (-1 != linesGap) {
                preview.setMinimalVerticalPadding(linesGap / 2 + PADDING_NORMAL / 2);
            } else {
                preview.setMinimalVerticalPaddingInDip(77);
            }
        }
    }

    @Override
    public void onSliceDrawn(EffectLinearStretch target, Rect rect, int lineSide) {
        // After the effect draws, the line at index lineSide follows the band's edge, capped at
        // the effect's bottom edge, so the lines stay on the stretched band.
        if (mIndicateLine != null && mIndicateLine.size() > lineSide) {
            int bottom = (rect.bottom < slice.getBottomEdge()) ? rect.bottom : slice
                    .getBottomEdge();
            mIndicateLine.get(lineSide).setOffsetTop(bottom);
            Logger2.log("ActivityHeighten", "Established current bottom: " + slice.getBottomEdge()
                    + " stretchedRect: " + rect.bottom + " reach limit: "
                    + slice.isOverflowed());
        }

    }
}
