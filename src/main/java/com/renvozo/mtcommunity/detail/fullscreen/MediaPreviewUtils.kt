/*
 * Adds isVideoParam, which is true only when mediaType is TYPE_PREVIEW_VIDEO or TYPE_FEED_VIDEO.
 */
package com.renvozo.mtcommunity.detail.fullscreen

val MediaPreviewLaunchParam.isVideoParam: Boolean
    get() = isVideoType(this)

private fun isVideoType(param: MediaPreviewLaunchParam): Boolean {
    return param.mediaType == MediaPreviewLaunchParam.TYPE_PREVIEW_VIDEO || param.mediaType == MediaPreviewLaunchParam.TYPE_FEED_VIDEO
}
