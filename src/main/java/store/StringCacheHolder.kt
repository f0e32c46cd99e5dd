/*
 * Holds one process-wide HashMap, and getCache returns that same instance for callers to read and
 * change.
 */
package store

import java.util.HashMap

object StringCacheHolder {
    // 初始化的时候就占用内存
    private val cache:HashMap<String,String> = HashMap()

    fun getCache():HashMap<String,String>{
        return cache
    }
}
