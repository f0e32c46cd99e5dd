/*
 * Exported static entry point that passes a beautify tip text bean straight to
 * CommunityRecommendTipManager.setRecommendText to update the recommend text.
 */
package com.renvozo.meitupic.modularembellish.communitypop;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.common.bean.InitBean;

/**
 * 供外部调用的操作推荐文案的方法： 见 {@link CommunityRecommendTipManager}
 */
public class RecommendTextUtil {

    /**
     * 更新推荐文案
     */
    @ExportedMethod
    public static void setRecommendText(InitBean.BeautifyTipText beautifyTipText) {
        CommunityRecommendTipManager.setRecommendText(beautifyTipText);
    }

}
