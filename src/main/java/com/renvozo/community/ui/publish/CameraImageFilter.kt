/*
 * Keeps images whose photoInfoBean.comeFrom is 1; a null photoInfoBean gives false.
 */
package com.renvozo.community.ui.publish

import com.renvozo.community.ui.publish.bean.PublishImage

object CameraImageFilter : (PublishImage) -> Boolean {

    override fun invoke(it: PublishImage): Boolean {
        return it.photoInfoBean?.comeFrom == 1
    }

}
