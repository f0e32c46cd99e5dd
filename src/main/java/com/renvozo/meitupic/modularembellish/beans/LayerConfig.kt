/*
 * Holds an id, enabled flag and type string; count and flagged can only be set through the
 * secondary constructors, each of which sets one and leaves the other at its default.
 */
package com.renvozo.meitupic.modularembellish.beans

class LayerConfig(val id: Int, val enabled: Boolean, val type: String) {
    var count: Int = 0
        private set
    var flagged: Boolean = false
        private set

    constructor(id: Int, enabled: Boolean, type: String,
                flagged: Boolean) : this(id, enabled, type) {
        this.flagged = flagged
    }

    constructor(id: Int, enabled: Boolean, type: String, count: Int) : this(id, enabled, type) {
        this.count = count
    }
}
