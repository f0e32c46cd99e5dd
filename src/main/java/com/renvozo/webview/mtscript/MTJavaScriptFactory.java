package com.renvozo.webview.mtscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.Utils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The scripts that the app loads into a page: the MTJs bridge, and the answers to commands.
 *
 * The bridge: a page calls {@code MTJs.invoke(command, params, callback)}; MTJs keeps the params
 * under a new handler code and loads {@code mtcommand://command?handler=code}; the app reads them
 * with {@code MTJs.getParams(code)} and answers with {@code MTJs.postMessage({handler, data})},
 * which calls the page's callback.
 */
public class MTJavaScriptFactory {
    private static final String TAG = "MTJavaScriptFactory";

    /** True when the page has no MTJs yet and needs the bridge. */
    public static String createJudgeMTJs() {
        return "(typeof window.MTJs == 'undefined')";
    }

    public static String createInitJS() {
        return "javascript:(function(){if(window.MTJs){return;}"
                + "var seq=0,params={},callbacks={};"
                + "window.MTJs={"
                + "invoke:function(cmd,p,cb){var h=String(++seq);params[h]=p||{};if(cb){callbacks[h]=cb;}"
                + "window.location.href='mtcommand://'+cmd+'?handler='+h;},"
                + "getParams:function(h){var p=params[h];delete params[h];return JSON.stringify(p||{});},"
                + "postMessage:function(m){var h=m&&m.handler!=null?String(m.handler):'0';var cb=callbacks[h];"
                + "delete callbacks[h];if(cb){cb(m.data!==undefined?m.data:m);}"
                + "if(window.MTJs.onmessage){window.MTJs.onmessage(m);}},"
                + "dispatchEvent:function(name,data){var e=document.createEvent('Events');e.initEvent(name,true,true);"
                + "e.data=data;document.dispatchEvent(e);}};"
                + "window.MTJs.dispatchEvent('MTJsReady');})();";
    }

    /** Tells a white-listed page that the bridge is ready, with the app's soft id and init values. */
    public static String createInitDispatchJS(CommonWebView webView) {
        StringBuilder data = new StringBuilder("{softId:").append(webView.getCurrentSoftId());
        for (java.util.Map.Entry<String, String> entry : CommonWebView.getWebH5Config().getJsInitExtraParams().entrySet()) {
            data.append(',').append(entry.getKey()).append(':').append(entry.getValue());
        }
        return "javascript:MTJs.dispatchEvent('MTJsInit'," + data.append("})") + ";";
    }

    public static String createResumeJs() {
        return "window.MTJs && MTJs.dispatchEvent('MTJsResume');";
    }

    public static String createClearH5JsString() {
        return "javascript:document.open();document.close();";
    }

    /** The answer to a command: its data is a JSON text, or nothing when null. */
    public static String createJsPostString(String handlerCode, String data) {
        return "javascript:MTJs.postMessage({handler:" + JSONObject.quote(String.valueOf(handlerCode))
                + (data == null ? "" : ",data:" + data) + "});";
    }

    /** The answer to a command that ended with an error code. */
    public static String createJsPostString(String handlerCode, int code) {
        return createJsPostString(handlerCode, "{code:" + code + "}");
    }

    /** An image as a base64 data URL answered to the page. */
    public static String createImageBase64JsString(String handlerCode, String path) {
        String base64 = readBase64(new File(path));
        if (base64 == null) {
            return createJsPostString(handlerCode, 110);
        }
        return createJsPostString(handlerCode, "{base64:" + JSONObject.quote("data:image/jpeg;base64," + base64) + "}");
    }

    /**
     * An image picked from the album or taken with the camera, scaled into maxWidth x maxHeight
     * (0: no limit): [0] keeps the data in the page, [1] answers the command.
     */
    public static String[] createImageInfoJsString(String handlerCode, String path, int maxWidth, int maxHeight) {
        Bitmap bitmap = decode(path, maxWidth, maxHeight);
        return imageInfo(handlerCode, bitmap);
    }

    public static String[] createImageInfoJsString(Context context, String handlerCode, Uri uri, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = scale(BitmapFactory.decodeStream(in), maxWidth, maxHeight);
        } catch (Exception e) {
            Utils.w(TAG, "cannot read " + uri);
        }
        return imageInfo(handlerCode, bitmap);
    }

    private static String[] imageInfo(String handlerCode, Bitmap bitmap) {
        if (bitmap == null) {
            return new String[]{"javascript:window._MTImage=null;", createJsPostString(handlerCode, 110)};
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String data = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        return new String[]{
                "javascript:window._MTImage=" + JSONObject.quote(data) + ";",
                createJsPostString(handlerCode, "{width:" + bitmap.getWidth() + ",height:" + bitmap.getHeight()
                        + ",base64:window._MTImage}")};
    }

    private static Bitmap decode(String path, int maxWidth, int maxHeight) {
        return scale(BitmapFactory.decodeFile(path), maxWidth, maxHeight);
    }

    private static Bitmap scale(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        float ratio = 1f;
        if (maxWidth > 0 && w > maxWidth) ratio = Math.min(ratio, (float) maxWidth / w);
        if (maxHeight > 0 && h > maxHeight) ratio = Math.min(ratio, (float) maxHeight / h);
        if (ratio >= 1f) {
            return bitmap;
        }
        Utils.d(TAG, "scale image from " + w + "x" + h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * ratio)), Math.max(1, (int) (h * ratio)), true);
    }

    private static String readBase64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
