/*
 * Declares a progress dialog subclass with an empty task and no context.
 */
package com.renvozo.mtcommunity.common.utils.share

import com.renvozo.library.uxkit.widget.MtprogressDialog

class ShareMultiPlatformDialog protected constructor() : MtprogressDialog(null, false) {

    override fun runTask() {

    }

}
