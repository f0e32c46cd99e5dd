/*
 * Reads an integer system property through reflection into SystemProperties.getInt, caching the
 * looked-up Method.
 */
package com.renvozo.community.album.util

import android.annotation.SuppressLint
import java.lang.reflect.Method

object SystemPropertyReader {

    /**
     * Volatile, so the double-checked lookup below publishes the Method safely to other threads.
     */
    @Volatile
    private var cachedGetIntMethod: Method? = null

    @SuppressLint("PrivateApi")
    fun getInt(prop: String, defaultValue: Int): Int {
        var result = defaultValue
        try {
            if (cachedGetIntMethod == null) {
                synchronized(this) {
                    if (cachedGetIntMethod == null) { // Double-Check locking
                        val systemProperties = Class.forName("android.os.SystemProperties")
                        cachedGetIntMethod = systemProperties.getDeclaredMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
                    }
                }
            }

            // 调用缓存的 Method
            result = cachedGetIntMethod!!.invoke(null, prop, defaultValue) as Int
        } catch (e: Throwable) {
            // Any failure, including a failed lookup, returns defaultValue. A failed lookup leaves
            // the cache null, so the next call tries the lookup again.
            e.printStackTrace()
        }
        return result
    }
}
