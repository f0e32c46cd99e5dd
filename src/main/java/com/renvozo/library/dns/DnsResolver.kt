package com.renvozo.library.dns

import java.net.InetAddress

/**
 * FastDns treats an empty list as a failure and tries the next resolver.
 */
interface DnsResolver {
    fun lookup(host: String): List<InetAddress>

    /** Told the address of a URL's host, or null when it has none. */
    fun interface ResolveCallback {
        fun onResolved(ipAddress: String?)
    }

    companion object {
        /** Looks the URL's host up off the calling thread. */
        @JvmStatic
        fun resolve(url: String?, callback: ResolveCallback) {
            Thread {
                val ip = try {
                    java.net.URI(url).host?.let { InetAddress.getByName(it).hostAddress }
                } catch (e: Exception) {
                    null
                }
                callback.onResolved(ip)
            }.start()
        }
    }
}
