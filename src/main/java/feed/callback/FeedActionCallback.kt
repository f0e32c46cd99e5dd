package feed.callback

/**
 * Declares no members of its own and only adds a separate type over FeedCallback.
 */
interface FeedActionCallback : FeedCallback {

}
