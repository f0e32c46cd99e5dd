/*
 * Maps the app's language setting to a short language code, and opens the tips screen for an
 * editing tool. openTipsActivity turns a tool type into a tips page index, wraps it in a
 * TipsIndexBean and passes it to ObvaVikTipsActivity through reflection.
 */
package app.launch;

import android.app.Activity;
import android.content.Context;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.toolcollection.videoeditor.ObvaVikTipsActivity;
import com.mt.util.TipsIndexBean;

import java.lang.reflect.Method;

/**
 * 带启动TipsActivity
 */
public class TipsLauncher {
    public static String getLanguageCode() {
        String language = null;
	    int lanNum = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true);
        // Any language number not listed here falls back to en; number 2 maps to tw.
        switch (lanNum) {
            case 1:
                language = "zh";
                break;
            case 2:
                language = "tw";
                break;
            case 4:
                language = "ko";
                break;
            case 5:
                language = "ja";
                break;
            case 6:
                language = "th";
                break;
            case 7:
                language = "id";
                break;
            case 8:
                language = "vi";
                break;
            case 9:
                language = "hi";
                break;
            case 10:
                language = "bn";
                break;
            case 11:
                language = "bo";
                break;
            case 12:
                language = "es";
                break;
            case 13:
                language = "pt";
                break;
            default:
                language = "en";
                break;
        }
        return language;
    }

    /**
     * 美颜Tips
     */
    public static void showTips(Activity act, int tipsType) {
        // Opens tips for the given tool type and passes the beauty tips title string id along.
        openTipsActivity(act, tipsType, R.string.edit_beauty_tips_title);
    }
    
    public static void openTipsActivity(Activity act, int type, int tipsId) {
        // 工具类型对应的Tips页索引，其余类型为0
        int index = 0;
        // Tool types not listed here keep index 0.
        switch (type) {
            case 1511:
                index = 1;
                break;
            case 1704:
                index = 3;
                break;
            case 1607:
                index = 4;
                break;
            case 1707:
                index = 6;
                break;
            case 1706:
                index = 7;
                break;
            case 1709:
                index = 8;
                break;
            default:
                break;
        }

        try {
            Method method = null;
            // getMethod finds only a public startActivity(Context, TipsIndexBean), and invoking it
            // with a null receiver requires it to be static.
            method = ObvaVikTipsActivity.class.getMethod("startActivity",
                    Context.class, TipsIndexBean.class);
            TipsIndexBean indexBean = new TipsIndexBean();
            indexBean.index = index;
            method.setAccessible(true);
            // Any failure in the lookup or the call, including an exception thrown inside
            // startActivity, is printed and swallowed. The caller then gets no signal, and no tips
            // screen opens.
            method.invoke(null, act, indexBean);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
