/*
 * Base dialog fragment that applies the CommunityDialog theme and inflates the layout id its
 * subclass returns. A close view in that layout, when present, dismisses the dialog.
 */
package com.renvozo.community.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.renvozo.community.album.base.extension.FragmentExtension.withActivity
import com.renvozo.mtcommunity.R

abstract class CommunityBaseDialogFragment : DialogFragment() {

    override fun getTheme(): Int {
        return R.style.CommunityDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(getLayoutId(), container, false)
        // The close view is optional: when the layout has no communityDialogClose view, no click
        // listener is set.
        layout.findViewById<View>(R.id.communityDialogClose)?.run {
            this.setOnClickListener(::onCloseClicked)
        }
        return layout
    }

    override fun onStart() {
        // super.onStart is called from inside the withActivity lambda rather than directly.
        withActivity { super.onStart() }
    }

    abstract fun getLayoutId(): Int

    private fun onCloseClicked(view: View) {
        dismiss()
    }

}
