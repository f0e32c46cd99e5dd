/*
 * Closes the publish screen; receiver must be a CommunityPublishActivity or the cast throws.
 */
package com.renvozo.community.ui.publish

class FinishActivityAction(
    private val receiver: Any
) : () -> Unit {

    /**
     * 关闭 activity
     */
    override fun invoke() {
        (receiver as CommunityPublishActivity).finish()
    }

}
