/*
 * Mutable pair of a position index and the timestamp recorded for it.
 */
package com.renvozo.meitupic.modularembellish.beans

class IndexTimeBean(index: Int, timestamp: Long) {
    /**
     * 记录陪的position
     */
    var index = index

    /**
     * 陪的时间戳
     */
    var timestamp = timestamp
}
