/*
 * Holds the app id and app key used for Magnet's udb options, and compares configs by value on
 * both fields.
 */
package com.renvozo.library.account.yy

class YyUdbConfig(val appId: String,
                  val appKey: String) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            if (other is YyUdbConfig) {
                this.appId == other.appId && this.appKey == other.appKey
            } else {
                false
            }
        }
    }

    override fun hashCode(): Int {
        // Combines both fields so that equal configs always hash equally.
        return 31 * this.appId.hashCode() + this.appKey.hashCode()
    }

    override fun toString(): String {
        return "YYUDB(appId=${this.appId}, appKey=${this.appKey})"
    }
}
