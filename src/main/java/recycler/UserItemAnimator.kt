package recycler

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * Item animator of the user lists: rows still fade in and out when users are added or removed,
 * but a row that only changed (a follow button flipping) is rebound in place without the
 * cross-fade.
 */
class UserItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
