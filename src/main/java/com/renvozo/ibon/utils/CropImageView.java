/*
 * Shows a bitmap that the user can drag with one finger or pinch with two, then exports the part
 * that falls inside the view as an image file. onSizeChanged records the view size, and
 * saveImageToSdCard needs it. onTouchEvent sets the shared mode field (0 idle, 1 drag, 2 pinch),
 * hands moves to actionMove and posts a redraw. onDraw then repaints and, once mode is back to 0,
 * calls adjustBitmap. Export reads the offset (mBmpLeft, mBmpTop) and mScale left by the gestures
 * to map the view rectangle back into bitmap pixels.
 */
package com.renvozo.ibon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.io.File;

import ui.BitmapUtils;

public class CropImageView extends PictureBaseView {

    private int mViewHeight;
    private int mViewWidth;

    private final String TAG = CropImageView.class.getSimpleName();
    private final String SAVE_PATH = "seven-eleven.png";

    public CropImageView(Context context) {
        super(context);
    }

    private boolean isUploading = false;
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This is the same idle-and-unlocked condition that lets onDraw call adjustBitmap, so an
     * upload can't start in the middle of a gesture.
     */
    public boolean isCanUpload() {
        return mode == 0 && !isLock;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips all drawing in the layout editor or when there is no valid bitmap, so the export
        // and gesture state are never painted from a null bitmap.
        if (isInEditMode() || !BitmapUtils.isValid(mTargetBmp)) {
            return;
        }
        canvas.save();
        canvas.translate(0, 0);
        updateBitmap();
        drawPicture(canvas, mTargetBmp, mBmpPaint);
        // Adjustment runs only after the fingers are lifted, so it does not fight the live
        // gesture.
        if (mode == 0 && !isLock) {
            adjustBitmap();
        }
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // These stay 0 until the first layout, and saveImageToSdCard divides them by mScale to
        // size its output.
        mViewHeight = h;
        mViewWidth = w;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture unconsumed while the view is locked or an upload is
        // running.
        if (isLock || isUploading) {
            return false;
        }
        // Stops the fourth ancestor, and what lies above it, from taking the drag for its own
        // scrolling. The view must sit at least four levels deep.
        getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: // 单指
                // Keeps a snapshot of mMatrix from the start of the gesture.
                mSavedMatrix.set(mMatrix);
                mStartPoint.set(event.getX(), event.getY()); // 记录ACTION_DOWN的位置
                mode = 1; // 设置拖动模式
                mTouchPos.set(mStartPoint);

                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 多指
                mSavedMatrix.set(mMatrix);
                mOldDis = spacing(event); // 获取两点间的直线距离
                midPoint(mMidPoint, event); // 获取两指的中点
                mode = 2; // 执行缩放操作
                doubleClickReset();
                break;
            case MotionEvent.ACTION_MOVE: // 移动
                mMovePos.set(event.getX(), event.getY());
                // Jitter filter for dragging. A move closer than mMinMoveDis to the down point is
                // dropped and gets no redraw. In mode 2 or 3 every move is passed on.
                if (getDistance(mTouchPos, mMovePos) < mMinMoveDis
                        && (mode != 2)
                        && (mode != 3)) {// 消除抖动这里面
                    return false;
                }
                actionMove(event);
                break;
            case MotionEvent.ACTION_UP: // 离开
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP: // 多指离开
                // Lifting any finger ends the pinch. This also makes isCanUpload true again.
                mode = 0;
                break;
            default:
                break;

        }
        postInvalidate();
        return true;
    }

    /**
     * Maps the view window into bitmap pixels, crops it and pastes it onto a white canvas of view
     * size divided by mScale, then returns the path it wrote. Example: 500x400 bitmap, mScale 2
     * (scaled 1000x800), left -100, top 50, view 800x600. Then srcW is 800/2=400, srcH is
     * (600-50)/2=275 and srcX is 50. srcY is -25, clamped to 0. The crop (50,0,400x275) is drawn
     * at (0,25) on a 400x300 canvas.
     */
    public String saveImageToSdCard() {
        float destW = 0;
        float destH = 0;
        float srcX = 0;
        float srcY = 0;
        float destMergeX = 0;
        float destMergeY = 0;
        Bitmap cropBitmap;
        float srcH = mTargetBmp.getHeight();
        float srcW = mTargetBmp.getWidth();

        if (mBmpTop < 0) { //Y方向位移量为负，图片需要剪裁的区域为：(0,0)===>(mViewHeight,mViewWidth)
            if ((mScaledBmpHeight + mBmpTop) > mViewHeight) {  //缩放后图片高度 超出 显示区域 的 垂直方向
                srcH = mViewHeight / mScale ;
            } else {
                // mBmpTop is negative here, so this subtracts the hidden top rows, measured in
                // bitmap pixels.
                srcH = srcH + mBmpTop / mScale ;   //正数：去除不显示的高度值
            }
        } else {
            if ((mScaledBmpHeight + mBmpTop) > mViewHeight) {  //缩放后图片高度 超出 显示区域 的 垂直方向
                srcH = (mViewHeight - mBmpTop) / mScale ;
            }
        }

        if (mBmpLeft < 0) { //X方向位移量为负
            if ((mScaledBmpWidth + mBmpLeft) > mViewWidth) { //缩放后图片宽度 超出 显示区域 的 水平方向
                srcW = mViewWidth / mScale ;
            } else {//正数：去除不显示的宽度值
                srcW = srcW + mBmpLeft / mScale ;
            }
        } else {
            if ((mScaledBmpWidth + mBmpLeft) > mViewWidth) { //缩放后图片宽度 超出 显示区域 的 水平方向
                srcW = (mViewWidth - mBmpLeft) / mScale ;
            }
        }

        destW = srcW;
        destH = srcH;

        // If the image is moved entirely out of view, the sizes can go negative, so they are
        // clamped to an empty crop.
        destW = destW < 0 ? 0 : destW;
        destH = destH < 0 ? 0 : destH;

        // A negative offset means that many scaled pixels are hidden at the left or top. An image
        // shifted right or down starts its crop at 0.
        srcX = -mBmpLeft / mScale ;
        srcY = -mBmpTop / mScale ;

        srcX = srcX < 0 ? 0 : srcX;
        srcY = srcY < 0 ? 0 : srcY;

        cropBitmap = BitmapUtils.crop(mTargetBmp, (int) srcX, (int) srcY, (int) destW, (int) destH);

        Bitmap.Config config = mTargetBmp.getConfig();
        // Bitmap.getConfig can return null for some bitmaps, so ARGB_8888 is used then.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap newBitmap = Bitmap.createBitmap((int) (mViewWidth / mScale ), (int) (mViewHeight / mScale ), config);

        // An image shifted right or down leaves a margin, so the crop is placed at that offset and
        // the rest stays white.
        destMergeX = (mBmpLeft < 0 ? 0 : mBmpLeft / mScale );
        destMergeY = (mBmpTop < 0 ? 0 : mBmpTop / mScale );

        Canvas canvas = new Canvas(newBitmap);
        Rect dst = new Rect(0, 0, (int) (mViewWidth / mScale ), (int) (mViewHeight / mScale ));
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        canvas.drawRect(dst, paint);

        if (BitmapUtils.isValid(cropBitmap)) {
            canvas.drawBitmap(cropBitmap, destMergeX, destMergeY, null);
            BitmapUtils.recycle(cropBitmap);
        }

        // The file name is fixed, so each call returns the same path under the temp folder.
        String file = SDCardUtil.DIR_TEMP + '/' + SAVE_PATH;
        File f = new File(SDCardUtil.DIR_TEMP);
        if (!f.exists()) {
            f.mkdirs();
        }
        BitmapUtils.saveToFile(newBitmap, file, Bitmap.CompressFormat.JPEG);
        BitmapUtils.recycle(newBitmap);
        return file;
    }

    /**
     * While true, onTouchEvent ignores all touches.
     */
    public void setStatus(boolean isUpload) {
        this.isUploading = isUpload;
    }
}
