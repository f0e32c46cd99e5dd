package logging

import android.util.Log

/**
 * Debug log of a fragment's life and data steps; the message is a String.format pattern.
 */
fun logFragment(tag: String, message: String, vararg args: Any?) {
    if (Log.isLoggable(tag, Log.DEBUG)) {
        Log.d(tag, if (args.isEmpty()) message else String.format(message, *args))
    }
}

/**
 * The object's identity hash in hex, to tell instances apart in the log.
 */
fun Any.identityHash(): String = Integer.toHexString(System.identityHashCode(this))
