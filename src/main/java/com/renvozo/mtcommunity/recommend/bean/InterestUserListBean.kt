/*
 * One interest group: its code and name, a page number starting at 1, selection flags, and the
 * recommended users shown when showUserList is true.
 */
package com.renvozo.mtcommunity.recommend.bean

import com.renvozo.mtcommunity.common.bean.AttentionRecommendBean
import com.renvozo.pushagent.bean.BaseBean

data class InterestUserListBean(
    val interest_code: Int = 0,
    val interest: String? = null,
    val more: Boolean = false,
    var showUserList: Boolean = false,
    var checkInterest: Boolean = false,
    var page: Int = 1,
    var items: List<AttentionRecommendBean>? = null,
    var checkInterestType: Int = 0
) : BaseBean() //checkInterestType 代表什么情况下选择
