/*
 * Builds a watermark bitmap with a logo on the left and the user name, prefixed with "@", to its
 * right. Both the logo and the text are scaled by one factor derived from the given width, and the
 * result is 20 px narrower than that width. An empty name or the placeholder string yields null.
 */
package app.camera.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.R;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatchDrawer;

import logging.Logger2;

public class UserNameWatermarkGenerator {

    /**
     * Both colours carry alpha: the text is translucent white and the shadow translucent black.
     */
    private static final int TEXT_COLOR = Color.parseColor("#B4FFFFFF");
    private static final int SHADOW_COLOR = Color.parseColor("#6D000000");

    public static Bitmap createWatermark(@NonNull Context context, String userName, int width) {
        if (!TextUtils.isEmpty(userName) && !"_user_name_missing_place_holder_".equals(userName)) {

            float baseWidth = 400;
            float widthRatio = (float) width / 6.25f;
            // The scale is width / 6.25 / 400, so a width of 1000 gives 160 / 400 = 0.4.
            float watermarkScaleRatio = widthRatio / baseWidth;
            Logger2.log("UserNameWatermarkGenerator","watermarkScaleRatio: " + watermarkScaleRatio);

            int watermarkCameraWidth = width - 20;
            // At 0.4 the watermark height and the maximum text height are both (int)(0.4 * 127) =
            // 50 px.
            int watermarkHeight = (int) (watermarkScaleRatio * 127);
            int nickNameFontSize = (int) (watermarkScaleRatio * 127 * 1);

            Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.meitu_camera__mt_community);
            // The logo is resized by the same factor, with each side truncated to whole pixels.
            Bitmap scaledLogo = Bitmap.createScaledBitmap(logoBitmap,
                    (int) (logoBitmap.getWidth() * watermarkScaleRatio),
                    (int) (logoBitmap.getHeight() * watermarkScaleRatio), true);

            Bitmap scaledNickname = null;
            if (!TextUtils.isEmpty(userName) && !"_user_name_missing_place_holder_".equals(userName)) {
                // The text box gets the width the scaled logo leaves free, with a text height
                // range from half of nickNameFontSize up to nickNameFontSize.
                TextPatch textPatch = new TextPatch.TextPatchBuilder(watermarkCameraWidth - scaledLogo.getWidth(), watermarkHeight, watermarkCameraWidth - scaledLogo.getWidth(), watermarkHeight)
                        .setTextColor2(TEXT_COLOR)
                        .setHasShadow2(true)
                        .setShadowOffset(new PointF(0, 1))
                        .setShadowColor(SHADOW_COLOR)
                        .setHorizontalAlign(TextPatch.HorizontalAlign.LEFT)
                        .setVerticalAlign(TextPatch.VerticalAlign.CENTER)
                        .setTextType(TextPatch.TextType.COMMON)
                        .setMaxTextHeight(nickNameFontSize)
                        .setMinTextHeight(nickNameFontSize / 2)
                        .build();
                textPatch.setText("@" + userName);
                textPatch.resolveDrawEssential();
                scaledNickname = new TextPatchDrawer(textPatch).getBitmap();
            }

            Bitmap bitmap = Bitmap.createBitmap(watermarkCameraWidth, watermarkHeight, Bitmap.Config.ARGB_8888);

            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(scaledLogo, 0, 0, mPaint);
            if (scaledNickname != null) {
                // The name starts 14 scaled px right of the logo, which is 5.6 at scale 0.4; its
                // top is (watermarkHeight - nickNameFontSize) / 2, which is 0 when both are 50.
                canvas.drawBitmap(scaledNickname, 14 * watermarkScaleRatio + scaledLogo.getWidth(), (watermarkHeight - nickNameFontSize) * 0.5f, mPaint);
            }

            return bitmap;
        }
        return null;
    }
}
