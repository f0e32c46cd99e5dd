/*
 * Passes only non-null beans whose albumCounter is set, as DeleteFeedCounterLambda's non-null
 * assertion requires.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean

internal object DeleteFeedAlbumFilter : (AlbumBean?) -> Boolean {
    override fun invoke(bean: AlbumBean?): Boolean {
        return bean?.albumCounter != null
    }

}
