/*
 * A function object that returns a new Handler bound to the main looper on every call.
 */
package com.renvozo.mtcommunity.widget

import android.os.Handler
import android.os.Looper

internal object MainThreadHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())

    }
}
