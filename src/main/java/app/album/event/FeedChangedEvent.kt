package app.album.event

import com.renvozo.community.album.bean.MelveBexUploadFeed

/**
 * Posted when an upload in progress is cancelled or retried, so the album's progress list
 * follows it.
 */
data class FeedChangedEvent(val uploadFeed: MelveBexUploadFeed)
