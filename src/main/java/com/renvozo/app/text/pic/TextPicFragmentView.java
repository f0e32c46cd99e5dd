/*
 * Declares what the text design host gives the text-picture child fragment beyond the inherited
 * ChildFragmentCallback: lifecycle, network and toast helpers, and keyboard and panel control. It
 * also has calls that push font, color, ratio, saved-snapshot and full-template values back to the
 * host.
 */
package com.renvozo.app.text.pic;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleOwner;

import com.renvozo.app.text.TextDesignFragment;
import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.textpic.TextPicColor;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;
import com.renvozo.bean.textpic.base.DecorationSource;

import java.util.List;

public interface TextPicFragmentView extends TextDesignFragment.ChildFragmentCallback {

    /**
     * Gives callers a LifecycleOwner, so observers or loads can be bound to the host's lifecycle.
     */
    LifecycleOwner getLifecycleOwner();

    boolean checkNetwork();

    void showToast(@StringRes int res);

    void hideKeyboard();

    boolean hasColorOverride();

    void closeEditor();

    void hideHostPanel();

    void onFontSelected(TextPicFont font);

    /**
     * 设置画幅
     *
     * @param apply 是否应用到编辑页
     */
    void setRatio(TextPicRatio ratio, boolean apply);

    /**
     * 获取画幅
     */
    TextPicRatio getRatio();

    /**
     * 应用文字
     */
    void updateTextHint(String bubble);

    /**
     * 应用文字颜色
     */
    void onColorSelected(TextPicColor color);

    /**
     * 应用快照
     *
     * @param update true表示刷新框数据，false表示保留原模板框数据
     */
    void onSaveComplete(boolean update, Bitmap backBitmap, String backId, TextPicTemplate textPicTemplate,
                               String styleId, TextPicFont typeface, TextBackground background, TextPicData textPicData,
                               String text);


    void postTask(Runnable runnable, Runnable cancel);

    void onFontsLoaded(@NonNull List<TextPicFont> data);

    /**
     * 查找相同字体
     */
    TextPicFont selectFont(String typefaceRoot, String zipName, boolean hasRemote);

    /**
     * Takes every template field as a separate argument: colors as int values, isAutoColor beside
     * the explicit textColor, spacing as an int array and myTemplate as a flag. Callers must
     * therefore unpack a template into these values before calling.
     */
    void applyTemplate(TextPicRatio textPicRatio, String templateId, String backgroundId,
                          String bubbleFileRoot, String bubbleId, String styleId, int textColor, boolean isAutoColor,
                          int strokeColor, float rnd, int[] space, DecorationSource decoration,
                          TextPicTemplate.DefaultTextBlock defaultTextBlock, List<TextPicTemplate.TextBlock> textBlockTemplate,
                          List<TextPicTemplate.TimeBlock> timeTemplate, boolean myTemplate);
}
