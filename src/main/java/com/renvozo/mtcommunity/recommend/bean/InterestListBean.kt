/*
 * Response wrapper holding the list of interest groups and their users.
 */
package com.renvozo.mtcommunity.recommend.bean

import com.renvozo.pushagent.bean.BaseBean

data class InterestListBean(var interest_items: List<InterestUserListBean>? = null): BaseBean()
