/*
 * Configures the app's single Glide setup: memory cache and bitmap pool sizing, an OkHttp-backed
 * network loader with 10-second timeouts, and custom model loaders that turn ProcessorState,
 * FrameDataModel and GifFrameDataModel models into Bitmaps. Glide calls applyOptions and then
 * registerComponents once while it initialises. withAssetPrefix is a standalone helper that builds
 * asset URLs for loading.
 */
package com.renvozo.library.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import processor.ProcessorState;

import frame.ImageProcessModelLoaderFactory;
import frame.FrameDataModel;
import frame.FrameModelLoaderFactory;

import gifframe.GifFrameDataModel;
import gifframe.GifFrameModelLoaderFactory;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import appserver.ServerRedirect;
import okhttp3.OkHttpClient;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {

    /*
     * 关闭清单解析，不从 AndroidManifest 中读取 GlideModule
     */
    @Override
    public boolean isManifestParsingEnabled() {
        // Glide modules declared in library manifests are therefore ignored, so any registration
        // must live in this class.
        return false;
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        super.applyOptions(context, builder);
        // 内存缓存最多占可用内存的 60%、6 个屏幕大小；位图池在 Android O 以下为 8 个屏幕大小，否则为 1 个
        int fixVisibleRatio = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? 8 : 1;
        float defaultMaxMultiplier = 0.6f;
        float maxMemoryScreens = 6.0f;
        // The multiplier caps the caches at a fraction of the app's memory class, and the screen
        // counts size them in full-screen ARGB bitmaps, whichever limit is smaller wins.
        builder.setMemorySizeCalculator(new MemorySizeCalculator.Builder(context)
                .setMaxSizeMultiplier(defaultMaxMultiplier)
                .setMemoryCacheScreens(maxMemoryScreens)
                .setBitmapPoolScreens(fixVisibleRatio)
                .build());
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, Registry registry) {
        // The client is built once here and shared by every GlideUrl load, so the ServerRedirect
        // interceptor runs on each network image request.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .addInterceptor(ServerRedirect.interceptor())
                .build();
        // Raises OkHttp's default per-host limit of 5 so that many thumbnails from one server load
        // in parallel.
        client.dispatcher().setMaxRequestsPerHost(15);
        // 自定义图片数据处理器
        registry.append(ProcessorState.class, Bitmap.class, new ImageProcessModelLoaderFactory());
        // 使用 OkHttp 作为 Glide 的网络访问框架
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
        // 自定义帧动画的图片数据解释
        registry.prepend(FrameDataModel.class, Bitmap.class, new FrameModelLoaderFactory());
        // 自定义 Gif 动画帧的位图数据解释
        registry.prepend(GifFrameDataModel.class, Bitmap.class, new GifFrameModelLoaderFactory());
    }

    public static final String withAssetPrefix(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        if (!url.startsWith("file:///android_asset/")) {
            return "file:///android_asset/" + url;
        }
        return url;
    }
}
