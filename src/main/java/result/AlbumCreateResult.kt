package result

/**
 * The outcome of one album request: whether it succeeded, the bean it returned (data), and the
 * server's message and error code when it failed.
 */
class AlbumCreateResult<T>(
    val success: Boolean,
    val data: T?,
    val errormsg: String?,
    val errorCode: Int = 0
) {
    val isSuccess: Boolean get() = success

    val isSuccessful: Boolean get() = success

    val body: T? get() = data

    val message: String? get() = errormsg

    /** The album list reads the created album under this name. */
    val album: T? get() = data
}
