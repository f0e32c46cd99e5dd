/*
 * Activity that hosts one fragment of type T in android.R.id.content. It creates the fragment only
 * when none is already there, and asks that fragment first whenever Back is pressed.
 */
package com.renvozo.community.album.ui.base

import android.os.Bundle
import android.view.View

/**
 * 管理内容 Fragment 生命周期的容器 Activity，统一处理返回键。
 *
 * generic 类型约束确保子模块指定自己的内容 Fragment。
 */
abstract class MelveBexContainerActivity<T : MelveBexBaseFragment> : MelveBexBaseActivity() {

    /** 当前托管的内容 Fragment 实例。 */
    protected var contentFragment: T? = null
        private set

    private val contentViewCache = mutableMapOf<Int, View?>()

    /**
     * 返回具体类型的内容 Fragment，交给子类控制初次加载。
     */
    abstract fun createContentFragment(): T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the FragmentManager has already restored the previous fragment, so
        // reusing it avoids adding a second copy on top.
        contentFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? T
        if (contentFragment == null) {
            contentFragment = createContentFragment()
            supportFragmentManager.beginTransaction().add(android.R.id.content, contentFragment!!).commit()
        }
    }

    override fun onBackPressed() {
        // A null fragment counts as not handled, so the normal Back behavior runs.
        val handled = contentFragment?.onBackPressed() ?: false
        if (!handled) {
            super.onBackPressed()
        }
    }
}
