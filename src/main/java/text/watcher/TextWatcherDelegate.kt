/*
 * Gives TextWatcher empty before-change and on-change defaults, so implementers override only
 * afterTextChanged.
 */
package text.watcher

import android.text.TextWatcher

interface TextWatcherDelegate : TextWatcher {
    override fun beforeTextChanged(
        text: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }
}
