/*
 * An abstract web activity that routes share callbacks to ShareHelper's static handlers: activity
 * results, Weibo SSO results from the starting intent and from new intents, and initSsoSdk on
 * destroy.
 */
package com.renvozo.meitupic.framework.web;

import android.content.Intent;
import android.os.Bundle;

import com.renvozo.meitupic.framework.share.ShareHelper;

public abstract class AbsShareWebViewActivity extends AbsOperateWebviewActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper gets the result first; super then forwards it to the ad dialog.
        ShareHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareHelper.onWeiboSsoResult(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        ShareHelper.initSsoSdk(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareHelper.onWeiboSsoResult(this, intent);
    }
}
