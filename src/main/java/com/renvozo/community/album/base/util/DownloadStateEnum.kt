/*
 * The lifecycle states a download reports through DownloadInfo.state.
 */
package com.renvozo.community.album.base.util

/**
 * 图片下载状态
 */
enum class DownloadStateEnum {
    STATE_NO_STATE,
    STATE_SUCCESS,
    STATE_FAILED,
    STATE_DOWNLOADING
}
