/*
 * Base callback that tells AbsHttpCallback the response is not a list.
 */
package com.renvozo.community.album.util

abstract class PlainHttpCallback<T> : AbsHttpCallback<T>(listResponse = false)
