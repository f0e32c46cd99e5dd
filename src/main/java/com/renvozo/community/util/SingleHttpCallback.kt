/*
 * Callback for responses whose data is a single object, delivered through onSuccess.
 */
package com.renvozo.community.util

abstract class SingleHttpCallback<T> : AbsHttpCallback<T>(isList = false) {}
