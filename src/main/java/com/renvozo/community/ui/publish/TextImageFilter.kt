/*
 * Keeps only images whose textPicData is not null.
 */
package com.renvozo.community.ui.publish

import com.renvozo.community.ui.publish.bean.PublishImage

object TextImageFilter : (PublishImage) -> Boolean {

    override fun invoke(it: PublishImage): Boolean {
        return it.textPicData != null
    }

}
