/*
 * Shows recommended users grouped by interest and follows the users in checked groups when the
 * user leaves the screen. onCreate reads the launch extras, shows a waiting dialog and requests
 * the paged register recommendations. RecommendUserCallback wraps that page in a first group, then
 * requests the interest groups, and InterestListCallback hands all groups to the adapter. Back or
 * the done button collects eligible users into needFollowSet and sends one batch follow request.
 * Both follow callbacks finish the activity, and finish posts an AccountEvent that carries the
 * launch request info.
 */
package com.renvozo.mtcommunity.recommend

import android.app.Activity
import android.content.DialogInterface.OnKeyListener
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.widget.WaitingDialog
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.framework.R as FrameworkR
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.AttentionRecommendBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.recommend.adapter.RegisterRecommendAdapter
import com.renvozo.mtcommunity.recommend.bean.InterestListBean
import com.renvozo.mtcommunity.recommend.bean.InterestUserListBean
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import analytics.exposure.ExposeRecommendUserCache
import analytics.report.StatisticsManager
import api.requests.FriendshipApi
import api.requests.UserRecommendApi
import friendship.FriendshipMapper
import holder.IntValueHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil

class AttentionRecommendActivity : CommunityBaseActivity() {
    private var recyclerView: LoadMoreRecyclerView? = null
    private var adapter: RegisterRecommendAdapter? = null
    private var uid: Long = 0
    /**
     * Created on first use by showWaitingDialog and reused after that.
     */
    private var waitingDialog11: WaitingDialog? = null
    /**
     * Groups in load order: the group built in onPageResult comes first, then the interest groups.
     * The adapter receives this same list through setNewData.
     */
    private val interestUsers = ArrayList<InterestUserListBean>()
    private val followApi = FriendshipApi()
    /**
     * Rebuilt on each onBackPressed and read by FollowResultCallback to report one event per
     * followed user; duplicates are judged by the bean's equals/hashCode.
     */
    private val needFollowSet = HashSet<AttentionRecommendBean>()
    /**
     * Set just before the follow request; while it is true, onBackPressed returns at once, so the
     * request cannot be sent twice.
     */
    private var followPending = false
    /**
     * These three default to -1 when the extras are missing and are passed back through the
     * AccountEvent in finish.
     */
    private var requestCode = 0
    private var requestTag: String? = null
    private var activeType = 0

    companion object {
        @ExportedMethod
        @JvmStatic
        fun startAttentionRecommendActivity(
            activity: Activity,
            uid: Long,
            requestCode: Int,
            requestTag: String,
            activeType: Int
        ) {
            // The extra keys must match the ones read in onCreate. The activity is started with
            // startActivity, not for a result, so requestCode only travels as data.
            val intent = Intent()
            intent.setClass(activity, AttentionRecommendActivity::class.java)
            intent.putExtra("uid", uid)
            intent.putExtra("KEY_ACTIVE_TYPE", activeType)
            intent.putExtra("KEY_REQUEST_CODE", requestCode)
            intent.putExtra("KEY_REQUEST_TAG", requestTag)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attention_recommend)
        PageStatisticsObserver.observe(lifecycle, "world_recommend_interest_attention"){ this }
        EventBus.getDefault().register(this)
        // Missing uid defaults to 0, which is then sent in the recommendation request.
        uid = intent.getLongExtra("uid", 0)
        activeType = intent.getIntExtra("KEY_ACTIVE_TYPE", -1)
        requestCode = intent.getIntExtra("KEY_REQUEST_CODE", -1)
        requestTag = intent.getStringExtra("KEY_REQUEST_TAG")
        initView()
        // Resets load-more and paging state before the first request is made.
        refreshList()
        showWaitingDialog()
        // The interest-list request is only started from this request's page result, so the two
        // groups always load in that order.
        recommendRequest.loadRegisterRecommend(uid, null, pagerCallback)
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    private fun showWaitingDialog() {
        if (waitingDialog11 == null) {
            waitingDialog11 = WaitingDialog(this)
            waitingDialog11?.setCanceledOnTouchOutside(false)
            waitingDialog11?.setCancelable(true)
            waitingDialog11?.setOnCancelListener { }
            // Back cancels the dialog while it is showing. Returning false still lets the dialog
            // handle the key itself. The cancel listener is empty, so cancelling only closes the
            // dialog and the running requests go on.
            waitingDialog11?.setOnKeyListener(OnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog11?.isShowing == true) {
                    try {
                        waitingDialog11?.cancel()
                    } catch (e: Exception) {

                        e.printStackTrace()
                    }
                }
                false
            })
        }
        waitingDialog11?.show()
    }

    /**
     * The reported index is the group's position in interestUsers, so the first group is reported
     * as "0".
     */
    private fun reportCheckedInterests() {
        interestUsers.forEachIndexed { index, bean ->
            if (bean?.checkInterest == true) {
                FeedEventReporter.reportRecommendInterestConfirm(
                    "list",
                    index.toString(),
                    bean.checkInterestType.toString(),
                    bean.interest_code.toString()
                )
            }
        }
    }

    /**
     * When a group is opened, collapses the first other group that is still expanded and stops
     * there. Example: group 1 open, event value 5, so group 1 is collapsed and the list redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenInterest(interestCategoryId: IntValueHolder) {
        for (interest in interestUsers) {
            if (interest?.showUserList == true && interest.interest_code != interestCategoryId.getValue()) {
                interest.showUserList = false
                adapter?.notifyDataSetChanged()
                break
            }
        }
    }

    private fun initView() {
        recyclerView = findViewById(R.id.recycler_view)
        adapter = RegisterRecommendAdapter()
        @Suppress("UNCHECKED_CAST")
        recyclerView?.setAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.btn_done).setOnClickListener(mDoneClickListener)
    }

    /**
     * Takes users only from checked groups. A null friendship_status counts as -1 before the
     * eligibility check. Each taken bean is stamped with its group's interest code and its index
     * within that group, for the follow-success report.
     */
    private fun collectNeedFollowBeans() {
        for (interest in interestUsers) {
            if (interest?.checkInterest == true) {
                interest.items?.forEachIndexed { pos, it ->
                    val bean = it as AttentionRecommendBean?
                    if (FriendshipMapper.isEligible(bean?.friendship_status ?: -1) && bean != null) {
                        bean.interesttype = interest.interest_code
                        bean.pos = pos
                        needFollowSet.add(bean)
                    }
                }
            }
        }
    }

    private val mDoneClickListener = View.OnClickListener { v ->
        if (v.id == R.id.btn_done) {
            onBackPressed()
        }
    }

    private fun dismissWaitingDialog() {
        if (waitingDialog11?.isShowing == true) {
            waitingDialog11?.dismiss()
        }
    }

    /**
     * Clears the view's load-more state and restarts the callback's paging from the first page.
     */
    private fun refreshList() {
        recyclerView?.resetLoadMore()
        pagerCallback.resetPaging(true)
    }

    /**
     * Every exit path runs this: done, back, and both follow callbacks. It shows the login-success
     * toast and posts AccountEvent(0) with the request code, tag and active type read in onCreate.
     * The event is posted before super.finish.
     */
    override fun finish() {
        ToastUtil.showShortToast(getString(FrameworkR.string.login_success))
        val accountEvent = AccountEvent(0)
        accountEvent.setRequestInfo(requestCode, requestTag)
        accountEvent.setActiveType(activeType)
        EventBus.getDefault().post(accountEvent)
        super.finish()
    }

    /**
     * Reports checked groups and recollects the users to follow. With none to follow, normal back
     * handling closes the screen. Otherwise the uids are joined with commas; for example, users 11
     * and 22 give "11,22". The first next() is safe because the set is known to be non-empty here.
     */
    override fun onBackPressed() {
        if (followPending) {
            return
        }
        needFollowSet.clear()
        reportCheckedInterests()
        collectNeedFollowBeans()
        if (needFollowSet.isEmpty()) {
            super.onBackPressed()
        } else {
            val uids = StringBuilder()
            val interstIterator = needFollowSet.iterator()
            uids.append(interstIterator.next().uid)
            while (interstIterator.hasNext()) {
                val bean = interstIterator.next()
                uids.append(",").append(bean.uid)
            }
            followPending = true
            followApi.createFriendships(uids.toString(), requestCallback)
        }
    }

    /**
     * Always dismisses the waiting dialog. On failure the load-more view is left as it is; on
     * success the cache flag is set and end chooses between markNoMore and showLoadMoreError.
     */
    fun updateListStateOnUi(success: Boolean, end: Boolean, cache: Boolean) {
        runOnUiThread {
            dismissWaitingDialog();
            if (success) {
                if (recyclerView != null) {
                    recyclerView?.setCache(cache)
                    if (end) {
                        recyclerView?.markNoMore()
                    } else {
                        recyclerView?.showLoadMoreError()
                    }
                }
            }
        }
    }

    private val recommendRequest = UserRecommendApi()
    private val pagerCallback: RecommendUserCallback = RecommendUserCallback()

    inner class RecommendUserCallback : PagerResponseCallback<AttentionRecommendBean>() {
        // On failure the interest request is never started, so the adapter gets no data. A
        // non-empty server message is shown as a toast.
        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            securelyRunOnUiThread {
                updateListStateOnUi(false, end = false, cache = false)
                recyclerView?.resetLoadingState()
                if (!TextUtils.isEmpty(respone.msg)) {
                    ToastUtil.showShortToast(respone.msg)
                }
            }
        }

        // Copies the page of users into a new group with the hot-tab title and appends it to
        // interestUsers, then asks for the interest groups.
        override fun onPageResult(
            users: List<AttentionRecommendBean>, updated: Boolean, noMore: Boolean, cache: Boolean
        ) {
            super.onPageResult(users, updated, noMore, cache)
            val interestUserListBean = InterestUserListBean(
                1,
                resources.getString(R.string.meitu_community__register_recommend_hot_tab),
                true,
                true,
                true,
                items = ArrayList(users)
            )
            interestUsers.add(interestUserListBean)
            recommendRequest.loadInterestRecommend(interestCallback)
        }
    }

    private val interestCallback = InterestListCallback()

    inner class InterestListCallback : BaseResponseCallback<InterestListBean?>() {
        // Appends the interest groups after the first group, adds the header and hands the whole
        // list to the adapter. The response's secondary flag is passed on as the cache flag. If no
        // UI context is left, it returns before the adapter is touched.
        override fun handleResponseSuccess(
            responseBean: InterestListBean?, secondary: Boolean
        ) {
            super.handleResponseSuccess(responseBean, secondary)
            securelyRunOnUiThread {
                responseBean?.interest_items?.let {
                    interestUsers.addAll(it)
                }
                hideProgress()
                val context = secureContextForUI ?: return@securelyRunOnUiThread
                adapter?.addHeaderView(
                    View.inflate(context, R.layout.community_item_register_recommend_header, null)
                )
                adapter?.setNewData(interestUsers)
                updateListStateOnUi(true, false, secondary)
            }
        }

        // The adapter receives no data on this path; only the progress indicator and the waiting
        // dialog are cleared.
        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            hideProgress()
            updateListStateOnUi(true, false, false)
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private val requestCallback: FollowResultCallback = FollowResultCallback()

    inner class FollowResultCallback : BaseResponseCallback<String>() {
        // Sends one "user_follow_success" event per followed user, using a 1-based position (pos 0
        // is reported as "1"), and then finishes on the UI thread.
        override fun handleResponseSuccess(
            responseBean: ResponseBean, s: String, secondary: Boolean
        ) {
            super.handleResponseSuccess(responseBean, s, secondary)
            for (bean in needFollowSet) {
                val eventParams = ArrayList<EventParam.Param>()
                eventParams.add(EventParam.Param("scm", bean.scm))
                eventParams.add(EventParam.Param("type", bean.checktype.toString()))
                eventParams.add(EventParam.Param("interest_type", bean.interesttype.toString()))
                eventParams.add(EventParam.Param("user_id", bean.uid.toString()))
                PageTracker.getInstance().trackEventFull(
                    "user_follow_success",
                    "list",
                    (bean.pos + 1).toString(),
                    1,
                    9999,
                    0L,
                    1,
                    eventParams
                )
            }
            securelyRunOnUiThread { finish() }
        }

        // Shows the server message, or a network-error text when there is none, and then finishes
        // anyway, so a failed follow does not keep the user on the screen.
        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            securelyRunOnUiThread {
                if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                    ToastUtil.showShortToast(bean.msg)
                } else {
                    ToastUtil.showResToast(R.string.community_net_error)
                }
                finish()
            }
        }
    }

    /**
     * Each time the page pauses, the exposure cache is cleared and pending statistics are flushed.
     */
    override fun onPause() {
        super.onPause()
        ExposeRecommendUserCache.clear()
        StatisticsManager.getInstance().flush()
    }
}
