/*
 * Wraps OkHttp's system DNS lookup so any Throwable turns into an empty list instead of reaching
 * the caller.
 */
package com.renvozo.library.dns

import java.net.InetAddress
import okhttp3.Dns

class SystemDnsResolver : DnsResolver {
    override fun lookup(host: String): List<InetAddress> {
        try {
            return Dns.SYSTEM.lookup(host)
        } catch (t: Throwable) {
            // Stack traces print only in debug mode.
            if (DnsLogger.isDebugEnabled) {
                DnsLogger.logWarning("Systemdns lookup fail.I catch the exception:")
                t.printStackTrace()
            }
        }
        return ArrayList()
    }
}
