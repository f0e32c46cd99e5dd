/*
 * Mutable host and port pair that prints as host:port, e.g. null:0.
 */
package app.trace

/** 主机与端口 */
class HostPort {
    var host: String? = null
    var port: Int = 0
    override fun toString(): String = "$host:$port"
}
