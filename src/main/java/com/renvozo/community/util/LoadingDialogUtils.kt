/*
 * Each instance holds one CommunityLoadingDialog, created lazily on first access.
 */
package com.renvozo.community.util

import com.renvozo.community.ui.base.CommunityLoadingDialog

class LoadingDialogUtils {

  private val loadingDialog: CommunityLoadingDialog by lazy {
    CommunityLoadingDialog()
  }

  companion object

}
