/*
 * Holds feed-item style values: twelve fixed placeholder colors, a Random instance, the
 * placeholder drawable id and two corner radii in pixels. As a Kotlin object it initializes every
 * field on first access, so even getPlaceholderResId reads both dimension resources through
 * BaseApplication, which must already be available.
 */
package app.ads.download

import android.graphics.Color
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import java.util.Random

object FeedStyle {
    private val placeholderColors = intArrayOf(
        Color.parseColor("#98B2AF"),
        Color.parseColor("#DFC8C2"),
        Color.parseColor("#A9B8C9"),
        Color.parseColor("#E2CEDF"),
        Color.parseColor("#D6D4E2"),
        Color.parseColor("#D7D8D6"),
        Color.parseColor("#C2C5DB"),
        Color.parseColor("#C9C1AD"),
        Color.parseColor("#A6A7B4"),
        Color.parseColor("#9799C4"),
        Color.parseColor("#B7A19B"),
        Color.parseColor("#C2A6B8")
    )

    fun getPlaceholderResId(): Int {
        return R.drawable.community_bg_feed_item_placeholder
    }

    private val random = Random()

    private val hotItemRadius =
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.community_hot_item_radius)

    private val feedItemRadius =
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.community_dynamic_item_feed_radius)
}
