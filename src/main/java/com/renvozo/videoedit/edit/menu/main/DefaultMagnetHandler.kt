/*
 * Gives the beauty seek bar one magnet at the default progress; setupBeautySeekBar installs it for
 * the skin page.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import com.renvozo.mtxx.views.ColorfulSeekBar
import kotlinx.android.synthetic.main.fragment_menu_beauty.*

class DefaultMagnetHandler(fragment: BeautyMenuFragment, progressZero: Float, context: Context) : ColorfulSeekBar.MagnetHandler(context) {
    // Built from the bar positions of progressZero and of points 2 units either side, so
    // progressZero 30 gives 30, 28 and 32. Callers construct it inside a posted runnable, after
    // setting the bar's range.
    private val magnetPoint: List<ColorfulSeekBar.MagnetHandler.MagnetData> = listOf(
            ColorfulSeekBar.MagnetHandler.MagnetData(
                    fragment.sb_beauty.progressToLeft(progressZero),
                    fragment.sb_beauty.progressToLeft(progressZero-2f),
                    fragment.sb_beauty.progressToLeft(progressZero+2f)
            )
    )

    // Returns the same one-element list on every call.
    override fun getMagnets(): List<ColorfulSeekBar.MagnetHandler.MagnetData> {
        return magnetPoint
    }
}
