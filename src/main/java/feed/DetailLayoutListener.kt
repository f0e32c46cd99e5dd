package feed

/**
 * Hears which feed the beauty edit feed loader has ready (BeautyEditMainAdsHelper's wrapper).
 */
interface DetailLayoutListener {
    fun onFeedReady(feedId: String)
}
