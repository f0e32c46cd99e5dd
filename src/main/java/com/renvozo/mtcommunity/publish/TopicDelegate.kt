/*
 * Acts as a String? property delegate backed by one shared set of topic names. Reading gives
 * "#name# " for each name, or null when empty; writing null clears the set.
 */
package com.renvozo.mtcommunity.publish

import androidx.collection.ArraySet
import kotlin.reflect.KProperty

internal object TopicDelegate {

    private val topicsLazy = lazy { ArraySet<String>() }
    val topics get() = topicsLazy.value

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String? {
        return if (topics.isEmpty()) null else "${topics.map { "#$it# " }.joinToString("")}"
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
        if (value == null) {
            topics.clear()
        } else {
            // One outer "#" pair is stripped before adding, so "#Makeup#" and "Makeup" become the
            // same entry; a lone "#" is stored as is.
            topics.add(if (value.length > 1 && value.startsWith("#") && value.endsWith("#")) value.substring(1, value.length - 1) else value)
        }
    }
}
