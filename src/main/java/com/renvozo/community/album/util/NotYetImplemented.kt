package com.renvozo.community.album.util

import com.renvozo.community.util.RequestSigner
import kotlin.reflect.KProperty

/*
 * @Description 待实现代码封装
 */

private operator fun <T> Lazy<T>.getValue(thisRef: RequestSigner, property: KProperty<*>): String {
    TODO("Not yet implemented")
}
