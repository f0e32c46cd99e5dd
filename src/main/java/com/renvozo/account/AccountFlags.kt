package com.renvozo.account

/**
 * Flags of the account state that the community feeds read on resume.
 */
object AccountFlags {
    /** The login state changed while a feed was away; it refreshes once on return. */
    @JvmField
    var loginStateChanged = false

    /** Skips the hot feed's next deferred refresh on resume. */
    @JvmField
    var skipRefresh = false

    /** A feed action asked the user to log in and waits for the result. */
    @JvmField
    var loginPending = false
}
