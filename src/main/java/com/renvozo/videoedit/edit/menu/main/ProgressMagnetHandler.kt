/*
 * Gives the seek bar one magnet at the default progress for page-2 entries; setupOtherSeekBar
 * installs it.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import com.renvozo.mtxx.views.ColorfulSeekBar
import kotlinx.android.synthetic.main.fragment_menu_beauty.*

class ProgressMagnetHandler(fragment:BeautyMenuFragment, progressZero: Float, value: Context) : ColorfulSeekBar.MagnetHandler(value) {
    // Positions for progressZero and 2 units either side. For a midpoint entry with progressZero
    // 0, these are 0, -2 and 2 in bar units.
    private val mMagnetPoints: List<ColorfulSeekBar.MagnetHandler.MagnetData> =
            listOf(ColorfulSeekBar.MagnetHandler.MagnetData(
                    fragment.sb_beauty.progressToLeft(progressZero),
                    fragment.sb_beauty.progressToLeft(progressZero - 2f),
                    fragment.sb_beauty.progressToLeft(progressZero + 2f)
                         )
            )

    // Returns the same one-element list on every call.
    override fun getMagnets(): List<ColorfulSeekBar.MagnetHandler.MagnetData> {
        return mMagnetPoints
    }
}
