/*
 * Clears push-related caches held by several helpers, in memory and in storage, and maps the app
 * language setting to a push table name.
 */
package app.push;

import android.content.Context;

import app.config2.IconResources;
import app.config2.OnOffSwitchConfig;
import app.prefs.PreferenceUtils;
import app.service.BaseService;
import stats.StatsCollector;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.pushagent.helper.ForceUpdateHelper;
import com.renvozo.meitupic.framework.pushagent.helper.OperateAdHelper;
import com.renvozo.meitupic.framework.pushagent.helper.PopIconHelper;
import com.renvozo.meitupic.framework.pushagent.helper.PushDataCache;
import com.renvozo.meitupic.framework.pushagent.helper.PushUpdateHelper;
import com.renvozo.mtxx.global.config.AppConfig;

public class PushDataManager extends BaseService {

    public static void clearPushData(Context context) {
        // The in-memory list and its saved data are both reset, as is the force-update data below.
        PushDataCache.getInstance().setPushDataList(null);
        PushDataCache.saveDataJson("");

        ForceUpdateHelper.setUpdateData(null);
        ForceUpdateHelper.saveToPreferences("");

        OperateAdHelper.clearOperateAdCache(4);

        PushUpdateHelper.getInstance().reset();
        // Besides resetting the helper's state, its cached update data is deleted using the
        // application context.
        PushUpdateHelper.deleteCachedUpdateData(context.getApplicationContext());

        OnOffSwitchConfig.clearSwitchCache();
        PopIconHelper.clearCache(context.getApplicationContext());
        IconResources.clearIcons();

        StatsCollector.clear();

        // 移除社区 PopIcon 推送缓存
        PreferenceUtils.putString2(
                BaseApplication.getApplication(),
                "communityPopIcon",
                ""
        );
    }

    public static String getPushTableName() {
        // Language 1 maps to the simplified table, 2 to the traditional one, and any other value
        // to the English table.
        int appLang = AppConfig.getInstance().
                getAppLanguage(BaseApplication.getApplication(), true);
        switch (appLang) {
            case 1:
                return "PUSH_TABLE_NAME_SIMPLIFIED";

            case 2:
                return "PUSH_TABLE_NAME_TRADITIONAL";

            default:
                return "PUSH_TABLE_NAME_ENGLISH";
        }
    }

}
