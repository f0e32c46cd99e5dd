/*
 * Shows a toast requested by a web page: execute asks the page for its parameters, and the
 * callback parses them into a message and a centered flag. Centered messages use the activity as
 * context and are skipped once it is finishing or destroyed; the others use the short toast, which
 * takes no context. When delayMillis is positive, display is posted to a Handler instead of
 * running at once.
 */
package app.webhandler;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;
import json.JsonUtils;
import toast.ToastUtil;

public class ToastCommand extends ScriptBase {
    /**
     * Delay in milliseconds before showing; at its initial value of zero the toast is shown
     * immediately.
     */
    private int delayMillis = 0;

    public ToastCommand(Activity activity, CommonWebView mCommonWebView, Uri uri) {
        super(activity, mCommonWebView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean execute() {
        if (hasHandlerCode() && getWebView() != null) {
            getWebView().executeJavascript(getRequestParamJS(), json -> {
                handleToastRequest(json);
            });
        }
        return true;
    }

    private void handleToastRequest(String json) {
        try {
            JsonObject jsonObject = JsonUtils.getGson().fromJson(json, JsonObject.class);
            if (jsonObject != null) {
                boolean isCenter = false;
                // A missing center defaults to false; a non-boolean value throws, the catch
                // logs it, and no toast appears.
                if (jsonObject.has("center")) {
                    isCenter = jsonObject.get("center").getAsBoolean();
                }
                // A missing or empty msg shows nothing; a msg that is an object or array throws
                // and is logged by the catch below.
                if (jsonObject.has("msg") && !TextUtils.isEmpty(jsonObject.get("msg").getAsString())) {
                    if (isCenter) {
                        if (delayMillis > 0) {
                            // new Handler() binds to the looper of the thread running this
                            // callback, and showCenterToast repeats the activity check because the
                            // activity may close during the delay.
                            new Handler().postDelayed(() -> showCenterToast(jsonObject), delayMillis);
                        } else {
                            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                                ToastUtil.showToastWithContext(getActivity(), jsonObject.get("msg").getAsString());
                            }
                        }
                    } else {
                        if (delayMillis > 0) {
                            new Handler().postDelayed(() -> showToast(jsonObject), delayMillis);
                        } else {
                            ToastUtil.showShortToast(jsonObject.get("msg").getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCenterToast(JsonObject jsonObject) {
        if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
            ToastUtil.showToastWithContext(getActivity(), jsonObject.get("msg").getAsString());
        }
    }

    /**
     * Static because the plain short toast needs no activity.
     */
    private static void showToast(JsonObject jsonObject) {
        ToastUtil.showShortToast(jsonObject.get("msg").getAsString());
    }
}
