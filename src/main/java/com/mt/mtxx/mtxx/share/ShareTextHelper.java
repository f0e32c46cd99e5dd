/*
 * Picks one of four strings. The weibo drawable id selects the weibo pair and any other shareType
 * selects the general pair; isUsedMagicFilter then chooses the magic variant within the pair.
 */
package com.mt.mtxx.mtxx.share;

import android.content.Context;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.puzzle.R;

/**
 * 根据分享渠道返回本地资源中的分享文案，微博单独处理。
 * */
public class ShareTextHelper {
    public static String getShareText(int shareType, boolean isUsedMagicFilter) {
        Context application = BaseApplication.getApplication();
        if (shareType == R.drawable.save_and_share__weibo_released) {
            return application.getString(isUsedMagicFilter ? R.string.share_from_mtxx_android_magic_weibo : R.string.share_from_mtxx_android);
        }
        return application.getString(isUsedMagicFilter ? R.string.share_from_mtxx_android_magic : R.string.share_from_mtxx_android_general);
    }
}
