/*
 * Supplies the load-more footer layout and the view IDs for its loading, load-end and load-fail
 * states to the adapter library's LoadMoreView base class.
 */
package album3

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.renvozo.community.album.R

open class MelveBexLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int = R.layout.private_album_common_load_more_layout
    override fun getLoadingViewId(): Int = R.id.melveBexLoadMoreLoadingView
    override fun getLoadEndViewId(): Int = R.id.melveBexLoadMoreLoadEndView
    override fun getLoadFailViewId(): Int = R.id.melveBexLoadMoreLoadFailView
}
