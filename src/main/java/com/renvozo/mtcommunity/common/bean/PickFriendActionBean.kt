/*
 * Carries one step of loading the friend list for @-mentions: an action code and an optional
 * message.
 */
package com.renvozo.mtcommunity.common.bean

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

/**
 * 用来加载@好友的一些action
 */
data class PickFriendActionBean(val action: Int, val message: String? = null) : BaseBean() {
    /**
     * Action codes: 1 and 2 report online fetch success or failure, 3 and 4 report local database
     * load success or failure, and 5 means the list should be updated.
     */
    companion object {
        /**
         * 请求在线数据成功
         */
        const val MSG_LOAD_ONLINE_DATA_SUCCESS = 1
        /**
         * 请求在线数据失败
         */
        const val MSG_LOAD_ONLINE_DATA_FAULT = 2
        /**
         * 加载本地数据成功
         */
        const val MSG_LOAD_DB_DATA_SUCCESS = 3
        /**
         * 加载本地数据失败
         */
        const val MSG_LOAD_DB_DATA_FAULT = 4
        /**
         * 更新列表
         */
        const val MSG_UPDATE_LIST = 5
    }
}
