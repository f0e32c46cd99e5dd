/*
 * Keeps shared state for the home top area in a singleton object: a visibility flag, an expanded
 * flag exposed to Java as a static, and a page title, subtitle, name and top height that only this
 * object can write. Its functions turn screen metrics into pixel sizes for that area. setPadding
 * passes its four bounds straight to the TopView singleton as its animation position.
 */
package app.home

import android.util.TypedValue
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.mtcommunity.R
import display.DensityUtils
import app.topview.TopView

object HomeTopConfig {

    var isVisible = false


    /**
     * 展开还是收起
     */
    @JvmStatic
    var isExpanded = false

    /**
     * 当前页面标题
     */
    var pageTitle = ""
        private set

    /**
     * 当前页面副标题
     */
    var pageSubtitle = ""
        private set

    /**
     * 页面名称
     */
    var pageName = ""
        private set

    var topHeight = 0
        private set


    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        TopView.getInstance().setAnimPosition(left, top, right, bottom)
    }

    /**
     * 获取内容区域的偏移
     */
    fun getContentOffset():Int{
        // Half the screen width plus 4dp. For example, a 1080px-wide screen at density 3 gives 540
        // + 12 = 552px.
        return DensityUtils.getScreenWidth()/2+DensityUtils.dpToPx(4f)
    }


    fun getExpandHeight():Int{
        //值需要换算成float
        var height = DensityUtils.getStatusBarHeight(
            BaseApplication.getApplication()
        )
        // A short side above 2000px returns a flat 45dp. Otherwise the height is the status bar
        // height plus shortSide times the ratio resource plus 45dp, truncated to Int.
        height = if (ScreenInfo.getInstance().shortSide > 2000) {
            BaseApplication.getApplication().resources
                .getDimensionPixelSize(R.dimen.meitu_home_top_expand_height)
            // 大屏幕只使用固定的45dp
            DensityUtils.dpToPx(45f)
        } else {
            val typedValue = TypedValue()
            val res =
                BaseApplication.getApplication().resources
            res.getValue(
                R.dimen.meitu_home_top_expand_height_ratio,
                typedValue,
                true
            )
            val expandHeightRatio = typedValue.float
            (height + ScreenInfo.getInstance().shortSide * expandHeightRatio + DensityUtils.dpToPx(
                45f
            )).toInt()
        }
        return height
    }
}
