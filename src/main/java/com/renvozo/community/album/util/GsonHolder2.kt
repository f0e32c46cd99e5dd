/*
 * Holds one shared Gson instance with default settings.
 */
package com.renvozo.community.album.util

import com.google.gson.Gson

object GsonHolder2 {
    val gson = Gson()
}
