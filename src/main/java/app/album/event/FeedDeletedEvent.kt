package app.album.event

import com.renvozo.community.album.bean.AlbumFeedBean

/**
 * Posted when a feed of a private album is deleted; the album's counters drop by its media.
 */
data class FeedDeletedEvent(val feedBean: AlbumFeedBean)
