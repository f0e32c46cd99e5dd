/*
 * Hook that takes over a finished download's LiveData and is cancelled by cancelDownload.
 */
package com.renvozo.community.album.base.util

import androidx.lifecycle.MutableLiveData

interface DownloadTask {

    fun bindState(bubblesLoaded: MutableLiveData<DownloadInfo>)

    fun cancel()
}
