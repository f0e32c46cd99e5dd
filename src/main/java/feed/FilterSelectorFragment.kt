package feed

import android.content.Context

/**
 * The feed loader of the beauty and beautify home pages: made for a page event, it hands the
 * feed it has ready to its listener. Ads on those pages stay on until a page closes them.
 */
class FilterSelectorFragment(val event: Int, val context: Context) {
    var listener: DetailLayoutListener? = null
        private set

    fun setListener(listener: DetailLayoutListener?) {
        this.listener = listener
    }

    companion object {
        private var adEnabled = true

        @JvmStatic
        fun isAdEnabled(): Boolean = adEnabled

        @JvmStatic
        fun setAdEnabled(enabled: Boolean) {
            adEnabled = enabled
        }
    }
}
