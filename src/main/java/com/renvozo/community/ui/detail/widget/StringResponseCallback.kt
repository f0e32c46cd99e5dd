/*
 * Binds BaseResponseCallback to String responses without adding any behavior.
 */
package com.renvozo.community.ui.detail.widget

import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback

class StringResponseCallback internal constructor() : BaseResponseCallback<String>() {
}
