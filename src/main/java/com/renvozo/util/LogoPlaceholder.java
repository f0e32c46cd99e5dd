package com.renvozo.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularembellish.R;

/**
 * The default logo (id 1): the app's name written in the bottom right corner of the picture.
 */
public class LogoPlaceholder {

    public static void applyDefaultLogo(NativeBitmap image) {
        Bitmap bitmap = image != null ? image.getImage() : null;
        if (bitmap == null) {
            return;
        }
        String name = BaseApplication.getApplication().getString(R.string.app_name);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        // The text is a twentieth of the shorter side high, as far from the edges.
        float size = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 20f;
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.RIGHT);
        new Canvas(bitmap).drawText(name, bitmap.getWidth() - size, bitmap.getHeight() - size, paint);
        image.setImage(bitmap);
        bitmap.recycle();
    }
}
