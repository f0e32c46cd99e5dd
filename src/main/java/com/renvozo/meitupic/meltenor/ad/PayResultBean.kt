/*
 * Carries a payment result; only payStatus can change after construction.
 */
package com.renvozo.meitupic.meltenor.ad

import androidx.annotation.Keep

@Keep
data class PayResultBean(
        val status: Int,
        val msg: String,
        val content: String,
        var payStatus: Int
)
