/*
 * A RelativeLayout holding two full-size image views, a left and a right mask. Each is created
 * invisible with MATRIX scale type and exposed through a getter so callers can set its image,
 * matrix and visibility. The nested BeautyHoloView draws bitmap drawables with the SCREEN transfer
 * mode and filtering off. It loads resource images itself through a static decoder that reads the
 * raw resource stream at a fixed 320 density without scaling.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvozo.library.application.BaseApplication;

import app.bitmap.BitmapUtil;
import logging.Logger2;

import java.io.IOException;
import java.io.InputStream;

/**
 * 美颜动画的布局,美颜动画中会出现全息投影效果
 */
public class HoloAnimationView extends RelativeLayout {

    private BeautyHoloView rightMaskView;
    private BeautyHoloView leftMaskView;

    private Matrix rightMatrix = new Matrix();
    private Matrix leftMatrix = new Matrix();

    private HoloAnimationListener listener;

    public HoloAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMaskViews();
    }

    /**
     * The right mask is added after the left one, so it draws on top wherever the two overlap.
     */
    private void initMaskViews() {
        //初始化左脸遮罩
        leftMaskView = new BeautyHoloView(getContext());
        leftMaskView.setScaleType(ImageView.ScaleType.MATRIX);
        // INVISIBLE keeps each mask laid out at full size while drawing nothing until a caller
        // shows it.
        leftMaskView.setVisibility(INVISIBLE);
        // -1 is LayoutParams.MATCH_PARENT, so the mask fills the layout in both directions.
        addView(leftMaskView, -1, -1);

        //初始化右脸遮罩
        rightMaskView = new BeautyHoloView(getContext());
        rightMaskView.setScaleType(ImageView.ScaleType.MATRIX);
        rightMaskView.setVisibility(INVISIBLE);
        addView(rightMaskView, -1, -1);

    }

    public BeautyHoloView getLeftMaskView() {
        return leftMaskView;
    }

    public BeautyHoloView getRightMaskView() {
        return rightMaskView;
    }

    /**
     * 全息动画中监听
     */
    public interface HoloAnimationListener {
    }

    public void setHoloAnimationListener(HoloAnimationListener listener) {
        this.listener = listener;
    }

    /**
     * 美颜全息投影效果的View
     */
    public static class BeautyHoloView extends AppCompatImageView {

        public BeautyHoloView(Context context) {
            this(context, null,0);
        }

        public BeautyHoloView(Context context, AttributeSet attrs) {
            this(context, attrs,0);
        }

        public BeautyHoloView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * SCREEN blends as 1-(1-src)(1-dst), so black pixels in the mask leave what is beneath
         * unchanged and brighter pixels lighten it.
         */
        private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);

        /**
         * Returns null for a non-positive id, and also when decoding throws or runs out of memory;
         * the stream is closed in every case.
         */
        private static Bitmap loadBitmap(int resId) {
            if (resId <= 0) {
                return null;
            } else {
                Bitmap bitmap = null;
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inPurgeable = true;
                opt.inInputShareable = true;
                // With scaling off and all densities at 320, the bitmap keeps the pixel size
                // stored in the resource on any screen.
                opt.inScaled = false;
                opt.inDensity = 320;
                opt.inScreenDensity = 320;
                opt.inTargetDensity = 320;
                InputStream inputStream = null;

                try {
                    inputStream = BaseApplication.getApplication().getResources()
                            .openRawResource(resId);
                    bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
                } catch (Exception | OutOfMemoryError loadError) {
                    loadError.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }

                }

                return bitmap;
            }
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            // The drawable is read back after super stores it, and only a BitmapDrawable gets the
            // SCREEN paint; any other drawable draws normally.
            super.setImageDrawable(drawable);
            Drawable bitmap;
            if ((bitmap = this.getDrawable()) != null && bitmap instanceof BitmapDrawable) {
                Paint paint;
                if ((paint = ((BitmapDrawable) bitmap).getPaint()) != null) {
                    paint.setFilterBitmap(false);
                    paint.setXfermode(this.xfermode);
                }
            }
        }

        @Override
        public void setImageResource(int resId) {
            // A non-positive id clears the image.
            if (resId <= 0) {
                this.setImageDrawable(null);
            } else {
                Bitmap bitmap = loadBitmap(resId);
                // If BitmapUtil.isValid rejects the decoded bitmap, the current image is left as
                // it was.
                if (BitmapUtil.isValid(bitmap)) {
                    Logger2.log("BeautyHoloView",
                            "bitmap: width:==> " + bitmap.getWidth() + " ;height:==>" + bitmap
                                    .getHeight());
                    this.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                }
            }
        }
    }
}
