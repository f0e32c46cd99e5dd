package feed.model

/**
 * FeedId 持有者
 */
class FeedIdHolder(val feedId: String)
