package com.renvozo.mtcpweb.jsbridge.command;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.R;
import com.renvozo.mtcpweb.jsbridge.generator.CommonScriptFactory;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

import java.util.Map;

/**
 * One command of the web component's pages (a URL such as {@code mtcommand://link?handler=2}),
 * made by an ICommandGenerator: handleWork does it, and the answer goes back to the page under
 * the handler code of the request.
 */
public abstract class JavascriptCommand extends MTScript {

    /** The page had no image to give, or the user picked none. */
    public static final int CODE_IMAGE_ERROR = 110;

    protected final Activity mActivity;

    public JavascriptCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
        mActivity = activity;
    }

    public abstract void handleWork();

    /** An event of the host (login, location...) that the command may be waiting for. */
    public void handleEvent(@NonNull Object event) {
    }

    @Override
    public boolean execute() {
        handleWork();
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    /** Loads the script into the page, on the main thread. */
    public void load(String script) {
        doJsPostMessage(script);
    }

    /** The answer to this command; the values are script literals; null answers with no data. */
    public String getJsPostMessage(Map<String, String> params) {
        return CommonScriptFactory.createPostMessageScript(getHandlerCode(), params);
    }

    /**
     * The error answer of an album or camera request: cancelled is true when the user came back
     * without an image, false when the storage could not be used.
     */
    public static String createImageBase64JsError(Context context, String handlerCode, boolean cancelled) {
        String message = context.getString(cancelled ? R.string.web_image_cancelled : R.string.web_storage_unavailable);
        return MTJavaScriptFactory.createJsPostString(handlerCode,
                "{code:" + CODE_IMAGE_ERROR + ",message:" + JSONObject.quote(message) + "}");
    }

    /** The answer with the image at path as base64; an unreadable file gives the error code. */
    public static String createImageBase64JsResult(String handlerCode, String path) {
        return MTJavaScriptFactory.createImageBase64JsString(handlerCode, path);
    }
}
