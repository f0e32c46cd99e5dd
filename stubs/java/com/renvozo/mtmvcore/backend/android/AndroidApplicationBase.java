/*
 * Stand-in for the video engine's Android backend (the engine is not part of this build): what
 * the engine asks of the activity or fragment application that hosts it.
 */
package com.renvozo.mtmvcore.backend.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import loader.FilterSelectorFragment;
import render2.CameraSettings;
import render2.EmojiPagerAdapter;
import render2.RenderListener;

public interface AndroidApplicationBase {
    Context getContext();

    AssetManager getAssetManager();

    Window getApplicationWindow();

    WindowManager getWindowManager();

    Handler getHandler();

    RenderListener getApplicationListener();

    CameraSettings getGraphics();

    int getVersion();

    FilterSelectorFragment<Runnable> getRunnables();

    FilterSelectorFragment<Runnable> getExecutedRunnables();

    FilterSelectorFragment<EmojiPagerAdapter> getLifecycleListeners();

    void addLifecycleListener(EmojiPagerAdapter listener);

    void removeLifecycleListener(EmojiPagerAdapter listener);

    void postRunnable(Runnable runnable);

    void runOnUiThread(Runnable runnable);

    void startActivity(Intent intent);

    void useImmersiveMode(boolean use);

    void setIsEnableNativeTouch(boolean enable);

    int getLogLevel();

    void setLogLevel(int logLevel);

    void log(String tag, String message);

    void log(String tag, String message, Throwable exception);

    void error(String tag, String message);

    void error(String tag, String message, Throwable exception);

    void debug(String tag, String message);

    void debug(String tag, String message, Throwable exception);
}
