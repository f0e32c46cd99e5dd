/*
 * Polls the pic/status endpoint until the server returns a status other than 2, giving up after
 * three failed attempts or on cancellation. Waits block on a private monitor, so onCancel can wake
 * a sleeping poll early and also cancel the HTTP call in progress. The result has code 0 with the
 * status as data, -4 when cancelled, or -2 when retries run out. The last meta error seen is
 * attached to the 0 result and to the result built after the loop ends.
 */
package app.beautify.task;

import android.text.TextUtils;

import app.metadata.BeautifyResult;
import app.metadata.GlobalState;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.library.cloudbeautify.bean.ErrorResponse;
import com.renvozo.library.cloudbeautify.bean.StatusResponse;
import common.ApiUrls;
import common.HttpUtils;
import logging.Logger2;

import org.json.JSONObject;

public class StatusQueryTask extends BaseTask<BeautifyResult> {
    /**
     * Used only for the timed waits between polls, so the notify in onCancel ends a wait early.
     */
    private final Object lock = new Object();
    /**
     * Volatile so onCancel on another thread can cancel it; it is cleared in finally after every
     * attempt.
     */
    private volatile HttpRequest2 currentCall;

    @Override
    protected void onCancel() {
        // Wakes the poll first so one blocked in waitFor returns and sees the cancelled flag.
        wakeUp();
        HttpRequest2 request = currentCall;
        if (request != null) {
            request.cancel();
        }
        Logger2.log("status task canceled");
    }

    @Override
    protected BeautifyResult doInBackground(Object... params) {
        return queryStatus((String) params[0], (String) params[1],
                (Integer) params[2], (Integer) params[3],(String)params[4]);
    }

    public BeautifyResult queryStatus(String pic_id, String app_secret, int next_ms, int appId,String callBack) {
        // The initial delay is applied only when it is positive.
        if (!isCancelled() && next_ms > 0) waitFor(next_ms);

        StatusResponse status;
        ErrorResponse last = null;
        int count = 0;
        // count goes up only for failed or unparseable attempts; a status of 2 continues without
        // counting, so polling goes on for as long as the server keeps answering 2.
        while (count < 3 && !isCancelled()) {    //重试机制
            try {
                currentCall = buildStatusRequest(pic_id, app_secret, appId,callBack);
                HttpResponse response = HttpClient.getInstance().execute(currentCall, GlobalState.buildHttpConfig());
                if (response != null && HttpUtils.isSuccess(response.getCode())) {
                    // A cancel that arrives after a successful response discards that response and
                    // returns -4.
                    if (isCancelled()) return new BeautifyResult(-4);
                    String result = response.getString();
                    if (Logger2.isEnabled()) Logger2.log("status: " + result);
                    JSONObject object = new JSONObject(result);
                    status = StatusResponse.parse(object.optString("response"));
                    ErrorResponse error = ErrorResponse.fromJson(object.optJSONObject("meta"));
                    // Keeps the most recent non-null meta error across attempts.
                    if (error != null) last = error;
                    if (status == null) {
                        count++;
                        continue;
                    }
                    if (status.getStatus() == 2) {
                        // Waits the interval the server suggests; a non-positive interval polls
                        // again at once.
                        if (status.getNextInt() > 0) waitFor(status.getNextInt());
                        continue;
                    }
                    BeautifyResult temp = new BeautifyResult(0);
                    temp.setData(status);
                    temp.setEffect(last);
                    return temp;
                } else {
                    count++;
                }
            } catch (Exception e) {
                Logger2.error("ask pic status failed", e);
                count++;
            } finally {
                currentCall = null;
            }

        }
        // The loop ends only by cancellation or by three failed attempts.
        BeautifyResult temp = new BeautifyResult(
                isCancelled() ? -4 : -2);
        temp.setEffect(last);
        return temp;
    }

    private HttpRequest2 buildStatusRequest(String pic_id, String app_secret,
                                          int appId,String callBack) {
        HttpRequest2 request = new HttpRequest2("POST");
        request.url(ApiUrls.buildUrl("pic/status"));
        request.addForm("pic_id", pic_id);
        request.addForm("app_id", String.valueOf(appId));
        String[] extra;
        // An app secret sends a token and signs pic_id, secret and app_id; failing that, a
        // callBack value sends login_type and open_id and signs those first; otherwise only pic_id
        // and app_id are signed.
        if(!TextUtils.isEmpty(app_secret)){
            request.addForm("token", app_secret);
            extra=new String[]{ pic_id,app_secret,String.valueOf(appId)};
        }else if(!TextUtils.isEmpty(callBack)){
            String loginType = "5";
            request.addForm("login_type", loginType);
            request.addForm("open_id",callBack);
            extra=new String[]{loginType,callBack,pic_id,String.valueOf(appId)};
        }else{
            extra=new String[]{ pic_id,String.valueOf(appId)};
        }
        HttpUtils.addSignature(request,"pic/status",extra);
        return request;
    }

    private void wakeUp() {
        synchronized (lock) {
            lock.notify();
        }
    }

    private void waitFor(int mills) {
        synchronized (lock) {
            try {
                // Returns on timeout or notify; an InterruptedException is printed and swallowed,
                // so the caller goes on as if the wait had ended.
                lock.wait(mills);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
