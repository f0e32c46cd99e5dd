package result

/**
 * One page of a list request: hasMore, which the album lists set and read as "the last page"
 * (true when no next cursor follows; MelveBexListFragment then ends load-more), whether it was a refresh (first page),
 * whether it succeeded, the items, the error message, and a sixth value that is the total count
 * on success and the error code on failure (time_stamp).
 */
class AlbumListResult<T>(
    val hasMore: Boolean,
    val isRefresh: Boolean,
    val isSuccess: Boolean,
    val list: List<T>?,
    val message: String?,
    val time_stamp: Any? = null,
    val autoSelectFirst: Boolean = false
) {
    /** The album picker reads the items and the count under these names. */
    val albums: List<T>? get() = list

    val count: Any? get() = time_stamp
}
