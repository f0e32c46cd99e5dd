/*
 * Base DialogFragment that inflates the subclass layout from getLayoutId without attaching it to
 * the container. It gives an optional melveBexDialogClose view a click handler that dismisses the
 * dialog. onStart reaches the DialogFragment start logic only through
 * FragmentExtension.withActivity, and the view cache is cleared whenever the view is destroyed.
 */
package com.renvozo.community.album.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension

/**
 * 基础对话框，负责加载布局并注入关闭按钮行为。
 */
abstract class MelveBexBaseDialogFragment : DialogFragment() {

    private val viewCache = mutableMapOf<Int, View?>()

    abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(getLayoutId(), container, false).apply {
            // The close button is optional. Layouts without melveBexDialogClose get no close
            // handler.
            findViewById<View?>(R.id.melveBexDialogClose)?.setOnClickListener {
                // 点击关闭直接退出弹窗
                dismiss()
            }
        }

    override fun onStart() {
        // 父类的 onStart 交由 FragmentExtension 在宿主 Activity 上执行
        FragmentExtension.run { this@MelveBexBaseDialogFragment.withActivity { super.onStart() } }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Open and called virtually from onDestroyView, so a subclass override replaces this clearing
     * of the base cache.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }
}
