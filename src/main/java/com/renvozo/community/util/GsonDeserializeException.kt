package com.renvozo.community.util

/**
 * 本类用于构造 gson 反序列化失败时的异常，若捕获到此异常说明服务返回的数据与定义的 bean 不一致
 */
class GsonDeserializeException(msg: String, cause: Throwable) : Exception(msg, cause)
