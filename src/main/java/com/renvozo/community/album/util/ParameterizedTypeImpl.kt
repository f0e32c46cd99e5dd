/*
 * Describes a generic type as a raw class plus type arguments, for code that needs a
 * java.lang.reflect.Type; null arguments become an empty array.
 */
package com.renvozo.community.album.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 提供泛型的具体类型信息，避免被擦除
 */
class ParameterizedTypeImpl(private val raw: Class<*>, private val typeArguments: Array<Type>?) : ParameterizedType {

    override fun getActualTypeArguments(): Array<Type> = typeArguments ?: emptyArray()

    override fun getRawType(): Type = raw

    override fun getOwnerType(): Type? = null
}
