package com.renvozo.community.album.ui.detail.viewholder

/**
 * Timestamp item bean.
 */
class TimestampItem(val timestamp: Long)
