package login.assoc

/**
 * Told when an association request has ended, with its result code (200 on success).
 */
interface AssocResultListener {
    fun dismissDialog(resultCode: Int)
}
