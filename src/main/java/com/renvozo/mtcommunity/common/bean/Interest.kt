/*
 * Gson-mapped interest block: a title, a subtitle and a list of InterestBean items, all nullable.
 */
package com.renvozo.mtcommunity.common.bean

import com.google.gson.annotations.SerializedName

data class Interest(@SerializedName("title") val title: String?,
                    @SerializedName("sub_title") val subTitle: String?,
                    @SerializedName("items") val items: List<InterestBean>?)
