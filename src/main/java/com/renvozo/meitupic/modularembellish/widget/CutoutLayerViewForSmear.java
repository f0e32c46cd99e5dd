/*
 * A sticker layer that fits a base image into the view and shows one draggable mask or shape
 * bitmap over it. It reports that bitmap's placement as MTCutoutCommonInfo, with the centre
 * normalised to the fitted image area. setContentSize feeds updateDrawImageRect, which computes
 * srcImageRect and the content* fields that createLocationInfo, setShapeBitmap and buildCutoutInfo
 * read, so it must run on a measured view before those. Each gesture passes through touchListener,
 * then the base class inside onTouchEvent, then dragViewListener. Those three share touchedEntity
 * so that onDragEnd fires only when the entity hit on DOWN is still the first entity at release.
 */
package com.renvozo.meitupic.modularembellish.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.core.cutoutengine.MTCutoutCommonInfo;
import com.renvozo.library.uxkit.widget.DragImageLocationInfo;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerBaseView;
import com.renvozo.meitupic.modularembellish.beans.MaskLayerItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;

public class CutoutLayerViewForSmear extends StickerBaseView {
	/**
	 * Static, so all instances share it, and each constructed view replaces it in initView.
	 */
	private static WeakReference<Hashtable> bitmapCacheRef; //弱引用持有的空白mask位图缓存

	private MaskLayerItem mMaskItem; //涂抹的mask

	private CutoutInfoListener dragLocationListener;

	private DISPLAY_MODE displayMode = DISPLAY_MODE.CONTENT_AND_FRAME;

	private float uvW, uvH, uvWHScale;

	private TouchCallback touchCallback = null;
	private DragImageEntity touchedEntity = null;//记录刚按下时拖拽区域，松手前检查同样的区域

	/**
	 * Base image size in pixels, stored by setContentSize; while either is zero,
	 * updateDrawImageRect leaves the fitted rect untouched.
	 */
	private int imageSrcWidth;
	private int imageSrcHeight;

	@Override
	@Deprecated /** 不支持，调用即抛出异常 */
	public void setOnDragViewTouchListener(DragViewTouchListener listener) {
		throw new UnsupportedOperationException("VideoStickerLayerView dose not support register this listener");
	}

	@Override
	public void setIsAlwaysInSelectedMode(boolean isAlwaysInSelectedMode) {
		throw new UnsupportedOperationException("VideoStickerLayerView dose not support changing this mode");
	}

	public CutoutLayerViewForSmear(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		initView();
	}

	public CutoutLayerViewForSmear(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		initView();
	}

	/**
	 * When the cache is null a fresh bitmap is returned and nothing is stored. Otherwise a live,
	 * unrecycled cached bitmap of exactly this size is reused, or a new ALPHA_8 bitmap is created
	 * and stored under the key.
	 */
	private static Bitmap obtainBitmap(int srcWidth, int srcHeight, Hashtable<Integer, WeakReference<Bitmap>> bitmapCache) {
		Bitmap bitmap;
		WeakReference<Bitmap> reference;
		int cacheKey = -1;
		if (bitmapCache != null) {
			cacheKey = cacheKey(srcWidth, srcHeight);
			reference = bitmapCache.get(cacheKey);
			// The size check is needed because keys collide: (1, 31) and (0, 62) both give 62, so
			// a mismatch creates a new bitmap and overwrites that entry.
			if (reference != null && reference.get() != null && !reference.get().isRecycled()
					&& reference.get().getWidth() == srcWidth && reference.get().getHeight() == srcHeight) {
				return reference.get();
			}
		}
		bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ALPHA_8);
		if (bitmapCache != null) {
			bitmapCache.put(cacheKey, new WeakReference<>(bitmap));
		}
		return bitmap;
	}

	private static int cacheKey(int srcWidth, int srcHeight) {
		return 31 * srcWidth + srcHeight;
	}

	private void initView() {
		// Calls go to super because this class's overrides of these two setters throw
		// UnsupportedOperationException.
		super.setIsAlwaysInSelectedMode(true);//默认是选中状态
		super.setOnDragViewTouchListener(dragViewListener);
		setOnTouchListener(touchListener);
		bitmapCacheRef = new WeakReference<>(bitmapCache);
	}

	private boolean isNeedInterceptDownEvent = false;//未命中贴纸时是否仍消费DOWN事件
	public void setNeedInterceptDownEvent(boolean needInterceptDownEvent) {
		isNeedInterceptDownEvent = needInterceptDownEvent;
	}

	/**
	 * 涂抹用
	 * @param newImage
	 * @param isCurrent
	 * @param pointF
	 * @param dragImage
	 * @param imageWidth
	 * @param imageHeight
	 */
	private boolean addMaskImage(boolean newImage, boolean isCurrent, DragImageLocationInfo pointF, MaskLayerItem dragImage, int imageWidth, int imageHeight) {
		// With no item, the entity shows a blank bitmap of imageWidth by imageHeight from the
		// shared cache; in both branches the entity is marked current only when isCurrent is set
		// and mIsCopy is not.
		if (dragImage == null) {
			//如果为空， 则新构造一个
			//从弱引用缓存中取出或新建空白位图
			addDragImage(newImage, obtainBitmap(imageWidth, imageHeight, bitmapCacheRef == null ? null : bitmapCacheRef.get()), pointF, isCurrent && !mIsCopy, false);
			return true;
		}
		addDragImage(newImage, dragImage.getBitmap(), pointF, isCurrent && !mIsCopy, false);
		return true;
	}

	@Override
	protected final boolean drawComposedSticker(Canvas canvas, int layerIndex, Matrix matrix, Paint paint) {
		// Returns true only in FRAME_ONLY and NONE, and false in the default CONTENT_AND_FRAME;
		// the base class decides what the result means.
		return displayMode == DISPLAY_MODE.FRAME_ONLY || displayMode == DISPLAY_MODE.NONE;
	}

	/**
	 * 触摸事件回调
	 */
	public interface TouchCallback {
		void onSecondaryPointerDown();

		void onDragDown(DOWN_ON downOn, float x, float y);

		void onDragUp(MotionEvent event);

		void onDragMove(MotionEvent event);

		void onDragEnd(boolean isUp, int dragIndex);
	}

	/**
	 * Returns null until srcImageRect exists or while there is no entity with a bitmap. The centre
	 * is made relative to the image rect's top-left, and the width is bitmap width times scale,
	 * the same frame createLocationInfo builds.
	 */
	public DragImageLocationInfo getDragImageLocationInfo() {
		if (srcImageRect == null) {
			return null;
		}
		DragImageEntity entity = getFirstDragImageEntity();
		if (entity == null || entity.mDragImage == null) {
			return null;
		}
		DragImageLocationInfo info = new DragImageLocationInfo();
		float scale = entity.mDragImageScale;
		info.setMBaseWidth(srcImageRect.width());
		info.setMInitialDegree(entity.mDragImageDegree);
		info.setMInitialWidth(((float) entity.mDragImage.getWidth()) * scale);
		info.setMInitialCenterPoint(new PointF(entity.mDragImageCenterPoint.x - srcImageRect.left, entity.mDragImageCenterPoint.y - srcImageRect.top));

		return info;
	}

	@Override
	public ArrayList<TextEntity> getTextEntities() {
		throw new UnsupportedOperationException("VideoStickerLayerView dose not support multipal textEntities");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base class runs first, so touchedEntity is still set while it handles UP and may
		// call dragViewListener.onEditBorderTouched; it is cleared only afterwards.
		boolean handled = super.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchedEntity = null;
		}
		if (handled) {
			return true;
		}
		// A view that does not consume DOWN gets no further events of that gesture, so this flag
		// keeps the gesture here even when nothing was hit.
		if (action == MotionEvent.ACTION_DOWN && isNeedInterceptDownEvent) {
			setStartXAndY(event);
			return true;
		}
		return false;
	}

	public enum DISPLAY_MODE {
		NONE,
		CONTENT_AND_FRAME,
		FRAME_ONLY,
	}

	public void setDisplayMode(DISPLAY_MODE mode) {
		if (this.displayMode == mode) {
			return;
		}
		this.displayMode = mode;
		invalidate();
	}

	public enum DOWN_ON {
		INSIDE_CONTENT,
		TOP_LEFT,
		TOP_RIGHT,
		COPY,
		ROTATE,
		NONE,
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		private float downDegree;
		private float downScale;
		private float[] downPoint = new float[2];

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Android calls this listener before onTouchEvent, and returning false at the end of
			// every path lets onTouchEvent and the base class still see each event.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if (touchCallback == null) {
						return false;
					}
					float x = event.getX();
					float y = event.getY();
					DOWN_ON downOn = DOWN_ON.NONE;
					// Checks run in this order, so a touch inside the content wins over any corner
					// control that overlaps it.
					if (isInDragViewRect(false, x, y) >= 0) {
						downOn = DOWN_ON.INSIDE_CONTENT;
					} else if (isInTopLeftRect(x, y)) {
						downOn = DOWN_ON.TOP_LEFT;
					} else if (isInTopRightRect(x, y)) {
						downOn = DOWN_ON.TOP_RIGHT;
					} else if (isInRotateZoomRect(x, y)) {
						downOn = DOWN_ON.ROTATE;
					} else if (isInCopyRect(x, y)) {
						downOn = DOWN_ON.COPY;
					}
					// Recorded before the callback so that onEditBorderTouched can later compare
					// it with the first entity at release.
					touchedEntity = getFirstDragImageEntity();
					touchCallback.onDragDown(downOn, x, y);


					DragImageEntity firstDragImageEntity = getFirstDragImageEntity();
					if (firstDragImageEntity != null && firstDragImageEntity.mDragImageDstPoint != null) {
						downPoint[0] = firstDragImageEntity.mDragImageDstPoint[8];
						downPoint[1] = firstDragImageEntity.mDragImageDstPoint[9];
						downScale = firstDragImageEntity.mDragImageScale;
						downDegree = firstDragImageEntity.mDragImageShowDegree;
					} else {
						downPoint[0] = downPoint[1] = downScale = downDegree = -1;
					}
					//此处不拦截
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (touchCallback != null) {
						touchCallback.onSecondaryPointerDown();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchCallback != null) {
						touchCallback.onDragMove(event);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (touchCallback == null) {
						return false;
					}
					touchCallback.onDragUp(event);
					break;
				default:

					break;
			}
			return false;
		}
	};

	private DragImageView.DragViewTouchListener dragViewListener = new DragImageView.DragViewTouchListener() {

		@Override
		public void onDragImageSelected(int dragIndex) {

		}

		@Override
		public void onEditBorderTouched(int dragIndex) {
			if (touchCallback != null) {

				DragImageEntity firstDragImageEntity = getFirstDragImageEntity();
				// Identity comparison: if the entity was replaced during the gesture, no onDragEnd
				// is sent.
				if (touchedEntity != null && touchedEntity == firstDragImageEntity) {
					touchCallback.onDragEnd(true, dragIndex);
				}
				touchedEntity = null;
			}
		}

		@Override
		public void onEraserPathFinished() {

		}

		@Override
		public void onControlTouched() {

		}

		@Override
		public void onDragImageMoved(float[] point) {

		}

		@Override
		public void onDragImageReleased(float[] point) {

		}

		@Override
		public void onLongPress() {

		}

		@Override
		public void onLongPressEnd() {

		}

		@Override
		public void onTouchBegan() {

		}

		@Override
		public void onTouchDown(float x, float y, float[] point) {

		}
	};


	/** 裁剪信息变化回调 */
	public interface CutoutInfoListener {

		void onCutoutInfoChanged(MTCutoutCommonInfo cutoutCommonInfo);
	}

	public void setVideoStickerLayerListener(TouchCallback callback) {
		this.touchCallback = callback;
	}

	/**
	 * 边框更新时通知裁剪信息变化
	 * @param dragImageEntity
	 */
	@Override
	protected void updateBorder(DragImageEntity dragImageEntity) {
		// The base class updates the border first, so the info built afterwards reflects the
		// entity's new position, scale and angle.
		super.updateBorder(dragImageEntity);
		if (dragLocationListener != null && dragImageEntity != null) {
			dragLocationListener.onCutoutInfoChanged(buildCutoutInfo(dragImageEntity));
		}
	}


	public MTCutoutCommonInfo buildCutoutInfo(DragImageEntity dragImageEntity) {
		MTCutoutCommonInfo info = new MTCutoutCommonInfo();
		info.setFlip(dragImageEntity.isFlip);
		info.setZoom(dragImageEntity.mDragImageScale);

		// Same test as updateDrawImageRect with unpadded sizes. Example: a 1000x1000 view with a
		// 2000x1000 image takes the first branch; the content rect is top 250, height 500, width
		// 1000, so centre (500, 500) gives UVX 0.5 and UVY 0.5.
		if (imageSrcWidth * getHeight() >= imageSrcHeight * getWidth()) {
			info.setUVX(dragImageEntity.mDragImageCenterPoint.x / contentWidth);
			info.setUVY((dragImageEntity.mDragImageCenterPoint.y - contentTop) / contentHeight);
		} else {
			info.setUVX((dragImageEntity.mDragImageCenterPoint.x - contentLeft) / contentWidth);
			info.setUVY(dragImageEntity.mDragImageCenterPoint.y / contentHeight);
		}

		info.setUVW(uvW);
		info.setUVH(uvH);
		//先+360再%360，使负角度（如-30）转为0-360之间的值
		info.setRadio((dragImageEntity.mDragImageDegree + 360f) % 360);
		info.setUVWHScale(uvWHScale);
		return info;
	}

	/**
	 * Drops the shape: its bitmap and the drag entity that shows it.
	 */
	public void resetShape() {
		// clearMaskImage leaves mShapeBitmap alone, so it is dropped here on its own.
		mShapeBitmap = null;
		clearMaskImage();
	}

	public void clearMaskImage() {
		if (getDragImageEntities().size() > 0) {
			deleteImage();
		}
		mMaskItem = null;
		postInvalidate();
	}

	public void updateMaskBitmap(Bitmap maskBitmap) {
		mShapeBitmap = maskBitmap;
		// Needs at least one drag entity, as from setMaskImage or setShapeBitmap; only the first
		// entity's bitmap is swapped.
		getDragImageEntities().get(0).mDragImage = mShapeBitmap;
		postInvalidate();
	}

	public void setMaskImage(MaskLayerItem entity, boolean isCurrent, DragImageLocationInfo pointF, int imageWidth, int imageHeight) {
		// Clearing first deletes any existing entities before the new one is added.
		clearMaskImage();
		setNeedHorizontalFlipControlImage(true);
		isFirstRun = false;
		if (addMaskImage(true, isCurrent, pointF, entity, imageWidth, imageHeight)) {
			invalidate();
		}
	}


	public void setDragLocationChange(CutoutInfoListener dragLocationChange) {
		this.dragLocationListener = dragLocationChange;
	}

	/**
	 * @param cutoutLayerWidth  图层宽
	 * @param cutoutLayerHeight 图层高
	 * @param scale             缩放比例
	 * @param rotate            旋转角度
	 * @param centerX           中心点视图x坐标
	 * @param centerY           中心点视图y坐标
	 */
	public DragImageLocationInfo createLocationInfo(int cutoutLayerWidth, int cutoutLayerHeight, float scale, float rotate, float centerX, float centerY) {
		// The constructor takes only the width, so the height is set separately with the same
		// scale; the centre is converted from view coordinates to the image rect's frame.
		DragImageLocationInfo locationInfo = new DragImageLocationInfo(srcImageRect.width(), rotate, ((float) cutoutLayerWidth) * scale, DragImageView.NinePatchPosition.CENTER);
		locationInfo.setMInitialCenterPoint(new PointF(centerX - srcImageRect.left, centerY - srcImageRect.top));
		locationInfo.setMInitialHeight(((float) cutoutLayerHeight) * scale);

		return locationInfo;
	}

	public void setShapeBitmap(Bitmap shapeBitmap) {
		mShapeBitmap = shapeBitmap;
		if (shapeBitmap != null) {
			MaskLayerItem shapeItem = new MaskLayerItem(shapeBitmap, false, false, false, false);
			// Places the shape at the centre of the fitted image with scale 1 and no rotation, so
			// it starts at its bitmap's pixel size.
			DragImageLocationInfo shapeLocationInfo = createLocationInfo(shapeBitmap.getWidth(), shapeBitmap.getHeight(), 1f, 0f, srcImageRect.centerX(), srcImageRect.centerY());
			setMaskImage(shapeItem, false, shapeLocationInfo, (int) shapeLocationInfo.getMInitialWidth(), (int) shapeLocationInfo.getMInitialHeight());
		}
	}

	public Bitmap getShapeBitmap() {
		return mShapeBitmap;
	}

	/**
	 * @param imageSrcWidth  打底图片宽
	 * @param imageSrcHeight 打底图片高
	 * @return 宽高是否有改变
	 */
	public boolean setContentSize(int imageSrcWidth, int imageSrcHeight) {
		// Returns false and skips the layout work when the size is unchanged; a change refits the
		// rect, which needs the view to be measured.
		if (this.imageSrcWidth == imageSrcWidth && this.imageSrcHeight == imageSrcHeight) {
			return false;
		}
		this.imageSrcWidth = imageSrcWidth;
		this.imageSrcHeight = imageSrcHeight;
		updateDrawImageRect();
		return true;
	}

	public MTCutoutCommonInfo getFlipBodyLayerInfo() {
		//flip
		DragImageEntity droBodyEntity = getFirstDragImageEntity();
		// 从UI图形到MTCutoutCommonInfo
		droBodyEntity.isFlip = !droBodyEntity.isFlip;
		return buildCutoutInfo(droBodyEntity);
	}


	private Bitmap mShapeBitmap;

	/**
	 * Integer copies of srcImageRect, truncated, that buildCutoutInfo uses to normalise the entity
	 * centre.
	 */
	private int contentLeft;
	private int contentTop;
	private int contentWidth;
	private int contentHeight;

	@Override
	public void updateDrawImageRect() {

		final int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

		final int imgWidth = imageSrcWidth;
		final int imgHeight = imageSrcHeight;

		// Skipped before measurement or before setContentSize, keeping any previous rect and
		// content fields.
		if (height > 0 && width > 0 && imgWidth > 0 && imgHeight > 0) {
			if (srcImageRect == null) {
				srcImageRect = new RectF();
			}

			// Comparing cross products avoids division. Example: a 1000x1000 area and a 2000x1000
			// image give a fitted height of 500, centred at top 250, so the rect is (0, 250, 1000,
			// 750) plus padding.
			if (imgWidth * height > imgHeight * width) {
				// scale by ImageWidth.
				float imgFitHeight = imgHeight * (1.0f * width / imgWidth);

				srcImageRect.set(getPaddingLeft(), (height - imgFitHeight) / 2 + getPaddingTop(), width
						+ getPaddingLeft(), (height + imgFitHeight) / 2 + getPaddingTop());
			} else {
				// scale by ImageHeight.
				float imgFitWidth = imgWidth * (1.0f * height / imgHeight);
				srcImageRect.set((width - imgFitWidth) / 2 + getPaddingLeft(), getPaddingTop(), (width + imgFitWidth)
						/ 2 + getPaddingLeft(), height + getPaddingTop());
			}
			contentLeft = (int) srcImageRect.left;
			contentTop = (int) srcImageRect.top;
			contentWidth = (int) srcImageRect.width();
			contentHeight = (int) srcImageRect.height();

			invalidate();
		}
	}
}
