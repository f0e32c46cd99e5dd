package com.renvozo.library.dns

import java.net.InetAddress

/**
 * FastDns treats an empty list as a failure and tries the next resolver.
 */
interface DnsResolver {
    fun lookup(host: String): List<InetAddress>
}
