package com.renvozo.puff.uploader.wrapper;

import androidx.annotation.Nullable;

import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels;

import okhttp3.OkHttpClient;

/**
 * Uploader
 * 接口，定义基本的方法，所有具备上传功能的模块都需要实现这个类
 */

public interface Uploader {

    /**
     * 上传文件
     *
     * @param context 上传任务描述类
     * @return 上传结果
     */
    PuffModels.UploadResult upload(PuffContext context);

    /**
     * 初始化上传模块
     *
     * @param hostConfig 上传服务配置
     * @param config     SDK配置信息类
     */
    void init(PuffModels.HostConfig hostConfig, PuffConfig config, @Nullable InitCallback callback);

    /**
     * Uploader 初始化回调
     */
    interface InitCallback {
        /**
         * 就绪完成
         *
         * @param uploader   已初始化的上传模块
         * @param httpClient 上传模块使用的 OkHttpClient
         */
        void onUploaderReady(Uploader uploader, OkHttpClient httpClient);
    }
}
