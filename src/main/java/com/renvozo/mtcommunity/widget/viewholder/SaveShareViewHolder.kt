/*
 * Fills the top section of the save-and-share page: bind sets the content hint, highlights the
 * topic text from PublishStore, toggles the video flag, labels the post button and wires the
 * operation buttons for the given product mode. bindHeaderBitmap later shrinks and blurs a header
 * image on a background executor with RenderScript and hands the result to a main-looper Handler
 * that holds the holder only weakly. The post button label depends on the checked post option, the
 * isBeautyTeam flag set in bind and the album type read once at construction, so each radio change
 * in the option group recomputes it.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.renderscript.Allocation
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.WorkerThread
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import app.abtest.AdConfig
import app.async.BackgroundExecutor
import app.share.ShareModel
import app.share.SharePanel
import blur.BlurHelper
import com.renvozo.library.uxkit.util.divideUX.WrappedUi
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.publish.PublishDescWatcher
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.util.ViewAnimUtils
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import kotlin.math.max

/**
 *
 * @ClassName     SaveShareViewHolder
 * @Description   保存分享页的顶部视图
 */
class SaveShareViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.meitu_community_save_and_share_top_part, parent, false)
) {
    /**
     * Read once when the holder is created. It chooses the post button wording when the album
     * radio button is unchecked: 1 to 4 map to fixed strings, and any other value falls back to
     * configured text or a default.
     */
    private val albumType = AdConfig.albumType()
    /**
     * Set only by bind. If the radio group changes before bind runs, the label is computed with
     * false.
     */
    private var isBeautyTeam = false

    /**
     * Every change in the post option group re-runs the label logic, so the button text follows
     * the user's choice without a rebind.
     */
    init {
        itemView.findViewById<RadioGroup>(R.id.saveSharePostOptionRg)
            .setOnCheckedChangeListener { _, _ -> updatePostButtonText() }
    }

    fun bind(
        content: String?,
        product: Int,
        isVideo: Boolean,
        listener: OperationListener,
        hostActivity: Activity,
        isShowGIF: Boolean
    ) {
        // The layout's own hint stays unless the config supplies non-empty written text.
        val releaseWrittenStyle = CommonConfigUtil.getReleaseWrittenStyle()
        if (releaseWrittenStyle != null && !TextUtils.isEmpty(releaseWrittenStyle.written)) {
            itemView.findViewById<TextView>(R.id.saveShareContentTv)
                .setHint(releaseWrittenStyle.written)
        }
        // The displayed topic is the stored topic with "@userName " appended. For example, topic
        // "#a" and user "b" give "#a@b ", and a null or empty topic with user "b" gives just "@b
        // ".
        val publishStore = PublishStore
        var topic2 = publishStore.topic
        var beautyTag = ""
        val initBean = publishStore.beautyTeam
        val tag = publishStore.beautyTeam
        if (tag != null && !TextUtils.isEmpty(tag.userName)) {
            beautyTag = "@${tag.userName} "
        }
        if (!TextUtils.isEmpty(beautyTag)) {
            // This branch runs only when topic2 is non-empty, so the safe call never takes its
            // null path.
            topic2 = if (TextUtils.isEmpty(topic2)) beautyTag else topic2?.plus(beautyTag)
        }
        if (isVideo) {
            itemView.findViewById<View>(R.id.saveShareVideoFlag).visibility = View.VISIBLE
        } else {
            itemView.findViewById<View>(R.id.saveShareVideoFlag).visibility = View.GONE
        }
        // With no stored topic and no team user name, nothing is highlighted and the text view
        // keeps what it already shows.
        if (topic2 != null) {
            PublishDescWatcher.highlight(itemView.findViewById<TextView>(R.id.saveShareContentTv), topic2, false)
        }
        // A team only counts here when its type is 2 and PublishStore is in self-only mode. This
        // flag must be set before updatePostButtonText runs, because that method reads it.
        isBeautyTeam = initBean != null && initBean.type == 2 && publishStore.isSelfOnly
        updatePostButtonText()
        bindOperations(product, isVideo, listener, hostActivity, isShowGIF)
    }

    /**
     * Maps the product mode to the two operation buttons: 0, 1, 2, 4 and 9 each set labels, icons
     * and handlers. Any other mode only gets the first button's continue-edit click and the share
     * bar, so the layout's own labels stay. The first button calls onContinueEdit in every mode,
     * whatever its label says.
     */
    private fun bindOperations(
        mode: Int, isVideo: Boolean, listener: OperationListener,
        hostActivity: Activity, isShowGIF: Boolean
    ) {
        itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setOnClickListener { listener.onContinueEdit() }
        bindShareBar(itemView, hostActivity, isVideo)
        when (mode) {
            0 -> {
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1)
                    .setText(R.string.share_community_continue_beauty)
                // In mode 0, a video shows the second button as save-as-GIF only when isShowGIF is
                // true, and hides it otherwise. A photo gets the beautify action instead.
                if (isVideo) {
                    if (isShowGIF){
                        itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setText(R.string.magic_photo_save_as_gif)
                        itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setOnClickListener { listener.onSaveAsGif() }
                        itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_gif,0,0)
                    }else{
                        ViewAnimUtils.setGone(itemView.findViewById<TextView>(R.id.saveShareOperationTv2))
                    }
                } else {
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setText(R.string.share_2hairdressing_3icon)
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setOnClickListener { listener.onBeautify() }
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_beautify,0,0)
                }
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_velnedor,0,0)
            }
            1 -> {
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setText(R.string.share_community_continue_hairdressing)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setText(R.string.meitu_app__photo_edit)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setOnClickListener { listener.onEditPhoto() }
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_beautify,0,0)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_velnedor,0,0)
            }
            2 -> { //拼图
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setText(R.string.share_continue_puzzle)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_pintu,0,0)
                // A video puzzle has no photo-edit action, so the second button is hidden.
                if (isVideo) {
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setText(R.string.meitu_app__photo_edit)
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setOnClickListener { listener.onEditPhoto() }
                    itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_velnedor,0,0)
                }
            }
            4 -> { //云滤镜
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setText(R.string.share_continue_cloud_evvelor)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setText(R.string.meitu_app__photo_edit)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setOnClickListener { listener.onEditPhoto() }
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_ai,0,0)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_velnedor,0,0)
            }
            // Mode 9 also relabels the separate save_and_share_continue text and hides the second
            // button, which leaves one action.
            9 -> { //继续编辑视频只有一个按钮
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setText(R.string.meitu_app__save_share_continue_edit)
                itemView.findViewById<TextView>(R.id.save_and_share_continue).setText(R.string.continue_edit)
                itemView.findViewById<TextView>(R.id.saveShareOperationTv1).setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.save_and_share_func_icon_video_edit,0,0)
                ViewAnimUtils.setGone(itemView.findViewById<TextView>(R.id.saveShareOperationTv2))
            }
        }
    }

    /**
     * Returns quietly when the layout has no header image view. Otherwise the blur starts
     * asynchronously, and the buttons become clickable right away rather than after the blurred
     * image arrives.
     */
    fun bindHeaderBitmap(bmp: Bitmap) {
        if (itemView.findViewById<ImageView>(R.id.saveShareHeaderIv) == null) {
            return
        }
        loadBlurredHeader(bmp)
        setOperationsClickable(true)
    }

    /**
     * Reads the radio button's state at call time; the value is not cached.
     */
    val isMelveBexChecked: Boolean
        get() = itemView.findViewById<RadioButton>(R.id.saveSharePostMelveBexRb).isChecked

    /**
     * Builds a new SharePanel over the cl_share container on each bind. The share model's
     * visibility flag follows isVideo, and its item list is passed to the panel.
     */
    private fun bindShareBar(view: View, activity: Activity, isVideo: Boolean) {
        val sharePanel = SharePanel(
            activity,
            WrappedUi("HeaderFeedHolder").wrapUi(
                view.findViewById(R.id.cl_share),
                true
            )
        )
        val mItemProvider = ShareModel.getInstance()
            .configureMore(
                R.dimen.meitu_share_size_70, R.dimen.meitu_share_size_32,
                R.dimen.meitu_share_size_11, R.color.white
            )
            .setVisible(isVideo)
        sharePanel.setItems(mItemProvider.getItems(false))
    }

    /**
     * Runs on the main looper, so the bitmap is set on the UI thread even though it was produced
     * by the background task. The weak reference lets the holder be collected while a message is
     * still pending; in that case the message is dropped.
     */
    private class HeaderHandler(holder: SaveShareViewHolder) : Handler(Looper.getMainLooper()) {
        private val holderRef: WeakReference<SaveShareViewHolder> = WeakReference(holder)

        override fun handleMessage(msg: Message) {
            val holder = holderRef.get() ?: return
            showHeaderBitmap(holder, msg)
        }

        companion object {
            private fun showHeaderBitmap(holder: SaveShareViewHolder, msg: Message) {
                // Messages whose obj is not a Bitmap are ignored.
                if (msg.obj is Bitmap) {
                    holder.itemView.findViewById<ImageView>(R.id.saveShareHeaderIv).setImageBitmap(msg.obj as Bitmap)
                }
            }
        }
    }

    /**
     * Shrinks the bitmap to 30% on each axis, with at least 1 pixel per side, into ARGB_4444. For
     * example, 1080x1920 becomes 324x576, and 2x2 becomes 1x1 because 0.6 is raised to 1.0. A null
     * source or one with a zero width or height returns null.
     */
    @WorkerThread
    private fun scaleDownBitmap(source: Bitmap?): Bitmap? {
        if (source != null && source.width > 0 && source.height > 0) {
            val scale = 0.3f
            val target = Bitmap.createBitmap(
                max(1.0, source.width * 0.3).toInt(),
                max(1.0, source.height * 0.3).toInt(), Bitmap.Config.ARGB_4444
            )
            val canvas = Canvas(target)
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            canvas.drawBitmap(source, matrix, null)
            return target
        }
        return null
    }

    /**
     * The handler is created here but bound to the main looper, so the worker thread can post to
     * it. When no RenderScript is available, the task ends with null and the header keeps its
     * current image.
     */
    private fun loadBlurredHeader(bmp: Bitmap) {
        val handler = HeaderHandler(this)
        val res = itemView.resources
        BackgroundExecutor.executor().submit(Callable<BitmapDrawable> {
            val rs = BlurHelper.getInstance().getRenderScript(itemView.context)
                ?: return@Callable null
            // The lock on the shared RenderScript instance runs blur jobs one at a time, because
            // they share one blur script and set its radius and input.
            synchronized(rs) {
                val blurScript = BlurHelper.getInstance().getBlurScript(itemView.context)
                blurScript.setRadius(25f)
                val scaledBmp = scaleDownBitmap(bmp)
                if (scaledBmp != null) {
                    val outBmp =
                        Bitmap.createBitmap(scaledBmp)
                    val input = Allocation.createFromBitmap(rs, scaledBmp)
                    val output = Allocation.createFromBitmap(rs, outBmp)
                    blurScript.setInput(input)
                    blurScript.forEach(output)
                    // The result is copied back into outBmp before the allocations are destroyed;
                    // destroying them first would lose the blurred pixels.
                    output.copyTo(outBmp)

                    input.destroy()
                    output.destroy()

                    // The UI receives the bitmap only through this message, with what = 0. The
                    // drawable returned below is only the Future's result.
                    handler.sendMessage(Message.obtain(handler, 0, outBmp))
                    return@Callable BitmapDrawable(res, outBmp)
                }
            }
            null
        })
    }

    /**
     * The second operation button is optional, and both operation buttons are skipped when the
     * first is missing from the layout.
     */
    private fun setOperationsClickable(clickable: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.saveSharePosyBtnLl).isClickable = clickable
        itemView.findViewById<ImageView>(R.id.saveSharePreviewIv).isClickable = clickable
        if (itemView.findViewById<TextView>(R.id.saveShareOperationTv1) != null) {
            itemView.findViewById<TextView>(R.id.saveShareOperationTv1).isClickable = clickable
            itemView.findViewById<TextView>(R.id.saveShareOperationTv2)?.isClickable = clickable
        }
    }

    /**
     * 更新发布按钮文字
     */
    private fun updatePostButtonText() {
        // When the album option is checked, the button shows the configured album text, or a
        // default when that is empty, and the album icon is visible. Otherwise the icon is hidden
        // and the first match wins: team wording, then the albumType string, then the stored share
        // text, then the default.
        if (itemView.findViewById<RadioButton>(R.id.saveSharePostMelveBexRb).isChecked) {
            val postTitle = CommonConfigUtil.getSaveAndSharePostToAlbumText()
            if (TextUtils.isEmpty(postTitle)) {
                itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)?.setText(R.string.share_to_private_album)
            } else {
                itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)?.setText(postTitle)
            }
            itemView.findViewById<ImageView>(R.id.saveSharePostBtnIv).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ImageView>(R.id.saveSharePostBtnIv).visibility = View.GONE
            if (isBeautyTeam) {
                itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)?.setText(R.string.meitu_beauty_team_post_btn)
            } else {
                when (albumType) {
                    1 -> itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)
                        .setText(R.string.meitu_app__community_share_to_album_expr1)
                    2 -> itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)
                            .setText(R.string.meitu_app__community_share_to_album_expr2)
                    3 -> itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)
                        .setText(R.string.meitu_app__community_share_to_album_expr3)
                    4 -> itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)
                        .setText(R.string.meitu_app__community_share_to_album_expr4)
                    else -> {
                        val share_one = CommonConfigUtil.getShare_oneFromSP()
                        if (share_one != null && !TextUtils.isEmpty(share_one.written)) {
                            itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv).text = share_one.written
                        } else {
                            itemView.findViewById<TextView>(R.id.saveSharePosyBtnTv)
                                .setText(R.string.meitu_app__community_share_to_album)
                        }
                    }
                }
            }
        }
    }

    fun getPostButtonLayout(): View? {
        return itemView.findViewById<LinearLayout>(R.id.saveSharePosyBtnLl)
    }

    fun getPostButtonText(): TextView {
        return itemView.findViewById(R.id.saveSharePosyBtnTv)
    }

    fun getFeedTopView(): View {
        return itemView.findViewById<LinearLayout>(R.id.saveShareFeedTopTv)
    }

    fun getContentText(): TextView {
        return itemView.findViewById(R.id.saveShareContentTv)
    }

    fun getContentMarginTop(): Float {
        return itemView.resources.getDimension(R.dimen.save_and_share_edit_content_margin_top)
    }

    fun getPreviewImage(): ImageView {
        return itemView.findViewById(R.id.saveSharePreviewIv)
    }

    fun setPostButtonClickListener(listener: View.OnClickListener) {
        itemView.findViewById<LinearLayout>(R.id.saveSharePosyBtnLl).setOnClickListener(listener)
    }

    /**
     * The scroll is posted because the text's measured height is 0 until layout has run. Nothing
     * is posted when the content view is absent.
     */
    fun scrollContentToEndWhenLaidOut() {
        itemView.findViewById<TextView>(R.id.saveShareContentTv)?.let {
            it.post {  //视图绘制完成后才能获取到高度
                val contentTV =  itemView.findViewById<NestedScrollView>(R.id.saveShareContentScrollView)
                // Scrolls down by the full text height so the end of the content is in view. If
                // the text view is gone by then, the scroll is to 0.
                contentTV?.let{it.scrollTo(0,itemView.findViewById<TextView>(R.id.saveShareContentTv)?.measuredHeight?:0)}
            }
        }

    }

    /**
     * bindOperations wires these callbacks to the two operation buttons. Which of them can fire
     * depends on the mode, isVideo and isShowGIF; onContinueEdit is the only one attached in every
     * mode.
     */
    interface OperationListener {
        fun onContinueEdit()
        fun onSaveAsGif()
        fun onBeautify()
        fun onEditPhoto()
    }

}
