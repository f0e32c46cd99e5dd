package com.renvozo.chaos.dispatcher

import com.renvozo.chaos.dispatcher.bean.FileBean

/**
 * 调度返回URL Item
 * @param url String?
 * @property host String? = null
 * @property readTimeOut Int
 * @property connectTimeOut Int
 * @property index Int
 */
class DispatchItem(var url: String?) {
    var host: String? = null

    var readTimeOut: Int = 0

    var connectTimeOut: Int = 0

    /**
     * -1 means no position has been assigned.
     */
    var index: Int = -1

    var fileBean: FileBean?=null

    override fun toString(): String {
        return "index = $index , url = $url, host = $host , readTimeOut = $readTimeOut , connectTimeOut = $connectTimeOut" +
                ",fileBean=$fileBean"
    }
}
