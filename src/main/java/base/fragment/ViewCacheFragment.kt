/*
 * Base fragment that keeps a view cache keyed by Int, emptied through clearViews in onDestroyView,
 * and exposes title from the subclass's provideTitle.
 */
package base.fragment

import android.view.View
import androidx.fragment.app.Fragment

abstract class ViewCacheFragment : Fragment() {
    /**
     * view的缓存map。
     */
    @JvmField
    val views: MutableMap<Int, View> = LinkedHashMap()

    val title: String
        get() = provideTitle()

    abstract fun provideTitle(): String

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * 清除全部 view
     */
    open fun clearViews() {
        views.clear()
    }


}
