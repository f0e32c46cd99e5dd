/*
 * Handles touches on a BeautyFileView: one finger drags a rectangle, and two fingers pinch-zoom
 * and pan the image. While dragging over a rectangle, it shows a square magnifier popup
 * (PreviewView) that redraws the part of fileView.bitmap2 under the finger. onTouch and
 * PreviewView.onDraw share lastTouchX/Y, previewRect, borderRect and imageMatrix. onTouch updates
 * them on each event, and onDraw reads them to pick the source pixels. setImageMatrix must be
 * called before the popup first draws, because onDraw inverts that matrix. setBorderRect should be
 * called before a touch, because borderRect both sizes the popup and bounds the preview area.
 */
package com.renvozo.app.meitucamera.widget;

import android.app.Activity;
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
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.renvozo.app.meitucamera.R;
import com.renvozo.community.album.widget.SecurePopupWindow;

import logging.Logger2;
import screen.ScreenConfig;

public class BeautyFileViewListener implements View.OnTouchListener {

	public interface TouchCallback {
		void onGestureEnd();

		void onLongPressed();
	}

	/**
	 * Half the side of the square popup and previewRect. It starts at one sixth of the screen
	 * width; for example, a 1080 px wide screen gives 180, so the popup is 360 px square. It is
	 * static, so updateSize on any instance changes it for all of them.
	 */
	private static int sizeUnit = ScreenConfig.screenWidth / 6;
	/**
	 * Screen y used for every popup placement; popupPosition.y is never read for this. It is 45 dp
	 * converted to pixels.
	 */
	private static final int popupOffsetY = (int) (45 * ScreenConfig.density);

	private enum Mode {
		UNDEFINED,
		DRAW,
		PINCHZOOM
	}

	private BeautyFileView fileView;
	private PreviewView previewView;
	private PopupWindow popupWindow;
	private Context context;

	/**
	 * Chooses how ACTION_MOVE is handled. It is DRAW after a first finger goes down, PINCHZOOM
	 * after a second finger lands more than 10 px away, and UNDEFINED otherwise.
	 */
	private Mode mode = Mode.UNDEFINED;
	/**
	 * Bounds in view coordinates that previewRect is clamped into before drawing; updateSize also
	 * caps sizeUnit by its size. It stays empty until setBorderRect is called.
	 */
	private RectF borderRect = new RectF();
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Finger distance at the previous pinch step. The ratio of the new distance to this one gives
	 * the scale applied on each move.
	 */
	private float pinchDistance = 1;

	private PointF pinchCenter = new PointF();
	private PointF lastPinchCenter = new PointF();

	private Paint borderPaint;
	private Paint strokePaint;
	private Paint maskPaint;

	/**
	 * Maps bitmap pixels to view coordinates. onDraw inverts it to turn previewRect back into a
	 * source rectangle in bitmap2.
	 */
	private Matrix imageMatrix;

	private int viewScreenX;
	private int viewScreenY;

	/**
	 * Square of side 2 * sizeUnit centred on the finger, in view coordinates. onTouch moves it and
	 * onDraw may shift it in place to keep it inside borderRect.
	 */
	private RectF previewRect;

	/**
	 * Set when a down or move lands inside the image (isOutside false); ACTION_UP leaves debug
	 * mode only if this was set.
	 */
	private boolean hasMoved;
	private boolean canShow = true;

	private TouchCallback callback;

	private Point popupPosition;

	public BeautyFileViewListener(Context context, BeautyFileView view) {
		fileView = view;
		this.context = context;
		popupPosition = new Point(0, 0);

		previewView = new PreviewView(this.context);

		popupWindow = new SecurePopupWindow(previewView, sizeUnit * 2, sizeUnit * 2);
		popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

		previewRect = new RectF(0, 0, sizeUnit * 2, sizeUnit * 2);
	}

	/**
	 * Set to 2 once a second finger is down. Up, pointer-up and cancel then commit the zoom with
	 * updateScale and fitToView before resetting it to 0.
	 */
	protected int touchState = 0;

	class PreviewView extends View {

		private Paint fillPaint = new Paint();
		private Paint backgroundPaint;
		private Paint bitmapPaint;
		private float cornerRadius;

		public PreviewView(Context context) {
			super(context);
			fillPaint.setAntiAlias(true);
			fillPaint.setFilterBitmap(true);
			fillPaint.setColor(0xff008000);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

			// These paints are fields of the outer listener, so the null checks create them once
			// and reuse any that already exist.
			if (strokePaint == null) {
				strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				strokePaint.setStyle(Paint.Style.STROKE);
				strokePaint.setColor(Color.WHITE);
				strokePaint.setAntiAlias(true);
				strokePaint.setStrokeWidth(2);
			}

			if (borderPaint == null) {
				borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setColor(Color.WHITE);
				borderPaint.setAntiAlias(true);
				borderPaint.setStrokeWidth(2 * ScreenConfig.density);
			}

			if (maskPaint == null) {
				maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				maskPaint.setStyle(Paint.Style.FILL);
				maskPaint.setColor(0x7fffffff);
				maskPaint.setAntiAlias(true);
			}

			backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			backgroundPaint.setStyle(Paint.Style.FILL);
			backgroundPaint.setColor(Color.WHITE);

			cornerRadius = context.getResources().getDimension(R.dimen.beauty_pop_view_round_coners);
		}

		/**
		 * Draws the zoomed area: it clamps previewRect into borderRect, maps it through the
		 * inverse image matrix to bitmap pixels, scales those into the popup square, and overlays
		 * the brush circle.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			Matrix m = fileView.getScaleMatrix();

			float[] v = new float[9];
			m.getValues(v);

			float[] origin = new float[]{lastTouchX, lastTouchY};

			Matrix inverseScale = new Matrix();
			imageMatrix.invert(inverseScale);

			inverseScale.mapPoints(origin);

			RectF sourceRect = new RectF();

			//如果当前预览窗长度不够，则自动截取照片中相应位置的照片进行预览
			float deltaY = 0;
			float deltaX = 0;
			// Example: with borderRect.top 0 and previewRect.top -50, deltaY is 50 and the
			// rectangle moves down 50. Later, the circle centre moves up 50 so it stays over the
			// finger instead of the popup centre.
			if (previewRect.top < borderRect.top) {
				deltaY = borderRect.top - previewRect.top;
				previewRect.offset(0, deltaY);
			}
			if (previewRect.bottom > borderRect.bottom) {
				deltaY = borderRect.bottom - previewRect.bottom;
				previewRect.offset(0, deltaY);
			}

			if (previewRect.left < borderRect.left) {
				deltaX = borderRect.left - previewRect.left;
				previewRect.offset(deltaX, 0);
			}
			if (previewRect.right > borderRect.right) {
				deltaX = borderRect.right - previewRect.right;
				previewRect.offset(deltaX, 0);
			}

			// The source rectangle is in bitmap pixels and is truncated to ints for drawBitmap
			// below.
			inverseScale.mapRect(sourceRect, previewRect);

			RectF destRect = new RectF(0, 0, sizeUnit * 2, sizeUnit * 2);

			// The white rounded background is drawn first; fillPaint uses SRC_IN, so the bitmap
			// keeps only the pixels that overlap this rounded shape.
			canvas.drawRoundRect(destRect, cornerRadius, cornerRadius, backgroundPaint);

			canvas.drawBitmap(fileView.bitmap2, new Rect(
									  (int) sourceRect.left,
									  (int) sourceRect.top,
									  (int) sourceRect.right,
									  (int) sourceRect.bottom),
							  destRect, fillPaint);
			canvas.drawRoundRect(destRect, cornerRadius, cornerRadius, borderPaint);

			float centerX = getWidth() / 2 - deltaX;
			float centerY = getHeight() / 2 - deltaY;
			// The radius is multiplied by the view's current y scale so the circle matches the
			// brush size shown on screen at that zoom.
			canvas.drawCircle(centerX, centerY, fileView.circleRadius * v[Matrix.MSCALE_Y], maskPaint);
			canvas.drawCircle(centerX, centerY, fileView.circleRadius * v[Matrix.MSCALE_Y], strokePaint);
		}
	}

	/**
	 * Set when a second finger lifts, so the last ACTION_UP of a pinch does not reach endTouch;
	 * ACTION_UP clears it again.
	 */
	boolean suppressTap = false;

	/**
	 * Needs at least two pointers, because it reads pointer indices 0 and 1.
	 */
	private void computeMidpoint(PointF point, MotionEvent event) {
		float x = (event.getX(0) + event.getX(1)) / 2;
		float y = (event.getY(0) + event.getY(1)) / 2;
		point.set(x, y);
	}

	/**
	 * Refits the popup to borderRect. If borderRect is narrower or shorter than the popup,
	 * sizeUnit becomes half its smaller side; for example, a 300 x 800 border with sizeUnit 180
	 * gives 150. If sizeUnit was shrunk before, it grows back to the smaller of that half side and
	 * screenWidth / 6. An empty borderRect gives sizeUnit 0. The popup is rebuilt because its size
	 * is fixed when it is created, and previewRect is reset to the origin.
	 */
	private void updateSize() {
		if (borderRect.height() < sizeUnit * 2 || borderRect.width() < sizeUnit * 2) {
			sizeUnit = (int) Math.min(borderRect.height(), borderRect.width()) / 2;
			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
				popupWindow = new SecurePopupWindow(previewView, sizeUnit << 1, sizeUnit << 1);
			} else {
				popupWindow = new SecurePopupWindow(previewView, sizeUnit << 1, sizeUnit << 1);
			}
			popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

			if (previewRect != null) {
				previewRect.set(0, 0, sizeUnit * 2, sizeUnit * 2);
			} else {
				previewRect = new RectF(0, 0, sizeUnit * 2, sizeUnit * 2);
			}
		} else if (sizeUnit < ScreenConfig.screenWidth / 6) {
			if (Math.min(borderRect.height(), borderRect.width()) / 2 <= ScreenConfig.screenWidth / 6) {
				sizeUnit = (int) Math.min(borderRect.height(), borderRect.width()) / 2;
			} else {
				sizeUnit = ScreenConfig.screenWidth / 6;
			}

			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
				popupWindow = new SecurePopupWindow(previewView, sizeUnit << 1, sizeUnit << 1);
			} else {
				popupWindow = new SecurePopupWindow(previewView, sizeUnit << 1, sizeUnit << 1);
			}
			popupWindow.setAnimationStyle(android.R.style.Animation_Toast);

			if (previewRect != null) {
				previewRect.set(0, 0, sizeUnit * 2, sizeUnit * 2);
			} else {
				previewRect = new RectF(0, 0, sizeUnit * 2, sizeUnit * 2);
			}
		}
	}

	/**
	 * Distance between pointers 0 and 1, or 0 with fewer than two pointers, which keeps it under
	 * the 10 px pinch threshold.
	 */
	private float getPinchDistance(MotionEvent event) {
		float x = 0;
		float y = 0;

		if (event.getPointerCount() >= 2) {
			x = event.getX(0) - event.getX(1);
			y = event.getY(0) - event.getY(1);

			return (float) Math.sqrt(x * x + y * y);
		} else {
			return 0;
		}
	}

	/**
	 * Only long press is handled, and it is passed on to callback.
	 */
	private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			if (callback != null) {
				callback.onLongPressed();
			}
		}
	});

	float downX, downY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the detector first, even ones the switch ignores, so it can time a
		// long press.
		gestureDetector.onTouchEvent(event);

		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		viewScreenX = loc[0];
		viewScreenY = loc[1];

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;

		int x = (int) event.getX();
		int y = (int) event.getY();

		// If the finger is in the top-left 2 * sizeUnit square, the popup moves to the top-right
		// corner; if it is in the top-right square, the popup moves to the top-left. Anywhere
		// else, the last position is kept.
		if (x < sizeUnit * 2 && y < sizeUnit * 2) {
			popupPosition.set(v.getWidth() - sizeUnit * 2 + viewScreenX, viewScreenY);
		} else if (x > v.getWidth() - sizeUnit * 2 && y < sizeUnit * 2) {
			popupPosition.set(viewScreenX, viewScreenY);
		}

		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			previewView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			downX = x;
			downY = y;

			lastTouchX = downX;
			lastTouchY = downY;

			// Must run before offsetTo below, because updateSize may reset previewRect to the
			// origin.
			updateSize();

			previewRect.offsetTo(x - sizeUnit, y - sizeUnit);

			mode = Mode.DRAW;

			fileView.setFaceEnable(true);
			fileView.setDebugMode(true);
			fileView.startDrag(downX, downY);

			if (!fileView.isOutside(downX, downY)) {
				hasMoved = true;
			}

			// Only one show can be pending at a time. The popup appears 200 ms after a down on a
			// rectangle (findRectIndex not -1), unless an up, cancel or second finger removes the
			// task first.
			v.removeCallbacks(showPopupTask);
			if (fileView.findRectIndex(downX, downY) != -1) {
				v.postDelayed(showPopupTask, 200);
			}

			previewView.invalidate();
			break;
		case MotionEvent.ACTION_UP:
			previewView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			if (touchState == 2) {
				fileView.updateScale();
				fileView.fitToView(false, false, 0, true);
			}
			touchState = 0;
			fileView.invalidate();

			v.removeCallbacks(showPopupTask);

			// Debug mode is left on when the drag never touched the image.
			if (mode == Mode.DRAW && hasMoved) {
				fileView.setDebugMode(false);
			}

			hasMoved = false;

			fileView.setFaceEnable(false);
			popupWindow.dismiss();
			fileView.setShowRects(false);

			mode = Mode.UNDEFINED;

			if (!suppressTap) {
				fileView.endTouch(x, y);
			}
			suppressTap = false;

			if (callback != null) {
				callback.onGestureEnd();
			}
			break;
		// A second finger ends the drag and hides the popup. Pinch zoom starts only if the fingers
		// are more than 10 px apart; otherwise mode becomes UNDEFINED and later moves change
		// nothing.
		case MotionEvent.ACTION_POINTER_DOWN:
			touchState = 2;

			v.removeCallbacks(showPopupTask);

			// 双指缩放窗口
			popupWindow.dismiss();

			fileView.setFaceEnable(false);

			if (mode == Mode.DRAW) {
				fileView.setDebugMode(false);
			}

			pinchDistance = getPinchDistance(event);

			if (pinchDistance > 10f) {
				computeMidpoint(lastPinchCenter, event);

				fileView.setFocusPoint(lastPinchCenter);
				mode = Mode.PINCHZOOM;
			} else {
				mode = Mode.UNDEFINED;
			}

			break;
		case MotionEvent.ACTION_POINTER_UP:

			if (touchState == 2) {
				fileView.updateScale();
				fileView.fitToView(false, false, 0, true);
			}

			// a multi-touch gesture ended, so the final up is not treated as a tap
			suppressTap = true;
			touchState = 0;
			fileView.invalidate();

			v.removeCallbacks(showPopupTask);
			Logger2.log("beauty",
					"mBorderRect.height() = " + borderRect.height() + "~~mBorderRect.width() = " + borderRect.width());

			break;
		case MotionEvent.ACTION_MOVE:

			if (mode == Mode.PINCHZOOM) {
				// Example: the distance goes from 200 to 220, so the scale is 1.1. It is applied
				// around the midpoint between the previous and current centres, and then the image
				// is shifted by how far the centre moved.
				float dist = getPinchDistance(event);
				if (dist > 10f) {
					fileView.setShowRects(true);
					float scale = dist / pinchDistance;
					computeMidpoint(pinchCenter, event);
					float left = lastPinchCenter.x;
					float right = pinchCenter.x;
					float top = lastPinchCenter.y;
					float bottom = pinchCenter.y;
					computeMidpoint(lastPinchCenter, event);

					fileView.scaleAt((left + right) / 2, (top + bottom) / 2, scale, scale);
					fileView.translateBy((right - left), (bottom - top));

					pinchDistance = dist;
					lastPinchCenter.set(pinchCenter);
				}
			} else if (mode == Mode.DRAW) {
				lastTouchX = x;
				lastTouchY = y;

				if (!fileView.isOutside(lastTouchX, lastTouchY)) {
					hasMoved = true;
				}

				fileView.setFaceEnable(true);

				fileView.dragRect(lastTouchX, lastTouchY);

				previewRect.offsetTo(x - sizeUnit, y - sizeUnit);
			}

			// Keeps the popup at the corner chosen above as the finger moves between the top
			// corners.
			popupWindow.update(popupPosition.x, popupOffsetY, -1, -1);

			previewView.invalidate();
			break;
		// Commits any zoom and hides the popup like ACTION_UP, but does not call endTouch or reset
		// mode.
		case MotionEvent.ACTION_CANCEL:
			if (touchState == 2) {
				fileView.updateScale();
				fileView.fitToView(false, false, 0, true);
			}
			touchState = 0;
			fileView.invalidate();

			v.removeCallbacks(showPopupTask);
			popupWindow.dismiss();

			if (callback != null) {
				callback.onGestureEnd();
			}

			break;
		}

		return true;
	}

	/**
	 * A null rect is ignored. Otherwise the values are copied, so later changes to the caller's
	 * rect have no effect here.
	 */
	public void setBorderRect(RectF rect) {
		if (rect != null) {
			borderRect.set(rect);
		}
	}

	/**
	 * Runs after the 200 ms delay. It does nothing when showing is disabled or when the popup,
	 * view or context is gone, and it skips finishing or destroyed activities, where showing a
	 * window could fail.
	 */
	Runnable showPopupTask = new Runnable() {

		@Override
		public void run() {
			if (!canShow) {
				return;
			}
			if (popupWindow == null || fileView == null) {
				return;
			}

			if (context == null) {
				return;
			}

			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
			}

			if (popupWindow.isShowing()) {
				popupWindow.update(fileView, popupPosition.x, popupOffsetY, -1, -1);
			} else {
				// The popup is placed in screen coordinates, with fileView only giving the window
				// token.
				popupWindow.showAtLocation(fileView,
										   Gravity.LEFT | Gravity.TOP,
										   popupPosition.x,
										   popupOffsetY);
			}
		}
	};

	public void setImageMatrix(Matrix matrix) {
		imageMatrix = matrix;
	}

	/**
	 * Also forwards the flag to fileView. It stops future shows but does not dismiss a popup that
	 * is already showing.
	 */
	public void setCanShow(boolean canShow) {
		this.canShow = canShow;
		fileView.setCanShow(canShow);
	}
}
