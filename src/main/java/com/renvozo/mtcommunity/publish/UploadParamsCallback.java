/*
 * Receives the page's parameters as a Model and starts a photo upload of the given path, using the
 * current user's id and session key. A missing model or empty path goes straight to publishFeed
 * with a null token.
 */
package com.renvozo.mtcommunity.publish;

import android.text.TextUtils;

import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.puff.PuffFileType;
import com.renvozo.webview.mtscript.MTScript;

class UploadParamsCallback extends MTScript.MTScriptParamsCallback<MeituPublishScript.Model> {
    final MeituPublishScript script;

    UploadParamsCallback(MeituPublishScript script, Class<MeituPublishScript.Model> modelClass) {
        // MTScriptParamsCallback is an inner class of MTScript, so it must be built with the
        // script as its enclosing instance.
        script.super(modelClass);
        this.script = script;
    }

    @Override
    protected void onReceiveValue(MeituPublishScript.Model model) {
        if (model == null || TextUtils.isEmpty(model.pic)) {
            script.publishFeed(null);
            return;
        }

        //进行上传
        final String pic = model.pic; //文件地址
        final String token = AccountLoginHelper.getSessionKey();
        // The callback is keyed by the same path as the pending task, so dispatchResult can remove
        // it later.
        PuffUploader.startUpload("xiuxiu", pic, PuffFileType.PHOTO, String.valueOf(AccountLoginHelper.getCurrentUid()), token)
                .execute(new UploadCallback(this, pic));
    }
}
