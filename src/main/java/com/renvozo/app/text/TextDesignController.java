package com.renvozo.app.text;

import android.content.Intent;
import android.view.View;

import com.renvozo.bean.text.TextBackground;
import com.renvozo.bean.text.TextBaseTemplate;
import com.renvozo.bean.textpic.TextPicData;

/**
 * TextDesignFragment 的自定义的控制接口
 */

public interface TextDesignController {

    void loadData();

    void saveLastTemplate();

    void cancelLoading();

    /**
     * Activity 返回的结果处理
     *
     * @param requestCode 源请求码
     * @param resultCode  执行结果
     * @param data        执行结果附带数据
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 应用模板数据
     *
     * @param template   模板数据
     * @param textColor  文字颜色
     */
    void selectTemplate(TextBaseTemplate template, String textColor, boolean isAutoFont);

    /**
     * 应用背景数据
     */
    void selectBackground(TextBackground background);

    void resetDownloadInfo();

    /**
     * 布局点击
     *
     * @param view 点击的view
     */
    void blurBackground(View view);

    /**
     * 图片海报数据
     *
     * @return 相关数据
     */
    TextPicData getTextPicData();
}
