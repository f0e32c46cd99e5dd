package model

/**
 * A change of the home feed as a whole, posted on the event bus to the feed grids that play
 * videos (not the per-feed event of the community lists).
 */
class FeedEvent
