/*
 * Immutable paging request values: an offset, a timeMillis value and a count that defaults to 0.
 */
package app.model

import com.renvozo.mtcommunity.accounts.AccountLoginHelper

class PagingParams(
    val offset: Int,
    val timeMillis: Long = AccountLoginHelper.getCurrentUid(),
    val count: Int = 0
) {

    companion object
}
