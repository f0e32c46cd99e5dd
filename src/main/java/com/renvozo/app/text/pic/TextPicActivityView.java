/*
 * Declares the operations that the text-picture creation host offers to its child fragments:
 * starting text editing, applying a template with its background and data, switching fonts,
 * colors, ratio and background, and echoing a saved image. It holds no state itself. Each
 * implementation decides how a call changes the screen, so callers can rely only on these
 * signatures.
 */
package com.renvozo.app.text.pic;

import android.app.Activity;
import android.graphics.Bitmap;

import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.textpic.TextPicColor;
import com.renvozo.bean.textpic.TextPicData;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.bean.textpic.TextPicRatio;
import com.renvozo.bean.textpic.TextPicTemplate;

/**
 * 文字图创建界面与其子Fragment通信方式
 */
public interface TextPicActivityView {

    /**
     * The result type is nested in TextPicDesignFragment, so every implementation of this
     * interface depends on that fragment class.
     */
    TextPicDesignFragment.TemplateSnapshot createSnapshot();

    /**
     * 启动编辑文字页
     */
    void startEditText(Activity activity, String text, int maxLines, boolean hasDefaultBlock);

    /**
     * 完全应用模板数据，包括：模板框数据、画幅、文字颜色等
     *
     * @param forceEditText 是否强制编辑文字
     */
    void applyData(TextPicTemplate textPicTemplate, TextBackground background, TextPicData textPicData,
                           boolean[] keepFlags, boolean forceEditText);

    /**
     * 刷新画面
     */
    void resetFontState();

    /**
     * 清空模板和框
     */
    void onExit();

    /**
     * 应用模板框
     *
     * @param defaultData     默认数据
     */
    void onTemplateChanged(TextPicTemplate textPicTemplate, TextPicTemplate.Data defaultData);

    /**
     * 设置默认文字
     */
    void onCustomBackgroundPicked(String text);

    /**
     * 应用背景
     */
    void onBackgroundSelected(TextBackground textBackground);

    /**
     * 设置字体
     */
    void setCurrentFont(TextPicFont font);

    /**
     * 设置某个文本框的字体
     * @param index 坐标
     * @param font  字体
     */
    void onFontSelected(int index, TextPicFont font);

    /**
     * 设置文字画笔颜色
     */
    void setTextColor(TextPicColor color);

    /**
     * 设置文字描边画笔颜色
     */
    void previewColor(TextPicColor color);

    /**
     * 设置画幅
     */
    void changeRatio(TextPicRatio ratio);

    /**
     * 设置背景
     */
    void setBackground(TextBackground textBackground);

    /**
     * 回显保存结果
     */
    void saveImage(Bitmap bitmap, String backgroundId, TextPicData textPicData, String bubble);

    /**
     * Accepts the more general TextBaseTemplate type, unlike onTemplateChanged and applyData,
     * which take TextPicTemplate.
     */
    void onTemplateClicked(TextBaseTemplate textBaseTemplate);
}
