package com.renvozo.community.album.ui.detail.viewholder

/**
 * Placeholder item bean.
 */
class PlaceholderItem
