/*
 * Gson-mapped feed entry that wraps an Interest with its feed id and item type; requestTime is
 * mutable and starts at 0.
 */
package com.renvozo.mtcommunity.common.bean

import com.google.gson.annotations.SerializedName

data class InterestFeedBean(@SerializedName("feed_id") val feedId: String,
                            @SerializedName("interest") val interest: Interest,
                            @SerializedName("itemType") val itemType: Int,
                            var requestTime: Long = 0)
