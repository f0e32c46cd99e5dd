/*
 * Turns touches on a wrinkle-removal view into stroke, zoom and pan calls on that view, and while
 * one finger draws it shows a popup near the top of the screen with the area under the finger.
 * onTouch picks a mode per gesture: a first finger starts a stroke and schedules the popup, moves
 * extend the stroke and recentre the touch square, a second finger switches to pinch zoom and pan,
 * and lifting ends the stroke or resets. The popup's view reads the shared fields downX, downY,
 * mTouchRect, mBorderRect and displayMatrix on each redraw. setBorderRect and setDisplayMatrix
 * have to be called before the first touch, because updateBorderSize and onDraw read them.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renvozo.framework.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

import screen.ScreenConfig;
import logging.Logger2;

public class RemoveWrinkleListener implements View.OnTouchListener {
	private Context mContext;
	private RemoveWrinkleView mWrinkleView;
	private PopupWindow mPopupWindow;
	private PopupDrawView mDrawView;
	private RectF mBorderRect = new RectF();
	/**
	 * Square of side 2 * mBubbleSize in view coordinates, centred on the finger and clamped into
	 * mBorderRect in onDraw; its inverse-mapped area is what the popup shows.
	 */
	private RectF mTouchRect;
	/**
	 * Half the popup's side, and static, so every listener shares it. The default is screenWidth /
	 * 6: on a 1080 px screen that is 180, giving a 360 px popup. updateBorderSize shrinks or
	 * restores it.
	 */
	private static int mBubbleSize = ScreenConfig.screenWidth / 6;
	/**
	 * Only x is read, as the popup's left screen edge; the popup's top is always paddingSize.
	 */
	private Point mPopupOffset;
	private int viewScreenX;
	private int viewScreenY;
	/**
	 * 46 dp in pixels, used as the popup's top screen y; at density 3 this is 138 px.
	 */
	private static final int paddingSize = (int) (ScreenConfig.density * 46);

	public RemoveWrinkleListener(Context context, RemoveWrinkleView view) {
		this.mWrinkleView = view;
		this.mContext = context;
		mPopupOffset = new Point(0, 0);
		mDrawView = new PopupDrawView(mContext);
		mPopupWindow = new SecurePopupWindow(mDrawView, mBubbleSize * 2, mBubbleSize * 2);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		mTouchRect = new RectF(0, 0, mBubbleSize * 2, mBubbleSize * 2);
	}

	private enum Mode {
		UNDEFINED, DRAW, PINCHZOOM
	}

	private Mode mode = Mode.UNDEFINED;
	/**
	 * Posted 200 ms after ACTION_DOWN and removed on up, cancel and pointer events, so taps and
	 * quick two-finger gestures end before the popup appears. It dismisses first so a showing
	 * popup is placed again at the current offset.
	 */
	private Runnable showPopupTask = new Runnable() {

		@Override
		public void run() {
			if (!canShow)
				return;
			if (mPopupWindow.isShowing())
				mPopupWindow.dismiss();
			mPopupWindow.showAtLocation(mWrinkleView, Gravity.LEFT | Gravity.TOP, mPopupOffset.x, paddingSize);
		}

	};

	class PopupDrawView extends View {
		private Paint fillPaint;
		private Paint bitmapPaint = new Paint();
		private Paint maskPaint;
		private float cornerRadius;
		private final float[] touchPoint = new float[2];
		private final Matrix mInvertMatrix = new Matrix();
		private final RectF mMappedRect = new RectF();
		private final RectF mDrawRect = new RectF();
		private final Rect bitmapSrc = new Rect();
		private final Rect maskSrc = new Rect();

		public PopupDrawView(Context context) {
			super(context);
			bitmapPaint.setAntiAlias(true);
			bitmapPaint.setFilterBitmap(true);
			bitmapPaint.setColor(0xff008000);
			bitmapPaint.setStyle(Paint.Style.FILL);
			// SRC_IN keeps bitmap pixels only where the white rounded rectangle was already drawn,
			// so the image takes its rounded corners.
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			// These paints belong to the outer listener and are built once, on first construction
			// of this view.
			if (circlePaint == null) {
				circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				circlePaint.setStyle(Paint.Style.STROKE);
				circlePaint.setColor(Color.WHITE);
				circlePaint.setAntiAlias(true);
				circlePaint.setStrokeWidth(2.0f);
			}
			if (ringPaint == null) {
				ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				ringPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setColor(Color.WHITE);
				ringPaint.setAntiAlias(true);
				ringPaint.setStrokeWidth(2.0f * ScreenConfig.density);
			}

			if (overlayPaint == null) {
				overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				overlayPaint.setStyle((Paint.Style.FILL));
				overlayPaint.setColor(0x7fff7f00);
				overlayPaint.setAntiAlias(true);
			}

			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			fillPaint.setStyle((Paint.Style.FILL));
			fillPaint.setColor(Color.WHITE);
			cornerRadius = context.getResources().getDimension(R.dimen.beauty_pop_view_round_coners);
		}

		@Override
		protected void onDraw(Canvas canvas) {

			touchPoint[0] = downX;
			touchPoint[1] = downY;

			// Reset first: if displayMatrix cannot be inverted, invert leaves the target alone, so
			// the mapping falls back to identity.
			mInvertMatrix.reset();
			displayMatrix.invert(mInvertMatrix);
			mInvertMatrix.mapPoints(touchPoint);

			mMappedRect.left = 0;
			mMappedRect.top = 0;
			mMappedRect.right = 0;
			mMappedRect.bottom = 0;

			// keep the touch rect inside the border rect
			float dy = 0, dx = 0;
			// At most one test per axis fires, since updateBorderSize keeps the square no larger
			// than the border. Example: border starts at x 0, bubble 180, finger at x 50 gives
			// left -130, so dx = 130 and the square moves to 0..360.
			if (mTouchRect.top < mBorderRect.top) {
				dy = mBorderRect.top - mTouchRect.top;
				mTouchRect.offset(0, dy);
			}
			if (mTouchRect.bottom > mBorderRect.bottom) {
				dy = mBorderRect.bottom - mTouchRect.bottom;
				mTouchRect.offset(0, dy);
			}
			if (mTouchRect.left < mBorderRect.left) {
				dx = mBorderRect.left - mTouchRect.left;
				mTouchRect.offset(dx, 0);
			}
			if (mTouchRect.right > mBorderRect.right) {
				dx = mBorderRect.right - mTouchRect.right;
				mTouchRect.offset(dx, 0);
			}
			// Maps the screen square into bitmap coordinates, so the crop drawn back into the
			// same-sized popup shows that area at its on-screen scale.
			mInvertMatrix.mapRect(mMappedRect, mTouchRect);

			mDrawRect.left = 0;
			mDrawRect.top = 0;
			mDrawRect.right = mBubbleSize * 2;
			mDrawRect.bottom = mBubbleSize * 2;

			canvas.drawRoundRect(mDrawRect, cornerRadius, cornerRadius, fillPaint);

			// Truncation to int may shift the crop by under a pixel.
			bitmapSrc.left = (int) mMappedRect.left;
			bitmapSrc.top = (int) mMappedRect.top;
			bitmapSrc.right = (int) mMappedRect.right;
			bitmapSrc.bottom = (int) mMappedRect.bottom;

			canvas.drawBitmap(mWrinkleView.sourceBitmap, bitmapSrc, mDrawRect, bitmapPaint);

			maskSrc.left = (int) mMappedRect.left;
			maskSrc.top = (int) mMappedRect.top;
			maskSrc.right = (int) mMappedRect.right;
			maskSrc.bottom = (int) mMappedRect.bottom;
			// Drawn with no transfer mode, so the mask's painted areas lie over the image.
			canvas.drawBitmap(mWrinkleView.maskBitmapCopy, maskSrc, mDrawRect, maskPaint);
			canvas.drawRoundRect(mDrawRect, cornerRadius, cornerRadius, ringPaint);

			// 画中心点
			float cx = getWidth() / 2 - dx;
			float cy = getHeight() / 2 - dy;
			// 画笔辅助线
			canvas.drawCircle(cx, cy, mWrinkleView.penSize / 2, overlayPaint);
			canvas.drawCircle(cx, cy, mWrinkleView.penSize / 2, circlePaint);
		}

	}

	/**
	 * Midpoint of the two fingers at the last handled pinch move, used for the pivot and the pan
	 * delta.
	 */
	private PointF previousMidPoint = new PointF();
	private PointF midPoint = new PointF();
	// One finger info
	private float downX;
	private float downY;
	private Matrix displayMatrix; // current image display matrix
	private Paint circlePaint;
	private Paint ringPaint;
	private Paint overlayPaint;
	// two fingers moves pinch to zoom
	private float pinchDistance = 1f;
	private boolean canShow = true;

	/**
	 * compute the mid point of the finger
	 */
	private void computeMidpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * The popup's size is fixed when it is built, so each size change dismisses it and builds a
	 * new one. The touch square is resized at the origin and onTouch then moves it onto the
	 * finger. Example: with a 300 x 800 border and bubble 180, the first branch sets bubble to
	 * 150, giving a 300 px popup.
	 */
	private void updateBorderSize() {
		if (mBorderRect.height() < mBubbleSize * 2 || mBorderRect.width() < mBubbleSize * 2 ) {
			// The cast applies to the minimum, and the halving is then integer division.
			mBubbleSize = (int) Math.min(mBorderRect.height(), mBorderRect.width()) / 2;
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				mPopupWindow = new SecurePopupWindow(mDrawView, mBubbleSize << 1, mBubbleSize << 1);
			} else {
				mPopupWindow = new SecurePopupWindow(mDrawView, mBubbleSize << 1, mBubbleSize << 1);
			}
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
			if (mTouchRect != null) {
				mTouchRect.set(0, 0, mBubbleSize * 2, mBubbleSize * 2);
			} else {
				mTouchRect = new RectF(0, 0, mBubbleSize * 2, mBubbleSize * 2);

			}
		}else if (mBubbleSize < ScreenConfig.screenWidth / 6) {
			if (Math.min(mBorderRect.height(), mBorderRect.width()) / 2 <= ScreenConfig.screenWidth / 6) {
				mBubbleSize = (int) Math.min(mBorderRect.height(), mBorderRect.width()) / 2;
			} else {
				mBubbleSize = ScreenConfig.screenWidth / 6;
			}
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
				mPopupWindow = null;
				mPopupWindow = new SecurePopupWindow(mDrawView, mBubbleSize << 1, mBubbleSize << 1);
			} else {
				mPopupWindow = new SecurePopupWindow(mDrawView, mBubbleSize << 1, mBubbleSize << 1);
			}
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
			if (mTouchRect != null) {
				mTouchRect.set(0, 0, mBubbleSize * 2, mBubbleSize * 2);
			} else {
				mTouchRect = new RectF(0, 0, mBubbleSize * 2, mBubbleSize * 2);

			}
		}
	}

	/**
	 * compute the spacing between the fingers.
	 */
	private float pinchSpacing(MotionEvent event) {
		// Returns 0 with fewer than two pointers; that is below the 10 px threshold, so callers
		// treat it as no pinch.
		float spacing = 0;
		if (event.getPointerCount() >= 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			spacing = (float) Math.sqrt(x * x + y * y);
		}
		return spacing;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		try {
			// The screen position is read on every event, so the popup offset follows the view if
			// it moves.
			final int[] point = new int[2];
			view.getLocationOnScreen(point);
			viewScreenX = point[0];
			viewScreenY = point[1];

			int action = event.getAction();
			action = action & MotionEvent.ACTION_MASK;
			final int x = (int) event.getX();
			final int y = (int) event.getY(); // 处理当前点泡泡的重叠问题
			// If the finger is in the top-left popup-sized corner the popup moves to the
			// top-right, and in the top-right corner it moves back left; elsewhere it keeps its
			// last side.
			if (x < mBubbleSize * 2 && y < mBubbleSize * 2) {
				mPopupOffset.set(view.getWidth() - mBubbleSize * 2 + viewScreenX, viewScreenY);
			} else if (x > view.getWidth() - mBubbleSize * 2 && y < mBubbleSize * 2) {
				mPopupOffset.set(viewScreenX, viewScreenY);
			}

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mDrawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				downX = x;
				downY = y;
				// Must run before offsetTo, because it may resize mTouchRect and reset it to the
				// origin.
				updateBorderSize();
				mTouchRect.offsetTo(x - mBubbleSize, y - mBubbleSize);
				mode = Mode.DRAW;
				mWrinkleView.setTouchActive(true);
				mWrinkleView.setReserved(true);
				mWrinkleView.startStroke(x, y);
				view.removeCallbacks(showPopupTask);
				view.postDelayed(showPopupTask, 200);
				mDrawView.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == Mode.PINCHZOOM) {
					float newDist = pinchSpacing(event);
					// Spacing above 10 px keeps the ratio away from tiny denominators. Example:
					// 220 / 200 gives scale 1.1 on both axes about the averaged midpoint.
					if (newDist > 10f) {
						mWrinkleView.setHideCursor(true);
						float scale = newDist / pinchDistance;
						computeMidpoint(midPoint, event);
						float scaleX = (previousMidPoint.x + midPoint.x) / 2;
						float scaleY = (previousMidPoint.y + midPoint.y) / 2;
						mWrinkleView.setPivot(scaleX, scaleY);
						// The pan is the midpoint's movement since the last handled pinch move.
						float moveX = midPoint.x - previousMidPoint.x;
						float moveY = midPoint.y - previousMidPoint.y;
						computeMidpoint(previousMidPoint, event);
						mWrinkleView.zoom(scaleX, scaleY, scale, scale);
						mWrinkleView.pan(moveX, moveY);
						pinchDistance = newDist;
						previousMidPoint.set(midPoint);
					}
				} else if (mode == Mode.DRAW) {
					downX = x;
					downY = y;
					mWrinkleView.setTouchActive(true);
					mWrinkleView.drawQuadStroke(downX, downY);
					mTouchRect.offsetTo(x - mBubbleSize, y - mBubbleSize);
				}
				// Width and height -1 keep the popup's current size while it moves to the latest
				// offset.
				mPopupWindow.update(mPopupOffset.x, paddingSize, -1, -1);
				mDrawView.invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
			// A drawing gesture ends its stroke, and any other mode calls resetAll. The mode
			// returns to UNDEFINED so the next down starts fresh.
			case MotionEvent.ACTION_UP:
				mDrawView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				view.removeCallbacks(showPopupTask);
				if(mode == Mode.DRAW) {
					mWrinkleView.endStroke(x, y);
					mWrinkleView.setReserved(false);
				}else {
					mWrinkleView.resetAll();
				}
				mWrinkleView.setTouchActive(false);
				mPopupWindow.dismiss();
				mWrinkleView.setHideCursor(false);
				mode = Mode.UNDEFINED;
				break;
			case MotionEvent.ACTION_POINTER_DOWN: // 双指触屏
				view.removeCallbacks(showPopupTask);
				mPopupWindow.dismiss();
				mWrinkleView.setTouchActive(false);
				if(mode == Mode.DRAW) {
					mWrinkleView.getDoubleDownPoint();
					mWrinkleView.setReserved(false);
				}
				pinchDistance = pinchSpacing(event);
				// Fingers 10 px apart or less set UNDEFINED, so later moves are ignored until the
				// gesture ends.
				if (pinchDistance > 10f) { // 双指距离判断
					computeMidpoint(previousMidPoint, event);
					mode = Mode.PINCHZOOM;
				}else {
					mode = Mode.UNDEFINED;
				}
				break;
			// The mode stays PINCHZOOM; with one finger left pinchSpacing returns 0, so moves
			// neither zoom nor draw.
			case MotionEvent.ACTION_POINTER_UP:
				view.removeCallbacks(showPopupTask);
				Logger2.log("beauty", "mBorderRect.height() = "+mBorderRect.height()+"~~mBorderRect.width() = "+mBorderRect.width());
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copied into mBorderRect, in view coordinates, and read by updateBorderSize and by the clamp
	 * in onDraw.
	 */
	public void setBorderRect(RectF rect) {
		mBorderRect.set(rect);
	}

	/**
	 * The reference is kept, so later changes to that matrix show up in the next popup draw.
	 */
	public void setDisplayMatrix(Matrix matrix) {
		this.displayMatrix = matrix;
	}


	/**
	 * Only gates future showings; a popup already on screen stays until dismissed. The flag is
	 * also passed on to the view.
	 */
	public void setCanShow(boolean canShow) {
		this.canShow = canShow;
		mWrinkleView.setCanShow(canShow);
	}
}
