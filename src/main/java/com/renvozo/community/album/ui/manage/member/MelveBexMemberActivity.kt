/*
 * Shows an album's member grid in one of three MemberOperation modes and lets the owner rename the
 * album, change its cover, invite members, pick members to remove, or dismiss the album. onCreate
 * reads the album id and mode from the intent and observes the view model's album and getLoading()
 * LiveData. It then sets up mode-specific views and requests the album, and each album value
 * redraws the FlexboxLayout grid. Each grid child carries a tag that onClick dispatches on: a
 * UserBean for a member, true for the add tile, false for the delete tile. The first members.size
 * children line up by index with the album's member list, so checked states are read back by
 * position. Member lists also arrive through AlbumMembersChangedEvent and are posted again in
 * onDestroy.
 */
package com.renvozo.community.album.ui.manage.member

import com.renvozo.community.util.showToastText
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import album.melvebex.MelveBexMemberBaseBinding
import album.event.AlbumMembersChangedEvent
import result.AlbumCreateResult
import watcher.SimpleTextWatcher
import app.album.event.QuitAlbumEvent
import album.share.AlbumFacade
import album.share.AlbumSdk
import album2.AlbumEditClickListener
import album2.AlbumViewModel
import album2.AlbumRepository
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.internal.CheckableImageButton
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.community.album.base.extension.ActivityExtension
import com.renvozo.community.album.base.extension.ViewExtension
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.album.ui.base.MelveBexBaseActivity
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository
import com.renvozo.community.album.ui.manage.background.MelveBexChangeBackgroundActivity
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.util.DeviceUtils
import com.renvozo.community.album.util.StatusBarUtils
import com.renvozo.community.album.util.TextWidthCalculator
import com.renvozo.community.util.showToast
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.ceil

/**
 * 亲友志成员管理
 */
class MelveBexMemberActivity : MelveBexBaseActivity(), AlbumEditClickListener,
    View.OnClickListener {

    /**
     * start packs the album id and the ordinal of the mode into extras, and initData turns them
     * back with values()[ordinal], so both sides depend on the enum's declaration order.
     */
    companion object Navigator {
        fun start(activity: Activity, albumId: Long, operationType: MemberOperation) {
            Intent(activity, MelveBexMemberActivity::class.java).let {
                it.putExtra("album_id", albumId)
                it.putExtra("operation_type", operationType.ordinal)
                activity.startActivityForResult(it, 0)
            }
        }
    }

    /**
     * Scoped to this activity. getAlbumLiveData() holds the latest album result. getLoading() is
     * used here as the flag that says more members may be invited, and onAlbumLoaded sets it.
     */
    private val viewModel: AlbumRepository by lazy {
        ViewModelProviders.of(this).get(AlbumViewModel::class.java)
    }

    /**
     * Circle-cropped avatar requests with a placeholder, shared by every member tile in
     * onBindMember.
     */
    private val avatarOptions =
        RequestOptions().circleCrop().placeholder(R.drawable.private_album_avatar_place_holder_bg)

    init {
        // Turned on at construction, before any lifecycle callback, because onAlbumMembersChanged
        // is an EventBus subscriber.
        setEventBusEnabled(true)
    }

    /**
     * Recomputed on each album load by comparing the current user id with the album owner's uid;
     * it gates the add and delete tiles through isManageable.
     */
    private var isOwner = false

    private var albumId = 0L

    /**
     * Set in initData from the intent. It must be assigned before initViews or any album value
     * reaches onAlbumLoaded.
     */
    private lateinit var operation: MemberOperation

    /**
     * Stays null until a cover comes back from the change-background screen. When set, it
     * overrides the album's backgroundUrl in loadCover and is sent to saveAlbum.
     */
    private var coverUrl: String? = null

    /**
     * Resizes layout to exactly targetCount children, keeping existing ones and inflating the
     * rest. Example: with 5 children and a target of 3, the first 3 are made visible and children
     * 3 and 4 are removed. With 2 children and a target of 5, both are made visible and three are
     * inflated, with onInit receiving positions 2, 3 and 4.
     */
    private fun setChildCount(
        layout: ViewGroup,
        targetCount: Int,
        childLayoutId: Int,
        onInit: ((View, Int) -> Unit)?
    ) {
        val curCount = layout.childCount
        repeat(curCount.coerceAtMost(targetCount)) { layout.getChildAt(it).visibility = View.VISIBLE }
        when {
            curCount > targetCount -> layout.removeViews(targetCount, curCount - targetCount)
            curCount < targetCount -> repeat(targetCount - curCount) {
                val childView = LayoutInflater.from(layout.context).inflate(childLayoutId, layout, false)
                    .also { child -> onInit?.invoke(child, curCount + it) }
                layout.addView(childView)
            }
        }
    }

    /**
     * Runs for every album value, including those re-posted by onAlbumMembersChanged. On success
     * it refreshes ownership, the grid, the name field, the count label, the invite flag, the
     * finish button and the cover. Any null or failed result goes to onLoadFailed.
     */
    private fun onAlbumLoaded(result: AlbumCreateResult<AlbumBean>?) {
        if (result != null && result.isSuccessful && result.body != null) {
            val album = result.body!!
            isOwner = AlbumFacade.getUserId() == album.user.uid
            // The member list and backgroundUrl are asserted non-null for a successful body.
            val members = album.members!!
            showMembers(members)
            findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).setText(album.albumName)
            // The count goes to the title in VIEW mode and to the members header otherwise; for
            // example, 4 members gives the label followed by "(4)".
            when (operation) {
                // 展示成员
                MemberOperation.VIEW -> findViewById<TextView>(R.id.melveBexMemberTitleTv)
                // MANAGE可管理
                MemberOperation.MANAGE, MemberOperation.DELETE -> findViewById<TextView>(R.id.melveBexMemberAlbumMembersTv)
            }.text = "${getString(R.string.private_album_members)}(${members.size})"

            // 成员超了不让加了
            viewModel.getLoading().value = members.size < AlbumConfig.albumMemberLimit
            // This has to follow setText above, because setting the name fires the text watcher,
            // which can re-enable finish. In DELETE mode finish stays off until onClick finds a
            // checked member.
            if (operation == MemberOperation.DELETE) findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled =
                false
            // If a cover was already picked, loadCover ignores this URL and shows the picked one.
            loadCover(album.backgroundUrl!!)
        } else {
            onLoadFailed(result?.message)
        }
    }

    /**
     * Called for each getLoading() value. The grid holds two extra tiles only when members.size is
     * below childCount, and the add tile is then at childCount - 2. Example: 3 members and 5
     * children means child 3 is updated. Otherwise no tile is touched.
     */
    private fun onInviteStateChanged(allowInvite: Boolean?) {
        viewModel.getAlbumLiveData().value?.body?.members?.size?.let { size ->
            val memberWrap = findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl)
            if (size < memberWrap.childCount) updateAddButton(
                memberWrap.getChildAt(memberWrap.childCount - 2),
                allowInvite
            )
        }
    }

    /**
     * Adjusts the fixed views per mode. MANAGE strips the cancel button's drawables and shows the
     * cover changer. VIEW makes the screen read-only. DELETE starts the title counter at zero and
     * hides the editing controls.
     */
    @SuppressLint("SetTextI18n")
    private fun initViews() {
        when (operation) {
            MemberOperation.MANAGE -> {
                findViewById<TextView>(R.id.melveBexMemberCancelBtn).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
                findViewById<FrameLayout>(R.id.melveBexMemberChangeCoverLyt).visibility = View.VISIBLE
            }
            MemberOperation.VIEW -> {
                findViewById<ScrollView>(R.id.melveBexMemberScrollView).setBackgroundColor(
                    Color.WHITE
                )
                findViewById<TextView>(R.id.melveBexMemberTitleTv).text =
                    getString(R.string.private_album_members)
                findViewById<TextView>(R.id.melveBexMemberCancelBtn).text = null
                findViewById<TextView>(R.id.melveBexMemberFinishBtn).visibility = View.GONE
                findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).visibility = View.GONE
                findViewById<TextView>(R.id.melveBexMemberDismissAlbumTv).visibility = View.GONE
                findViewById<FrameLayout>(R.id.melveBexMemberChangeCoverLyt).visibility = View.GONE
            }
            MemberOperation.DELETE -> {
                findViewById<TextView>(R.id.melveBexMemberCancelBtn).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
                findViewById<ScrollView>(R.id.melveBexMemberScrollView).setBackgroundColor(
                    Color.WHITE
                )
                findViewById<TextView>(R.id.melveBexMemberTitleTv).text =
                    getString(R.string.private_album_delete_members) + "(0)"
                findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).visibility = View.GONE
                findViewById<TextView>(R.id.melveBexMemberDismissAlbumTv).visibility = View.GONE
                findViewById<FrameLayout>(R.id.melveBexMemberChangeCoverLyt).visibility = View.GONE
            }
        }

        // Finish is enabled only for a non-blank name whose measured width, rounded up, is at most
        // 15. Example: a width of 15.2 rounds to 16, which disables finish and shows a toast
        // citing 15.
        findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).addTextChangedListener(object :
            SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) {
                    findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled = false
                } else {
                    val num = ceil(TextWidthCalculator.measureWidth(s.toString(), true)).toInt()
                    if (num > 15) {
                        findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled = false
                        showToastText(getString(R.string.private_album_create_et_hint2, 15))
                    } else {
                        findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled = true
                    }
                }
            }
        })

        // Looked up with ?., so a layout without the refresher simply has no pull-to-refresh. A
        // refresh reloads the album, and the result comes back through the LiveData observer.
        findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.let { refresher ->
            refresher.setOnRefreshListener {
                loadAlbum()
            }
        }
    }

    /**
     * DELETE mode never shows the add and delete tiles, even for the owner.
     */
    private fun isManageable() = isOwner && (operation == MemberOperation.MANAGE || operation == MemberOperation.VIEW)

    /**
     * Rebuilds the whole grid as [members..., add tile, delete tile], with the two tiles present
     * only when isManageable(). It also hides the empty and loading views and stops the refresh
     * spinner.
     */
    private fun showMembers(members: List<UserBean>) {
        hideEmpty()
        hideLoading()
        findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isRefreshing = false
        // Clearing first makes setChildCount inflate every child fresh, so checked boxes from an
        // earlier render are dropped.
        findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).removeAllViews()
        // A tap on the checkbox is forwarded to the tile, so toggling always goes through onClick
        // and its own-user check.
        setChildCount(
            findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl),
            if (isManageable()) members.size + 2 else members.size,
            R.layout.private_album_manage_member_item,
            onInit = { itemView, _ ->
                itemView.findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib)
                    .setOnClickListener { itemView.performClick() }
            }
        )
        repeat(members.size) { index ->
            onBindMember(
                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                    index
                ), members[index]
            )
        }
        val size = members.size
        // With size members, the add tile sits at index size and the delete tile at size + 1.
        if (isManageable()) {
            bindActionItem(
                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                    size
                ), true
            )
            bindActionItem(
                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                    size + 1
                ), false
            )
        }
        // The tags set here are what onClick uses to tell member tiles from the add (true) and
        // delete (false) tiles.
        repeat(findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).childCount) { index ->
            val itemView =
                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                    index
                )
            itemView.setOnClickListener(this)
            when {
                isManageable() -> {
                    when (index) {
                        in 0 until size -> itemView.tag = members[index]
                        size -> itemView.tag = true
                        size + 1 -> itemView.tag = false
                    }
                }
                index < size -> itemView.tag = members[index]
            }
        }
    }

    /**
     * The empty view is shown only before the first album arrives; a refresh keeps the old content
     * on screen.
     */
    private fun loadAlbum() {
        if (viewModel.getAlbumLiveData().value == null) showEmpty()
        viewModel.loadAlbum(albumId)
    }

    /**
     * Toasts the message and calls showLoading() only when no album has been loaded yet. It also
     * stops the refresh spinner.
     */
    private fun onLoadFailed(error: String?) {
        showToastText(error)
        hideEmpty()
        if (viewModel.getAlbumLiveData().value == null) showLoading()
        findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isRefreshing = false
    }

    /**
     * Re-enables the inputs that onFinishClick disabled and closes its dialog. The screen closes
     * only on success; otherwise the error is toasted and the user can retry.
     */
    private fun onFinishResult(result: AlbumCreateResult<Any>?) {
        findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled = true
        findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).isEnabled = true
        dismissLoadingDialog()
        if (result != null && result.isSuccessful) {
            finish()
        } else {
            showToastText(result?.message)
        }
    }

    /**
     * Loads the picked cover if there is one, otherwise url, with the thumbnail suffix for 24 dp,
     * 4 dp rounded corners and a cross-fade.
     */
    private fun loadCover(url: String) {
        Glide.with(this)
            .load(ImageUtils.appendDpThumbSuffix(coverUrl ?: url, 24))
            .apply(RequestOptions.bitmapTransform(RoundedCorners(DeviceUtils.dpToPx(4f))))
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(findViewById<ImageView>(R.id.melveBexMemberCurCoverIv))
    }

    /**
     * Request code 101 matches the one passed in onChangeCoverClick. The chosen cover URL arrives
     * as the result Intent's data string.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == RESULT_OK) {
            data?.dataString?.let {
                coverUrl = it
                loadCover(it)
            }
        }
    }

    /**
     * Counts checked boxes among the first members.size children; for example, two checked members
     * set the title to the label followed by "(2)".
     */
    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun updateDeleteCount() {
        if (operation == MemberOperation.DELETE) {
            viewModel.getAlbumLiveData().value?.body?.members?.let {
                val count =
                    it.indices.filter { index ->
                        findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                            index
                        ).findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib).isChecked
                    }.size
                findViewById<TextView>(R.id.melveBexMemberTitleTv).text =
                    getString(R.string.private_album_delete_members) + "($count)"
            }
        }
    }

    /**
     * The add tile reflects the invite flag, and the delete tile gets its icon at full drawable
     * alpha. Both tiles have no name and no checkbox.
     */
    private fun bindActionItem(itemView: View, add: Boolean) {
        if (add) updateAddButton(itemView, viewModel.getLoading().value)
        else {
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv)
                .setImageResource(R.drawable.private_album_member_delete_ic_sel)
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv).drawable.alpha =
                255
        }
        itemView.findViewById<TextView>(R.id.melveBexMemberRvItemNameTv).text = null
        itemView.findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib).visibility = View.GONE
    }

    /**
     * A null flag is treated like false: the tile shows the plain add icon at half opacity.
     */
    private fun updateAddButton(itemView: View, allowAdd: Boolean?) {
        if (allowAdd == true) {
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv)
                .setImageResource(R.drawable.private_album_member_add_ic_sel)
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv).alpha = 1f
        } else {
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv)
                .setImageResource(R.drawable.private_album_member_add_ic)
            itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv).alpha = .5f
        }
    }

    /**
     * The checkbox is shown only in DELETE mode and never on the current user's own tile, so the
     * user cannot select themselves for removal.
     */
    private fun onBindMember(itemView: View, member: UserBean) {
        Glide.with(itemView)
            .load(member.avatarUrl)
            .apply(avatarOptions)
            .into(itemView.findViewById<ImageView>(R.id.melveBexMemberRvItemAvatarIv))
        itemView.findViewById<TextView>(R.id.melveBexMemberRvItemNameTv).text = member.screenName
        val showCheck =
            operation == MemberOperation.DELETE && AlbumFacade.getUserId() != member.uid
        itemView.findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib).visibility =
            if (showCheck) View.VISIBLE else View.GONE
    }

    /**
     * Must run before initViews and loadAlbum. A missing album id becomes 0, and a missing mode
     * becomes ordinal 0, the first enum constant.
     */
    @SuppressLint("SetTextI18n")
    private fun initData() {
        albumId = intent?.getLongExtra("album_id", 0L)!!
        operation = MemberOperation.values()[intent?.getIntExtra("operation_type", 0) ?: 0]
        // Both observers are tied to this activity's lifecycle. Setting the invite flag inside
        // onAlbumLoaded re-enters onInviteStateChanged.
        viewModel.getAlbumLiveData().observe(this, Observer { onAlbumLoaded(it) })
        viewModel.getLoading().observe(this, Observer { onInviteStateChanged(it) })
    }

    /**
     * Ignores other albums. It writes the new members into the current body and posts a fresh
     * successful result, which drives onAlbumLoaded and a full grid rebuild. It does nothing if no
     * album has loaded yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlbumMembersChanged(event: AlbumMembersChangedEvent) {
        if (event.albumId != albumId) return
        ActivityExtension.withActivity(this) {
            viewModel.getAlbumLiveData().value?.body?.also {
                it.members = event.members
                viewModel.getAlbumLiveData().value =
                    AlbumCreateResult(true, it, null)
            }
        }
    }

    override fun onCancelClick(v: View) {
        finish()
    }

    /**
     * Uses request code 101, which onActivityResult checks for the returned cover.
     */
    override fun onChangeCoverClick(v: View) {
        ActivityExtension.withActivity(this) {
            MelveBexChangeBackgroundActivity.start(this, albumId, 101)
            AlbumFacade.trackEvent(
                "private_album_album_change_cover_click",
                mapOf("album_id" to "$albumId")
            )
        }
    }

    /**
     * Dispatches on the tile's tag. A member tile's index in the grid equals its index in the
     * member list. In DELETE mode a tap toggles the checkbox unless it is the current user's tile.
     * In other modes it calls prefetchAlbum with that user's uid.
     */
    @SuppressLint("RestrictedApi")
    override fun onClick(v: View?) {
        if (v?.tag is UserBean) {
            val position =
                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).indexOfChild(v)
            val user = viewModel.getAlbumLiveData().value?.body?.members?.get(position)?.uid
            if (operation == MemberOperation.DELETE) {
                // A member whose uid cannot be resolved is toggled too; the check only excludes
                // the current user.
                if (user == null || AlbumFacade.getUserId() != user) {
                    v.findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib)
                        .toggle()
                    // Finish is enabled while at least one member is checked.
                    viewModel.getAlbumLiveData().value?.body?.members?.also { members ->
                        findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled =
                            members.indices.any {
                                findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                                    it
                                ).findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib).isChecked
                            }
                        updateDeleteCount()
                    }
                    // Returns so a tap in DELETE mode never falls through to other handling.
                    return
                }
            } else if (user != null) {
                v.context.let {
                    AlbumFacade.prefetchAlbum(it, user)
                }
            }
        } else if (v?.tag == true) {
            // Add button clicked
            if (viewModel.getLoading().value == true) {
                // A true flag means the album was below the member limit when it was last loaded.
                ActivityExtension.withActivity(this) {
                    // 邀请成员
                    AlbumFacade.shareAlbumWithCover(it, viewModel.getAlbumLiveData().value!!.body!!)
                    AlbumFacade.trackEvent(
                        "private_album_invite_click",
                        mapOf(
                            "album_id" to albumId.toString(),
                            "location" to if (operation == MemberOperation.MANAGE) "2" else "3"
                        )
                    )
                }
            } else {
                // 达到人数上限
                showToastText(getString(R.string.private_album_add_member_at_most_amount, AlbumConfig.albumMemberLimit))
            }
        } else if (v?.tag == false) {
            // A sole member cannot remove themselves. Otherwise a second instance opens in DELETE
            // mode, and its onDestroy posts the new member list, which this instance picks up
            // through onAlbumMembersChanged.
            if (viewModel.getAlbumLiveData().value?.body?.members?.size == 1) {
                showToast(R.string.private_album_can_not_delete_self)
            } else {
                ActivityExtension.withActivity(this) { MelveBexMemberActivity.start(it, albumId, MemberOperation.DELETE) }
            }
        }
    }

    /**
     * The order matters: initData sets the mode that initViews and the observers read, and
     * loadAlbum runs last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setLightStatusBar(this, null)
        // The binding gets this activity, which implements the AlbumEditClickListener callbacks
        // below.
        DataBindingUtil.setContentView<MelveBexMemberBaseBinding>(this, R.layout.private_album_manage_member_activity)
            .also { it.setViewModel(this) }
        initData()
        initViews()
        loadAlbum()
    }

    /**
     * Asks for confirmation first. On success it posts QuitAlbumEvent for this album and closes;
     * on failure it toasts the message.
     */
    override fun onDeleteAlbumClick(v: View) {
        ActivityExtension.withActivity(this) {
            AlertDialog.Builder(it)
                .setMessage(R.string.private_album_dismiss_album_message)
                .setPositiveButton(R.string.private_album_delete_album_confirm) { _, _ ->
                    viewModel.deleteAlbum(albumId).observe(this, Observer { result ->
                        if (result != null && result.isSuccessful) {
                            EventBus.getDefault().post(QuitAlbumEvent(albumId))
                            finish()
                        } else {
                            showToastText(result?.message)
                        }
                    })
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Posts the current member list on every destroy, even when nothing changed. This is how a
     * DELETE instance reports its result to the screen that opened it.
     */
    override fun onDestroy() {
        super.onDestroy()
        viewModel.getAlbumLiveData().value?.body?.members?.also { EventBus.getDefault().post(AlbumMembersChangedEvent(albumId, it)) }
    }

    /**
     * In MANAGE mode it saves the name and cover changes. In DELETE mode it removes the checked
     * members. Any other mode does nothing.
     */
    @SuppressLint("RestrictedApi")
    override fun onFinishClick(v: View) {
        when (operation) {
            MemberOperation.MANAGE -> {
                ViewExtension.run { findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).hideKeyboard() }
                val albumName =
                    findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).text?.trim().toString()
                // The trimmed name is compared with the loaded name. With no name change and no
                // new cover, the screen just closes without a request.
                if (albumName == viewModel.getAlbumLiveData().value?.body?.albumName && coverUrl == null) {
                    finish()
                    return
                }
                findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled = false
                findViewById<EditText>(R.id.melveBexMemberAlbumNameEt).isEnabled = false
                showLoadingDialog(null)
                // An unchanged name is sent as null, and a cover that was never picked stays null.
                viewModel.saveAlbum(
                    albumId,
                    if (albumName != viewModel.getAlbumLiveData().value?.body?.albumName) albumName else null,
                    coverUrl
                ).observe(this, Observer { onFinishResult(it) })
            }
            MemberOperation.DELETE -> {
                // Collects the uids of members whose tile checkbox is checked, matched by index.
                // With none checked, the screen just closes.
                viewModel.getAlbumLiveData().value?.body?.members?.let { members ->
                    val ids =
                        members.indices.filter { index ->
                            findViewById<FlexboxLayout>(R.id.melveBexMemberAlbumMembersFbl).getChildAt(
                                index
                            ).findViewById<CheckableImageButton>(R.id.melveBexMemberRvItemCib)
                                .isChecked
                        }.map { index -> members[index].uid }.toTypedArray()
                    if (ids.isNotEmpty()) {
                        ActivityExtension.withActivity(this) {
                            AlertDialog.Builder(it)
                                .setMessage(R.string.private_album_delete_members_message)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    showLoadingDialog(null)
                                    findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled =
                                        false
                                    DetailFeedRepository.removeAlbumUsers(albumId, ids).observe(this, Observer { result ->
                                        dismissLoadingDialog()
                                        findViewById<TextView>(R.id.melveBexMemberFinishBtn).isEnabled =
                                            true
                                        if (result != null && result.isSuccessful) {
                                            // The remaining members are written into the current
                                            // body before finish, so onDestroy posts the reduced
                                            // list.
                                            val remaining = members.toMutableList().apply {
                                                removeAll { user -> ids.contains(user.uid) }
                                            }
                                            viewModel.getAlbumLiveData().value?.body?.members = remaining
                                            finish()
                                        } else {
                                            showToastText(result?.message)
                                        }
                                        // Tracked on both success and failure. contentToString
                                        // gives "[1, 2]", and the substring strips the brackets to
                                        // "1, 2".
                                        AlbumFacade.trackEvent(
                                            "private_album_remove",
                                            mapOf(
                                                "album_id" to albumId.toString(),
                                                "remove_uid" to ids.contentToString()
                                                    .substring(1, ids.contentToString().length - 1)
                                            )
                                        )
                                    })
                                }
                                .setNegativeButton(android.R.string.cancel, null)
                                .show()
                        }
                        return
                    }
                    finish()
                }
            }
            else -> Unit
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume's call, which reports the page as visible; this call reports it as
        // hidden.
        AlbumSdk.initializer.trackPageView(this, false, "MelveBexMemberActivity")
    }

    override fun onResume() {
        super.onResume()
        AlbumSdk.initializer.trackPageView(this, true, "MelveBexMemberActivity")
    }
}
