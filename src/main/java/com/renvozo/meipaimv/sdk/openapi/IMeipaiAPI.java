package com.renvozo.meipaimv.sdk.openapi;

import android.app.Activity;
import android.content.Intent;

import com.renvozo.meipaimv.sdk.modelbase.BaseRequest;

/** Sharing with the video app: send a request, read its answer, check that it is installed. */
public interface IMeipaiAPI {
    boolean handleIntent(Intent intent, IMeipaiAPIEventHandler handler);

    boolean isMeipaiAppInstalled();

    boolean sendRequest(Activity activity, BaseRequest request);

    void setIErrorCallbackInterface(IErrrorCallback callback);

    String getMeipaiAppInstallUrl();
}
