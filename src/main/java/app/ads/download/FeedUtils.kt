package app.ads.download

import android.text.TextUtils
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import app.textlink2.TextLinkHelper

/**
 * Utility functions for feed items.
 */
object FeedUtils {

    /**
     * Gets the appropriate cover URL for a feed item.
     */
    fun getCoverUrl(feedBean: FeedBean?): String {
        if (feedBean == null) return ""
        val feedMedia = feedBean.media
        val mediaType = feedMedia.type
        // Priority order is square cover, then recommend cover, then the media URL for type 1 or
        // the thumbnail otherwise. An empty string counts as missing.
        return when {
            !TextUtils.isEmpty(feedBean.square_cover_url) -> feedBean.square_cover_url
            !TextUtils.isEmpty(feedBean.recommend_cover_url) -> feedBean.recommend_cover_url
            mediaType == 1 -> feedMedia.url
            else -> feedMedia.thumb
        }
    }

    /**
     * Gets the appropriate media URL for display.
     */
    fun getMediaUrl(feedMedia: FeedMedia?): String {
        if (feedMedia == null) return ""
        // Type 1 uses the full URL. Every other type uses the thumbnail.
        return if (feedMedia.type == 1) feedMedia.url else feedMedia.thumb
    }

    /**
     * Replaces the feed text with its form processed by TextLinkHelper.
     */
    fun sanitizeText(feedBean: FeedBean?) {
        if (feedBean == null) return
        val text = feedBean.text
        // Changes the bean in place, so every holder of this bean sees the new text.
        feedBean.text = TextLinkHelper.normalizeLineBreaks(text)
    }

    /**
     * Sanitizes all text in a feed list.
     */
    fun sanitizeTexts(feedList: List<FeedBean>?) {
        if (feedList == null || feedList.isEmpty()) return
        for (feedBean in feedList) {
            sanitizeText(feedBean)
        }
    }

    /**
     * Checks if content should be hidden from display.
     */
    fun isHidden(feedBean: FeedBean?): Boolean {
        if (feedBean == null) return false
        // Statuses 90, 91 and 80 are hidden from everyone. Status 70 is hidden only from users
        // other than the feed's author.
        if (feedBean.status == 90 ||
            feedBean.status == 91 ||
            feedBean.status == 80) return true
        // When there is no user, status 70 stays visible.
        if (feedBean.user == null) return false
        return feedBean.user.uid != AccountLoginHelper.getCurrentUid() &&
                feedBean.status == 70
    }

    /**
     * Checks if feed is a video.
     */
    fun isVideo(feedBean: FeedBean?): Boolean {
        // Only media type 2 counts as video.
        return feedBean != null && feedBean.media!!.type == 2
    }
}
