/*
 * A zoomable picture view that draws a bitmap through one shared Matrix (mMatrix) and supports
 * drag, pinch zoom, double-tap toggling, snapping back into bounds, short animated transitions and
 * an optional fading watermark. initBitmap fits and centres the bitmap whenever the size or bitmap
 * changes. actionMove rebuilds mMatrix from mSavedMatrix, mStartPoint, mOldDis and mode, so those
 * must be set before the move events arrive. updateBitmap copies left, top and scale back out of
 * the matrix, and adjustBitmap and actionDoubleClick read those cached values. Both then call
 * setTransformation, whose steps drawPicture replays frame by frame.
 */
package com.renvozo.ibon.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.renvozo.ibon.R;
import com.renvozo.library.util.Debug.Debug;

import ui.BitmapUtils;

/**
 * Base view that holds the bitmap, gesture state and watermark state; drawing goes through
 * drawPicture and ifNeedDrawWaterMarker.
 */
public class PictureBaseView extends View {
	private final String TAG = PictureBaseView.class.getName();
	public final int STATE_NONE = 0;
	public final int STATE_DRAG = 1;
	public final int STATE_ZOOM = 2;
	public final int STATE_ZOOM_DRAG = 3;
	/**
	 * Selects the branch of actionMove: one of the four STATE_ constants above.
	 */
	public int mode = STATE_NONE;
	public PointBean mStartPoint = new PointBean();
	public PointF mMidPoint = new PointF();
	public float mOldDis = 1.0f;
	/**
	 * Filled by updateBitmap through Matrix.getValues; index 0 is the x scale and indexes 2 and 5
	 * are the x and y translation.
	 */
	public float[] mBmpArray = new float[9]; // 保存当前图片的矩阵
	public Matrix mMatrix = new Matrix();
	/**
	 * Matrix at the start of a gesture; actionMove resets mMatrix to it on every event, so offsets
	 * are measured from the gesture start and never accumulate.
	 */
	public Matrix mSavedMatrix = new Matrix();
	public PointF mVisibleMidPoint = new PointF();
	public float mBmpLeft;
	public float mBmpTop;
	/**
	 * Cached by updateBitmap and compared against mMaxScale and mMinScale; it is stale until
	 * updateBitmap runs again.
	 */
	public float mScale = 1f;
	public float mMaxScale = 4; // 最大放大倍数
	/**
	 * initBitmap can lower this when the fitted ratio is below 0.5.
	 */
	public float mMinScale = 0.5f;// 最小缩小倍数
	public float mOriBmpWidth;
	public float mScaledBmpWidth;// bitmap目前的宽
	public float mScaledBmpHeight;// bitmap目前的高
	public float mAnchorX;
	public float mAnchorY;
	public int mVisibleWidth;
	public int mVisibleHeight;
	public Handler mHandler = new Handler();
	public boolean isFitScreen = false;
	public boolean isFitWidth = true;
	public PointBean mTouchPos = new PointBean(0, 0);
	public PointBean mMovePos = new PointBean(0, 0);
	/**
	 * Replaced in initData by the platform's scaled touch slop.
	 */
	public float mMinMoveDis = 10;
	// 添加动态变换效果
	public boolean isInAnimation = false;
	/**
	 * Snapshot of mMatrix taken before a setTransformation, from which drawPicture interpolates.
	 */
	public Matrix mOriMatrix = new Matrix();
	public Matrix mTmpMatrix = new Matrix();
	private long mAnimationStart = -1;
	/**
	 * Per-millisecond translation and scale rates worked out by setTransformation.
	 */
	private float mAnimAvgX;
	private float mAnimAvgY;
	private float mAnimScale;
	public long ANIMATION_DURATION = 130;
	public boolean isLock = false;
	// 双击
	public long mFirstClick = -1;
	public long mSecondClick = -1;
	public long mDoubleClickDuration = 300;
	public int mDoubleClickCount = 0;
	public boolean canDoubleClick = true;
	public PointBean mFirstClickPoint = new PointBean();
	public PointBean mSecondClickPoint = new PointBean();
	/**
	 * Read in a field initializer; this runs after the View constructor, so getResources is
	 * already usable.
	 */
	public float mDbClickDis = getResources().getDimension(R.dimen.double_click_distance);
	/**
	 * Posted on the first tap and fired after mDoubleClickDuration, so a lone tap cannot pair with
	 * a much later one.
	 */
	public Runnable mDoubleClickRunnable = new Runnable() {

		@Override
		public void run() {
			doubleClickReset();
		}
	};
	protected boolean m_bSupportGestureOperator = true;// 控制是否屏蔽所有的手势操作
	protected Bitmap mWaterMarkerBmp = null;
	protected Paint mWaterMarkerPaint = null;
	public Bitmap mTargetBmp;// 目标位图
	public Bitmap mOrignalBmp;// 原始位图
	public Paint mBmpPaint;
	public Paint mOrignalBmpPaint;// 原始位图画笔
	public boolean mIsFitCenter = false; // true = 适应屏幕居中
	private boolean mIsScaleByView = false; // 缩放比率是否和view的大小相关
	/**
	 * Watermark rectangle as fractions of the target bitmap's width and height; it covers the
	 * whole bitmap until a watermark is set.
	 */
	private RectF mDstrectRatio = new RectF(0, 0, 1, 1); // 水印和长宽比率
	private RectF mDstrect = null;
	private RectF mSavedDstrect = null; // 保存水印原始矩阵，不需要随校正的mMatrix变化
	private Rect mWaterMarkerRect = null;
	private ValueAnimator mFadeOutAnimator = null;
	private float mWaterMarkerAlphaRatio = 1.0f;
	private String mWaterMarkerName = null;
	public PictureBaseView(Context context){
	    super(context);
		initData();
	}
	public PictureBaseView(Context context, AttributeSet attrs){
		super(context, attrs);
		initData();
	}
    private void initData(){
		mBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBmpPaint.setFilterBitmap(true);//设置位图过滤
		mOrignalBmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mOrignalBmpPaint.setFilterBitmap(true);//设置位图过滤
		mWaterMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWaterMarkerPaint.setFilterBitmap(true);//设置位图过滤
		// Drags shorter than the system touch slop can be told apart from taps.
		mMinMoveDis = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	private boolean hasInit = false;
	public void setOrignalBitmap(Bitmap aBmp) {
		if (BitmapUtils.isValid(aBmp)) {
			mOrignalBmp = aBmp;
		}
	}
	/**
	 * Sets only centre fitting; setIsFitViewCenter below also makes the landscape case compare
	 * against the view height.
	 */
	public void setIsFitDecoretion(boolean aIsFit) {
		mIsFitCenter = aIsFit;
	}
	public void setIsFitViewCenter(boolean aIsFit) {
		mIsFitCenter = aIsFit;
		mIsScaleByView = aIsFit;
	}
	/**
	 * 初始化bitmap
	 */
	public void initBitmap() {
		mMatrix.reset();
		// Example: a 1080x1920 view and a 2000x1000 bitmap without fit-centre give W=0.54 and
		// H=1.92, so isFitWidth is true and the ratio is 0.54. The bitmap becomes 1080x540 at
		// anchor (0, 690).
		float lBmpScaleW = (float) mVisibleWidth / mTargetBmp.getWidth();
		float lBmpScaleH = (float) mVisibleHeight / mTargetBmp.getHeight();
		float scaleRatio = 1.0f;
		if (mIsFitCenter && mTargetBmp.getHeight() != mTargetBmp.getWidth()) {
			isFitWidth = lBmpScaleW > lBmpScaleH;
			if (mTargetBmp.getHeight() > mTargetBmp.getWidth()) {
				scaleRatio = Math.max(lBmpScaleW, lBmpScaleH);
			} else {
				if (!mIsScaleByView) {
					lBmpScaleH = (float) mVisibleWidth / mTargetBmp.getHeight();
				}
				scaleRatio = Math.max(lBmpScaleH, lBmpScaleW);
			}
		} else {
			isFitWidth = lBmpScaleW < lBmpScaleH;
			scaleRatio = Math.min(lBmpScaleW, lBmpScaleH);
		}
		mVisibleMidPoint.set(mVisibleWidth / 2, mVisibleHeight / 2);
		// After this cap and the step below, the ratio is always min(1, lBmpScaleW, lBmpScaleH).
		// The fit-centre branch only changes isFitWidth and, for landscape bitmaps, which
		// lBmpScaleH goes into the comparison.
		if (scaleRatio > 1)
			scaleRatio = 1;
		if (lBmpScaleH >= 1 && lBmpScaleW >= 1) {
			// 这里表明，原图尺寸小于view，那么直接居中处理
		} else {
			scaleRatio = Math.min(lBmpScaleH, lBmpScaleW);
		}
		// Keeps a fitted picture that is smaller than half size from counting as over-shrunk in
		// actionMove and adjustBitmap.
		if (scaleRatio < 0.5f) {
			mMinScale = scaleRatio;
		}
		mMatrix.postScale(scaleRatio, scaleRatio);
		// 记录bitmap目前的宽和高
		mScaledBmpWidth = scaleRatio * mTargetBmp.getWidth();
		mScaledBmpHeight = scaleRatio * mTargetBmp.getHeight();
		// 计算平移的锚点坐标
		mOriBmpWidth = mScaledBmpWidth;
		mAnchorX = mVisibleWidth / 2f - mOriBmpWidth / 2f;
		mAnchorY = mVisibleHeight / 2f - mScaledBmpHeight / 2f;
		mMatrix.postTranslate(mAnchorX, mAnchorY);
		isFitScreen = true;
	}
	/**
	 * 计算两根手指之间的距离
	 */
	public float spacing(MotionEvent event) {
		float x = 0, y = 0;
		try {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		} catch (IllegalArgumentException e) {
			return 1;
		}
	}
	/**
	 * 计算两根手指之间的中点坐标
	 */
	public void midPoint(PointF pointF, MotionEvent event) {
		try {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			pointF.set(x / 2, y / 2);
		} catch (Exception e) {
		};
	}
	/**
	 * 双击缩放
	 * 
	 * @param aEvent
	 */
	public void actionDoubleClick(MotionEvent aEvent) {
		if (aEvent == null)
			return;
		mDoubleClickCount++;
		if (mDoubleClickCount == 1) {
			mFirstClickPoint.set(aEvent.getX(), aEvent.getY());
			mFirstClick = System.currentTimeMillis();
			mHandler.postDelayed(mDoubleClickRunnable, mDoubleClickDuration);
		} else if (mDoubleClickCount == 2) {
			mSecondClickPoint.set(aEvent.getX(), aEvent.getY());
			final float aDis = getDistance(mFirstClickPoint,
					mSecondClickPoint);
			mSecondClick = System.currentTimeMillis();
			// A second tap that is too slow or too far away only leads to the reset below.
			if ((mSecondClick - mFirstClick) < mDoubleClickDuration
					&& aDis < mDbClickDis) {
				mHandler.removeCallbacks(mDoubleClickRunnable);
				if (isFitScreen) {
					float aNewScale = 1.0f;
					if (isFitWidth) {
						// Example: the fitted 1080x540 image in a 1920-tall view zooms by
						// 1920/540, about 3.56, around the view centre.
						aNewScale = (float) mVisibleHeight
								/ mScaledBmpHeight;
						mMidPoint.set(mVisibleMidPoint);
						setTransformation(0, 0, aNewScale);
					} else {
						aNewScale = (float) mVisibleWidth
								/ mScaledBmpWidth;
						mMidPoint.set(mVisibleMidPoint);
						setTransformation(0, 0, aNewScale);
					}
					isFitScreen = false;
				} else {
					float aNewScale = 1.0f;
					if (isFitWidth) {
						aNewScale = (float) mVisibleWidth
								/ mScaledBmpWidth;
						mMidPoint.set(mVisibleMidPoint);
						// setTransformation scales about mMidPoint before it translates, which
						// scales the image centre's offset by aNewScale. Translating by (mid minus
						// centre) times aNewScale therefore lands the image centre exactly on the
						// view centre.
						setTransformation((mMidPoint.x - (mBmpLeft + mScaledBmpWidth / 2f))
								* aNewScale, (mMidPoint.y - (mBmpTop + mScaledBmpHeight / 2f))
								* aNewScale, aNewScale);
					} else {
						aNewScale = (float) mVisibleHeight
								/ mScaledBmpHeight;
						mMidPoint.set(mVisibleMidPoint);
						setTransformation((mMidPoint.x - (mBmpLeft + mScaledBmpWidth / 2f))
								* aNewScale, (mMidPoint.y - (mBmpTop + mScaledBmpHeight / 2f))
								* aNewScale, aNewScale);
					}
					isFitScreen = true;
				}
			}
			// Runs after any second tap, matched or not, so counting starts again at the next tap.
			doubleClickReset();
			mode = STATE_NONE;
		}
	}
	/**
	 * 按下移动时，根据不同模式进行不同的图像变化操作
	 */
	public void actionMove(MotionEvent event) {
		if (event == null || !this.m_bSupportGestureOperator) {
			return;
		}
		if (mode == STATE_DRAG) {
			doubleClickReset();
			// Offset from the gesture start, applied on top of the saved matrix.
			mMatrix.set(mSavedMatrix);
			float x = event.getX() - mStartPoint.getPointX();
			float y = event.getY() - mStartPoint.getPointY();
			mMatrix.postTranslate(x, y);
		} else if (mode == STATE_ZOOM) {
			doubleClickReset();
			isFitScreen = false;
			float newDist = spacing(event);
			// Example: fingers that started 200 px apart and are now 300 px apart scale the saved
			// matrix by 1.5 about mMidPoint.
			float scale = newDist / mOldDis;
			// mScale only changes in updateBitmap, so once it is out of range moves are ignored
			// until it is refreshed or adjustBitmap pulls the scale back.
			if (mScale > mMaxScale) {
				return;
			}
			if (mScale < mMinScale) {
				return;
			}
			mMatrix.set(mSavedMatrix);
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		} else if (mode == STATE_ZOOM_DRAG) {
			doubleClickReset();
			isFitScreen = false;
			float newDist = spacing(event);
			float scale = newDist / mOldDis;
			if (mScale > mMaxScale) {
				return;
			}
			if (mScale < mMinScale) {
				return;
			}
			mMatrix.set(mSavedMatrix);
			PointF aPoint = new PointF();
			midPoint(aPoint, event);
			// Divided by scale because postScale multiplies the earlier translation by scale; the
			// net shift then equals the finger midpoint's movement.
			float x = (aPoint.x - mStartPoint.getPointX()) / scale;
			float y = (aPoint.y - mStartPoint.getPointY()) / scale;
			mMatrix.postTranslate(x, y);
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}
	}
	/**
	 * 移动超出界限时，回滚到边界
	 */
	public void adjustBitmap() {
		boolean aNeedAdjust = false;
		float aDstX = 0f;
		float aDstY = 0f;
		float aDstScale = 1f;
		if (mScale > mMaxScale) {
			// Example: mScale 5 and mMaxScale 4 give 0.8.
			aDstScale = mMaxScale / mScale;
			aNeedAdjust = true;
		}
		if (mScale < mMinScale) {
			// 缩小过度时，缩放到适应可见区域
			aDstScale = Math.min((float) mVisibleWidth / mScaledBmpWidth,
					(float) mVisibleHeight / mScaledBmpHeight);
			aNeedAdjust = true;
		}
		if (mBmpLeft < -(mScaledBmpWidth / 2) && mBmpTop < -(mScaledBmpHeight / 2)) {
			// 图片左方和上方超出屏幕
			aDstX = -(mScaledBmpWidth / 2) - mBmpLeft;
			aDstY = -(mScaledBmpHeight / 2) - mBmpTop;
			setTransformation(aDstX, aDstY, aDstScale);
			// The scale correction went into this combined call, so the separate scale-only step
			// below is skipped.
			aNeedAdjust = false;
		} else if (mBmpLeft < -(mScaledBmpWidth / 2) && 
				(mBmpTop + mScaledBmpHeight) > mVisibleHeight + mScaledBmpHeight / 2f) {
			// 图片左方和下方超出屏幕
			aDstX = -(mScaledBmpWidth / 2) - mBmpLeft;
			aDstY = mVisibleHeight - mBmpTop - mScaledBmpHeight / 2f;
			setTransformation(aDstX, aDstY, aDstScale);
			aNeedAdjust = false;
		} else if ((mBmpLeft + mScaledBmpWidth) > mVisibleWidth + mScaledBmpWidth / 2f 
				&& mBmpTop < -(mScaledBmpHeight / 2)) {
			// 图片右方和上方超出屏幕
			aDstX = mVisibleWidth - mScaledBmpWidth / 2f - mBmpLeft;
			aDstY = -(mScaledBmpHeight / 2) - mBmpTop;
			setTransformation(aDstX, aDstY, aDstScale);
			aNeedAdjust = false;
		} else if ((mBmpLeft + mScaledBmpWidth) > mVisibleWidth + mScaledBmpWidth / 2f 
				&& (mBmpTop + mScaledBmpHeight) > mVisibleHeight + mScaledBmpHeight / 2f) {
			// 图片右方和下方超出屏幕
			aDstX = mVisibleWidth - mScaledBmpWidth / 2f - mBmpLeft;
			aDstY = mVisibleHeight - mBmpTop - mScaledBmpHeight / 2f;
			setTransformation(aDstX, aDstY, aDstScale);
			aNeedAdjust = false;
		} // 单一方向
		else {
			// 图片左方超出屏幕
			if (mBmpLeft < -(mScaledBmpWidth / 2)) {
				aDstX = -(mScaledBmpWidth / 2) - mBmpLeft;
				setTransformation(aDstX, 0, aDstScale);
				aNeedAdjust = false;
			} // 图片右方超出屏幕
			else if ((mBmpLeft + mScaledBmpWidth) > mVisibleWidth + mScaledBmpWidth / 2f) {
				aDstX = mVisibleWidth - mScaledBmpWidth / 2f - mBmpLeft;
				setTransformation(aDstX, 0, aDstScale);
				aNeedAdjust = false;
			} else {
				if (mBmpTop < -(mScaledBmpHeight / 2)) {
					aDstY = -(mScaledBmpHeight / 2) - mBmpTop;
					setTransformation(0, aDstY, aDstScale);
					aNeedAdjust = false;
				} else if ((mBmpTop + mScaledBmpHeight) > mVisibleHeight + mScaledBmpHeight / 2f) {
					aDstY = mVisibleHeight - mBmpTop - mScaledBmpHeight / 2f;
					setTransformation(0, aDstY, aDstScale);
					aNeedAdjust = false;
				}
			}
		}
		// Reached only when no edge was out of bounds. The scale is then pulled to exactly
		// mMaxScale or mMinScale, not to the fit ratio from above.
		if (aNeedAdjust) {
			float aCompose = 1.f;
			if (mScale > mMaxScale) {
				aCompose = mMaxScale / mScale;
			} else if (mScale < mMinScale) {
				aCompose = mMinScale / mScale;
			}
			if (aCompose != 1.f)
				setTransformation(0f, 0f, aCompose);
		}
	}
	/**
	 * 设置矩阵动画
	 * 
	 * @param translationX
	 *            水平偏移
	 * @param translationY
	 *            垂直偏移
	 * @param scale
	 *            缩放比例
	 */
	public void setTransformation(float translationX, float translationY, float scale) {
		// An identity request returns before the lock and animation flags are set.
		if (translationX == 0f && translationY == 0f && scale == 1f) {
			return;
		}
		mAnimAvgX = translationX / ANIMATION_DURATION;
		mAnimAvgY = translationY / ANIMATION_DURATION;
		// 1f here means "no scaling", and drawPicture checks for it to skip postScale.
		mAnimScale = 1f;
		if (scale != 1f) {
			mAnimScale = (scale - 1f) / ANIMATION_DURATION;
		}
		mOriMatrix.set(mMatrix);
		this.isLock = true;
		this.isInAnimation = true;
		mAnimationStart = System.currentTimeMillis();
		// Scaling first and translating second matches the order drawPicture replays, so the last
		// frame equals mMatrix.
		mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		mMatrix.postTranslate(translationX, translationY);
		postInvalidate();
	}
	/**
	 * 动画结束时重置状态
	 */
	private void animationEndReset() {
		this.isInAnimation = false;
		this.isLock = false;
		this.mTmpMatrix.reset();
		this.mOriMatrix.reset();
		doubleClickReset();
	}
	/**
	 * 取得两个点的直线距离
	 * 
	 * @param aFirst
	 *            坐标1
	 * @param aSecond
	 *            坐标2
	 * @return 直线距离
	 */
	public float getDistance(PointBean aFirst, PointBean aSecond) {
		float aDis = (float) Math.sqrt((aFirst.getPointX() - aSecond
				.getPointX())
				* (aFirst.getPointX() - aSecond.getPointX())
				+ (aFirst.getPointY() - aSecond.getPointY())
				* (aFirst.getPointY() - aSecond.getPointY()));
		return aDis;
	}
	/**
	 * 双击状态变量的置位
	 */
	public void doubleClickReset() {
		mDoubleClickCount = 0;
		mFirstClick = -1;
		mSecondClick = -1;
		mFirstClickPoint.set(0, 0);
		mSecondClickPoint.set(0, 0);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (mVisibleWidth != w || mVisibleHeight != h) {
			mVisibleWidth = w;
			mVisibleHeight = h;
			if (mTargetBmp != null)
				initBitmap();
			Debug.warning(TAG, ">>>width = " + w + " height=" + h);
		}
	}
	/**
	 * 禁止手势
	 */
	public void closeGestureOperatorSupport() {
		this.m_bSupportGestureOperator = false;
	}

	/**
	 * 打开手势
	 */
	public void openGestureOperatorSupport() {
		this.m_bSupportGestureOperator = true;
	}
	/**
	 * Treats the matrix x scale as the uniform scale, matching the equal x and y factors used by
	 * every postScale in this view.
	 */
	public void updateBitmap() {
		mMatrix.getValues(mBmpArray);
		mBmpLeft = mBmpArray[2];
		mBmpTop = mBmpArray[5];
		mScale = mBmpArray[0];
		// 记录bitmap目前的宽和高
		mScaledBmpWidth = mScale * mTargetBmp.getWidth();
		mScaledBmpHeight = mScale * mTargetBmp.getHeight();
		// 计算平移的锚点坐标
		mAnchorX = mVisibleWidth / 2f - mScaledBmpWidth / 2f;
		mAnchorY = mVisibleHeight / 2f - mScaledBmpHeight / 2f;
	}
	/**
	 * 绘制一张图片
	 */
	public void drawPicture(Canvas aCanvas) {
		drawPicture(aCanvas, mTargetBmp, mBmpPaint);
	}
	/**
	 * While an animation runs, draws mOriMatrix plus the elapsed share of the transform and
	 * invalidates to request the next frame. Once ANIMATION_DURATION has passed, it resets and
	 * draws mMatrix directly.
	 */
	public void drawPicture(Canvas aCanvas, Bitmap aBmp, Paint aPaint) {
		if (isInAnimation) {
			mTmpMatrix.set(mOriMatrix);
			long lTime = System.currentTimeMillis() - mAnimationStart;
			// A frame that arrives late goes straight to the final matrix.
			if (lTime <= ANIMATION_DURATION) {
				if (mAnimScale != 1f) {
					float lWh = 1 + lTime * mAnimScale;
					mTmpMatrix.postScale(lWh, lWh, mMidPoint.x, mMidPoint.y);
				}
				float lX = lTime * mAnimAvgX;
				float lY = lTime * mAnimAvgY;
				mTmpMatrix.postTranslate(lX, lY);
				aCanvas.drawBitmap(aBmp, mTmpMatrix, aPaint);
				invalidate();
			} else {
				animationEndReset();
				aCanvas.drawBitmap(aBmp, mMatrix, aPaint);
			}
		} else {
			aCanvas.drawBitmap(aBmp, mMatrix, aPaint);
		}
	}

	/**
	 * 设置或者更新水印
	 */
	public void setOrUpdateWaterMarker(Bitmap aNewWatermarker, String aName, int aOldStrength, int aNewStrength) {
		if (BitmapUtils.isValid(mTargetBmp) && BitmapUtils.isValid(aNewWatermarker)) {
			Bitmap oldWaterMaker = mWaterMarkerBmp;
			mWaterMarkerBmp = aNewWatermarker;
			final int baseWmpixel = 2560;
			float fitSizeScale = Math.min(mTargetBmp.getWidth(), mTargetBmp.getHeight()) / (float) baseWmpixel;

			// 适配原分辨率的水印大小
			float oriSizeScale = fitSizeScale;
			int[] lOriBmpSize = MyData.mOrgbmpSize;
			if (null != lOriBmpSize) {
				oriSizeScale = Math.min(lOriBmpSize[0], lOriBmpSize[1]) / (float) baseWmpixel;
			}
			final int originWidth = mWaterMarkerBmp.getWidth();
			final int originHeight = mWaterMarkerBmp.getHeight();
			// Guards against a zero or negative original size, which would otherwise scale the
			// watermark to nothing.
			if (oriSizeScale <= 0) {
				oriSizeScale = 1f;
			}
			mWaterMarkerBmp = BitmapUtils.scale(mWaterMarkerBmp, oriSizeScale, false);
			// The previous watermark is released only after the new one has been scaled.
			if (BitmapUtils.isValid(oldWaterMaker)) {
				BitmapUtils.release(oldWaterMaker);
			}
			mWaterMarkerRect = new Rect(0, 0, mWaterMarkerBmp.getWidth(), mWaterMarkerBmp.getHeight());
			// 根据主图的width h和scale来计算出绘制的区域
			final float targetWidth = mTargetBmp.getWidth();
			final float targetHeight = mTargetBmp.getHeight();
			final float ratioRight = 0.03046875f;
			final float ratioBottom = 0.025714286f;
			float dstright = targetWidth * 1 - ratioRight * targetWidth;
			float dstbottom = targetHeight * 1 - ratioBottom * targetHeight;
			float dsttop = dstbottom - originHeight * fitSizeScale;
			float dstleft = dstright - originWidth * fitSizeScale;
			// Only top and left are clamped; right and bottom stay fixed, so a watermark larger
			// than the bitmap is squeezed into it.
			if (dsttop < 0) {
				dsttop = 0;
			}

			if (dstleft < 0) {
				dstleft = 0;
			}

			mDstrect = new RectF(dstleft, dsttop, dstright, dstbottom);
			// Keeps the bitmap-space rectangle; mDstrect is reused as the screen-space copy on
			// each draw.
			mSavedDstrect = new RectF(mDstrect);
			mDstrectRatio.set(dstleft / mTargetBmp.getWidth(), dsttop / mTargetBmp.getHeight(),
					dstright / mTargetBmp.getWidth(), dstbottom / mTargetBmp.getHeight());
		} else {
			// An invalid target or watermark clears all watermark state.
			BitmapUtils.release(mWaterMarkerBmp);
			mWaterMarkerBmp = null;
			mSavedDstrect = null;
			mDstrect = null;
			mWaterMarkerRect = null;
		}
		// Runs in both branches, so the alpha ratio is updated even when the watermark is cleared.
		doWaterMarkerFadeOutAnimator(aName, aOldStrength, aNewStrength);
		postInvalidate();
	}

	public void setOrUpdateWaterMarker(Bitmap aNewWatermarker) {
		// Out-of-range strengths of -1 give full alpha with no fade.
		setOrUpdateWaterMarker(aNewWatermarker, null, -1, -1);
	}

	public Bitmap getScaledWaterMarker() {
		return mWaterMarkerBmp;
	}

	public RectF getWaterMarkerDstRectRatio() {
		return mDstrectRatio;
	}

	private boolean hasInitWaterMarker() {
		return BitmapUtils.isValid(mWaterMarkerBmp) && mSavedDstrect != null && mDstrect != null && mWaterMarkerRect != null;
	}

	private ValueAnimator.AnimatorUpdateListener mAlphaAnimatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override public void onAnimationUpdate(ValueAnimator animation) {
			try {
				mWaterMarkerAlphaRatio = (Float) animation.getAnimatedValue();
				PictureBaseView.this.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 水印的淡出效果
	 */
	public void doWaterMarkerFadeOutAnimator(String aName, int aOldStrength, int aNewStrength) {
		if (mWaterMarkerName != null && mWaterMarkerName.equals(aName)) {
			return;
		}
		mWaterMarkerName = aName;
		// The update listener is removed before cancelling, so a stopped fade cannot overwrite the
		// new alpha.
		if (mFadeOutAnimator != null && mFadeOutAnimator.isRunning()) {
			mFadeOutAnimator.removeUpdateListener(mAlphaAnimatorUpdateListener);
			mFadeOutAnimator.cancel();
		}
		if (aOldStrength < 0 || aOldStrength > 100 || aNewStrength < 0 || aNewStrength > 100) {
			mWaterMarkerAlphaRatio = 1;
			return;
		}
		mWaterMarkerAlphaRatio = aOldStrength / 100.0f;
		if (aOldStrength == aNewStrength) {
			return;
		}
		mFadeOutAnimator = ValueAnimator.ofFloat(mWaterMarkerAlphaRatio, aNewStrength / 100.0f);
		mFadeOutAnimator.setDuration(400);
		mFadeOutAnimator.addUpdateListener(mAlphaAnimatorUpdateListener);
		mFadeOutAnimator.start();
	}

	/**
	 * 继承的子类接口，如果需要绘制水印，可以选择性的调用
	 * @param canvas 绘制画板
	 * @param paint 基础画笔
	 */
	protected void ifNeedDrawWaterMarker(Canvas canvas, Paint paint) {
		// Maps the bitmap-space rectangle through the current mMatrix, so the watermark follows
		// pan and zoom.
		if (hasInitWaterMarker()) {
			mDstrect.set(mSavedDstrect);
			mMatrix.mapRect(mDstrect);
			int ori = -1;
			if (paint != null) {
				ori = paint.getAlpha();
				paint.setAlpha((int)(ori * mWaterMarkerAlphaRatio));
			}
			canvas.drawBitmap(mWaterMarkerBmp, mWaterMarkerRect, mDstrect, paint);
			if (paint != null) {
				// Restores the caller's alpha because the same paint is shared with other drawing.
				paint.setAlpha(ori);
			}
		}
	}
	protected boolean isTouchAtWaterMarker(float x, float y) {
		boolean result = false;
		if (hasInitWaterMarker()) {
			// Tests against the screen rectangle from the most recent ifNeedDrawWaterMarker call.
			result = mDstrect.contains(x, y);
		}
		return result;
	}
	public void releaseBitmap() {
		// Only the pixels are released; mTargetBmp keeps its reference.
		if (BitmapUtils.isValid(mTargetBmp)) {
			BitmapUtils.release(mTargetBmp);
		}
	}
	public void setBitmap(Bitmap bitmap, boolean isNeedReset) {
		if (BitmapUtils.isValid(bitmap)) {
			Debug.warning(TAG, ">>>>set bitmap width = " + bitmap.getWidth() + " height=" + bitmap.getHeight());
			mTargetBmp = bitmap;
			// Without a reset, the current matrix is kept and the new bitmap is drawn in the
			// existing pan and zoom.
			if (isNeedReset) {
				mScaledBmpWidth = mTargetBmp.getWidth();
				mScaledBmpHeight = mTargetBmp.getHeight();
				initBitmap();
			}
			postInvalidate();
		}
	}
};
