/*
 * Selectable list adapter for locations that builds a SelectableLocationVH for each row from
 * layoutResId.
 */
package com.renvozo.community.ui.publish.adapter

import android.view.View
import com.renvozo.community.widget.recyclerview.SelectQuickAdapter
import community.location.SelectableLocation

class LocationAdapter(
    layoutResId: Int
) : SelectQuickAdapter<SelectableLocation, SelectableLocationVH>(layoutResId){

    /**
     * viewType is ignored, so every row uses the same holder type.
     */
    override fun createHolder(v: View, viewType: Int): SelectableLocationVH {
        return SelectableLocationVH(v)
    }

}
