package com.renvozo.mtcommunity.common.bean

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

/**
 * 分页Resp
 */
class PagerRespBean<T>(val isFirstPage: Boolean, val isEndPage: Boolean, val data: List<T>) : BaseBean()
