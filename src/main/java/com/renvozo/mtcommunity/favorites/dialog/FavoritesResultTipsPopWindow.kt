/*
 * Shows a short popup near the bottom of the screen after a favorites action, with the folder's
 * cover, its name and a message. Tapping it opens CommunityFavoritesActivity for that folder and
 * closes the popup, and it also closes itself after three seconds. The init block builds all of
 * the content, so the only call needed after construction is showAtBottom.
 */
package com.renvozo.mtcommunity.favorites.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import display.DensityUtils

class FavoritesResultTipsPopWindow(
    context: Context,
    favoritesBean: FavoritesBean,
    @StringRes textRes: Int
) : SecurePopupWindow(context) {

    companion object {
        /**
         * The value is 3000 ms and is converted to Long where it is posted.
         */
        private const val dismissDelayMs = 3 * 1000
        /**
         * This is computed once for the class as 58dp in pixels, and with Gravity.BOTTOM it lifts
         * the popup 58dp above the bottom edge.
         */
        private val yOffset = DensityUtils.dip2px(58f)

        private fun onContentClick(
            context: Context,
            favoritesBean: FavoritesBean,
            window: FavoritesResultTipsPopWindow,
            view: View
        ) {
            context.startActivity(CommunityFavoritesActivity.createIntent(context, favoritesBean))
            window.dismiss()
        }

        private fun dismissAfterDelay(context: Context,  window: FavoritesResultTipsPopWindow) {
            // The delayed callback can fire after the host activity has ended, and in that case it
            // does nothing. This check only applies when the context is a CommunityBaseActivity.
            if (context is CommunityBaseActivity && (context.isDestroyed || context.isFinishing)) {
                return
            }
            // The popup may already be gone, for example after a tap, or may never have been
            // shown.
            if (window.isShowing) {
                window.dismiss()
            }
        }
    }

    init {
        val parent = View.inflate(context, R.layout.community_dialog_popwindow_favorites_tips, null)
        parent.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        contentView = parent
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = DensityUtils.dip2px(48f)
        // A background drawable is set together with isOutsideTouchable so that touches outside
        // the popup dismiss it.
        setBackgroundDrawable(ColorDrawable())
        isOutsideTouchable = true
        animationStyle = R.style.animationShakeTwiceSlight

        val cover = parent.findViewById<ImageView>(R.id.cover)
        val nameView = parent.findViewById<TextView>(R.id.tv_name)
        val textView = parent.findViewById<TextView>(R.id.text)
        textView.text = context.resources.getString(textRes)

        // This writes the current account's user into the caller's bean, so the same bean passed
        // to the activity on tap carries that user.
        if (favoritesBean.getUser() == null) {
            favoritesBean.setUser(AccountLoginHelper.getCurrentUserBean())
        }
        if (favoritesBean.getName() != null) nameView.setText(favoritesBean.getName())

        // Glide is only started when a usable activity is behind the context, and otherwise the
        // cover view is left empty.
        if (ActivityUtils.getValidActivity(context) != null) {
            if (favoritesBean.getThumbs() != null && !favoritesBean.getThumbs().isEmpty()) {
                // Only the first thumbnail is used, passed through getThumbnailUrl with the size
                // argument 27, and the placeholder shows while it loads.
                val url = ImageThumbnailUtils.getThumbnailUrl(favoritesBean.getThumbs()[0] as String?, 27)
                GlideRequestsFactory.with(context).load(url).placeholder(R.drawable.community_icon_favorites_cover_place_holder).into(cover)
            } else {
                GlideRequestsFactory.with(context).load(R.drawable.community_icon_favorites_cover_place_holder).into(cover)
            }
        }
        parent.setOnClickListener { onContentClick(context, favoritesBean, this, it) }
        // The timer is posted at construction rather than at show time, so the three seconds count
        // from when the popup is created.
        parent.postDelayed({ dismissAfterDelay(context, this) }, dismissDelayMs.toLong())
    }

    fun showAtBottom(parent: View) {
        super.showAtLocation(parent, Gravity.BOTTOM, 0, yOffset)
    }

}
