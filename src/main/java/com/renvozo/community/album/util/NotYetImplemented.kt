package com.renvozo.community.album.util

import kotlin.reflect.KProperty

/*
 * @Description 待实现代码封装
 */

private operator fun <T> Lazy<T>.getValue(thisRef: UrlPreProcessUtils, property: KProperty<*>): String {
    TODO("Not yet implemented")
}
