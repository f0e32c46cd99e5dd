/*
 * Thin wrappers over the application's private SharedPreferences files. table names the file and
 * key names the entry, and a missing key returns the given default. putBoolean2 writes with apply,
 * so the save happens asynchronously, but later reads in this process see the new value at once.
 */
package com.renvozo.community.album.util

import android.content.Context
import album.share.AlbumFacade

fun getInt2(table: String, key: String, defValue: Int): Int {
    return AlbumFacade.application.getSharedPreferences(table, Context.MODE_PRIVATE).getInt(key, defValue)
}

fun getString2(table: String, key: String, defaultValue: String): String? {
    return AlbumFacade.application.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defaultValue)
}

fun putBoolean2(table: String, key: String, value: Boolean) {
    AlbumFacade.application.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
}

fun getBoolean3(table: String, key: String, defValue: Boolean): Boolean {
    return AlbumFacade.application.getSharedPreferences(table, Context.MODE_PRIVATE).getBoolean(key, defValue)
}
