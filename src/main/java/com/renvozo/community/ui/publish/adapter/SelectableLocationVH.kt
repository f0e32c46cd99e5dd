/*
 * Binds a location row: marks it selected from bean.selected and shows the location name.
 */
package com.renvozo.community.ui.publish.adapter

import android.view.View
import android.widget.TextView
import com.renvozo.community.widget.recyclerview.RecyclerBaseHolder
import community.location.SelectableLocation

class SelectableLocationVH(
    view: View
) : RecyclerBaseHolder<SelectableLocation>(view) {

    override fun onBindContent() {
        // itemView must be a TextView, or the cast below throws.
        itemView.isSelected = bean.selected
        (itemView as TextView).text = bean.location.name
    }

}
