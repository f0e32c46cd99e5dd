/*
 * Shows recent community uploads as a vertical list of progress rows, kept current by EventBus
 * events it receives only while attached to a window. Progress and result events go through
 * updateFeed, which either refreshes a matching row with a payload or inserts a new row at the
 * top. Once the list has more than three rows, updateFeed also queues draft saving for failed
 * rows. A successful row is removed five seconds later, looked up by its feed's hash code. At
 * construction (when logged in) and on account event type 0, the current uid's drafts are read
 * once, and the first three come back as failed rows.
 */
package com.renvozo.mtcommunity.publish.manage

import account.eventbus.AccountSdkFacade
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.async.BackgroundExecutor
import com.renvozo.account.AccountEvent
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.base.upload.event.UploadFeedResult
import videoedit.core.MainThreadUtils
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.community.ui.publish.draft.Draft
import com.renvozo.community.ui.publish.draft.DraftUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.homepager.controller.UnreadCountManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil

class PublishScheduleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    private val backToH5Only: Boolean = false
) : FrameLayout(context, attrs) {
    // 管理 UploadFeed 的适配器
    private val adapter by lazy { ProgressAdapter(R.layout.item_publish_schedule_progressing) }
    private val recyclerView: RecyclerView

    init {
        View.inflate(context, R.layout.fragment_publish_schedule, this)

        recyclerView = findViewById(R.id.rv_schedules)
        with(recyclerView) {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PublishScheduleView.adapter
            // With no item animator, the frequent progress refreshes redraw rows without change
            // animations.
            itemAnimator = null
        }

        // 登录的话查询数据库的数据
        if (AccountSdkFacade.isLoggedIn()) {
            loadDrafts(context)
        }
    }

    private fun updateFeed(
            uploadFeed: CommunityUploadFeed,
            progress: Int,
            feed: FeedBean?
    ) {
        // When backToH5Only is set, feeds without isNeedBackToH5 are ignored completely, including
        // their success and failure results.
        if (backToH5Only) {
            if (!uploadFeed.isNeedBackToH5) {
                return
            }
        }
        // Rows are matched by uploadFeed equality, so a feed already shown is updated in place
        // rather than added again.
        val feedWrapper = adapter.data.find { it.uploadFeed == uploadFeed }
        val index = adapter.data.indexOf(feedWrapper)
        if (index >= 0) {
            adapter.data[index].feedBean = feed
            adapter.data[index].progress = progress
            // The progress is stored on the row and also goes in as the payload.
            adapter.notifyItemChanged(index, progress)
        } else {
            adapter.addData(0, UploadFeedWrapper(uploadFeed, progress, feed))
        }
        val count = adapter.data.size
        if (count <= 3) {
            return
        }
        // Walks up from the bottom, counting failed rows until the row count minus that number is
        // 3 or fewer. For example, 5 rows with failures at indices 4 and 2 post two trimAdapter
        // calls and stop at index 2. The posted calls run after the current message, and no row is
        // removed inside this loop.
        var removeIndex = 0
        // 只保留 3 个进度
        for (i in count - 1 downTo 0) {
            if (adapter.data[i].progress == -1) {
                post { trimAdapter(this) }
                removeIndex++
            }
            if (count - removeIndex <= 3) {
                break
            }
        }
    }

    /**
     * 发布成功时进度记为 101，失败时记为 -1
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPublishComplete(entity: UploadFeedResult) {
        val uploadFeed = entity.uploadFeed
        if (!uploadFeed.isCommunity) {
            return
        }
        // A result counts as a success exactly when it carries a feedBean.
        val isSuccess = entity.feedBean != null
        updateFeed(uploadFeed as CommunityUploadFeed, if (isSuccess) 101 else -1, entity.feedBean as? FeedBean)
        if (isSuccess) {
            scheduleItemRemoval(entity)
            ToastUtil.showResToast(R.string.release_success)
        }
    }


    // 发布成功 5 秒后移除对应的进度条目
    private fun scheduleItemRemoval(entity: UploadFeedResult) {
        // This hash code is the same value UploadFeedWrapper.id reports, so the delayed lookup
        // needs no reference to the row itself.
        val uploadFeedId = entity.uploadFeed.hashCode().toLong()
        MainThreadUtils.getMainHandler().postDelayed({ removeItemById(uploadFeedId) }, 5000)
    }

    private fun removeItemById(uploadFeedId: Long) {
        val index = adapter.data.indexOfFirst {
            it.uploadFeed.hashCode().toLong() == uploadFeedId
        }
        // If the row is already gone, for example because account event type 2 cleared the list,
        // nothing happens.
        if (index >= 0) {
            adapter.remove(index)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFeedProgress(data: UploadFeedProgressEvent) {
        for (pair in data.getCommunityProgress()) {
            val uploadFeed = pair.first
            val progress = pair.second
            // Failed feeds map to -1, and any other negative progress is clamped to 0, so only
            // isFail marks a row as failed. Progress events never carry a feedBean.
            updateFeed(uploadFeed as CommunityUploadFeed, if (uploadFeed.isFail) -1 else progress.coerceAtLeast(0), null)
        }
    }

    private fun loadDrafts(context: Context) {
        val liveData = DraftUtils.getDatabase().draftDao().getDraftsLiveData(AccountLoginHelper.getCurrentUid())
        // The LiveData is observed with the FragmentActivity found from this view's context as its
        // lifecycle owner.
        liveData.observe(ContextExtension.run { context.findFragmentActivity() }!!, DraftObserver(liveData))
    }

    internal class DraftObserver(val liveData: LiveData<List<Draft>>) : Observer<List<Draft>> {
        override fun onChanged(drafts: List<Draft>?) {
            // The observer removes itself on the first emission, so each loadDrafts call reads the
            // drafts only once.
            liveData.removeObserver(this)
            if (drafts.isNullOrEmpty()) {
                return
            }
            // The first three drafts get their draftId, are marked failed and are queued through
            // addFailFeed; drafts with a null uploadFeed are skipped. Every later draft is written
            // back on a background thread through restoreDraft.
            for ((index, draft) in drafts.withIndex()) {
                if (index < 3) {
                    val uploadFeed = draft.uploadFeed
                    uploadFeed?.apply {
                        draftId = draft.draftId
                        isFail = true
                        UploadFeedProgressEvent.addFailFeed(this)
                    }
                } else {
                    BackgroundExecutor.execute(Runnable {
                        restoreDraft(draft)
                    })
                }
            }
            // Posts the UploadFeedProgressEvent object itself, which this view's
            // onUploadFeedProgress receives on the main thread.
            EventBus.getDefault().post(UploadFeedProgressEvent)
        }

        private fun restoreDraft(draftEntity: Draft) {
            DraftUtils.updateDraftFeed(draftEntity.draftId, 0, draftEntity.uploadFeed)
        }

    }

    private fun trimAdapter(publishScheduleView: PublishScheduleView) {
        publishScheduleView.adapter.saveFeedAsDraft(publishScheduleView.context, 3)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccountEvent) {
        when (event.getType()) {
            0 -> {
                loadDrafts(context)
            }
            // Type 2 stops the unread-count polling and empties the list.
            2 -> {
                UnreadCountManager.getInstanceHolder().stopPolling()
                adapter.replaceData(ArrayList<UploadFeedWrapper>())
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is tied to window attachment, so events posted while the view is detached
        // are not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }
}
