/*
 * Event carrying the feed whose upload failed and an error message.
 */
package com.renvozo.community.album.base.upload.event

import com.renvozo.community.album.base.upload.bean.AbsUploadFeed

class UploadFeedFailEvent(val uploadFeed: AbsUploadFeed, val errorMsg: String)
