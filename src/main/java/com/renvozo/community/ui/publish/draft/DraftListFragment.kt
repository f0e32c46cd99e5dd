/*
 * Shows the user's saved publishing drafts as a paged, vertically scrolling list read from a local
 * database. A tap reopens a draft in the publish screen, and a long press deletes it after a
 * confirmation dialog. onResume starts observing a LiveData of PagedList built from the draft
 * DAO's data source factory, and each emitted list flows through onDraftListChanged into the
 * adapter, the empty view and the scroll-to-top check. The click handler copies the draft's feed
 * into the shared PublishStore object, starts CommunityPublishActivity and records the draft ID in
 * pendingDraftId, which a later emission compares against its first item. View holders render the
 * text, date, type badge and a Glide-loaded thumbnail.
 */
package com.renvozo.community.ui.publish.draft

import android.graphics.Bitmap
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.ui.publish.CommunityPublishActivity
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.publish.PublishStore
import app.async.BackgroundExecutor
import app.cache2.ConfigMaps
import app.net.params.ScrollToTopHelper
import app.prefs.PreferenceUtils
import display.DensityUtils
import frame.GlideRequestsFactory
import toast.ToastUtil
import kotlinx.android.synthetic.main.community_fragment_publish_drafts.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DraftListFragment : Fragment() {

    companion object {
        /**
         * 创建时是否显示草稿箱的 tip toast
         */
        private const val SHOULD_SHOW_TOAST = "show_toast_when_create"
    }

    /**
     * Must stay declared above adapter, because Kotlin runs property initializers in declaration
     * order and DraftAdapter passes this field to its superclass constructor.
     */
    private val diffCallback = DiffCallback()

    /**
     * 分页的配置对象
     */
    private val pagedListConfig: PagedList.Config = PagedList.Config.Builder()
        .setInitialLoadSizeHint(20)
        .setPageSize(10)
        .setEnablePlaceholders(true)
        .build()

    /**
     * RecyclerView的Adapter
     */
    private val adapter = DraftAdapter()

    /**
     * 等待新的草稿 ID 插入的第一个位置
     */
    private var pendingDraftId = 0L

    /**
     * 草稿列表是否已开始监听
     */
    private var draftListObserved = false

    /**
     * 发布草稿数据
     */
    private fun publishDraft(bean: Draft) {
        val storage = PublishStore
        // The store is reset before the null check on the next line, so a draft without uploadFeed
        // leaves the store empty and launches nothing.
        storage.reset()
        val feed = bean.uploadFeed ?: return
        storage.publishType = feed.from
        storage.title = "其他"

        val source = feed.source
        // A non-empty source must be numeric, since toInt throws on any other text.
        if (!TextUtils.isEmpty(source)) {
            storage.entryType = source!!.toInt()
        }

        storage.beautyTeam = feed.beautyTeamInfo
        storage.topic = null

        storage.isPrivate = feed.useAR
        storage.extraText = feed.usedARsId
        storage.pendingUrl = feed.activityId
        storage.timestamp = feed.topicId

        // If the fragment is detached, the store has already been filled but no screen starts and
        // pendingDraftId stays unchanged.
        val activity = activity ?: return
        // The video branch requires video to be non-null and the image branch requires imageList
        // to be non-null, because both are force-unwrapped.
        if (feed.isVideo) {
            CommunityPublishActivity.startWithVideo(
                activity, feed.video!!, feed.music, feed.text, feed.location, bean.draftId, feed.title
            )
        } else {
            CommunityPublishActivity.startWithImages(
                activity, feed.imageList!!, feed.music, feed.text, feed.location, false, bean.draftId, feed.title
            )
        }
        ConfigMaps.secondaryParams.clear()
        ConfigMaps.primaryParams.clear()
        // onDraftListChanged compares this value with the draft at index 0 of each later list to
        // decide whether to scroll to the top.
        pendingDraftId = bean.draftId
    }

    /**
     * 草稿列表变了
     */
    private fun onDraftListChanged(list: PagedList<Draft>?) {
        // A null emission leaves the adapter showing its previous list.
        if (null == list) {
            return
        }
        // The adapter diffs the new list against the old one by draftId using DiffCallback.
        adapter.submitList(list)
        //刷新空视图
        draftEmptyView?.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        //首条是刚打开过的草稿时滚动到顶部
        if (list.isNotEmpty() && list[0]?.draftId == pendingDraftId) {
            // The scroll is posted to run on a later main-thread turn, after the list has been
            // handed over. pendingDraftId is not cleared, so every later emission that still
            // starts with that draft scrolls again.
            recyclerView?.post { scrollRecyclerToTop() }
        }
    }

    private fun scrollRecyclerToTop() {
        // The synthetic view is null once the view is destroyed, and let skips the call in that
        // case.
        recyclerView?.let { ScrollToTopHelper.scrollToTop(it) }
    }

    /**
     * 初始化RecyclerView
     */
    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // Every update rebinds all visible items (see DiffCallback), and with no animator those
        // rebinds apply instantly.
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter
    }

    fun showDraftTipToast() {
        // A counter is persisted under "toast_show_times". For example, a stored 2 shows the toast
        // and writes 3, and after that 3 < 3 fails so the toast never shows again.
        val toastShowTime = PreferenceUtils.getInt(BaseApplication.getApplication(), "toast_show_times")
        //最多显示 3 次
        if (toastShowTime < 3) {
            ToastUtil.showResToast(R.string.community_draft_tip)
            PreferenceUtils.putInt2(BaseApplication.getApplication(), "toast_show_times", toastShowTime + 1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Fragment arguments survive recreation, so a recreated fragment calls this again,
            // still capped by the counter.
            if (bundle.getBoolean(SHOULD_SHOW_TOAST)) {
                showDraftTipToast()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_publish_drafts, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Without this flag, every resume would add another observer. Observing with the fragment
        // as LifecycleOwner delivers lists only while it is started, which is why
        // onDraftListChanged reaches views through safe calls.
        if (draftListObserved) {
            return
        }
        draftListObserved = true
        // Loads 20 items first, then pages of 10. Placeholders are enabled, so getItem returns
        // null for positions not yet loaded, and that is why the click, long-press and bind paths
        // all check for null.
        LivePagedListBuilder(
            DraftUtils.getDatabase().draftDao().getDraftFactory(),
            pagedListConfig
        ).build().observe(this) {
            onDraftListChanged(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The synthetic recyclerView used by initRecyclerView only exists once the view is
        // created, so this call must come after that point.
        initRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * DraftList比较回调
     */
    class DiffCallback : DiffUtil.ItemCallback<Draft>() {
        /**
         * Identity is the database draftId, so an edited draft keeps its row.
         */
        override fun areItemsTheSame(oldItem: Draft, newItem: Draft): Boolean {
            return oldItem.draftId == newItem.draftId
        }

        //内容总视为已变化，每次都重新绑定
        override fun areContentsTheSame(oldItem: Draft, newItem: Draft): Boolean {
            return false
        }
    }

    /**
     * 用于展示草稿箱列表项的Adapter
     */
    inner class DraftAdapter :
        PagedListAdapter<Draft, DraftViewHolder>(diffCallback) {

        private val clickListener = View.OnClickListener {
            // getChildAdapterPosition gives -1 (NO_POSITION) for a view not currently bound, and
            // the elvis gives -1 when the list view is gone. Either case ignores the click.
            val position = recyclerView?.getChildAdapterPosition(it) ?: -1
            if (position >= 0) {
                // The position is reported 1-based, so the third row is sent as "3".
                PageTracker.getInstance().setOutSegments("list", "${position + 1}")
                EventReporter.onEvent("draft_postclick")
                // A placeholder (null) item does nothing when clicked.
                getItem(position)?.let { bean -> publishDraft(bean) }
            }

        }

        private val longClickListener = View.OnLongClickListener {
            val position = recyclerView?.getChildAdapterPosition(it) ?: -1
            val context = context
            if (position >= 0 && context != null) {
                // Returning false for a placeholder lets the long press go unconsumed.
                val bean = getItem(position) ?: return@OnLongClickListener false
                CommonAlertDialog.Builder(context)
                    .setMessage(R.string.meitu_community_delete_drafts_dialog)
                    .setPositiveButton(
                        R.string.option_yes
                    ) { dialog: DialogInterface, _ ->
                        BackgroundExecutor.execute {
                            EventReporter.onEvent("draft_delete")
                            DraftUtils.getDatabase().draftDao().deleteDraftAndFiles(bean)
                        }
                        dialog.dismiss()
                    }
                    .setNegativeButton(
                        R.string.option_no
                    ) { dialog: DialogInterface, _ -> dialog.dismiss() }
                    .setCanceledOnTouchOutside(true)
                    .create().show()
            }
            // The long press is consumed in every other case, so a click does not also fire after
            // it.
            true
        }

        override fun onBindViewHolder(holder: DraftViewHolder, position: Int) {
            // A null placeholder is not bound, so the holder keeps whatever it showed before.
            getItem(position)?.let { holder.bind(it) }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.community_item_publish_draft, parent, false)
            val holder = DraftViewHolder(itemView)
            // One listener instance is shared by all rows. It resolves the position at click time
            // rather than capturing it at bind, so it stays correct after the list changes.
            itemView.setOnClickListener(clickListener)
            itemView.setOnLongClickListener(longClickListener)
            return holder
        }

    }

    /**
     * 草稿列表项 VH
     */
    class DraftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Images are center-cropped first and then given 4 dp rounded corners, converted to pixels
         * for the current screen density.
         */
        private val transformation =
            MultiTransformation<Bitmap>(CenterCrop(), RoundedCorners(DensityUtils.dpToPx(4f)))

        /**
         * Dates show as month-day hour:minute in the device's default locale.
         */
        private var dateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        /**
         * 绑定草稿数据
         */
        fun bind(draftEntity: Draft) {
            // A draft without a feed returns before touching any view, so a recycled holder keeps
            // the previous draft's content.
            val uploadBean = draftEntity.uploadFeed ?: return
            //文本
            if (!TextUtils.isEmpty(uploadBean.title)) {
                itemView.findViewById<TextView>(R.id.descTv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.descTv).text = uploadBean.title

            } else if (!TextUtils.isEmpty(uploadBean.text)) {
                itemView.findViewById<TextView>(R.id.descTv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.descTv).text = uploadBean.text

            } else {
                itemView.findViewById<TextView>(R.id.descTv).visibility = View.GONE
            }
            //日期
            val date = Date(uploadBean.createTime)
            // createTime is passed to Date(long), which reads it as epoch milliseconds.
            itemView.findViewById<TextView>(R.id.dateTv).text = dateFormat.format(date)
            //缩略图
            var uri: String? = null
            //类型标签
            if (uploadBean.isVideo) {
                itemView.findViewById<ImageView>(R.id.typeIcon).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.typeIcon)
                    .setImageResource(R.drawable.community_icon_draft_type_video)
                uri = uploadBean.video?.coverUri
            } else {
                // The first image's URI becomes the thumbnail.
                if ((uploadBean.imageList?.size ?: 0) > 0) {
                    uri = uploadBean.imageList!![0].uri
                }
                // The multi-photo badge appears only for two or more images; a single image hides
                // the badge.
                if ((uploadBean.imageList?.size ?: 0) > 1) {
                    itemView.findViewById<ImageView>(R.id.typeIcon).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.typeIcon)
                        .setImageResource(R.drawable.community_icon_draft_type_multi_photo)
                } else {
                    itemView.findViewById<ImageView>(R.id.typeIcon).visibility = View.GONE
                }
            }
            if (TextUtils.isEmpty(uri)) {
                // Without a thumbnail URI, the badge is hidden even for a video or multi-photo
                // draft, and the background drawable is shown instead.
                itemView.findViewById<ImageView>(R.id.typeIcon).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.thumbIv)
                    .setImageResource(R.drawable.community_bg_publish_draft)
            } else {
                // The same background drawable acts as the placeholder while Glide loads the URI.
                GlideRequestsFactory.with(itemView.findViewById<ImageView>(R.id.thumbIv))
                    .load(uri)
                    .placeholder(R.drawable.community_bg_publish_draft)
                    .transform(transformation)
                    .into(itemView.findViewById(R.id.thumbIv))
            }
        }
    }
}
