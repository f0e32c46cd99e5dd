/*
 * Holds the in-memory state of the shadow guide. A cover config from the server decides whether
 * the guide should show by comparing its version with the last dismissed version in preferences. A
 * stored date blocks interception on that same calendar day. applyGuideCover must run before
 * isShouldShow means anything, and dismissCover records the version so that it is not shown again.
 */
package shadow

import android.util.TypedValue
import com.renvozo.guide.StartGuideDialog
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.InitBean
import com.renvozo.mtcommunity.widget.shadow.Shadow
import logging.Logger2
import app.prefs.PreferenceUtils
import prefs.PrefsHelper
import java.util.Calendar

/**
 * 阴影引导的配置与拦截状态。
 */
object ShadowGuideConfig {

    private const val SHADOW_CONFIG_KEY = "SHADOW_CONFIG"
    private const val VERSION_KEY = "SP_KEY_SHADOW_CONFIG_VERSION"
    private const val INTERCEPT_DATE_KEY = "SP_KEY_SHADOW_INTERCEPT_DATE"

    /**
     * Version from the latest cover config, persisted only by dismissCover.
     */
    private var cachedVersion = 0
    private var shouldShow = false
    private var interceptEnabled = false

    /**
     * Both heights read resources when the object is first touched, so the application must
     * already be available.
     */
    private val tabBarHeight: Float = BaseApplication.getApplication().resources.getDimension(R.dimen.meitu_app__home_tab_bar_height)
    /**
     * Short sides above 2000 px use a fixed dimension; others scale a resource ratio, so a 1080 px
     * side with a 0.5 ratio gives 540.
     */
    private var topExpandHeight: Float = if (ScreenInfo.getInstance().shortSide > 2000) {
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_home_top_expand_height).toFloat()
    } else {
        val typedValue = TypedValue()
        BaseApplication.getApplication().resources.getValue(R.dimen.meitu_home_top_expand_height_ratio, typedValue, true)
        (ScreenInfo.getInstance().shortSide * typedValue.float).toInt().toFloat()
    }

    private var interval: Int = 3

    fun applyGuideCover(guideCover: InitBean.GuideCover?) {
        if (guideCover == null) return
        Logger2.log(Shadow.TAG, guideCover.toString())
        interval = guideCover.interval
        cachedVersion = guideCover.version
        val localVersion = PrefsHelper.getInt(SHADOW_CONFIG_KEY, VERSION_KEY, 0)
        // Server version 5 against a stored 3 turns the guide on; an equal or lower version leaves
        // shouldShow as it was.
        if (cachedVersion > localVersion) {
            shouldShow = true
        }
    }

    val isShouldShow: Boolean
        get() = shouldShow

    fun shouldInterceptToday(): Boolean {
        // Returns false while the start guide dialog shows or interception is disabled.
        if (StartGuideDialog.showing || !interceptEnabled) return false
        val sp = PreferenceUtils.getPrefs(BaseApplication.getApplication(), SHADOW_CONFIG_KEY)
        val interceptDateLong = sp.getLong(INTERCEPT_DATE_KEY, 0)
        // A stored value of 0, whether the default or a reset, intercepts at once.
        if (interceptDateLong == 0L) return true
        val interceptCal = Calendar.getInstance().apply { timeInMillis = interceptDateLong }
        val now = System.currentTimeMillis()
        val nowCal = Calendar.getInstance().apply { timeInMillis = now }
        val sameDay = interceptCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                interceptCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH) &&
                interceptCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH)
        if (sameDay) return false
        // A stored date already passed on an earlier day is reset to 0 and intercepts; a
        // stored date on a later day does intercept.
        if (now > interceptDateLong) {
            saveInterceptDate(0)
        }
        return true
    }

    fun setInterceptEnabled(enabled: Boolean) {
        interceptEnabled = enabled
    }

    fun saveInterceptDate(time: Long) {
        PrefsHelper.putLong(SHADOW_CONFIG_KEY, INTERCEPT_DATE_KEY, time)
    }

    fun dismissCover() {
        shouldShow = false
        PrefsHelper.putInt(SHADOW_CONFIG_KEY, VERSION_KEY, cachedVersion)
    }
}
