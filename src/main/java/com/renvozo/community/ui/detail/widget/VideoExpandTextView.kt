/*
 * Video-detail variant of DescriptionExpandTextView that always reports full width and supplies
 * its two toggle labels, each ending with an arrow icon.
 */
package com.renvozo.community.ui.detail.widget

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.util.AttributeSet
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.CenteredImageSpan
import com.renvozo.mtcommunity.widget.DescriptionExpandTextView

class VideoExpandTextView : DescriptionExpandTextView {



    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun isFullWidth() = true

    /**
     * Builds " ... " plus the expand string and two spaces, with a down-arrow image over the first
     * trailing space.
     */
    override fun getTextClose(): SpannableString {
        val drawable = BaseApplication.getApplication().getResources().getDrawable(R.drawable.community_video_detail_item_arrow_down)
        // ImageSpan draws with the drawable's bounds, so they are set to its intrinsic size; zero
        // bounds would draw nothing.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val imageSpan = CenteredImageSpan(drawable)
        val mCmContentExpandText = " ... " + context.resources.getString(R.string.meitu_community_content_expand) + "  "
        val mSpannableStringCmContentExpand = SpannableString(mCmContentExpandText)
        // For a text of length L the span covers [L-2, L-1), e.g. 12 characters gives 10 to 11, so
        // the icon replaces the first trailing space and the last space pads after it.
        mSpannableStringCmContentExpand.setSpan(imageSpan, mSpannableStringCmContentExpand.length - 2, mSpannableStringCmContentExpand.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return mSpannableStringCmContentExpand
    }

    /**
     * Same construction for the close label: a leading space, no ellipsis, and an up-arrow over
     * the first trailing space.
     */
    override fun getTextExpand(): SpannableString {
        val drawable = BaseApplication.getApplication().getResources().getDrawable(R.drawable.community_video_detail_item_arrow_up)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val imageSpan = CenteredImageSpan(drawable)
        val mCmContentCloseText = " " + context.resources.getString(R.string.meitu_community_content_close) + "  "
        val mSpannableStringCmContentCloseText = SpannableString(mCmContentCloseText)
        mSpannableStringCmContentCloseText.setSpan(imageSpan, mSpannableStringCmContentCloseText.length - 2, mSpannableStringCmContentCloseText.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return mSpannableStringCmContentCloseText
    }


}
