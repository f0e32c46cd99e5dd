/*
 * Draws a segmented recording progress bar for multi-part video capture. A background thread asks
 * for a redraw every refreshInterval ms. Each onDraw first advances the cursor by the wall-clock
 * time since the previous frame, then paints the track, the recorded span, the section dividers,
 * the minimum-length mark and the cursor. startSection and endSection bracket one segment: while
 * the taking flag is set, elapsed time adds to currentVideoDuration, and endSection stores the
 * segment's length and its end pixel. deleteSection works in two calls, first marking the last
 * segment and then removing it; setSelectionList restores saved durations and rebuilds pixel
 * positions once the scale is known.
 */
package com.renvozo.app.meitucamera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import logging.Logger2;
import display.DensityUtils;

public class TakeVideoBarView extends View {
    private static final String TAG = TakeVideoBarView.class.getSimpleName();

    /**
     * The constructor overwrites this with twice the display density. It is both the divider width
     * and the minimum-mark width, and it is subtracted from every stored position so that a
     * divider's right edge lands on its segment's end.
     */
    private int sectionWidth = 4; // 分割线宽度
    private int cursorWidth = 10; // 光标块的宽度
    /**
     * Length of the whole bar in ms, read as seconds and multiplied by 1000 (default 8 gives
     * 8000). It is the divisor of pixelsPerMs.
     */
    private int totalTime = 0; // 总时长(毫秒)
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * The draw thread sleeps this long between postInvalidate calls, which requests about 50
     * redraws per second.
     */
    private static int refreshInterval = 20;   // 刷新间隔
    private int backColor = 0; // 背景颜色
    private int videoProgressColor = 0; // 进度颜色
    private int cursorColor = 0; // 光标颜色
    private int lineColor = 0; // 分隔线颜色
    private int deleteColor = 0;// 删除颜色标记
    private int cursorUpdateInterval = 0; // 闪烁间隔
    private boolean blinkVisible = false; // 闪烁可见性标记
    private long lastBlinkTime = 0; // 闪烁刷新时间
    /**
     * Time of the previous updateCursor call; 0 means no frame yet, so the first frame after reset
     * adds no recorded time.
     */
    private volatile long lastFrameTime = 0; // 帧刷新时间

    /**
     * viewWidth / totalTime, for example 720 px over 8000 ms gives 0.09. It stays 0 until a size
     * is known, and setSelectionList uses that to decide whether to defer recovery.
     */
    private float pixelsPerMs = 0; // 每毫秒占用的像素
    private Path progressPath;  // 画进度条的辅助路径变量
    private long sectionStartDuration; // 记录一段视频起始时间，相对于整个视频的起始时间

    /**
     * Left edge of each divider, meaning segment end pixel minus sectionWidth. It pairs one-to-one
     * with sectionDurations and is locked on itself because the recover thread rewrites it while
     * drawing reads it.
     */
    private final ArrayList<Float> sectionPositions = new ArrayList<>();// 每一段的位置
    private final ArrayList<Long> sectionDurations = new ArrayList<>(); // 每一段的时长

    /**
     * Total recorded ms, which grows only while a section is taking. playedDuration trails it and
     * holds the part the cursor has already drawn.
     */
    private final AtomicLong currentVideoDuration = new AtomicLong(0); // 当前总时长
    private final AtomicLong playedDuration = new AtomicLong(0); // 游标已走过的时长

    private volatile boolean drawThreadExiting = false;
    /**
     * Cursor's left edge in pixels, clamped to viewWidth by every writer in this class.
     */
    private volatile float cursorPos = 0; // 光标位置
    private int leastTakedTime = 0; // 最小时间
    private float leastTakedTimeWidth = 0;// 最小时间转化为控件宽度

    private Paint cursorPaint = null;
    private Paint progressPaint = null;
    private Paint videoProgressPaint = null;
    private Paint sectionPaint = null;
    private Paint deletePaint = null;
    private Paint limitLinePaint = null;// 最短拍摄时间标记线
    private Paint backgroundPaint = null;// 控件背景色
    private TakeVideoBar.TakeController takeController = null;
    private DrawProcessThread drawThread;

    /**
     * Bit set holding the two flags below; it is volatile because it is read during drawing.
     */
    private volatile int stateFlags = 0;
    private final static int STATE_FLAG_IS_DRAWING_SECTION = 0x1;// 是否正在录制一段
    private final static int STATE_FLAG_IS_DELETING = 0x2;// 是否处于删除状态，删除最后一段

    /**
     * Set when durations arrive before pixelsPerMs is known, and consumed by onSizeChanged.
     */
    private boolean pendingRecover = false;
    private boolean drawLimitLine = true;

    public volatile boolean drawing = true;// 绘制线程是否继续运行

    /**
     * The draw thread joins this before its first redraw request, so its early frames see rebuilt
     * positions.
     */
    private Thread recoverThread = null;// 恢复分段位置的线程
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean backgroundOnly = false;// 仅背景
    private boolean backgroundDrawn = false;// 背景已绘制


    public void setITakeController(TakeVideoBar.TakeController controller) {
        takeController = controller;
    }

    /**
     * 初始化画笔
     */
    private void initPaints() {
        // A colour of 0 leaves the Paint at its default colour, so a fully transparent attribute
        // value does not take effect.
        limitLinePaint = new Paint();
        limitLinePaint.setColor(Color.parseColor("#80ffffff"));
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (backColor != 0) {
            progressPaint.setColor(backColor);
        }
        progressPaint.setStyle(Paint.Style.STROKE);
        // The track is drawn as a 6dp stroke along the vertical middle.
        progressPaint.setStrokeWidth(DensityUtils.dpToPx(6.0F));

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (cursorColor != 0) {
            cursorPaint.setColor(cursorColor);
        }

        videoProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (videoProgressColor != 0) {
            videoProgressPaint.setColor(videoProgressColor);
        }

        sectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sectionPaint.setColor(lineColor);

        deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (deleteColor != 0) {
            deletePaint.setColor(deleteColor);
        }

        backgroundPaint = new Paint();
        backgroundPaint.setColor(getResources().getColor(R.color.color1a1825));
    }

    public TakeVideoBarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Colour attributes are read as strings and parsed with Color.parseColor; an absent one
        // gets the hard-coded default below. All colours must be set before initPaints runs.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TakeVideoBar_Style);

        totalTime = array.getInt(R.styleable.TakeVideoBar_Style_totalTime, 8) * 1000;
        cursorUpdateInterval = array.getInt(R.styleable.TakeVideoBar_Style_cursorUpdate, 500);

        String backColor = array.getString(R.styleable.TakeVideoBar_Style_backColor);
        String cursorColor = array.getString(R.styleable.TakeVideoBar_Style_cursorColor);
        String videoProgressColor = array.getString(R.styleable.TakeVideoBar_Style_videoProgressColor);
        String lineColor = array.getString(R.styleable.TakeVideoBar_Style_lineColor);
        String deleteColor = array.getString(R.styleable.TakeVideoBar_Style_deleteColor);
        // Minimum length is read in ms, not seconds, with a default of 2000.
        leastTakedTime = array.getInt(R.styleable.TakeVideoBar_Style_leastTakedTime, 2 * 1000);
        if (videoProgressColor != null) {
            this.videoProgressColor = Color.parseColor(videoProgressColor);
        } else {
            this.videoProgressColor = 0xFF00FF00;// 默认 绿色
        }
        if (backColor != null) {
            this.backColor = Color.parseColor(backColor);
        } else {
            this.backColor = 0xFF888888;// 默认 灰色
        }
        if (cursorColor != null) {
            this.cursorColor = Color.parseColor(cursorColor);// 设置了颜色
        } else {
            this.cursorColor = 0xFFFFFF00; // 默认 黄色
        }
        if (lineColor != null) {
            this.lineColor = Color.parseColor(lineColor);
        } else {
            this.lineColor = 0xFF0000FF;// 默认 蓝色
        }
        if (deleteColor != null) {
            this.deleteColor = Color.parseColor(deleteColor);
        } else {
            this.deleteColor = 0xFFFF0000; // 默认 红色
        }
        // Recycling is done only after every attribute has been read.
        array.recycle();// 回收属性对象

        initPaints();

        // Starting the blink clock here makes the first toggle happen one interval after creation.
        lastBlinkTime = System.currentTimeMillis();
        sectionWidth = (int) (getResources().getDisplayMetrics().density * 2);
        cursorWidth = (int) (getResources().getDisplayMetrics().density * 2);
    }

    public long getCurrentVideoDuration() {
        return currentVideoDuration.get();
    }

    public int getCurrentVideoSectionCount() {
        return sectionPositions != null ? sectionPositions.size() : 0;
    }

    /**
     * 判断游标位置是否跨越ZONE标记的位置
     * cursorPos < ZONE && cursorPos + pos >= ZONE
     *
     * @param pos 游标需要移动的位置
     * @return 是否位于ZONE的左边, 游标移动后, 是否到达ZONE
     */
    private boolean crossesLeastTakedTime(float pos) {
        // Example: mark at 180, cursor 175, step 6 gives true; on the next frame the cursor is
        // 181, so the check fires once per crossing.
        return (cursorPos < leastTakedTimeWidth && cursorPos + pos >= leastTakedTimeWidth);
    }

    /**
     * 判断游标是否一开始处于ZONE右边, 后来移动到ZONE的左边
     * pos > ZONE && cursorPos <= ZONE
     *
     * @param pos 游标原来的位置
     * @return 是否一开始处于ZONE的右边, 游标移动后, 是否位于ZONE的左边
     */
    private boolean wentBelowLeastTakedTime(float pos) {
        // The argument is the cursor before a delete; the result is true when the delete moved it
        // from right of the mark to on or left of it.
        return (pos > leastTakedTimeWidth && cursorPos <= leastTakedTimeWidth);
    }

    /**
     * 根据距上一帧经过的时间更新游标。
     *
     * @return 游标是否有更改
     */
    private boolean updateCursor() {
        // Played time is read before the total is advanced, so the clamp below compares against
        // the updated total.
        long pls = playedDuration.get();
        long duration = currentVideoDuration.get();
        /* 计算已经录制的时间间隔 */
        final long now = System.currentTimeMillis();
        long timeElapsedFromLastUpdate = now - lastFrameTime;
        // Time is added only while taking. It is skipped when lastFrameTime is 0, where the
        // difference would be the whole epoch time.
        if (isSectionTaking() && lastFrameTime != 0) {
            duration = currentVideoDuration.addAndGet(timeElapsedFromLastUpdate);
        }
        lastFrameTime = now;

        // Clamps the step so playedDuration never passes the total. When not taking, played equals
        // total (say 1000 and 1000), a 20 ms step clamps to 0 and the method returns false.
        if (pls + timeElapsedFromLastUpdate > duration) {
            timeElapsedFromLastUpdate = duration - pls;
        }

        if (timeElapsedFromLastUpdate == 0) {
            return false;
        }

        /* 更新录制时间 */
        playedDuration.addAndGet(timeElapsedFromLastUpdate);

        // Converts the step to pixels, for example 20 ms × 0.09 = 1.8 px.
        float pos = timeElapsedFromLastUpdate * pixelsPerMs;
        // 游标位置发生变化
        if (crossesLeastTakedTime(pos)) {
            if (takeController != null) {
                // The controller call is posted to the main looper rather than called directly, so
                // it runs after this frame's drawing returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        takeController.onTakeStop();
                    }
                });
            }
        }

        cursorPos += pos;
        // At the right edge the cursor is pinned, the controller is told, and the open section is
        // closed so the full bar is saved as a segment.
        if (cursorPos >= viewWidth) {
            cursorPos = viewWidth;
            if (takeController != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        takeController.onCancelDelete();
                    }
                });
            }
            // 到达末尾，结束当前分段
            endSection();
        }
        return true;
    }

    /**
     * 视频进度条图绘制
     */
    private boolean drawProgressBar(final Canvas canvas) {
        if (canvas == null) {
            Logger2.e(TAG, "drawMyVideoProgressBar canvas is null");
            return false;
        }
        // In background-only mode just the fill is drawn, and the flag stops onDraw from repeating
        // it.
        if (backgroundOnly) {
            canvas.drawPaint(backgroundPaint);
            backgroundDrawn = true;
            return true;
        }
        // 获得Path 路径
        if (null == progressPath) {
            progressPath = new Path();
        }
        // The path is reused and rebuilt each frame as one horizontal line across the centre.
        progressPath.reset();
        progressPath.moveTo(0, viewHeight / 2);
        progressPath.lineTo(viewWidth, viewHeight / 2);
        canvas.drawPath(progressPath, progressPaint);
        // 画已录制进度
        if (cursorPos != 0 && cursorPos <= viewWidth)
            canvas.drawRect(0, 0, cursorPos, viewHeight, videoProgressPaint);
        // Locked against the recover thread, which clears and refills this list.
        synchronized (sectionPositions) {
            // 画分割线
            float prev = 0;
            for (int i = 0; i < sectionPositions.size(); i++) {
                float x = sectionPositions.get(i);
                // A divider starting within 0.1 px of the previous divider's right edge (or of 0)
                // is skipped. For example, with width 4 and positions 100 and 103, 100–104 is
                // drawn and 103 is skipped.
                if (x > prev + 0.1) {
                    prev = x + sectionWidth;
                    canvas.drawRect(x, 0, prev, viewHeight, sectionPaint);
                }
            }

            // 最后一段视频处于删除状态时，改变其颜色
            if (isDeleting() && sectionPositions.size() > 0) {
                float startPos = 0;
                if (sectionPositions.size() != 1) {
                    startPos = sectionPositions.get(sectionPositions.size() - 2).floatValue() + sectionWidth;
                }
                canvas.drawRect(startPos, 0, sectionPositions.get(sectionPositions.size() - 1).floatValue() + sectionWidth, viewHeight, deletePaint);
            }
        }

        // 画最小标记
        if (drawLimitLine) {
            // The mark disappears once the cursor has reached it.
            if (cursorPos < leastTakedTimeWidth) {
                canvas.drawRect(leastTakedTimeWidth, 0, leastTakedTimeWidth + sectionWidth, viewHeight, limitLinePaint);
            }
        }
        // 更新当前视频位置
        if (takeController != null) {
            // Cursor is converted back to ms, for example 180 / 0.09 = 2000, and reported on every
            // frame.
            int tic = (int) (cursorPos / pixelsPerMs);
            takeController.onSectionChanged(tic);
        }
        // 画光标标记
        if (isSectionTaking() || isCursorVisible()) {
            canvas.drawRect(cursorPos, 0, cursorPos + cursorWidth, viewHeight, cursorPaint);
        }
        return true;
    }

    /**
     * Requests a redraw every refreshInterval ms until drawing is cleared or the sleep is
     * interrupted.
     */
    private final class DrawProcessThread extends Thread {
        public DrawProcessThread() {
            super("DrawProcessBarThread");
            drawing = true;
        }

        @Override
        public void run() {
            // Waits for a pending position rebuild, then drops the reference whether or not the
            // join succeeded.
            if (recoverThread != null) {
                try {
                    recoverThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    recoverThread = null;
                }
            }
            while (drawing) {
                TakeVideoBarView.this.postInvalidate();
                try {
                    Thread.sleep(refreshInterval);
                } catch (InterruptedException e) {
                    Logger2.logThrowable(TAG, e);
                    break;
                }
            }
            drawThreadExiting = false;
        }
    }

    public float getLeastTakedTimeWidth() {
        return leastTakedTimeWidth;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 如果尚未退出, 等待
        while (drawThreadExiting) {
        }

        // A fresh draw thread is started on every attach, after any shutdown flagged by a detach
        // has finished.
        drawing = true;
        drawThread = new DrawProcessThread();
        drawThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears drawing and joins the thread, so redraw requests stop before the view detaches;
        // the exiting flag is raised during the join.
        if (drawThread != null) {
            drawThreadExiting = true;
            drawing = false;
            try {
                drawThread.join();
            } catch (InterruptedException e) {
                PugLog.recordLevel4(TAG, "onDetachedFromWindow" + e.toString());
            } finally {
                drawThreadExiting = false;
            }
        } else {
            drawThreadExiting = false;
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The cursor advances even when only the background is drawn, so recorded time keeps
        // accumulating.
        updateCursor();
        // Draws every frame, except once background-only mode has already painted its fill.
        if (!backgroundOnly || (backgroundOnly && !backgroundDrawn)) {
            drawProgressBar(canvas); // 需要绘制时才绘制
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scale and mark width are recomputed only on a real size change with a nonzero totalTime.
        // viewWidth comes from onMeasure, not from w.
        if (totalTime != 0 && (oldw != w || oldh != h)) {
            pixelsPerMs = ((float) viewWidth) / totalTime;
            leastTakedTimeWidth = pixelsPerMs * leastTakedTime;
            // Durations set before the size was known are turned into positions now.
            if (pendingRecover) {
                pendingRecover = false;
                recoverSectionPositions();
            }
        }
    }

    private void setSectionTakingState(boolean flag) {
        if (flag) {
            stateFlags |= STATE_FLAG_IS_DRAWING_SECTION;
        } else {
            stateFlags &= ~STATE_FLAG_IS_DRAWING_SECTION;
        }
    }

    private boolean isSectionTaking() {
        return (stateFlags & STATE_FLAG_IS_DRAWING_SECTION) > 0;
    }

    public void setDeleingState(boolean flag) {
        if (flag) {
            stateFlags |= STATE_FLAG_IS_DELETING;
        } else {
            stateFlags &= ~STATE_FLAG_IS_DELETING;
        }
    }

    private boolean isDeleting() {
        return (stateFlags & STATE_FLAG_IS_DELETING) > 0;
    }

    /**
     * Empties both lists and both durations, tells the controller state 0 and clears the taking
     * flag.
     */
    public void reset() {
        if (playedDuration != null) {
            playedDuration.set(0);
        }
        if (currentVideoDuration != null) {
            currentVideoDuration.set(0);
        }
        if (sectionPositions != null) {
            sectionPositions.clear();
        }
        if (sectionDurations != null) {
            sectionDurations.clear();
        }
        if (takeController != null) {
            takeController.onSectionSelected(0);
        }

        setSectionTakingState(false);
        sectionStartDuration = 0;
        blinkVisible = false;
        lastBlinkTime = 0;
        // With lastFrameTime at 0, the next frame's elapsed time is not counted.
        lastFrameTime = 0;
        cursorPos = 0;
        pendingRecover = false;
        backgroundOnly = false;
        backgroundDrawn = false;
    }

    public void startSection() {
        // Starting a take always leaves delete mode first.
        if (isDeleting()) {
            setDeleingState(false);
            invalidate();
        }

        // With the cursor at the end, no section starts and the controller gets onCancelDelete
        // instead.
        if (isCursorAtEnd()) {
            if (takeController != null) {
                takeController.onCancelDelete();
            }
        } else {
            setSectionTakingState(true);
            // Baseline that endSection subtracts to get this segment's length.
            sectionStartDuration = currentVideoDuration.get();
        }
    }

    public void endSection() {
        if (!isSectionTaking()) {
            return;
        }
        setSectionTakingState(false);

        long duration = currentVideoDuration.get();
        long section = duration - sectionStartDuration;

        // A segment with no time counted, such as one ended before any frame, records nothing.
        if (section <= 0) {
            return;
        }
        synchronized (sectionDurations) {
            sectionDurations.add(section);
        }

        // The end pixel minus the divider width becomes the position; 4000 ms × 0.09 = 360 is
        // stored as 356 with width 4.
        float pos = duration * pixelsPerMs;
        synchronized (sectionPositions) {
            sectionPositions.add(pos - sectionWidth);
        }
    }

    /**
     * The controller receives 0 when no segments exist or remain, 1 when some remain, and 2 while
     * the last one is marked for deletion.
     */
    public void deleteSection() {
        if (!isDeleting()) {
            if (sectionPositions.size() > 0) {
                setDeleingState(true);
                invalidate();
                takeController.onSectionSelected(2);
            } else {
                if (takeController != null) {
                    takeController.onSectionSelected(0);
                }
            }
        } else {
            // 删除最后一段
            EventReporter.onEvent("camera_videodelete");
            // Second call: removes the last segment when taking is enabled; otherwise it only
            // reports 1 and onTakeStart. Either way it leaves delete mode.
            if (sectionPositions.size() > 0) {
                if (takeController != null) {
                    if (takeController.isTakeEnabled()) {
                        float cursor = cursorPos;
                        // Rewinds the cursor to the right edge of the previous divider, which is
                        // where the remaining segments end, or to 0.
                        cursorPos = sectionPositions.size() > 1 ? sectionPositions.get(sectionPositions.size() - 2).floatValue() + sectionWidth : 0;

                        if (cursorPos > viewWidth) {
                            cursorPos = viewWidth;
                        }
                        // The duration must be read before removeLastSection drops it. It is
                        // subtracted from both totals, so the next segment continues from the new
                        // end.
                        long duration = sectionDurations.get(sectionDurations.size() - 1);
                        removeLastSection();
                        playedDuration.addAndGet(-duration);
                        currentVideoDuration.addAndGet(-duration);
                        if (sectionPositions.size() >= 1) {
                            takeController.onSectionSelected(1);
                        } else {
                            takeController.onSectionSelected(0);
                        }
                        // If removal took the cursor back to or below the minimum mark, the
                        // controller's onConfirmDelete is posted.
                        if (wentBelowLeastTakedTime(cursor)) {
                            if (takeController != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        takeController.onConfirmDelete();
                                    }
                                });
                            }
                        }
                    } else {
                        takeController.onSectionSelected(1);
                        takeController.onTakeStart();
                    }
                    setDeleingState(false);
                    invalidate();
                }
            } else {
                if (takeController != null) {
                    takeController.onSectionSelected(0);
                }
            }
        }
    }

    /**
     * 移除最后一段
     */
    private void removeLastSection() {
        // Each list is locked separately, and removing from the tail of both keeps them paired.
        synchronized (sectionPositions) {
            if (sectionPositions.size() > 0) {
                sectionPositions.remove(sectionPositions.size() - 1);
            }
        }
        synchronized (sectionDurations) {
            if (sectionDurations.size() > 0) {
                sectionDurations.remove(sectionDurations.size() - 1);
            }
        }
    }

    // 光标是否在结尾
    public boolean isCursorAtEnd() {
        // This is also true before measurement, when cursorPos and viewWidth are both 0.
        return cursorPos >= viewWidth;
    }

    // 光标可视性
    public boolean isCursorVisible() {
        long now = System.currentTimeMillis();
        // Toggles as a side effect once an interval has passed since the last toggle; being called
        // per frame makes the cursor flip about every cursorUpdateInterval ms.
        if (now - lastBlinkTime >= cursorUpdateInterval) {
            blinkVisible = !blinkVisible;
            lastBlinkTime = now;
        }
        return blinkVisible;
    }

    public void setNeedToDrawLimitLine(boolean drawLimitLine) {
        this.drawLimitLine = drawLimitLine;
    }

    /**
     * 设置各分段时长
     */
    public void setSelectionList(ArrayList<Long> section) {
        // A null or empty list leaves the current sections unchanged.
        if (section == null || section.size() <= 0) {
            return;
        }
        long duration = 0;
        synchronized (sectionDurations) {
            sectionDurations.clear();
            sectionDurations.addAll(section);
            for (long d : section) {
                duration += d;
            }
        }

        // Played and total are set equal, so updateCursor adds no step and the cursor comes only
        // from recovery.
        playedDuration.set(duration);
        currentVideoDuration.set(duration);

        if (pixelsPerMs != 0) {
            recoverSectionPositions();
        } else {
            pendingRecover = true;
        }
    }

    /**
     * Rebuilds positions as cumulative sums on a separate thread. Durations [1000, 1500] at 0.09
     * with width 4 give 86 and 221, and the cursor ends at 225.
     */
    public void recoverSectionPositions() {
        if (sectionPositions == null) {
            Logger2.i(TAG, "mTakedTimeArray is null");
            return;
        }
        recoverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (sectionPositions) {
                    sectionPositions.clear();
                    long time = 0, d = 0;
                    for (int i = 0; i < sectionDurations.size(); i++) {
                        d += sectionDurations.get(i);
                        time = d;
                        float pos = time * pixelsPerMs;
                        sectionPositions.add(pos - sectionWidth);
                    }
                    cursorPos = sectionPositions.size() > 0 ? (sectionPositions.get(sectionPositions.size() - 1) + sectionWidth) : 0;
                    // Keeps the restored cursor within 0..viewWidth.
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    } else if (cursorPos > viewWidth) {
                        cursorPos = viewWidth;
                    }
                }

            }
        }, "thread-recover");
        recoverThread.start();
    }

    public long getRemainDuration() {
        // Example: 8000 − 4500 = 3500 ms left.
        return totalTime - currentVideoDuration.get();
    }

    public void setTotalTime(long tt) {
        // Zero or an unchanged value is ignored; otherwise the scale is recomputed from the
        // current viewWidth and positions are rebuilt.
        if (tt != 0 && totalTime != tt) {
            totalTime = (int) tt;
            pixelsPerMs = ((float) viewWidth) / totalTime;
            leastTakedTimeWidth = pixelsPerMs * leastTakedTime;
            recoverSectionPositions();
        }
    }

    public List<Long> getSelectionList() {
        // Returns the internal list itself, so later changes made by this view show through it.
        if (sectionDurations != null) {
            synchronized (sectionDurations) {
                return sectionDurations;
            }
        }
        return null;
    }

    public int getTakedTimeArrayLength() {
        return sectionPositions.size();
    }

    public float getCursorPos() {
        return cursorPos;
    }
}
