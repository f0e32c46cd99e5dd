/*
 * Header row view holder that inflates a fixed layout and binds no RecommendUserBean data, since
 * updateView is empty. Instances are made through create because the constructor is private.
 */
package app.community.attention

import android.view.ViewGroup
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import recycler.BaseViewHolder2

class AttentionUnloginHeader private constructor(group: ViewGroup, res: Int) :
    BaseViewHolder2<RecommendUserBean>(
        group,
        res
    ) {

    override fun updateView() {
    }

    companion object {
        fun create(parent: ViewGroup): AttentionUnloginHeader {
            return AttentionUnloginHeader(parent, R.layout.community_item_attention_unlogin_header)
        }
    }
}
