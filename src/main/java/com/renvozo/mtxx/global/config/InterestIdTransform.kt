/*
 * Maps an InterestBean to its id, so it can be used as the transform when joining beans into text.
 */
package com.renvozo.mtxx.global.config

import com.renvozo.mtcommunity.common.bean.InterestBean

internal object InterestIdTransform : (InterestBean) -> CharSequence {
    override fun invoke(bean: InterestBean): CharSequence {
        return bean.id
    }
}
