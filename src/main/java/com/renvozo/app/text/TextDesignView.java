/*
 * Callbacks that a text design screen offers to the code driving it. They cover showing toasts and
 * loading state, and reporting text, template, background, blur and text-rect changes. They also
 * check the network and supply layout positions and a LifecycleOwner. Several methods carry an
 * Async suffix, and runOnUiThread is part of the contract, so a caller off the main thread has a
 * way to hand work to the UI.
 */
package com.renvozo.app.text;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;

import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.text.TextDesignItem;
import com.renvozo.bean.textpic.base.TextRectInfo;

import java.util.List;

import blur.BlurHelper;

public interface TextDesignView {

    void onTextChanged(String text);

    void showToastRes(@StringRes int message);

    void showToastFormatted(@StringRes int message, Object... args);

    boolean onExitConfirm();

    void onBackgroundChanged(TextBackground background);

    void restoreSelection(long templateId, long fontId);

    void onItemConfirmed(TextDesignItem designItem, TextBackground selectedBackground, Object obj, boolean[] readyFlags, boolean isOriginTemplate);

    void applyDefaultTemplateAsync(String screenId, long fontId);

    void showPendingText(String text);

    String getCurrentText();

    void showBlurAsync(Bitmap bitmap);

    void saveTextState(String text, String presetId, int networkAvailable, int sameEffectBannerStatus, long promotionId);

    void playBlurFadeIn();

    void onImagePicked(Uri data, int index);

    void showLoadingRes(int messageResId);

    void updateLoadingAsync(boolean b, boolean cancelable, int progress);

    void setBackgroundPanelVisible(boolean visible);

    /**
     * Takes one callback for when a connection is available and one for when it is not, so callers
     * can branch without checking the network themselves.
     */
    void checkNetworkThenRun(Runnable whenConnected, Runnable whenNoConnected);

    TextBaseTemplate getSelectedTemplate();

    void runOnUiThread(Runnable runnable);

    boolean checkNetworkAvailable();

    /**
     * These two report layout positions in pixels, the bottom of the top bar and the top of the
     * template list, for callers that place content between them.
     */
    int getTopBarBottom();

    int getTemplateListTop();

    void onTemplateApplied(TextBaseTemplate template, String textColor, boolean isAutoFont);

    void updateTemplateItems(@NonNull List<TextDesignItem> list);

    void onDataChanged();

    LifecycleOwner getLifecycleOwner();

    void updateBackgroundsAsync(@NonNull List<TextBackground> backgrounds);

    BlurHelper getBlurTarget();

    void onTextRectChanged(TextRectInfo rect);

    void onRefresh();

    void cancelLoading();
}
