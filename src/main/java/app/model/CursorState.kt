/*
 * Immutable paging cursor holding a timestamp and whether more items follow.
 */
package app.model

class CursorState(
    val timestamp: Long,
    val hasMore: Boolean
)
