/*
 * Mutable progress and state record that download LiveData posts to observers.
 */
package com.renvozo.community.album.base.util

class DownloadInfo {

    var progress = 0
    var state = DownloadStateEnum.STATE_NO_STATE
}
