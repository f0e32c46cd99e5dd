/*
 * Shares one Gson instance, which Kotlin's lazy creates thread-safely on the first getGson call.
 */
package com.danikula.videocache.lib3

import com.google.gson.Gson

object GsonFactory {

    private val gsonLazy = lazy {
        Gson()
    }

    @JvmStatic
    fun getGson():Gson{
        return gsonLazy.value
    }
}
