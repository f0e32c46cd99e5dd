/*
 * Builds a server-configured popup entirely in code. Factory.newInstance stores the popup bean and
 * activity id in the arguments, and showDialog adds the entry type and topic id to that same
 * bundle before showing the fragment. onCreateView reads them back and lays out the picture and
 * each widget inside one ConstraintLayout. Sizes arrive in dp and are converted to pixels, and
 * widget places are fractions of the free space. onStart and onDismiss report visibility to the
 * single listener that setListener holds.
 */
package com.renvozo.community.ui.redpacket.redpacket.login

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.webhandler.CommandDispatcher
import com.airbnb.lottie.LottieAnimationView
import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean
import com.renvozo.community.ui.redpacket.redpacket.RedPacketApi
import display.DensityUtils
import frame.GlideRequestsFactory

/**
 * The activity's popup: its picture and widgets as the server configures them. A tap on the
 * picture opens the popup's scheme and records the reward step; a closing widget dismisses it.
 */
class CommonActiveDialog : DialogFragment() {

    interface VisibilityListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Only one listener is kept, and a later setListener replaces it. It is a plain field, not an
     * argument, so a fragment rebuilt by the system has none.
     */
    private var listener: VisibilityListener? = null

    fun setListener(listener: VisibilityListener) {
        this.listener = listener
    }

    /** Shows the popup over the activity; type and topic are recorded with its reward step. */
    fun showDialog(activity: FragmentActivity, type: Int, topicId: Long) {
        // requireArguments throws unless the fragment already has arguments, so the dialog must
        // come from Factory.newInstance. The values go into that bundle so onCreateView and the
        // click handler can read them later.
        requireArguments().putInt(KEY_TYPE, type)
        requireArguments().putLong(KEY_TOPIC_ID, topicId)
        show(activity.supportFragmentManager, "COMMON_ACTIVE_DIALOG")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no bean under the key, nothing is laid out and the returned root stays empty.
        val popup = requireArguments().getParcelable<ActiveCommonBean.ActiveDialogBean>(KEY_POPUP)
        val aid = requireArguments().getLong(KEY_AID)
        val root = ConstraintLayout(inflater.context)
        val image = ImageView(inflater.context)
        image.id = View.generateViewId()
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // The picture is added only when the bean has img_info. A width or height of 0 or less
        // falls back to -2, which is WRAP_CONTENT. For example, width 300 and height 0 gives a
        // view 300 dp wide that takes the loaded image's height.
        popup?.img_info?.let { info ->
            val params = ConstraintLayout.LayoutParams(
                    if (info.width > 0) DensityUtils.dp2px(info.width.toFloat()) else -2,
                    if (info.height > 0) DensityUtils.dp2px(info.height.toFloat()) else -2)
            // Pinning all four sides to the parent centres the picture in the root.
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            root.addView(image, params)
            info.url?.takeIf { it.isNotEmpty() }?.let { GlideRequestsFactory.with(image.context).load(it).into(image) }
        }
        // Every tap on the picture closes the popup. The reward is recorded, and then the scheme
        // opened, only when the scheme is non-empty.
        image.setOnClickListener {
            val scheme = popup?.scheme
            if (!scheme.isNullOrEmpty()) {
                // The entry type and topic id come from showDialog. When it was not used, getInt
                // and getLong give 0.
                Factory.logReward(activity, popup.reward_type, requireArguments().getInt(KEY_TYPE),
                        aid, requireArguments().getLong(KEY_TOPIC_ID))
                CommandDispatcher.handleCommandUrl(activity, scheme)
            }
            dismissAllowingStateLoss()
        }
        // Widgets are added after the picture, so they draw above it. Each factory adds its own
        // view to root through place, and the returned view is used only to attach a closing
        // click.
        popup?.widgets?.forEach { widget ->
            val view = when (widget.type) {
                // Type 1 is a picture, 2 a text, 5 an animation tagged with aid, and 6 a text over
                // a picture; any other type adds nothing.
                1 -> Factory.createImageView(root.context, root, widget)
                2 -> Factory.createTextView(root.context, root, widget)
                5 -> Factory.createLottieView(root.context, root, widget, aid)
                6 -> Factory.createTextImageView(root.context, root, widget)
                else -> null
            }
            // Action 2 makes the widget close the popup; widgets with any other action get no
            // click handler here.
            if (widget.action == 2) {
                view?.setOnClickListener { dismissAllowingStateLoss() }
            }
        }
        return root
    }

    override fun onStart() {
        super.onStart()
        // The transparent window background leaves only the popup's own views visible, with no
        // default dialog background behind them.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dim behind the dialog comes from the bean's alpha, or 0.5 when the bean is missing.
        dialog?.window?.setDimAmount(requireArguments().getParcelable<ActiveCommonBean.ActiveDialogBean>(KEY_POPUP)?.alpha ?: 0.5f)
        // onStart runs again each time the host returns to the foreground, so the listener can
        // hear true more than once for a single showing.
        listener?.onVisibilityChanged(true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs for any dismissal: a picture tap, a closing widget or a cancel.
        listener?.onVisibilityChanged(false)
    }

    object Factory {

        /**
         * These arguments are the only place the popup and aid are kept, so they come back when
         * the system rebuilds the fragment.
         */
        fun newInstance(popup: ActiveCommonBean.ActiveDialogBean, aid: Long): CommonActiveDialog {
            val dialog = CommonActiveDialog()
            dialog.arguments = Bundle().apply {
                putParcelable(KEY_POPUP, popup)
                putLong(KEY_AID, aid)
            }
            return dialog
        }

        /** A picture of the widget's background, at its size and place. */
        fun createImageView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean): View {
            val image = ImageView(context)
            // FIT_XY stretches the background to the widget's box, ignoring the image's aspect
            // ratio.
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
            frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Both children fill the frame, and the text is added second so it sits over the
            // picture.
            frame.addView(text(context, widget), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            return place(parent, frame, widget)
        }

        /** The widget's animation, played in a loop; tagged with the activity it belongs to. */
        fun createLottieView(context: Context, parent: ConstraintLayout, widget: ActiveCommonBean.WidgetBean, aid: Long): View {
            val lottie = LottieAnimationView(context)
            lottie.tag = aid
            lottie.repeatCount = -1
            // Without an animation url, the view is still placed at the widget's size but shows
            // nothing.
            widget.lottie_data?.takeIf { it.isNotEmpty() }?.let {
                lottie.setAnimationFromUrl(it)
                lottie.playAnimation()
            }
            return place(parent, lottie, widget)
        }

        /** Records the reward step of an activity with the server. */
        fun logReward(activity: FragmentActivity?, rewardType: String?, from: Int, aid: Long, topicId: Long?) {
            // A null topic id is sent as 0, and aid is narrowed to Int for the request.
            RedPacketApi().submitRecord(from, aid.toInt(), topicId ?: 0L, rewardType)
        }

        private fun text(context: Context, widget: ActiveCommonBean.WidgetBean): TextView {
            val text = TextView(context)
            text.text = widget.msg
            // A font size of 0 or less keeps the TextView's default. The size is in dp, so it does
            // not follow the user's font scale.
            if (widget.font_size > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, widget.font_size.toFloat())
            }
            widget.font_color?.let {
                // A colour string that Color.parseColor can't read is skipped, and the default
                // text colour is kept.
                runCatching { Color.parseColor(it) }.getOrNull()?.let { color -> text.setTextColor(color) }
            }
            // Gravity 1 centres the text; any other value puts it at the start, centred
            // vertically.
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
            // Each side takes the background's width or height in dp. Without a background, or
            // when a side is 0 or less, that side wraps its content (-2).
            val params = ConstraintLayout.LayoutParams(
                    if (background != null && background.width > 0) DensityUtils.dp2px(background.width.toFloat()) else -2,
                    if (background != null && background.height > 0) DensityUtils.dp2px(background.height.toFloat()) else -2)
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            // With all four sides pinned, bias places the view within the leftover space: 0 is the
            // start edge, 1 the end and 0.5 the centre. For example, a 100 px widget in a 500 px
            // root with x 0.25 starts 100 px in. A missing location gives 0, which is the top-left
            // corner.
            params.horizontalBias = widget.location?.x ?: 0f
            params.verticalBias = widget.location?.y ?: 0f
            parent.addView(view, params)
            return view
        }
    }

    /**
     * These are the argument keys shared by newInstance, showDialog and the lifecycle methods.
     */
    private companion object {
        const val KEY_POPUP = "popup"
        const val KEY_AID = "aid"
        const val KEY_TYPE = "type"
        const val KEY_TOPIC_ID = "topic_id"
    }
}
