package com.renvozo.community.ui.redpacket.redpacket.login

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieAnimationView
import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean
import com.renvozo.community.ui.redpacket.redpacket.RedPacketApi
import display.DensityUtils
import frame.GlideRequestsFactory

/**
 * The activity layer's widgets, built from the server's configuration.
 */
class CommonActiveDialog private constructor() {

    object Factory {

        /** A picture of the widget's background, at its size and place. */
        fun createImageView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean): View {
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.FIT_XY
            loadBackground(image, widget)
            return place(parent, image, widget)
        }

        /** One line of the widget's text in its size and colour. */
        fun createTextView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean): View {
            return place(parent, text(context, widget), widget)
        }

        /** The widget's text over its background picture. */
        fun createTextImageView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean): View {
            val frame = FrameLayout(context)
            val image = ImageView(context)
            image.scaleType = ImageView.ScaleType.FIT_XY
            loadBackground(image, widget)
            frame.addView(image, FrameLayout.LayoutParams(-1, -1))
            frame.addView(text(context, widget), FrameLayout.LayoutParams(-1, -1))
            return place(parent, frame, widget)
        }

        /** The widget's animation, played in a loop; tagged with the activity it belongs to. */
        fun createLottieView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean, aid: Long): View {
            val lottie = LottieAnimationView(context)
            lottie.tag = aid
            lottie.repeatCount = -1
            widget.lottie_data?.takeIf { it.isNotEmpty() }?.let {
                lottie.setAnimationFromUrl(it)
                lottie.playAnimation()
            }
            return place(parent, lottie, widget)
        }

        /** Records the reward step of an activity with the server. */
        fun logReward(activity: FragmentActivity?, rewardType: String?, from: Int, aid: Long, topicId: Long?) {
            RedPacketApi().submitRecord(from, aid.toInt(), topicId ?: 0L, rewardType)
        }

        private fun text(context: Context, widget: ActiveCommonBean.WidgetBean): TextView {
            val text = TextView(context)
            text.text = widget.msg
            if (widget.font_size > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, widget.font_size.toFloat())
            }
            widget.font_color?.let {
                runCatching { Color.parseColor(it) }.getOrNull()?.let { color -> text.setTextColor(color) }
            }
            text.gravity = if (widget.gravity == 1) Gravity.CENTER else Gravity.START or Gravity.CENTER_VERTICAL
            return text
        }

        private fun loadBackground(image: ImageView, widget: ActiveCommonBean.WidgetBean) {
            widget.background?.url?.takeIf { it.isNotEmpty() }?.let {
                GlideRequestsFactory.with(image.context).load(it).into(image)
            }
        }

        /** Adds the view to the parent at the widget's size (dp) and relative place (0..1 each way). */
        private fun place(parent: ConstraintLayout, view: View, widget: ActiveCommonBean.WidgetBean): View {
            view.id = View.generateViewId()
            val background = widget.background
            val params = ConstraintLayout.LayoutParams(
                    if (background != null && background.width > 0) DensityUtils.dp2px(background.width.toFloat()) else -2,
                    if (background != null && background.height > 0) DensityUtils.dp2px(background.height.toFloat()) else -2)
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.horizontalBias = widget.location?.x ?: 0f
            params.verticalBias = widget.location?.y ?: 0f
            parent.addView(view, params)
            return view
        }
    }
}
