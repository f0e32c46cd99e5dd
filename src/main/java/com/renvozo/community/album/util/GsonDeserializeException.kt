package com.renvozo.community.album.util

/**
 * @desc Gson解析异常
 */
class GsonDeserializeException(msg: String, cause: Throwable) : Exception(msg, cause)
