/*
 * Posts the app id, token and locally collected picture bindings to the pic/bind endpoint and
 * turns the JSON reply into an EffectHolder. bindPic makes at most two attempts, rebuilding the
 * request from BindStore each time, and stops once the reply's result is true. The in-flight
 * request sits in a volatile field so onCancel, running on another thread, can cancel it.
 */
package app.beautify.task;

import org.json.JSONObject;

import common.ApiUrls;
import common.HttpUtils;
import logging.Logger2;
import app.metadata.EffectHolder;
import app.metadata.GlobalState;
import util.BindStore;

public class BeautifyBindTask extends BaseTask<EffectHolder> {
    /**
     * Holds the request of the attempt in progress, or null; volatile so the cancelling thread
     * sees the latest one.
     */
    private volatile com.renvozo.grace.http.c_2 bindCall;
    private int appId;
    private String token;

    public BeautifyBindTask(int appId, String token) {
        this.appId = appId;
        this.token = token;
    }

    @Override
    protected void onCancel() {
        // Copied to a local so the null check and the cancel act on the same request even if
        // bindPic replaces or clears the field meanwhile.
        com.renvozo.grace.http.c_2 call = bindCall;
        if (call != null) {
            Logger2.log("BeautifyBindTask canceled start");
            call.cancel();
        }
    }

    @Override
    protected EffectHolder doInBackground(Object... objs) {
        return bindPic();
    }

    public EffectHolder bindPic() {
        // Starts as false so that two failed attempts, or a cancel before the first, still return
        // a non-null holder.
        EffectHolder ret = new EffectHolder(false);
        int count = 0;
        // count takes only the values 0 and 1, so there are at most two attempts; a response that
        // fails or throws also uses one up.
        while (count <= 1 && !isCancelled()) {
            bindCall = buildBindRequest(appId, token);
            // Rebuilt on each pass, so a retry sends whatever BindStore holds after the previous
            // pass; having no bindings to send returns true without any network call.
            if (bindCall == null) {
                return new EffectHolder(true);
            }
            try {
                Logger2.log("Beautify pic bind start");
                com.renvozo.grace.http.d_2 response = com.renvozo.grace.http.a_2.e()
                        .m(bindCall, GlobalState.buildHttpConfig());
                Logger2.log("Beautify pic bind onResponse");
                if (response != null && HttpUtils.isSuccess(response.d())) {
                    String body = response.c();
                    if (Logger2.isEnabled()) {
                        Logger2.log(" pic/bind : " + body);
                    }
                    JSONObject obj = new JSONObject(body);
                    JSONObject object = obj.getJSONObject("response");
                    ret = new EffectHolder(object.optBoolean("result"));
                    JSONObject meta = obj.getJSONObject("meta");
                    com.renvozo.library.cloudbeautify.bean.ErrorResponse info = com.renvozo.library.cloudbeautify.bean.ErrorResponse.fromJson(meta);
                    ret.setEffect(info);
                    // A true result syncs with false and ends the loop; a false result syncs with
                    // true and lets the loop try once more.
                    if (ret.isEnabled()) {
                        BindStore.syncBindings(false);
                        break;
                    } else {
                        BindStore.syncBindings(true);
                    }
                }
            } catch (Exception e) {
                Logger2.log("Beautify pic bind exception: " + e);
            }
            count++;
        }
        bindCall = null;
        return ret;
    }

    private com.renvozo.grace.http.c_2 buildBindRequest(int appId, String token) {
        com.renvozo.grace.http.c_2 request = new com.renvozo.grace.http.c_2("POST");
        request.url(ApiUrls.buildUrl("pic/bind"));
        BindStore.BindResult result = BindStore.collectBindings();
        if (result == null || result.isEmpty()) {
            return null;
        }
        request.addForm("app_id", String.valueOf(appId));
        request.addForm("pic_map", result.toJson());
        request.addForm("save_picId", result.latestKey);
        request.addForm("token", token);
        HttpUtils.addSignature(request, "pic/bind", new String[]{String.valueOf(appId),
                result.toJson(),
                result.latestKey,
                token});
        if (Logger2.isEnabled()) {
            // the form holds the token, so only the URL is logged
            Logger2.log("request : " + request.getUrl());
        }
        return request;
    }
}
