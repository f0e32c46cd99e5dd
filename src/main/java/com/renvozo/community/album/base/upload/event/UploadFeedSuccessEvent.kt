/*
 * Event carrying the feed whose upload finished successfully.
 */
package com.renvozo.community.album.base.upload.event

import com.renvozo.community.album.base.upload.bean.AbsUploadFeed

class UploadFeedSuccessEvent(val uploadFeed: AbsUploadFeed)
