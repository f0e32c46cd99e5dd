/*
 * Loads an image as a Drawable, keeps the rightmost 7:5 part at full height, rotates that crop a
 * quarter turn counterclockwise and shows it stretched to fill the ImageView. The load callbacks
 * are one anonymous DrawableLoadCallback. Each failure inside the success path goes into that
 * callback's own onLoadFailed: a null drawable, a failed bitmap conversion or an exception from
 * createBitmap. onLoadFailed reports the view to the listener and then releases the holder.
 */
package app.image.adjust;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.renvozo.business.ads.core.utils.ImageLoader;

import ui.BitmapUtils;
import logging.Logger2;

import imageload.DrawableLoadCallback;

import presenter.PresenterBinder;
import presenter.PresenterListener;
import presenter.PresenterViewHolder;

/**
 * 7:5 图片处理
 *
 */
public class Ratio7To5ImageAdjust implements PresenterBinder {
    private static final boolean DEBUG = Logger2.DEBUG;

    @Override
    public void bindView(final PresenterViewHolder viewHolder,
                         final PresenterListener listener, final ImageView imageView,
                            final String imageUrl, String tags) {
        if (DEBUG) {
            Logger2.log("Ratio7To5ImageAdjust", "adjustImage() called with: displayView = [" + viewHolder + "], controlStrategy = [" + listener + "], imageView = [" + imageView + "], imageUrl = [" + imageUrl + "]");
        }
        // Both boolean flags are false here, whereas DefaultImageAdjust passes false and true.
        ImageLoader.loadImage(imageView, imageUrl, tags
                , false, false, new DrawableLoadCallback() {
                    @Override
                    public void onDrawableLoaded(Drawable baseBitmapDrawable) {
                        if (DEBUG) {
                            Logger2.log("Ratio7To5ImageAdjust"
                                    , "[generator] DfpInterstitialGenerator "
                                            + "loadImage\n"
                                            + "imageUrl :" + imageUrl
                                            + "\nbaseBitmapDrawable : " + baseBitmapDrawable);
                        }
                        if (baseBitmapDrawable == null) {
                            onLoadFailed(null, imageUrl);
                            return;
                        }
                        Bitmap bitmap = BitmapUtils.drawableToBitmap(baseBitmapDrawable);
                        if (bitmap == null) {
                            onLoadFailed(null, imageUrl);
                            return;
                        }
                        int imgWidth = bitmap.getWidth();
                        int imgHeight = bitmap.getHeight();
                        // Width is derived from height: a 1000×500 bitmap gives scale 100 and
                        // scaledWidth 700, so the crop is a 700×500 region.
                        float scale = imgHeight / 5f;
                        int scaledWidth = Math.round(7 * scale);
                        if (DEBUG) {
                            Logger2.logVerbose("Ratio7To5ImageAdjust"
                                    , "[generator] DfpInterstitialGenerator bitmap "
                                            + "\nimgWidth     : " + imgWidth
                                            + "\nimgHeight    : " + imgHeight
                                            + "\nscale        : " + scale
                                            + "\nscaledWidth  : " + scaledWidth);
                        }
                        // The crop starts this far from the left so that it ends at the right
                        // edge; for 1000×500 the offset is 300. An image narrower than 7:5, such
                        // as 640×480 (scaledWidth 672), gives -32, which Bitmap.createBitmap
                        // rejects by throwing, and the catch below turns that into a failure.
                        int offsetX = imgWidth - scaledWidth;
                        if (DEBUG) {
                            Logger2.logVerbose("Ratio7To5ImageAdjust"
                                    , "[generator] DfpInterstitialGenerator "
                                            + "offset offsetX : " + offsetX);
                        }
                        // 裁剪右侧 7:5 区域并逆时针旋转 90 度
                        Matrix matrix = new Matrix();
                        // On Android's y-down canvas -90 is counterclockwise, so the 700×500 crop
                        // comes out as 500×700; the true argument below enables filtering during
                        // the transform.
                        matrix.setRotate(-90);
                        Bitmap b = null;
                        try {
                            b = Bitmap.createBitmap(bitmap
                                    , offsetX, 0
                                    , scaledWidth, imgHeight
                                    , matrix, true);
                        } catch (Throwable t) {
                            if (DEBUG) {
                                Logger2.log("Ratio7To5ImageAdjust", "loadImage() called with: t = [" + t.toString() + "]");
                            }
                            onLoadFailed(t, imageUrl);
                            return;
                        }
                        // FIT_XY stretches the rotated bitmap to the view's bounds whatever its
                        // proportions; no listener call is made on this success path.
                        imageView.setImageBitmap(b);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        if (DEBUG) {
                            Logger2.logInfo("Ratio7To5ImageAdjust"
                                    , "[generator] DfpInterstitialGenerator "
                                            + "onLoadingComplete ready to adjustment，"
                                            + " imageUrl :" + imageUrl);
                        }
                    }

                    @Override
                    public void onLoadFailed(Throwable t, String uri) {
                        if (DEBUG) {
                            Logger2.logInfo("Ratio7To5ImageAdjust"
                                    , "[generator] Ratio7To5ImageAdjust"
                                            + " ImageLoader load Failed \nurl : " + uri);
                        }
                        if (t != null && DEBUG) {
                            Logger2.logInfo("Ratio7To5ImageAdjust"
                                    , "[generator] Ratio7To5ImageAdjust ImageLoader"
                                            + " load failReason : " + t.getMessage());
                        }
                        // Reached from every failure route, including those raised inside
                        // onDrawableLoaded. The listener is used without a null check, so callers
                        // must supply one, and it is told the view is loaded before the holder is
                        // released.
                        listener.onImageLoaded(viewHolder,imageView, imageUrl);
                        listener.onRelease(viewHolder);
                    }
                });
    }
}
