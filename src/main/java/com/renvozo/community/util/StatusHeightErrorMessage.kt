package com.renvozo.community.util

/**
 * Builds its text only when invoked. A null exception message prints as "null".
 */
internal class StatusHeightErrorMessage(private val e: Exception) : () -> String {
    override fun invoke(): String {
        return "getStatusHeight errors. ${e.javaClass.simpleName}: ${e.message}"
    }
}
