/*
 * Opens the mobile code JSON asset that matches the account language: simplified Chinese gets the
 * CN file, both traditional Chinese codes get the TW file, and anything else gets the EN file. The
 * chosen language is also stored in a static field. The caller receives an open stream and must
 * close it.
 */
package mobilecode;

import com.renvozo.library.account.util.AccountLanauageUtil;
import com.renvozo.library.application.BaseApplication;

import java.io.InputStream;

import lombok.SneakyThrows;

public class MobileCodeStreams {
    /**
     * Holds the language read by the most recent openMobileCodeFile call and is overwritten on
     * each call; it is null until the first call.
     */
    public static String language;
    /**
     * 获取json文件流，当前语言
     */
    @SneakyThrows
    public static InputStream openMobileCodeFile() {
        // Comparisons use equalsIgnoreCase on the constant, so a null language falls through to
        // the English file.
        language = AccountLanauageUtil.getLanguage();
        if (AccountLanauageUtil.SIMPLIFIED_CHINESE.equalsIgnoreCase(language)) {
            return BaseApplication.getApplication()
                                  .getAssets()
                                  .open("AccountSdk_MobileCode_CN.json");
        } else if (AccountLanauageUtil.TRADITIONAL_CHINESE.equalsIgnoreCase(language)) {
            return BaseApplication.getApplication()
                                  .getAssets()
                                  .open("AccountSdk_MobileCode_TW.json");
        } else if (AccountLanauageUtil.TRADITIONAL_CHINESE_VARIANT.equalsIgnoreCase(language)) {
            // The variant traditional code maps to the same TW asset as the main one.
            return BaseApplication.getApplication()
                                  .getAssets()
                                  .open("AccountSdk_MobileCode_TW.json");
        } else {
            //default is english
            return BaseApplication.getApplication()
                                  .getAssets()
                                  .open("AccountSdk_MobileCode_EN.json");
        }
    }
}
