/*
 * Holds one hot-search entry, a keyword with its id and type code, and names the type codes 1 to
 * 6.
 */
package com.renvozo.mtcommunity.common.bean

class HotSearchBean {
    var keyword: String? = null
    var hot_search_id: String? = null
    var type: Int = 0

    companion object {
        val TYPE_SEARCH = 1
        val TYPE_TOPIC = 2
        val TYPE_NORMAL_LANDMARK = 3
        val TYPE_TAG = 4
        val TYPE_DETAIL = 5
        val TYPE_MUSIC_FEED = 6
    }
}
