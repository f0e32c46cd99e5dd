/*
 * Predicate that matches wrappers whose id appears in removeMediaIds; each call scans the list.
 */
package com.renvozo.community.album.ui.detail

internal class DeleteFeedFilterLambda(private val removeMediaIds: List<Long>) :
    (ThreeColumnMediaWrapper) -> Boolean {
    override fun invoke(wrapper: ThreeColumnMediaWrapper): Boolean {
        return removeMediaIds.contains(wrapper.id)
    }

}
