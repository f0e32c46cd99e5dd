/*
 * Builds a log message from a captured-variable box; throws if its element is null.
 */
package com.renvozo.community.util

import kotlin.jvm.internal.Ref

internal class RuntimeMacMessage(private val macValue: Ref.ObjectRef<String>) : () -> String {
    override fun invoke(): String = "Runtime mac=${macValue.element!!}"
}
