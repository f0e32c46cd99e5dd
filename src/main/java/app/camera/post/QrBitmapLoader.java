/*
 * Decodes the bundled QR code drawable and scales it to a requested width, returning null when
 * that fails.
 */
package app.camera.post;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;

import ui.BitmapUtils;

public class QrBitmapLoader {

    /**
     * 创建缩放后的二维码图片供二维码输出使用。
     */
    public static Bitmap createScaledQrBitmap(@NonNull Context context, int width, int height) {
        // Height only has to be positive; the output height follows the drawable's aspect ratio.
        if (width > 0 && height > 0) {
            try {
                Resources resources = context.getResources();
                Bitmap sourceBitmap = BitmapFactory.decodeResource(resources, R.drawable.meitu_camera_meng_qiqi_qrcode);
                if (BitmapUtils.isAvailable(sourceBitmap)) {
                    int sourceWidth = sourceBitmap.getWidth();
                    int sourceHeight = sourceBitmap.getHeight();
                    // For example, a 300x400 source scaled to width 150 gives scale 0.5 and a
                    // 150x200 bitmap.
                    float scale = width * 1.0f / sourceWidth;
                    return Bitmap.createScaledBitmap(sourceBitmap, width, (int) (sourceHeight * scale), true);
                }
            } catch (Exception e) {
                // Decode and scaling failures are only printed, and the method falls through to
                // return null.
                e.printStackTrace();
            }
        }
        return null;
    }
}
