/*
 * Holds a single enum-constant instance whose constructor builds an ApmInfo client from the
 * application context and sets its channel to the app's channel name. When the API environment is
 * not the online one, it also turns on file debugging and marks the client as a test environment.
 * Any failure during setup is caught and printed, which can leave the field null or only partly
 * configured.
 */
package com.mt.mtxx;

import android.annotation.SuppressLint;

import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.optimus.apm.File.ApmFileHelper;
import com.renvozo.mtxx.global.config.AppConfig;

import app.network.ApiUrls;

import apm.ApmInfo;

/**
 * 性能检测的帮助类
 */
@SuppressLint("EnumClassName")
public enum ApmHelper {
    instance;

    // 总体检查
    private ApmInfo mOverallApm;

    ApmHelper() {
        try {
            mOverallApm = new ApmInfo.StatisticsClientBuilder(BaseApplication.getApplication()).build();
            if (!ApiUrls.isOnlineEnv()) {
                ApmFileHelper.enableDebug();
                mOverallApm.getConfig().setTestEnvironment(true);
            }
            mOverallApm.getConfig().setChannel(AppConfig.getInstance().getChannelName());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static ApmHelper getInstance() {
        return instance;
    }

    private ApmInfo getOverallApm() {
        return mOverallApm;
    }

    @Nullable
    public static ApmInfo get() {
        return null;
    }
}
