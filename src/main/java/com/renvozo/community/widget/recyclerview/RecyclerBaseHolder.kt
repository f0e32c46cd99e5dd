/*
 * Holds the bound item and its payloads so subclasses can render them in onBindContent, which
 * bindData calls after storing both; reading bean before the first bindData throws.
 */
package com.renvozo.community.widget.recyclerview

import android.view.View
import app.network2.Identifiable
import com.chad.library.adapter.base.BaseViewHolder

open class RecyclerBaseHolder<BEAN : Identifiable>(view: View) : BaseViewHolder(view) {
    protected lateinit var bean: BEAN
    protected lateinit var payloads: List<Any>

    fun bindData(bean: BEAN, payload: List<Any>) {
        this.bean = bean
        this.payloads = payload
        onBindContent()
    }

    open fun onBindContent() {
        TODO("子类必须实现")
    }


}
