/*
 * Loading dialog that shows the common loading layout through the base dialog's inflation. It
 * clears the dialog's window title once the view exists.
 */
package com.renvozo.community.ui.base

import android.os.Bundle
import android.view.View
import com.renvozo.mtcommunity.R

open class CommunityLoadingDialog : CommunityBaseDialogFragment() {

    private val layoutId = R.layout.community_common_loading_dialog

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog!!.setTitle(null)
    }


    override fun getLayoutId(): Int {
        return layoutId
    }
}
