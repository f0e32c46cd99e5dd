/*
 * Holds one host's resolved addresses together with an absolute expiry time, compared by value
 * over both fields.
 */
package com.renvozo.library.dns

import java.net.InetAddress

/**
 * 封装一个能够在缓存中，代表一个Domain Cache是IP，和它的过期时间，IP支持多个的缓存
 */
class DnsCacheEntry(
    private val expireTime: Long,
    val ips: ArrayList<InetAddress>
) {
    override fun toString(): String {
        return "DNSCache(expireTime=$expireTime, ip=$ips)"
    }

    /**
     * ips is mutable, so removing an address from a cached entry changes its hash and equality.
     */
    override fun hashCode(): Int {
        var result = expireTime.hashCode()
        result = 31 * result + ips.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DnsCacheEntry) return false

        if (expireTime != other.expireTime) return false
        if (ips != other.ips) return false

        return true
    }

}
