/*
 * Feed callback type that declares no members beyond FeedCallback.
 */
package feed.callback

import app.home.tab.FeedCallback

interface FeedActionCallback : FeedCallback {

}
