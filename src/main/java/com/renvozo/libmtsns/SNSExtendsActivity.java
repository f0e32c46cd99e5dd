/*
 * Abstract base activity that owns one share-platform controller for its whole lifetime. onCreate
 * builds the controller from the subclass's getPlatformClass through SNSPlatformFactory and
 * attaches a listener. onActivityResult forwards every result to the controller, and onDestroy
 * asks it to cancel. The listener turns each flag and ShareResult code into one abstract callback,
 * sending flag 65537 to the authorization callbacks and every other flag to the action callbacks.
 */
package com.renvozo.libmtsns;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.libmtsns.framwork.i.ShareListener;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;

import snsplatform.SNSPlatformFactory;

import share.ShareResult;

public abstract class SNSExtendsActivity extends FragmentActivity {

    /**
     * Assigned in onCreate, so the later lifecycle methods rely on onCreate having run first.
     */
    private SharePlatform2 snsController;

    /**
     * 分享过程中的回调接口
     */
    private ShareListener snsListener = new ShareListener() {
        @Override
        public void onActionStart(SharePlatform2 platform, int flags) {
            // Only flag 65537 produces a callback, and start events for any other flag are
            // dropped.
            switch (flags) {
                // 65537 为授权操作
                case 65537:
                    onAuthStart();
                    break;
            }
        }

        @Override
        public void onProgressUpdate(SharePlatform2 platform, int currentSize, int totalSize) {
            // Sizes are passed through unchanged, and the platform argument is dropped.
            onProgress(currentSize, totalSize);
        }

        @Override
        public void onActionResult(SharePlatform2 platform, int flags, ShareResult result, Object... obj) {
            switch (flags) {
                case 65537:
                    // For authorization, code 0 calls onAuthSuccess and -1003 calls onCancelled.
                    // Any other code, including -1002, calls onAuthFailed, because Java matches
                    // case labels regardless of where default is written.
                    switch (result.getCode()) {
                        case 0:
                            onAuthSuccess();
                            break;
                        default:
                            onAuthFailed(result);
                            break;
                        case -1003:
                            onCancelled();
                            break;
                    }
                    break;
                // For other flags, code 0 calls onActionSuccess with the extra objects and -1001
                // produces no callback. -1002 calls onCancelled, and any other code, including
                // -1003, calls onActionFailed.
                default:
                    // 根据ShareResult回调code进行不同的处理
                    switch (result.getCode()) {
                        case 0:
                            onActionSuccess(flags, obj);
                            break;
                        case -1001:
                            // 不做处理
                            break;
                        default:
                            onActionFailed(flags, result);
                            break;
                        case -1002:
                            onCancelled();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * 初始化SNS平台
     */
    private void initSnsPlatform() {
        Class<?> platformClass = getPlatformClass();
        // Fails fast inside onCreate, so a subclass must return a non-null platform class.
        if (platformClass == null) {
            throw new RuntimeException("Use SNSExtendsActivity must choose a SNS Platfrom");
        }
        snsController = SNSPlatformFactory.create(this, platformClass);
        // The listener is attached right after creation so that no controller event reaches a null
        // listener.
        snsController.setListener(snsListener);
    }

    /**
     * 将Activity结果转交给SNS平台处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is forwarded, including ones started by the subclass itself, so the
        // controller sees all activity results.
        snsController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the activity is set up before it is passed to the factory.
        initSnsPlatform();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels with flag 65536 after super.onDestroy, so callbacks fired by the cancel reach an
        // activity that is already destroyed.
        snsController.cancel(65536);
    }

    /**
     * 当前分享得到的进度
     *
     * @param currentSize 当前完成单位
     * @param totalSize   分享的完整单位
     */
    protected abstract void onProgress(int currentSize, int totalSize);

    /**
     * 选择所选用的SNS平台
     *
     * @return 平台对应的SNSPlatform
     */
    protected abstract Class<?> getPlatformClass();

    /**
     * 授权开始
     */
    protected abstract void onAuthStart();

    /**
     * 授权成功的回调
     */
    protected abstract void onAuthSuccess();

    /**
     * 授权失败的回调
     *
     * @param txt 授权结果
     */
    protected abstract void onAuthFailed(ShareResult txt);

    /**
     * 操作取消的回调
     */
    protected abstract void onCancelled();

    /**
     * 分享成功后的回调
     *
     * @param flag 分享的标志位
     * @param obj  分享时带的参数
     */
    protected abstract void onActionSuccess(int flag, Object... obj);

    /**
     * 分享失败后的回调
     *
     * @param flag 分享的标志位
     * @param txt  分享结果
     */
    protected abstract void onActionFailed(int flag, ShareResult txt);

}
