/*
 * Receives WeChat SDK callbacks: show-message requests only have their extra field logged, and
 * mini-program launch responses pass their extMsg to CommandDispatcher before it is logged.
 */
package com.mt.mtxx.mtxx.wxapi;

import com.renvozo.libmtsns.Weixin.WXBaseEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import app.webhandler.CommandDispatcher;

import logging.Logger2;

public class WXEntryActivity extends WXBaseEntryActivity {
    @Override
    public void onReq(BaseReq baseReq) {
        // 4: 微信发来的展示消息请求
        if (baseReq.getType() == 4) {
            // Type 4 is what allows the cast to ShowMessageFromWX.Req; a null message is skipped.
            WXMediaMessage wxMediaMessage = ((ShowMessageFromWX.Req) baseReq).message;
            if (null != wxMediaMessage) {
                Logger2.info("WXEntryActivity", "app-parameter:" + wxMediaMessage.messageExt);
            }
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // 19: 打开小程序后的返回
        if (baseResp.getType() == 19) {
            String extraData = ((WXLaunchMiniProgram.Resp) baseResp).extMsg;
            // The extMsg is passed on unchecked, even when null or empty.
            CommandDispatcher.handleCommandUrl(this, extraData);
            Logger2.info("WXEntryActivity", "app-parameter:" + extraData);
        }
    }
}
