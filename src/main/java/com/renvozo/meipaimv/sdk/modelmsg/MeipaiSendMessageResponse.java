package com.renvozo.meipaimv.sdk.modelmsg;

import com.renvozo.meipaimv.sdk.modelbase.BaseResponse;

/** The video app's answer to a MeipaiSendMessageRequest. */
public class MeipaiSendMessageResponse extends BaseResponse {
}
