/*
 * Requests the screen makes of its message-loading presenter.
 */
package friendsmessage

interface MessagePresenter {
    val recommendOffset: Int

    fun showLoadError()

    fun loadMore()

    fun updateFollowState(recommendedUserId: Long)

    fun refresh()
}
