package app.trace

/** 一次请求的追踪记录：请求地址及经过的节点列表 */
data class ResponseTraceBean(val url: String, val trace: ArrayList<HostPort>?)
