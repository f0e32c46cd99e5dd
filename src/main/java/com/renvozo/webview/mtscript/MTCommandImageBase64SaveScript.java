/*
 * Decodes a base64 string into a bitmap and saves it to the gallery as JPEG on a background
 * thread, optionally showing a toast with where it was stored. The two public entry points differ
 * only in the toast flag and both go through save(). Each save holds the class lock, so concurrent
 * calls write one at a time.
 */
package com.renvozo.webview.mtscript;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.BitmapKTXKt;
import com.renvozo.webview.utils.Utils;

import ui.BitmapUtils;

/**
 * Webview图片转成base64JS交互-保存ScriptHandler
 */
public class MTCommandImageBase64SaveScript {
    public static final String NAME = "MTJs:saveToClient";

    public static void saveToClientWithToast(final String base64) {
        save(base64, true);
    }

    public static void saveToClient(final String base64) {
        save(base64, false);
    }

    private static void save(final String base64, final boolean pShowToast) {
        // Empty or null input starts no thread and does nothing.
        if (!TextUtils.isEmpty(base64)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MTCommandImageBase64SaveScript.class) {
                        try {
                            // Decoding uses NO_WRAP; malformed input makes Base64.decode throw
                            // IllegalArgumentException, which the catch below swallows.
                            byte[] icon = Base64.decode(base64, Base64.NO_WRAP);
                            Bitmap bmp = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                            if (BitmapUtils.isAvailableBitmap(bmp)) {
                                Application app = BaseApplication.getApplication();
                                String[] result = BitmapKTXKt.saveToGallery(bmp, app, Bitmap.CompressFormat.JPEG);
                                // result[1] is shown as the saved location; a null result means no
                                // toast, even when one was asked for.
                                if (pShowToast && result != null) {
                                    Utils.showToast(BaseApplication.getApplication()
                                            .getString(R.string.meitu_webview_pic_save_at)
                                            + " "
                                            + result[1]);
                                }
                            }
                            Utils.i(MTCommandImageBase64SaveScript.class.getSimpleName(), "save image success");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "CommonWebView-" + MTCommandImageBase64SaveScript.class.getSimpleName());
            thread.start();
        }
    }
}
