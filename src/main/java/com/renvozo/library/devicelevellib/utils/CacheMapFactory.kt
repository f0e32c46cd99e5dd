/*
 * Builds a new, empty String-to-Any HashMap on every invoke.
 */
package com.renvozo.library.devicelevellib.utils

import function.NoArgFunction

internal object CacheMapFactory: NoArgFunction<HashMap<String, Any>?> {
    override fun invoke(): HashMap<String, Any> {
        return HashMap()
    }
}
