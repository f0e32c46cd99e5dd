/*
 * Holder base that stores the bound bean and payloads in lateinit fields and then calls
 * onBindData, where subclasses read them; reading them before bindData throws, and the default
 * onBindData always throws.
 */
package com.renvozo.community.album.widget.recyclerview

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import response.Identifiable

/**
 * Adapter Holder基类
 */
open class RecyclerBaseHolder<BEAN : Identifiable>(view: View) : BaseViewHolder(view) {
    protected lateinit var bean: BEAN
    protected lateinit var payloads: List<Any>

    fun bindData(bean: BEAN, payLoads: List<Any>) {
        this.bean = bean
        this.payloads = payLoads
        onBindData()
    }

    /**
     * 绑定数据时调用
     */
    open fun onBindData() {
        TODO("子类必须实现")
    }
}
