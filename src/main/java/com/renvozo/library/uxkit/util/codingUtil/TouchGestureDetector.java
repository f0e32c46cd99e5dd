/*
 * Tracks Android touch events for up to two pointers and keeps running measurements in one shared
 * TouchState. For a single finger it measures distance and angle from an anchor set by setAnchor;
 * for two fingers it measures the shift of both fingers, the span between them and the angle of
 * the line joining them. trackPointerEvent sends each action to a handler: down and up reset the
 * state, pointer down enters two-finger mode, pointer up returns to one finger, and move updates
 * the deltas. Thresholds decide when movement, span change and rotation count as started, and only
 * then are per-event deltas reported. When history is on, short sliding windows of recent samples
 * are checked for reversals to set moveTriggered and scaleTriggered.
 */
package com.renvozo.library.uxkit.util.codingUtil;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.renvozo.pug.core.PugLog;

import java.util.Vector;

import com.renvozo.debug.Logger;

/**
 * 多点触控手势识别器，功能：识别双指滑动、双指缩放、双指旋转状态。
 * <p>
 * 初始为单指状态，追踪第一指事件</br>
 * 检测到第二指按下，进入多点触控状态</br>
 * 检测到其中任意一指抬起，回到单指状态</br>
 * 检测到所有手指抬起，回到初始状态</br>
 *
 * <b><u>处于单指状态与初始状态时的差异</u></b></br>
 * 单指状态下并不会初始化所有数据，只会传递第一指的数据</br>
 * 初始状态下，会将所有数据初始化</br>
 *
 * <h2>注意</h2>
 * 1. 单指的距离与角度以 {@link #setAnchor(float, float)} 设置的锚点为基准</br>
 * 2. {@link #trackEvent(MotionEvent)} 中会更新 {@link MotionEvent} 的数据到状态 {@link #state} 中</br>
 */
public class TouchGestureDetector {

    private static final String TAG = "b0";

    /**
     * Pixel threshold used on moves: it latches moved once a single finger strays this far from
     * its down position, and latches rotatingFlag once the two-finger span has changed this much
     * since pointer down.
     */
    private float moveThreshold;
    private float focusThreshold;
    /**
     * Radians compared against angleDelta of the current and base two-finger angles before
     * rotating latches.
     */
    private float angleThreshold;
    /**
     * The three windows exist only when useHistory is true; handleMove touches them only under
     * that flag, so they stay null otherwise.
     */
    private boolean useHistory = false;
    private int historySize = 3;
    private Vector<Float> xHistory;
    private Vector<Float> yHistory;
    private Vector<Float> angleHistory;
    /**
     * The same instance is returned from every trackEvent call, so a caller holding it sees values
     * change as later events arrive.
     */
    private TouchState state = new TouchState();
    private FocusChecker focusChecker;

    /**
     * Defaults are a move threshold of 8 and an angle threshold of PI/30. A window size outside
     * 3..5 becomes 3, e.g. 4 stays 4 and 7 becomes 3.
     */
    public TouchGestureDetector(boolean useHistory, int historySize) {
        this(8f, (float) Math.PI / 30, useHistory, historySize > 5 || historySize < 3 ? 3 :
                historySize);    //建议使用滑动窗口大小为3或5,范围不超过5
    }

    /**
     * @param historySize 建议使用滑动窗口大小为3或5,范围不超过5
     */
    public TouchGestureDetector(float moveThreshold, float angleThreshold, boolean useHistory,
            int historySize) {
        // This constructor stores historySize as given; only the two-argument constructor clamps
        // it.
        this.moveThreshold = moveThreshold;
        // The focus drift box uses the same size as the move threshold.
        this.focusThreshold = moveThreshold;
        this.angleThreshold = angleThreshold;
        this.useHistory = useHistory;
        this.historySize = historySize;
        if (useHistory) {
            xHistory = new Vector(this.historySize);
            yHistory = new Vector(this.historySize);
            angleHistory = new Vector(this.historySize);
        }
    }

    /**
     * Fields are written by the enclosing detector's handlers; apart from setRotating, callers
     * read them through getters.
     */
    public class TouchState {
        private final PointF pointer1 = new PointF();
        private final PointF pointer2 = new PointF();
        private boolean multiTouch = false;
        /**
         * Incremented on each move handled in two-finger mode; hasMultiTouch needs more than five.
         */
        private long multiTouchCount = 0L;
        /**
         * Incremented on every move event, in either mode; reset clears it.
         */
        private long moveCount = 0L;
        private int focusPointerId = MotionEvent.INVALID_POINTER_ID;
        /**
         * Set by handlePointerUp when the tracked finger lifts and cleared by reset(true). While
         * it is set and a specific pointer id is tracked, moves are ignored.
         */
        private boolean pointerUpPending = true;
        /**
         * Latches once the span has changed by moveThreshold since pointer down; it gates
         * distanceDelta.
         */
        private boolean rotatingFlag = false;
        /**
         * Latches once the line angle has turned by angleThreshold from baseAngle; it gates
         * angleDelta.
         */
        private boolean rotating = false;
        private boolean moved = false;
        private boolean focusing = false;
        private float focusDownX = 0f;
        private float focusDownY = 0f;
        private float focusAnchorX = 10000f;
        private float focusAnchorY = 10000f;
        /**
         * In two-finger mode this is the summed shift of both fingers since the last event, so
         * both moving +3 gives 6; in single-finger mode it is that finger's shift since the last
         * event.
         */
        private float deltaX = 0f;
        private float deltaY = 0f;
        private float distance = 0f;
        private float deltaXAbs = 0f;
        private float deltaYAbs = 0f;
        private float initialDistance = 0f;
        private float initialDeltaX = 0f;
        private float initialDeltaY = 0f;
        /**
         * Span at the last reported distanceDelta; each reported delta advances it.
         */
        private float baseDistance = 0f;
        private float distanceDelta = 0f;
        private float angle = 0f;
        private float baseAngle = 0f;
        /**
         * Angle at the last reported angleDelta; unlike baseAngle it is advanced every time a
         * delta is reported.
         */
        private float angleOrigin = 0f;
        private float angleDelta = 0f;
        //以下变量仅服务于单指事件的跟踪
        private final PointF focusPoint = new PointF();
        private float focusDistance = 0f;
        private float focusBaseDistance = 0f;
        private float prevFocusDistance = 0f;
        private float focusDistanceDelta = 0f;
        private float focusAngle = 0f;
        private float focusBaseAngle = 0f;
        private float prevFocusAngle = 0f;
        private float focusAngleDelta = 0f;
        private boolean scaleTriggered = false;
        private boolean moveTriggered = false;

        public float getNegativeFocusAngleDelta() {
            return -focusAngleDelta;
        }

        public float getFocusDistanceDelta() {
            return focusDistanceDelta;
        }

        public float getDistanceDelta() {
            return distanceDelta;
        }

        public PointF getPointer1() {
            return pointer1;
        }

        public PointF getPointer2() {
            return pointer2;
        }

        public boolean hasMultiTouch() {
            // True from the sixth two-finger move since the last reset.
            return multiTouchCount > 5L;
        }

        public boolean hasLongMove() {
            return moveCount > 5L;
        }

        public boolean isScaleTriggered() {
            return scaleTriggered;
        }

        public boolean isRotating() {
            return rotating;
        }

        public boolean isFocusing() {
            return focusing;
        }

        public boolean isMoveTriggered() {
            return moveTriggered;
        }

        public boolean isRotatingFlag() {
            return rotatingFlag;
        }

        public boolean isMultiTouch() {
            return multiTouch;
        }

        public boolean isMoved() {
            return moved;
        }

        public boolean matchesFocusPointer(int pointerId) {
            return focusPointerId == pointerId;
        }

        //设置是否处于旋转状态，并将基线角度重置为当前角度。
        public void setRotating(boolean rotating) {
            this.rotating = rotating;
            baseAngle = angle;
        }

        //处于旋转状态时，获得当前角度变化值
        public float getAngleDelta() {
            return angleDelta;
        }

        /**
         * 手指呈现两点时，获取反向的角度变化值，即 {@link #getAngleDelta()} 取负。
         */
        public float getReverseAngleDelta() {
            return -angleDelta;
        }

        public float getFocusAngle() {
            return focusAngle;
        }

        public float getFocusDistance() {
            return focusDistance;
        }

        public float getDistance() {
            return distance;
        }

        public float getDeltaXAbs() {
            return deltaXAbs;
        }

        public float getDeltaYAbs() {
            return deltaYAbs;
        }

        public float getDeltaX() {
            return deltaX;
        }

        public float getDeltaY() {
            return deltaY;
        }

        @IntRange(from = MotionEvent.INVALID_POINTER_ID, to = 1)
        public int getFocusPointerId() {
            return focusPointerId;
        }

        /**
         * 单指按下时，手指相对锚点的基线角度。
         */
        public float getFocusBaseAngleDelta() {
            return focusBaseAngle;
        }

        /**
         * 单指按下时，手指到锚点的基线距离。
         */
        public float getFocusBaseDistance() {
            return focusBaseDistance;
        }

        /**
         * @return 双指按下时的初始指距。
         */
        public float getInitialDistance() {
            return initialDistance;
        }
    }

    //角度差的绝对值
    public static float angleDelta(float angle1, float angle2) {
        // Smallest gap on the circle: for 0.1 and 6.2 the raw gap is 6.1, and 2π − 6.1 ≈ 0.18 is
        // returned.
        double angle = Math.abs(angle1 - angle2);
        return (float) Math.min(angle, 2 * Math.PI - angle);
    }

    //两点连线相对 X 轴的角度（弧度，Y 轴向下）
    public static float angleBetween(float pointerX, float pointerY, float focusX, float focusY) {
        // The angle runs from the first point toward the second, with Y flipped so
        // counter-clockwise on screen is positive. For (0,0) to (1,−1) the first branch gives
        // atan(1) = π/4. Results lie in [0, 2π).
        float positiveX = Math.abs(focusX - pointerX);
        float positiveY = Math.abs(focusY - pointerY);
        double rotateAngle;
        if (focusX > pointerX && focusY < pointerY) {//第一象限
            rotateAngle = Math.atan((double) positiveY / positiveX);
        } else if (focusX < pointerX && focusY < pointerY) {//第二象限
            rotateAngle = Math.PI - Math.atan((double) positiveY / positiveX);
        } else if (focusX < pointerX && focusY > pointerY) {//第三象限
            rotateAngle = Math.PI + Math.atan((double) positiveY / positiveX);
        } else if (focusX > pointerX && focusY > pointerY) {//第四象限
            rotateAngle = 2 * Math.PI - Math.atan((double) positiveY / positiveX);
        } else if (focusX == pointerX && focusY < pointerY) {
            rotateAngle = Math.PI / 2;
        } else if (focusX == pointerX && focusY > pointerY) {
            rotateAngle = 3 * Math.PI / 2;
        } else if (focusY == pointerY && focusX < pointerX) {
            rotateAngle = Math.PI;
        } else if (focusY == pointerY && focusX > pointerX) {
            rotateAngle = 0;
        } else {
            // Coincident points have no direction, so NaN is returned.
            rotateAngle = Float.NaN;
        }
        return (float) rotateAngle;
    }

    /**
     * Rolls the window by one: [a,b,c] plus d becomes [b,c,d]. Each element is copied one slot
     * left, the duplicated last slot is removed and the new value is appended. Callers only call
     * it on a full window.
     */
    public static void pushSample(Vector pinHead, Object object) {
        int size = pinHead.size();
        for (int i = 0; i < size - 1; i++) {
            pinHead.setElementAt(pinHead.get(i + 1), i);
        }
        pinHead.remove(size - 1);
        pinHead.add(object);
    }

    /**
     * Reports jitter when deltas keep changing sign. The check always tests the newest three
     * samples (1–3, 2–4 or 3–5 depending on size); e.g. +2, −1, +3 alternates and returns true.
     * Failing that, it tries patterns that skip one sample, (1,3,4) and (2,4,5), and with five
     * samples also (1,4,5).
     */
    private boolean checkDistanceTrend(Vector<Float> history, float value) {
        int size = history.size();
        if (size > historySize) {
            return false;
        }

        // A full window rolls; while filling, zero deltas are not stored.
        if (size == historySize) {
            pushSample(history, value);
        } else if (value != 0f) {
            history.add(value);
        }
        size = history.size();

        // Fewer than three samples cannot show an alternation.
        if (size <= 2) {
            return false;
        }

        float sample1 = history.get(0);
        float sample2 = history.get(1);
        float sample3 = history.get(2);
        // Absent fourth and fifth samples get a marker value, and the branches below compare
        // against it to tell how many samples exist.
        float sample4 = size > 3 ? history.get(3) : 0x2710;
        float sample5 = size > 4 ? history.get(4) : 0x2710;

        boolean trend;
        boolean onePass = false;
        boolean twoPass;
        boolean oneTwoPass = false;
        if (sample4 == 0x2710) {
            trend = (sample1 * sample2 < 0f && sample2 * sample3 < 0f);
        } else if (sample5 == 0x2710) {
            trend = (sample2 * sample3 < 0f && sample3 * sample4 < 0f);
        } else {
            trend = (sample3 * sample4 < 0f && sample4 * sample5 < 0f);
        }
        if (!trend) {
            twoPass = sample4 != 0x2710;
            if (twoPass) {
                if (sample5 == 0x2710) {
                    oneTwoPass = sample1 * sample3 < 0f && sample3 * sample4 < 0f;
                } else {
                    oneTwoPass = (sample1 * sample3 < 0f && sample3 * sample4 < 0f) ||
                            (sample2 * sample4 < 0f && sample4 * sample5 < 0f);
                }
            }
            boolean threePass = false;
            if (!oneTwoPass) {
                threePass = sample5 != 0x2710;
                if (threePass) {
                    threePass = sample1 * sample4 < 0f && sample4 * sample5 < 0f;
                }
            }
            // A match on any skip pattern counts as a trend.
            if (!oneTwoPass && !threePass) {
                twoPass = false;
            } else {
                twoPass = true;
            }
            trend = onePass || twoPass;
        }
        return trend;
    }

    /**
     * Detects turning points in the angle sequence instead of sign changes: 1.0, 1.2, 1.1 gives
     * (−0.2)·(0.1) < 0, so true. Checks run on the newest three samples, then on skip-one
     * patterns, in the same layout as checkDistanceTrend.
     */
    private boolean checkAngleTrend(Vector<Float> history, float value) {
        int size = history.size();
        if (size > historySize) {
            return false;
        }

        if (size == 0) {
            history.add(value);
        } else if (value != angleHistory.lastElement()) {
            if (size == historySize) {
                pushSample(angleHistory, value);
            } else {
                history.add(value);
            }
        }
        size = history.size();

        if (size <= 2) {
            return false;
        }

        float sample1 = history.get(0);
        float sample2 = history.get(1);
        float sample3 = history.get(2);
        // The marker 7 is above 2π, and angleBetween returns values in [0, 2π) or NaN, so it never
        // matches a real angle.
        float sample4 = size > 3 ? history.get(3) : 7f;
        float sample5 = size > 4 ? history.get(4) : 7f;
        boolean onePass;
        if (sample4 == 7f) {
            onePass = (sample1 - sample2) * (sample2 - sample3) < 0f;
        } else if (sample5 == 7f) {
            onePass = (sample2 - sample3) * (sample3 - sample4) < 0f;
        } else {
            onePass = (sample3 - sample4) * (sample4 - sample5) < 0f;
        }
        boolean twoPass = false;
        if (!onePass && sample4 != 7f) {
            if (sample5 == 7f) {
                twoPass = (sample1 - sample3) * (sample3 - sample4) < 0f;
            } else {
                twoPass =
                        (sample1 - sample3) * (sample3 - sample4) < 0f ||
                                (sample2 - sample4) * (sample4 - sample5) < 0f;
            }
        }

        boolean threePass = false;
        if (!twoPass && sample5 != 7f) {
            threePass = (sample1 - sample4) * (sample4 - sample5) < 0f;
        }

        return onePass || twoPass || threePass;

    }

    /**
     * Starts a gesture. Only pointer id −1 or 0 sets a single-finger baseline, measured from the
     * anchor to the finger, with all deltas zero.
     */
    private void handleDown(@NonNull MotionEvent event, @IntRange(from = MotionEvent
            .INVALID_POINTER_ID, to = 1) int pointerId) {
        // reset(true) also clears pointerUpPending, so the moves that follow are processed.
        reset(true);
        state.focusPointerId = pointerId;

        // 首个手指按下，确定作为基线点。
        if (pointerId == -1 || pointerId == 0) {
            float x = event.getX();
            float y = event.getY();
            state.focusDownX = x;
            state.focusDownY = y;
            state.pointer1.set(state.focusDownX, state.focusDownY);
            float distance = (float) Math.sqrt((state.focusPoint.x - x) * (state.focusPoint.x -
                    x) + (state.focusPoint.y - y) * (state.focusPoint.y - y));
            state.focusDistance = state.focusBaseDistance = state.prevFocusDistance = distance;
            state.focusDistanceDelta = 0f;

            float angle = angleBetween(state.focusPoint.x, state.focusPoint.y, x, y);
            state.focusAngle = state.focusBaseAngle = state.prevFocusAngle = angle;
            state.focusAngleDelta = 0f;
        }
    }

    /**
     * The incoming id is first mapped to the stored focus id. For −1, pointer indexes 0 and 1
     * become the pair and the span and angle baselines are recorded. For 1, the second finger
     * becomes the single-finger baseline. For 0, nothing changes.
     */
    private void handlePointerDown(@NonNull MotionEvent event, @IntRange(from =
            MotionEvent.INVALID_POINTER_ID, to = 1) int pointerId) {
        int checkedPointerId = checkPointerId("ACTION_POINTER_DOWN", pointerId);
        if (checkedPointerId == -1) {
            //双指已按下，或第一指按下后经过又一指按下，进入多指模式
            float pointer1X = event.getX(0);
            float pointer1Y = event.getY(0);
            float pointer2X = event.getX(1);
            float pointer2Y = event.getY(1);
            state.multiTouch = true;
            state.moved = false;
            state.focusDownX = pointer1X;
            state.focusDownY = pointer1Y;
            state.pointer1.set(state.focusDownX, state.focusDownY);
            state.pointer2.set(pointer2X, pointer2Y);
            state.deltaXAbs = Math.abs(pointer1X - pointer2X);
            state.deltaYAbs = Math.abs(pointer1Y - pointer2Y);
            // For fingers at (0,0) and (30,40) the axis gaps are 30 and 40, giving a span of 50.
            state.distance = (float) Math.sqrt(state.deltaXAbs * state.deltaXAbs + state
                    .deltaYAbs * state.deltaYAbs);//指距
            state.initialDistance = state.distance;
            state.initialDeltaX = state.deltaXAbs;
            state.initialDeltaY = state.deltaYAbs;
            state.baseDistance = state.distance;//基线指距
            state.angle = angleBetween(pointer1X, pointer1Y, pointer2X, pointer2Y);
            state.baseAngle = state.angle;//第一次只有记录一次基线角度
            state.angleOrigin = state.angle;
        } else if (checkedPointerId == 1) {
            //焦点手指为 1 号手指：重置状态，并以其按下位置作为单指基线
            reset(false);

            float x = event.getX(1);
            float y = event.getY(1);
            state.focusDownX = x;
            state.focusDownY = y;
            state.pointer1.set(state.focusDownX, state.focusDownY);

            float distance = (float) Math.sqrt((state.focusPoint.x - x) * (state.focusPoint.x -
                    x) + (state.focusPoint.y - y) * (state.focusPoint.y - y));
            state.focusDistance = state.focusBaseDistance = state.prevFocusDistance = distance;
            state.focusDistanceDelta = 0f;

            float angle = angleBetween(state.focusPoint.x, state.focusPoint.y, x, y);
            state.focusAngle = state.focusBaseAngle = state.prevFocusAngle = angle;
            state.focusAngleDelta = 0f;
        }
    }

    private void handleMove(@NonNull MotionEvent event, @IntRange(from = MotionEvent
            .INVALID_POINTER_ID, to = 1) int pointerId) {
        // The count rises before branching, so ignored moves still count toward hasLongMove.
        int checkedPointerId = checkPointerId("ACTION_MOVE", pointerId);
        state.moveCount++;
        if (state.multiTouch && checkedPointerId == -1) {
            //触摸点已处于多指模式
            state.multiTouchCount++;
            float pointer1X = event.getX(0);
            float pointer1Y = event.getY(0);
            float pointer2X = 0;
            float pointer2Y = 0;
            // If index 1 is absent, getX throws. The exception is recorded and pointer2 stays
            // (0,0) for this event.
            try {
                pointer2X = event.getX(1);
                pointer2Y = event.getY(1);
            } catch (IllegalArgumentException e) {
                PugLog.recordThrowable(TAG, e);
            }
            // Sums of both fingers' positions are compared, so this is twice the midpoint shift.
            float deltaX = (pointer1X + pointer2X) - (state.pointer1.x + state.pointer2.x);
            float deltaY = (pointer1Y + pointer2Y) - (state.pointer1.y + state.pointer2.y);
            float currentAngle = angleBetween(pointer1X, pointer1Y, pointer2X, pointer2Y);
            float deltaXAbs = Math.abs(pointer1X - pointer2X);
            float deltaYAbs = Math.abs(pointer1Y - pointer2Y);
            float distance = (float) Math.sqrt(deltaXAbs * deltaXAbs + deltaYAbs * deltaYAbs);
            if (useHistory) {
                boolean xDistanceTrend = checkDistanceTrend(xHistory, deltaX);
                boolean yDistanceTrend = checkDistanceTrend(yHistory, deltaY);
                state.moveTriggered = xDistanceTrend || yDistanceTrend;
                state.scaleTriggered = checkAngleTrend(angleHistory, currentAngle);
            }
            // These checks read the distance and angle stored by the previous event. With a down
            // span of 50 and threshold 8, a move to 58 leaves the flag off. The next move to 60
            // sees 58 − 50 = 8, latches the flag and reports distanceDelta 60 − 50 = 10, because
            // baseDistance has held the down span until then.
            if (!state.rotatingFlag && Math.abs(state.distance - state.initialDistance) >= moveThreshold) {
                state.rotatingFlag = true;
            }
            if (!state.rotating && Math.abs(angleDelta(state.angle, state.baseAngle)) >= angleThreshold) {
                state.rotating = true;
            }

            state.deltaX = deltaX;
            state.deltaY = deltaY;
            state.distance = distance;
            state.deltaXAbs = deltaXAbs;
            state.deltaYAbs = deltaYAbs;
            state.angle = currentAngle;

            if (state.rotatingFlag) {
                state.distanceDelta = state.distance - state.baseDistance;
                state.baseDistance = state.distance;
            } else {
                state.distanceDelta = 0;
            }
            if (state.rotating) {
                // The raw difference is not wrapped, so turning across the 0 direction yields a
                // value near ±2π.
                state.angleDelta = state.angle - state.angleOrigin;
                state.angleOrigin = state.angle;
            } else {
                state.angleDelta = 0;
            }
            state.pointer1.set(pointer1X, pointer1Y);
            state.pointer2.set(pointer2X, pointer2Y);
        } else if (checkedPointerId != -1 && state.pointerUpPending) {
            //触摸点处于单指模式，但前一指处于抬起状态
            setFocusing(false);
            return;
        } else {
            //触摸点处于单指模式，前一指处于按下状态
            if (!state.focusing && focusChecker != null) {
                if (focusChecker.isReady()) {
                    setFocusing(true);//触发对焦点在当前位置
                }
            }
            float x, y;
            // If the tracked id is not in this event, the index is −1 and getX throws. The catch
            // then clears the measurements and the event is dropped.
            int index = event.findPointerIndex(checkedPointerId);
            try {
                x = checkedPointerId != -1 ? event.getX(index) : event.getX();
                y = checkedPointerId != -1 ? event.getY(index) : event.getY();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "Try to focus parse on a finger up the screen.");
                reset(false);
                return;
            }
            // Shift since the previous event, e.g. from (100,100) to (103,96) gives 3 and −4.
            float deltaX = x - state.pointer1.x;
            float deltaY = y - state.pointer1.y;
            float angle = angleBetween(state.focusPoint.x, state.focusPoint.y, x, y);
            float distance = (float) Math.sqrt((state.focusPoint.x - x) * (state.focusPoint.x -
                    x) + (state.focusPoint.y - y) * (state.focusPoint.y - y));
            if (useHistory) {
                boolean xDistanceTrend = checkDistanceTrend(xHistory, deltaX);
                boolean yDistanceTrend = checkDistanceTrend(yHistory, deltaY);
                state.moveTriggered = xDistanceTrend || yDistanceTrend;
            }
            // Latches once either axis strays moveThreshold from the down point: with a threshold
            // of 8, a finger down at (100,100) that reaches (105,109) differs by 9 on y and
            // latches.
            if (!state.moved && (Math.abs(x - state.focusDownX) >= moveThreshold || Math.abs(y -
                    state.focusDownY) >= moveThreshold)) {
                state.moved = true;
            }
            // Focusing ends once the finger leaves the square of half-width focusThreshold around
            // the anchor.
            if (state.focusing && (Math.abs(x - state.focusAnchorX) >= focusThreshold || Math.abs
                    (y - state.focusAnchorY) >= focusThreshold)) {
                state.focusing = false;
            }
            state.deltaX = deltaX;
            state.deltaY = deltaY;
            state.focusDistance = distance;
            state.focusAngle = angle;
            // Deltas are taken against the previous event's values, which are then advanced, so
            // each call reports only its own step.
            state.focusDistanceDelta = state.focusDistance - state.prevFocusDistance;
            state.prevFocusDistance = state.focusDistance;
            state.focusAngleDelta = state.focusAngle - state.prevFocusAngle;
            state.prevFocusAngle = state.focusAngle;
            state.pointer1.set(x, y);
        }
    }

    /**
     * Also used for ACTION_CANCEL; both wipe the whole state, pointer identity included.
     */
    private void handleUp(@NonNull MotionEvent event) {
        reset(true);
    }

    private void handlePointerUp(@NonNull MotionEvent event, @IntRange(from = MotionEvent
            .INVALID_POINTER_ID, to = 1) int pointerId) {
        // If the lifted finger is the tracked one, measurements are cleared and later moves are
        // ignored. Otherwise two-finger mode ends, and whichever of indexes 0 and 1 did not lift
        // becomes the new single-finger down point.
        if (pointerId != -1 && event.findPointerIndex(pointerId) == event.getActionIndex()) {
            reset(false);
            state.pointerUpPending = true;
        } else {
            state.multiTouch = false;
            state.moved = false;
            state.rotatingFlag = state.rotating = false;
            int upIdx = event.getActionIndex();
            state.focusDownX = event.getX(upIdx == 0 ? 1 : 0);
            state.focusDownY = event.getY(upIdx == 0 ? 1 : 0);
            state.pointer1.set(state.focusDownX, state.focusDownY);
            // Two-finger measurements return to placeholder values until the next pointer down
            // sets them.
            state.distance = state.deltaXAbs = state.deltaYAbs = state.initialDistance = state
                    .initialDeltaX = state.initialDeltaY = 0x2710;
            state.angle = state.baseAngle = 0x2710;
        }
    }

    /**
     * 重置判断状态与测量数据；resetPointer 为 true 时同时清除焦点手指与按下位置。
     */
    private void reset(boolean resetPointer) {
        // Only a full reset forgets which pointer is tracked and whether it has lifted.
        if (resetPointer) {
            state.focusPointerId = MotionEvent.INVALID_POINTER_ID;
            state.pointerUpPending = false;
            state.focusDownX = 0;
            state.focusDownY = 0;
            state.pointer1.set(0, 0);
            state.pointer2.set(0, 0);
        }

        state.deltaX = 0;
        state.deltaY = 0;

        state.moveCount = 0;
        state.multiTouchCount = 0;

        state.multiTouch = false;
        state.moved = false;

        state.rotatingFlag = state.rotating = false;
        state.scaleTriggered = false;
        state.moveTriggered = false;

        // Distances get a placeholder value, and angles get 7, which lies outside the range
        // angleBetween returns.
        state.distance = state.deltaXAbs = state.deltaYAbs = state.initialDistance = state
                .initialDeltaX = state.initialDeltaY = 0x2710;
        state.baseDistance = 0x2710;
        state.distanceDelta = 0f;

        state.angle = state.baseAngle = state.angleOrigin = 7f;
        state.angleDelta = 0f;

        state.focusDistance = state.focusBaseDistance = state.prevFocusDistance = 0x2710;
        state.focusDistanceDelta = 0;

        state.focusAngle = state.focusBaseAngle = state.prevFocusAngle = 7f;
        state.focusAngleDelta = 0f;
    }

    /**
     * 校验当前事件的手指id与保存的手指id是否一致，
     * 不一致时以保存的手指id为准
     *
     * @param flag      当前事件为 MotionEvent 的动作，一般为 ACTION_XXX 常量
     * @param pointerId 当前手指 id
     * @return 调整后的手指 id。
     */
    private int checkPointerId(String flag, int pointerId) {
        // A mismatch is logged and the stored id wins: with 0 stored, an incoming 1 becomes 0.
        if (state.matchesFocusPointer(pointerId)) {
            return pointerId;
        }
        Logger.i(TAG, "Focused pointer Id consistency breaks on " + flag + ", previous: " +
                state.focusPointerId + ", incoming: " + pointerId + ".\n Revise to: " + state
                .focusPointerId);
        return state.focusPointerId;
    }

    public void setFocusing(boolean isFocusing) {
        state.focusing = isFocusing;
        // When focusing is turned off the anchor gets a fixed value; the drift check in handleMove
        // runs only while focusing is true.
        state.focusAnchorX = isFocusing ? state.pointer1.x : -99999.97F;
        state.focusAnchorY = isFocusing ? state.pointer1.y : -99999.97F;
    }

    public TouchState getState() {
        return state;
    }

    /**
     * With INVALID_POINTER_ID, handleDown stores −1 and every later id check resolves to −1.
     * Pointer down and moves then use the two-finger path, and pointer up always takes its
     * two-finger exit.
     */
    public TouchState trackEvent(@NonNull MotionEvent event) {
        return trackPointerEvent(event, MotionEvent.INVALID_POINTER_ID);
    }

    public TouchState trackPointerEvent(MotionEvent event, @IntRange(from =
            MotionEvent.INVALID_POINTER_ID, to = 1) int pointerId) {
        // Actions other than the six handled ones return the state unchanged.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                handleUp(event);
                break;
            case MotionEvent.ACTION_DOWN:
                handleDown(event, pointerId);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDown(event, pointerId);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event, pointerId);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event, pointerId);
                break;
            case MotionEvent.ACTION_CANCEL:
                handleUp(event);
                break;
            default:
                return state;
        }
        return state;
    }

    /**
     * handleDown reads this anchor, so it should be set before the gesture starts. Changing it
     * mid-gesture makes the next single-finger distance and angle deltas include the jump.
     */
    public void setAnchor(float x, float y) {
        this.state.focusPoint.set(x, y);
    }

    /**
     * Consulted on each single-finger move while not focusing; true starts focusing at the finger.
     */
    public interface FocusChecker {
        boolean isReady();
    }
}
