/*
 * Builds a video watermark bitmap that puts a logo from the given drawable on the left and
 * shadowed white text on its right, centred vertically. The height comes from the shorter video
 * side. The text is measured with a throwaway TextView to size its patch, and the bitmap's width
 * is the text width plus the logo width. An empty text or the placeholder string yields null.
 */
package app.camera.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatch;
import com.renvozo.meitupic.meltenor.core.frame.patchedworld.TextPatchDrawer;

import logging.Logger2;

public class VideoWatermarkGenerator {

    private static final int TEXT_COLOR = Color.parseColor("#FFFFFF");
    private static final int SHADOW_COLOR = Color.parseColor("#6D000000");

    public static Bitmap createVideoWatermark(@NonNull Context context, String text, int width,
                                              int height, int drawableId) {
        if (!TextUtils.isEmpty(text) && !"_user_name_missing_place_holder_".equals(text)) {
            Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(),
                drawableId);

            int baseSize = Math.min(width, height);
            // Despite its name this is a length in pixels: for 1080 by 1920 the shorter side 1080
            // gives 194.4, which is used below as the logo width.
            float watermarkScaleRatio = baseSize * 0.18f;
            float textRatio = 0.29f;

            // Height is 172/280 of that length, so 194.4 gives (int)119.4 = 119 px, and the text
            // size is 29 percent of it, about 34.5 px.
            int waterMarkHeight = (int) (172 * watermarkScaleRatio / 280);

            TextView textView = new TextView(context);
            textView.setIncludeFontPadding(false);
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, waterMarkHeight * textRatio);

            // UNSPECIFIED on both axes measures the text with no size limit, and the measured size
            // bounds the text patch.
            textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            final int textWidth = textView.getMeasuredWidth();
            final int textHeight = textView.getMeasuredHeight();

            TextPatch textPatch = new TextPatch.TextPatchBuilder(textWidth, textHeight, textWidth, textHeight)
                    .setTextColor2(TEXT_COLOR)
                    .setHasShadow2(true)
                    .setShadowOffset(new PointF(0, 1))
                    .setShadowColor(SHADOW_COLOR)
                    .setTextType(TextPatch.TextType.COMMON)
                    .build();
            textPatch.setText(text);
            textPatch.resolveDrawEssential();
            final Bitmap textWatermark = new TextPatchDrawer(textPatch).getBitmap();

            final float logoSize = watermarkScaleRatio;
            // The sum is truncated to an int, so a 194.4 px logo and a 300 px text give a 494 px
            // wide bitmap.
            final int waterMarkWidth = (int) (textWatermark.getWidth() + logoSize);

            Logger2.log("VideoWatermarkGenerator","watermarkScaleRatio: " + watermarkScaleRatio);

            Bitmap bitmap = Bitmap.createBitmap(waterMarkWidth, waterMarkHeight, Bitmap.Config.ARGB_8888);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            Canvas canvas = new Canvas(bitmap);

            // The logo is stretched into a logoSize by waterMarkHeight box, whatever its own
            // aspect ratio.
            canvas.drawBitmap(logoBitmap, null, new RectF(0, 0, logoSize, waterMarkHeight), paint);

            // The text is centred by splitting the leftover height evenly: with 119 px and a 41 px
            // text, the top margin is 39.
            final int toolBarTopMargin = (waterMarkHeight - textHeight) / 2;
            RectF dstRectF = new RectF(logoSize, toolBarTopMargin, waterMarkWidth, toolBarTopMargin + textHeight);
            canvas.drawBitmap(textWatermark, null, dstRectF, paint);

            return bitmap;
        }
        return null;
    }
}
