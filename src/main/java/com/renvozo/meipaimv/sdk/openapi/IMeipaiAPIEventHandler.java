package com.renvozo.meipaimv.sdk.openapi;

import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;

/** Gets the video app's answers that IMeipaiAPI.handleIntent reads. */
public interface IMeipaiAPIEventHandler {
    void onResponse(BaseResponse response);
}
