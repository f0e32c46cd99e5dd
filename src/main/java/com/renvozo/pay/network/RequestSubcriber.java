/*
 * Sits between a request and its HttpResultCallback. onStart shows an optional progress dialog and
 * forwards; onNext, onError and onCompleted dismiss it and forward. An ApiException goes to
 * onApiError, and some of its codes are also posted on EventBus. With a null callback, only the
 * dialog handling happens. The dialog appears only if onStart is called before the other methods.
 */
package com.renvozo.pay.network;

import android.content.Context;

import com.renvozo.pay.event.PayInnerEvent;
import com.renvozo.pay.event.PaySDKEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

import com.renvozo.util.ContextUtils;
import utils.ProgressDialogHelper;

public class RequestSubcriber<V> {


    private HttpResultCallback<V> mCallback;
    private Context mContext;
    private boolean isShowProgress;
    private String mTipMsg;
    private ProgressDialogHelper mProgressDialog;
    /**
     * Request parameters kept with the subscriber; public, so callers can read them.
     */
    public HashMap<String, String> mReq;
    /**
     * Set only through the url constructor; null for the other forms.
     */
    private String mUrl;

    /**
     * All constructors chain into the six-argument one; the forms without a context pass null and
     * false, so they never show a dialog.
     */
    public RequestSubcriber(Context context, HttpResultCallback<V> callback, HashMap<String, String> req, boolean isShowProgress, String tipMsg) {
        this(context, callback, req, isShowProgress, tipMsg, null);
    }

    public RequestSubcriber(HttpResultCallback<V> callback, HashMap<String, String> req, String url) {
        this(null, callback, req, false, null, url);
    }

    public RequestSubcriber(HttpResultCallback<V> callback, HashMap<String, String> req) {
        this(null, callback, req, false, null);
    }


    public RequestSubcriber(Context context, HttpResultCallback<V> callback, HashMap<String, String> req, boolean isShowProgress, String tipMsg, String url) {
        this.mContext = context;
        this.mCallback = callback;
        this.isShowProgress = isShowProgress;
        this.mTipMsg = tipMsg;
        this.mReq = req;
        this.mUrl = url;

        // The dialog helper exists only when progress is wanted; otherwise mProgressDialog stays
        // null, and the null checks below skip it.
        if (isShowProgress) {
            mProgressDialog = new ProgressDialogHelper();
        }
    }


    public void onCompleted() {
        // The dialog is dismissed only while ContextUtils.isContextAlive reports the context
        // alive; the callback is forwarded either way.
        if (isShowProgress && ContextUtils.isContextAlive(mContext)) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissProgress();
            }
        }
        if (mCallback != null) {
            mCallback.onCompleted();
        }
    }


    public void onError(Throwable e) {
        if (isShowProgress && ContextUtils.isContextAlive(mContext)) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissProgress();
            }
        }
        if (mCallback != null) {
            // An ApiException goes to onApiError only, never to onError. Some codes then also post
            // an event through EventBus.getDefault().post.
            if (e instanceof ApiException) {
                ApiException error=(ApiException) e;
                mCallback.onApiError(error);
                // Forward specific server error codes as SDK events
                if (error.code >=10108 && error.code <= 10112) {
                    EventBus.getDefault().post(new PaySDKEvent(1281, error.code,error.msg));

                } else if (error.code == 10114) {
                    EventBus.getDefault().post(new PaySDKEvent(1282, error.code, error.msg));

                } else if (error.code == 11031) {
                    EventBus.getDefault().post(new PayInnerEvent(257, 0, ""));
                } else if (error.code >= 11041 && error.code <= 11044) {
                    EventBus.getDefault().post(new PaySDKEvent(1283, error.code, error.msg));

                } else if (error.code == 27040) {
                    EventBus.getDefault().post(new PaySDKEvent(1284, error.code, error.msg));

                }


            } else {
                mCallback.onError(e);
            }
        }
    }


    public void onNext(V data) {
        if (isShowProgress && ContextUtils.isContextAlive(mContext)) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissProgress();
            }
        }
        if (mCallback != null) {
            mCallback.onNext(data);
        }
    }


    /**
     * Unlike the other methods, the dialog is shown without checking that mContext is alive, using
     * mTipMsg as its text.
     */
    public void onStart() {
        if (isShowProgress) {
            if (mProgressDialog != null) {
                mProgressDialog.showProgress(mContext, mTipMsg);
            }
        }
        if (mCallback != null) {
            mCallback.onStart();
        }
    }


}
