/*
 * Base class for dialog fragments: it inflates the layout given by getLayoutId and offers a per-id
 * view lookup cache. findCachedView fills the cache on first lookup, and onDestroyView empties it
 * so views from a destroyed layout are not reused.
 */
package com.renvozo.community.album.base.preview.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Description: DialogFragment基类，做基础配置，提取公共方法等
 */
abstract class BaseDialogFragment : DialogFragment() {

    private val viewCache = mutableMapOf<Int, View>()

    abstract fun getLayoutId(): Int

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun <T : View> findCachedView(id:  Int) : T? {
        // Before the view exists, or when the id is not in the layout, this returns null and
        // caches nothing.
        return viewCache[id] as? T ?: view?.findViewById<T>(id)?.also {
            viewCache[id] = it
        }
    }

    open fun clearViewCache() {
        viewCache.clear()
    }
}
