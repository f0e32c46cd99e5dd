/*
 * Entry activity for incoming scheme links. On each resume it first lets a registered interceptor
 * claim the data Uri, and otherwise hands the Uri to the ISchemeProcessor registered for its host.
 * It finishes itself when the link was intercepted, when there is no Uri, or when no processor
 * handles it.
 */
package com.renvozo.schemetransfer;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.schemetransfer.listener.InterceptSchemeListener;

/**
 * 公共的Scheme联接处理中核界面
 */
public class SchemeTransferActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        //拦截处理
        Uri uri = getIntent().getData();
        InterceptSchemeListener intercept = MTSchemeTransfer.getInstance().getInterceptSchemeListener();
        if (intercept != null) {
            boolean flag = intercept.onInterceptScheme(uri);
            //如果拦截处理了，则退出
            if (flag) {
                finish();
                return;
            }
        }
        //正常处理
        if (uri != null) {
            if (!handleUri(uri)) {
                finish();
            }
        } else {
            finish();
        }
    }

    public boolean handleUri(Uri uri) {
        String host = uri.getHost();
        ISchemeProcessor processor = MTSchemeTransfer.getInstance().getSchemeProcessor(host);
        if (processor != null) {
            // The activity stays open only when the processor returns true; a host with no
            // registered processor counts as unhandled.
            return processor.processUri(true, this, new SchemeEntity(uri));
        }
        return false;
    }

}
