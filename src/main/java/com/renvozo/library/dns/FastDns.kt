/*
 * Resolves hostnames through an ordered DnsResolver list and caches each host's addresses with an
 * absolute expiry, from one process-wide instance. Every resolve passes through
 * filterAndSortAddresses, then stores the host's entry or removes it when nothing came back.
 * refreshExpiredEntries re-resolves every cached host. evictFirstAddress drops a host's leading
 * address and falls back to a fresh system lookup. Both methods run under cacheLock.
 */
package com.renvozo.library.dns

import android.os.Looper
import netutils.DebugLog
import netutils.IpUtils
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class FastDns private constructor() {

    companion object {
        /**
         * 如果Java无序写入控制和乱序执行控制,
         * 只能依赖synchronized中隐含的内存语义来保证多线程操作共享变量的正确性。
         *  这里如果去掉volatile关键字,
         *  就可能某个线程看到的是这个sInstance已经初始化了,
         * 但是它的属性还没有初始化完全,
         * 就可能发生拿了一个没初始化完全地对象引用这种错乱的情况。
         */
        @Volatile
        private var sInstance: FastDns? = null

        /**
         * The first null check skips locking once the instance exists; the second, inside the
         * lock, stops two threads that both saw null from building two instances.
         */
        @JvmStatic
        fun getInstance(): FastDns {
            if (sInstance == null) {
                synchronized(FastDns::class) {
                    if (sInstance == null) {
                        sInstance = FastDns()
                    }
                }
            }
            return sInstance!!
        }
    }

    private var preferIpv6 = false

    private val dnsCache = ConcurrentHashMap<String, DnsCacheEntry>()
    private val systemResolver: SystemDnsResolver = SystemDnsResolver()

    private var resolvers: Array<DnsResolver> = arrayOf(systemResolver)

    /**
     * refreshExpiredEntries holds this lock while resolveAndCache takes it again; JVM monitors are
     * reentrant, so the same thread does not block.
     */
    private val cacheLock = Any()

    fun pairWithFlag(host: String): Pair<String, Boolean> {
        return Pair(host, false)
    }

    /**
     * 线程池：
     */
    private val compileHostThreadPool: ExecutorService by lazy {
        // With an unbounded LinkedBlockingQueue, tasks wait behind the single core thread instead
        // of growing the pool toward 4, and DiscardPolicy only drops tasks rejected after
        // shutdown.
        ThreadPoolExecutor(
            1,
            3 + 1,
            60L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(),
            ThreadPoolExecutor.DiscardPolicy()
        )
    }

    /**
     * 核心解析逻辑：按照优先级解析域名，更新全局缓存
     */
    private fun resolveAndCache(host: String): ArrayList<InetAddress> {
        val ips = ArrayList<InetAddress>()
        synchronized(cacheLock) {
            if (DebugLog.enabled) {
                DebugLog.log("decode [$host] begin ...")
            }
            // Resolvers are tried in array order and the first non-empty answer wins; if the first
            // returns nothing and the next returns two addresses, those two are sorted and cached.
            for (resolver in resolvers) {
                val list = resolver.lookup(host)
                if (list.isNotEmpty()) {
                    // 拿到结果后，进行排序（IPv4/IPv6）
                    ips.addAll(filterAndSortAddresses(list))
                    break
                }
            }
            if (DebugLog.enabled) {
                DebugLog.log("getIPByDomain [$host] new result.$ips")
            }
            // An empty result removes the host's entry, so a failed lookup drops old addresses
            // instead of keeping them.
            if (ips.isNotEmpty()) {
                dnsCache[host] = DnsCacheEntry(getCacheTtlMillis() + System.currentTimeMillis(), ips)
            } else {
                dnsCache.remove(host)
            }
        }
        return ips
    }

    /**
     * A one-element list is copied as is. For [v6a, v4b, v4c] with preferIpv6 false the result is
     * [v4b, v4c, v6a]. Non-IPv6 addresses with an empty host address are left out. If nothing
     * remains, the input list is returned.
     */
    private fun filterAndSortAddresses(list: List<InetAddress>): ArrayList<InetAddress> {
        val result = ArrayList<InetAddress>()
        if (list.isNotEmpty()) {
            if (list.size > 1) {
                val sub_ips = ArrayList<InetAddress>() // 普通 IP
                val ipv6_ips = ArrayList<InetAddress>() // IPv6

                for (item in list) {
                    if (IpUtils.isIpv6(item.hostAddress)) {
                        ipv6_ips.add(item)
                    } else if (item.hostAddress?.isNotEmpty() == true) {
                        sub_ips.add(item)
                    }
                }

                if (preferIpv6) {
                    if (ipv6_ips.isNotEmpty()) result.addAll(ipv6_ips)
                    if (sub_ips.isNotEmpty()) result.addAll(sub_ips)
                } else {
                    if (sub_ips.isNotEmpty()) result.addAll(sub_ips)
                    if (ipv6_ips.isNotEmpty()) result.addAll(ipv6_ips)
                }
            }
            if (result.isEmpty()) {
                result.addAll(list)
            }
        }
        return result
    }

    /**
     * 只用系统 DNS 解析域名，更新全局缓存
     */
    private fun systemResolveAndCache(host: String): ArrayList<InetAddress> {
        val result = ArrayList<InetAddress>()
        result.addAll(filterAndSortAddresses(systemResolver.lookup(host)))
        if (DebugLog.enabled) {
            DebugLog.log("systemDecode [$host] : $result")
        }
        if (result.isNotEmpty()) {
            dnsCache[host] = DnsCacheEntry(getCacheTtlMillis() + System.currentTimeMillis(), result)
        } else {
            dnsCache.remove(host)
        }
        return result
    }

    private fun getCacheTtlMillis(): Long {
        // 501000 ms is 501 seconds, added to the current time to form each entry's expiry.
        return 501000
    }

    /**
     * 刷新所有 DNS 缓存
     * 逻辑：遍历现有缓存，保持 Key，更新 IP 和 过期时间。
     *
     */
    fun refreshExpiredEntries() {
        //  在主线程被调用时直接忽略
        if (Thread.currentThread() == Looper.getMainLooper().thread) {
            return
        }
        synchronized(cacheLock) {
            for ((key, _) in dnsCache) {
                resolveAndCache(key)
            }
        }
    }

    /**
     * 剔除该域名缓存中的第一个IP，只剩一个时重新用系统 DNS 解析
     *
     * @param host: 域名
     */
    fun evictFirstAddress(host: String) {
        // The unlocked check skips locking for an empty cache; it is repeated inside the lock
        // because resolveAndCache can remove entries in between.
        if (dnsCache.isEmpty()) {
            return
        }
        synchronized(cacheLock) {
            if (!dnsCache.isEmpty()) {
                val entry = dnsCache[host]
                if (entry != null) {
                    // The cached list is edited in place: [a, b, c] becomes [b, c] and stays,
                    // while [a, b] becomes [b], and one remaining address triggers a system lookup
                    // that replaces the entry.
                    if (entry.ips.size > 1) {
                        entry.ips.removeAt(0)
                    }
                    if (entry.ips.size == 1) {
                        systemResolveAndCache(host)
                    }
                }
            }
        }
    }

    fun lookupDirect(host: String):List<InetAddress>{
        return systemResolver.lookup(host)
    }

}
