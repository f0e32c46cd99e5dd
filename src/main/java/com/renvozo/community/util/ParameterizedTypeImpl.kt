/*
 * A ParameterizedType for raw<args> with no owner, used to give Gson types such as
 * BaseResponse2<User>; null arguments read as empty.
 */
package com.renvozo.community.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(private val raw: Class<*>, private val typeArguments: Array<Type>?) : ParameterizedType {

  override fun getActualTypeArguments(): Array<Type> {
    return typeArguments ?: emptyArray()
  }

  override fun getRawType(): Type? {
    return raw
  }

  override fun getOwnerType(): Type? {
    return null
  }
}
