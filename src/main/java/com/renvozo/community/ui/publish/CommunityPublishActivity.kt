/*
 * Hosts the screen for composing a community post of images or a video, with a description, a
 * title, a location, topics, mentions and emoji. The companion `start*` functions pack the media
 * and text into intent extras. The lazy `viewModel` reads those extras once to build a
 * `CommunityPublishViewModel`. `onCreate` wires the data-binding layout and the LiveData
 * observers, then asks for storage and location permission. Media is loaded through
 * `processIntent` only after storage access is granted. Publishing runs a nested chain of login,
 * bind-phone and beauty-team checks before analytics, file copies and `viewModel.publish`. Results
 * from the launched pickers come back by request code in `onActivityResult`, and `PublishStore`
 * and `TopicStatusStore` hold state shared with other screens.
 */
package com.renvozo.community.ui.publish

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.PersistableBundle
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.TextKeyListener
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonObject
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.album2.picker.PickerHelper
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.bean.textpic.TextPicData
import com.renvozo.community.album.base.extension.ActivityExtension
import com.renvozo.community.album.base.util.PermissionResultListener
import com.renvozo.community.bean.LocationBean
import com.renvozo.community.ui.base.CommunityBaseActivity
import com.renvozo.community.ui.publish.adapter.LocationAdapter
import com.renvozo.community.ui.publish.bean.PublishImage
import com.renvozo.community.ui.publish.bean.PublishVideo
import com.renvozo.community.ui.publish.viewmodel.CommunityPublishViewModel
import com.renvozo.community.ui.publish.viewmodel.PublishEventListener
import com.renvozo.community.ui.publish.viewmodel.PublishViewModelApi
import account.config.KeyboardUtils as KeyboardUtil
import com.renvozo.mtcpdownload.util.ResUtils
import com.renvozo.community.util.showFormattedToast
import com.renvozo.community.util.showToast
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.util.codingUtil.StringUtils
import com.renvozo.library.uxkit.util.divideUX.CentralController
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.fullscreen.CommunityMediaPreviewActivity
import com.renvozo.mtcommunity.detail.fullscreen.MediaPreviewLaunchParam
import com.renvozo.mtcommunity.privatechat.activity.PickFriendActivity
import com.renvozo.mtcommunity.publish.PublishDescWatcher
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.publish.location.SelectNearbyLocationActivity
import com.renvozo.mtcommunity.publish.widget.DragSortScrollView
import com.renvozo.mtcommunity.search.activity.CommunityTopicSearchActivity
import com.renvozo.mtcommunity.tag.CommunityAddTagActivity
import com.renvozo.music.MusicItemEntity
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BindPhoneUtil
import account.eventbus.AccountSdkFacade
import music.autoselect.AutoSelectMusicManager
import ui.beautyteam.BeautyTeamDialog
import app.camera.settings.PhotoSizeConfig
import app.databinding.CommunityDragSortBinding
import app.databinding.CommunityPublishBinding
import app.databinding.PublishBinding
import dorroria.ItemSpacingDecoration
import community.emoji.EmojiKeyboardPanel
import app.cache2.ConfigMaps
import app.async.BackgroundExecutor
import java.io.File
import app.bridge.MediaLauncher
import app.bridge.TextDesignLauncher
import app.image2.ImageUtils
import app.prefs.PreferenceUtils
import app.material.feedback.TipBar
import community2.TopicStatusStore
import analytics.report.StatisticsManager
import utils.FileUtils
import prefs.PrefsHelper
import logo2.LogoHelper

/**
 * The layout binding receives this activity as its publish view model, so the click, text and
 * checkbox callbacks from `PublishEventListener` arrive here. `CentralController` supplies the
 * input-validation and UI hooks used on close. The emoji panel reports emoji and delete taps
 * through `onEmojiClick` and `onDeleteClick`.
 */
class CommunityPublishActivity : CommunityBaseActivity(), PublishEventListener,
        CentralController, EmojiKeyboardPanel.OnEmojiItemClickListener {
    /**
     * Assigned in `onCreate` only after `setupBindings` returns, so `setupBindings` must work
     * through its `bd` parameter and never through this field.
     */
    internal lateinit var binding: PublishBinding
    /**
     * Set only outside edit mode, when the drag-sort stub inflates; it stays null in edit mode,
     * hence the safe calls on it.
     */
    private var dragBinding: CommunityDragSortBinding? = null
    /**
     * Set only in edit mode, when the preview stub inflates; the cover observer dereferences it
     * with `!!`, which relies on the inflate having happened first.
     */
    private var coverBinding: CommunityPublishBinding? = null
    /**
     * Built on first access, which is the `isEditMode` check in `setupBindings` during `onCreate`.
     * `ViewModelProviders` returns the stored instance after a configuration change, so the
     * factory arguments only matter the first time.
     */
    internal val viewModel: PublishViewModelApi by lazy {
        // The initial text comes from the extra if present; otherwise a beauty-team entry yields
        // "@name " plus a newline, or an empty string when its user name is blank. With no extra
        // and no beauty team it stays null.
        val defaultText = intent.getStringExtra("KEY_DEFAULT_TEXT")
                ?: PublishStore.beautyTeam?.run {
                    val tp = StringBuilder()
                    if (!userName.isNullOrBlank()) {
                        tp.append("@").append(userName).append(" \n") // 此处有空格
                    }
                    tp.toString()
                }
        val topicText = PublishStore.topic
        // The pending topic is appended raw, without '#' marks. Example: no extra, user name "ann"
        // and topic "cats" give "@ann " + newline + "cats"; with no default text at all the result
        // is just "cats".
        val media = if (topicText != null) (defaultText ?: "") + topicText else defaultText
        val video = intent.getParcelableExtra<PublishVideo>("KEY_VIDEO")
        val music = intent.getSerializableExtra("KEY_MUSIC") as? MusicItemEntity
        val location = intent.getParcelableExtra<LocationBean>("KEY_LOCATION")
        // Marks launches from the system share sheet, which `processIntent` handles separately
        // from the app's own extras.
        val isSendIntent = with(intent) { action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE }
        // A missing draft id reads as 0L, the same value the companion starters pass for a new
        // post.
        val draftId = intent.getLongExtra("KEY_DRAFT_ID", 0L)
        val title = intent.getStringExtra("KEY_TITLE")
        val factory = CommunityPublishViewModel.ViewModelFactory(this, video, music, media, location, isSendIntent, draftId, title)
        ViewModelProviders.of(this, factory)[CommunityPublishViewModel::class.java]
    }
    /**
     * Created lazily against `R.id.state_prompt`, so it is only built the first time `showPrompt`
     * or `clearInput` runs.
     */
    private val promptController: TipBar<CommunityPublishActivity> by lazy {
        TipBar(this, R.id.state_prompt, false)
    }
    /**
     * Lazy because it needs `binding`; the first text callback creates it, which happens after
     * `onCreate` has assigned the binding.
     */
    private val textWatcher: DescTextWatcher by lazy {
        DescTextWatcher(binding.publishDescEt)
    }
    private lateinit var emojiLayoutHelper: EmojiKeyboardPanel
    /**
     * True only until the first `onTextChanged2` call, so the cursor-to-end jump there happens at
     * most once per activity instance.
     */
    private var ignoreNextTextChange: Boolean = true
    /**
     * Set by `onNewIntent` and consumed in the following `onResume`, so the "photo added" event is
     * sent once per delivered intent.
     */
    private var photoAddPending: Boolean = false
    /**
     * True only for a fresh start; `onResume` clears it after reporting, so a recreated activity
     * does not report page entry again.
     */
    private var isNewLaunch: Boolean = false

    /**
     * Runs at construction, before `onCreate`; `onKeyboardShown` and `onKeyboardHidden` below are
     * the keyboard callbacks this class overrides.
     */
    init {
        setKeyboardCallbackEnabled(true)
    }

    /**
     * Finds the first known topic whose "#name#" form appears in the text and stops at that match.
     * With no beauty team it creates a type-1 beauty-team entry for that topic; otherwise it only
     * sets `PublishStore.topic` and leaves the team's topic name alone. When nothing matches, or
     * the topic list is null, the team's topic name is cleared to "". Example: "hi #abc#" with no
     * team produces `BeautyTeamPublishBean(1, "abc")`, which `checkBeautyTeamTopic` then handles.
     */
    private fun matchTopicInText(text: String) {
        TopicStatusStore.topicList?.forEach { topicBean ->
            if (text.contains("#${topicBean.topic_name}#")) {
                if (PublishStore.beautyTeam == null) {
                    PublishStore.beautyTeam = BeautyTeamPublishBean(1, topicBean.topic_name)
                } else {
                    PublishStore.topic = topicBean.topic_name
                }
                return
            }
        }
        PublishStore.beautyTeam?.topicName = ""
    }

    /**
     * Only margin-type layout params can take a top margin; the `requestLayout` call is what
     * applies the change.
     */
    private fun setToolbarTopMargin(top: Int) {
        binding.publishToolBarContainer?.layoutParams?.run {
            (this as? ViewGroup.MarginLayoutParams)?.topMargin = top
        }
        binding.publishToolBarContainer?.requestLayout()
    }

    /**
     * Shown at most once per install, and never in edit mode. The flag is written right after the
     * animation starts, so leaving mid-animation still counts as shown. This also keeps a second
     * call from inflating the `ViewStub` again.
     */
    fun showDragGuide() {
        if (!PrefsHelper.getBoolean("guide_config", "publish_drag_guide", false) && !viewModel.isEditMode) {
            val stubView = findViewById<ViewStub>(R.id.publish_guide_stub).inflate().findViewById<LottieAnimationView>(R.id.guide)
            stubView.setAnimation("lottie/publish_guide_drag.json")
            stubView.addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                // The whole guide layout is hidden once the animation finishes; the other listener
                // callbacks do nothing.
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<View>(R.id.guide_layout).visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            stubView.playAnimation()
            PrefsHelper.putBoolean("guide_config", "publish_drag_guide", true)
        }
    }

    /**
     * Only launches marked as already saved are checked. Of those, only the first image's
     * `comeFrom` value decides whether the save prompt appears, and it must equal 2.
     */
    private fun checkSavedCameraImage() {
        val checkSaved = intent.getBooleanExtra("KEY_IS_SAVED", false)
        var isZaldeMex = false
        if (checkSaved) {
            intent?.getParcelableArrayListExtra<PublishImage>("KEY_IMAGE_LIST")?.firstOrNull()?.let { image ->
                isZaldeMex = image.photoInfoBean?.comeFrom == 2
            }

            if (isZaldeMex) {
                showPrompt(R.string.meitu_cloud_evvelor__save)
            }
        }
    }

    /**
     * Only hides the prompt bar; the description and media are left as they are.
     */
    override fun clearInput() {
        promptController.hide()
    }

    /**
     * With a video and a blank description it returns false and shows no dialog. Otherwise it
     * always shows the save-as-draft dialog and returns true.
     */
    override fun isInputValid(): Boolean {
        if (viewModel.hasVideo() && binding.publishDescEt.text.toString().isBlank()) return false

        EventReporter.onEvent("postpage_close")
        CommonAlertDialog.Builder(this).setMessage(R.string.meitu_community_publish_save_as_draft).setCanceledOnTouchOutside(true).setShowCloseButton(true).setPositiveButton(R.string.meitu_app__btn_save) { _, _ ->
            EventReporter.onEvent("draftdialog_yes")
            // `finish` runs in the draft-save callback, but `removePickers` below runs as soon as
            // `saveAsDraft` has been called, not after it completes.
            viewModel.saveAsDraft(this) { finish() }
            if (!intent.getBooleanExtra("KEY_IS_SAVED", false))
                removePickers()
        }.setNegativeButton(R.string.meitu_app__btn_no_save) { _, _ ->
            EventReporter.onEvent("draftdialog_no")
            trackPublishEvent(false)
            // Picker state is cleared only when the launch carried a non-zero come-from extra.
            // Picker entries are kept whenever the launch was marked as saved.
            if (intent.getIntExtra("KEY_PIC_PUBLISH_COME_FROM", 0) != 0) {
                PickerHelper.clearAllPicker()
            }
            if (!intent.getBooleanExtra("KEY_IS_SAVED", false))
                removePickers()
            viewModel.openVideoPicker(this)
            finish()
        }.create().show()

        return true
    }

    /**
     * These `CentralController` hooks are no-ops here, and no UI handler is offered.
     */
    override fun setUiDelay(milliseconds: Long) {}

    override fun runOnUi(onBlockBroken: Runnable) {}

    override fun setUiEnabled(enabled: Boolean) {}

    override fun getUiHandler(): Handler? {
        return null
    }

    /**
     * Returns without finishing whenever `viewModel.hasStoragePermission(this)` is true. Publish
     * type 15 skips the cancel event before closing.
     */
    override fun onBackPressed() {
        if (viewModel.hasStoragePermission(this)) return
        if (PublishStore.publishType != 15) {
            trackPublishEvent(false)
        }
        finish()
    }

    /**
     * Order matters here. `setupBindings` registers observers before `binding` exists, and
     * `initViews` needs `binding`. Media loads only inside the permission callback: a storage
     * denial finishes the activity, and a location grant starts a location request. The guide,
     * sound dialog and saved-image prompt run right away, without waiting for that result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Switched on for this screen's lifetime and switched off again in `onDestroy`.
        AutoSelectMusicManager.enabled = true

        // A null saved state means a fresh launch rather than a recreation.
        isNewLaunch = savedInstanceState == null

        val bd = DataBindingUtil.setContentView<PublishBinding>(this, R.layout.community_activity_publish)
        setupBindings(bd)

        bd.setPublishViewModel(this)
        bd.setTopicViewModel(viewModel)
        bd.setLifecycleOwner(this)
        binding = bd

        initViews()

        requestPermissions(this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ), object : PermissionResultListener {
            override fun onPermissionResult(permissions: Array<String>, grantResults: IntArray) {
                for ((index, result) in permissions.withIndex()) {
                    val grantResult = grantResults[index]
                    if (result == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            processIntent(intent)
                        } else {
                            finish()
                        }
                    } else if (result == Manifest.permission.ACCESS_COARSE_LOCATION) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            viewModel.requestLocation(this@CommunityPublishActivity)
                        }
                    }
                }
            }
        })

        showDragGuide()
        showShareSoundDialog()
        checkSavedCameraImage()
    }

    /**
     * Recent emojis are saved here and in `onSaveInstanceState`; this relies on `initViews` having
     * created the panel during `onCreate`.
     */
    override fun onDestroy() {
        super.onDestroy()
        emojiLayoutHelper.saveRecentEmojis()
        AutoSelectMusicManager.enabled = false
    }

    /**
     * Starters use clear-top/single-top flags, so a running instance receives later launches here.
     * The activity's own `intent` is not replaced, so `buildPublishParams` and the other readers
     * still see the first launch's extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, { finish() }) {
            photoAddPending = true
            processIntent(intent)
        }
    }

    override fun onPause() {
        super.onPause()
        PageStatisticsObserver.stopTrackingPage(this, "world_publish")
    }

    /**
     * Page timing starts on every resume and stops in `onPause`. The one-shot events run only when
     * their flags are set.
     */
    override fun onResume() {
        super.onResume()
        PageStatisticsObserver.startTrackingPage(this, "world_publish", 0)
        if (photoAddPending) {
            photoAddPending = false
            PageTracker.getInstance().recordSimpleEvent("publish_photo_add_success", buildPublishParams())
        }

        if (isNewLaunch) {
            isNewLaunch = false
            trackPublishPage()
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        emojiLayoutHelper.saveRecentEmojis()
    }

    override fun onStop() {
        super.onStop()
        KeyboardUtil.hideSoftInput(this, binding.publishDescEt)
    }

    /**
     * Resizes the emoji panel to the keyboard height, so swapping between the two keeps the same
     * height. The toolbar's top margin becomes the parent height minus the toolbar height, which
     * keeps it on the parent's bottom edge. Example: a 1600 px parent and a 144 px toolbar give a
     * margin of 1456.
     */
    override fun onKeyboardShown(height: Int) {
        if (emojiLayoutHelper.getPanelHeight() != height) {
            emojiLayoutHelper.setupPanel(height)
        }
        setToolbarTopMargin((binding.publishToolBarContainer?.parent as ViewGroup).height - ResUtils.getDimensionPixelSize(R.dimen.meitu_community_publish_tool_bar_height))
        if (binding.publishDescEt.isFocused) viewModel.loadingState.value = true
        // Setting this false makes the `publishEnabled` observer hide the emoji panel and reset
        // the toggle, because the keyboard is now showing.
        viewModel.publishEnabled.value = false
        binding.publishDescEt.isCursorVisible = true
    }

    /**
     * When the emoji panel is open, the keyboard was hidden on purpose to show it, so the loading
     * flag and cursor are left as they are.
     */
    override fun onKeyboardHidden() {
        if (viewModel.publishEnabled.value == true) return
        viewModel.loadingState.value = false
        binding.publishDescEt.isCursorVisible = false
    }

    /**
     * Edit mode inflates the video-cover preview, and other modes inflate the drag-sortable image
     * strip. Each inflate listener must be registered before `inflate()` so the binding field gets
     * set.
     */
    private fun setupBindings(bd: PublishBinding) {
        if (viewModel.isEditMode) {
            bd.stubPreview.setOnInflateListener { _, v ->
                coverBinding = DataBindingUtil.bind<CommunityPublishBinding>(v)?.apply {
                    setPageViewModel(this@CommunityPublishActivity)
                    setPublishViewModel(viewModel)
                    setLifecycleOwner(this@CommunityPublishActivity)
                }
                // An empty path clears the cover. Otherwise the image is loaded with 4 dp rounded
                // corners and no memory or disk cache, so a new cover written to the same path is
                // read again.
                viewModel.subtitle.observe(this@CommunityPublishActivity, Observer { path ->
                    if (path.isNullOrBlank()) {
                        coverBinding!!.videoView.setImageBitmap(null)
                    } else {
                        val radius = dpToPx(4f)
                        val options = RequestOptions()
                            .transforms(CenterCrop(), RoundedCorners(radius))
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                        Glide.with(coverBinding!!.videoView).load(path).apply(options).into(coverBinding!!.videoView)
                    }
                })
            }
            bd.stubPreview.viewStub?.inflate()
        } else {
            bd.stubBottom.setOnInflateListener { _, v ->
                dragBinding = DataBindingUtil.bind<CommunityDragSortBinding>(v)?.apply {
                    setLifecycleOwner(this@CommunityPublishActivity)
                    dragSortView.setAdapter(DragSortAdapter())
                }
            }
            bd.stubBottom.viewStub?.inflate()
        }

        // The list holds recommended locations for `LocationAdapter` and is hidden when empty. If
        // the current location is in the list, it is selected and scrolled into view. Otherwise
        // `setLocation` is called again with the current value. The elvis branch runs only when no
        // index matched, because the `let` block returns `Unit`.
        viewModel.topicList.observe(this, Observer { locations ->
            if (locations == null) return@Observer

            bd.mediaList.visibility = if (locations.isEmpty()) View.GONE else View.VISIBLE
            (bd.mediaList.adapter as LocationAdapter).replaceData(locations)

            locations.indexOfFirst { viewModel.location.value?.locationId == it.location.locationId }
                    .takeIf { it >= 0 }
                    ?.let {
                        (bd.mediaList.adapter as LocationAdapter).toggleSelection(it, false)
                        bd.mediaList.scrollToPosition(it)
                    }
                    ?: viewModel.location.value?.let { viewModel.setLocation(it) }
        })

        // Every change to the image list re-renders the drag strip and re-evaluates whether the
        // publish button is blocked.
        viewModel.images.observe(this, Observer { imageList ->
            dragBinding?.dragSortView?.setList(imageList)
            refreshPublishButton()
        })

        // This flag acts as the emoji-panel switch. True shows the panel and hides the keyboard,
        // and false does the reverse. The check box mirrors it, and its label names the input mode
        // a tap would switch to.
        viewModel.publishEnabled.observe(this, Observer { visible ->
            if (visible) {
                emojiLayoutHelper.setPanelVisible(true)
                emojiLayoutHelper.refreshRecentEmojis()
                bd.anonymousCheck.isChecked = true
                bd.anonymousCheck.setText(R.string.meitu_community_keyboard)
                hideKeyboard(bd.publishDescEt, false)
            } else {
                emojiLayoutHelper.setPanelVisible(false)
                bd.anonymousCheck.isChecked = false
                bd.anonymousCheck.setText(R.string.meitu_community_emoji)
                showKeyboard(bd.publishDescEt)
            }
        })

        // A music description takes priority. In edit mode with skipping allowed, the current
        // user's screen name fills the text instead. If that user bean is null, the views keep
        // whatever visibility they had.
        viewModel.music.observe(this, Observer { music ->
            val rawDescription = music?.musicDescription
            if (!rawDescription.isNullOrEmpty()) {
                bd.countText.text = rawDescription
                bd.countText.visibility = View.VISIBLE
                bd.bottomDivider.visibility = View.VISIBLE
            } else if (viewModel.isEditMode && AccountLoginHelper.isSkipAllowed()) {
                AccountLoginHelper.getCurrentUserBean()?.let {
                    bd.countText.text = getString(R.string.community_music_bean_video_source_voice,
                            it.screen_name)
                    bd.countText.visibility = View.VISIBLE
                    bd.bottomDivider.visibility = View.VISIBLE
                }
            } else {
                bd.countText.visibility = View.GONE
                bd.bottomDivider.visibility = View.GONE
            }
        })
    }

    /**
     * Runs before the permission request in `onCreate`, so `processIntent` has not run yet. The
     * topic check below only sees images already in the view model.
     */
    private fun initViews() {
        binding.mediaList.run {
            layoutManager = LinearLayoutManager(this@CommunityPublishActivity, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(ItemSpacingDecoration(dpToPx(8F), 0))
            adapter = LocationAdapter(R.layout.meitu_community_publish_location_recommend_item_layout).apply {
                setOnItemClickListener { _, _, position ->
                    val isUnselect = toggleSelection(position, true)
                    // toggleSelection returns true when the tap unselects the item, which clears the
                    // location.
                    viewModel.location.value = if (isUnselect) null else data[position].location
                }
            }
        }

        emojiLayoutHelper = EmojiKeyboardPanel(binding.publishToolBarContainer).apply {
            setOnEmojiItemClickListener(this@CommunityPublishActivity)
        }
        // The first image that carries a text-picture topic seeds the description with "#topic# "
        // at the cursor.
        viewModel.images.value?.firstOrNull {
            !it.textPicData?.topic.isNullOrEmpty()
        }?.let {
            insertTopicText(it.textPicData!!.topic!!)
        }

        // The title field is capped by `TitleLengthFilter` at 20 measured units.
        with(binding.contentEdit) {
            setFilters(arrayOf(TitleLengthFilter()))
        }
        // The server-configured hint replaces the layout's hint only when it is non-empty.
        CommonConfigUtil.getReleaseWrittenStyle()?.run {
            written?.let {
                if (it.isNotEmpty()) {
                    binding.publishDescEt.hint = it
                }
            }
        }
    }

    /**
     * Length is measured with `StringUtils.getTextLength(…, true)` rather than a plain character
     * count, and must exceed 300 to count as over the limit.
     */
    private fun isTextOverLimit(): Boolean {
        return StringUtils.getTextLength(binding.publishDescEt.text?.toString(), true) > 300.0F
    }

    /**
     * Only a type-1 beauty-team post is gated by its topic status. Status 0 shows the agreement
     * dialog, and the action runs only on confirm. Statuses 1 and 2 set the help-button flag on or
     * off and run at once. Any other status runs nothing, which ends the publish chain from
     * `onClickPublishBtn`.
     */
    internal fun checkBeautyTeamTopic(action: (() -> Unit)?) {
        val bean = PublishStore.beautyTeam
        if (bean != null && bean.type == 1) {
            when (TopicStatusStore.getTopicStatus(bean.topicName)) {
                0 -> {
                    FeedEventReporter.trackBeautyTeamDialogShow("修图天团", null, bean.topicName)
                    val dialog = BeautyTeamDialog()
                    dialog.setCallback(object : BeautyTeamDialog.AgreementCallback {
                        override fun onAgreementChanged(confirm: Boolean) {
                        }

                        override fun onConfirmed() {
                            bean.setNeedShowHelpButton(true)
                            action?.invoke()
                        }
                    })
                    dialog.show(supportFragmentManager, "")
                }
                1 -> {
                    bean.setNeedShowHelpButton(true)
                    action?.invoke()
                }
                2 -> {
                    bean.setNeedShowHelpButton(false)
                    action?.invoke()
                }
            }
        } else {
            action?.invoke()
        }
    }

    /**
     * The media count is the video duration when a video extra exists, otherwise the image count,
     * otherwise 0. Example: a 15000 ms video reports (15000, type, 1); three images report (3,
     * type, 0).
     */
    private fun trackPublishPage() {
        val videoInfo = intent.getParcelableExtra<Parcelable>("KEY_VIDEO") as? PublishVideo
        val imageList = intent.getParcelableArrayListExtra<Parcelable>("KEY_IMAGE_LIST")
        val mediaCount = videoInfo?.duration ?: imageList?.size?.toLong() ?: 0L
        val mediaType = if (videoInfo == null) 0 else 1
        FeedEventReporter.reportPublishFeedEditEnter(mediaCount, PublishStore.publishType, mediaType)
    }

    /**
     * Sends the confirm event when `finished` is true and the cancel event otherwise; only confirm
     * adds "recreate".
     */
    internal fun trackPublishEvent(finished: Boolean) {
        val params = ArrayList<EventParam.Param>()

        params.add(EventParam.Param("source", PublishStore.publishType.toString()))

        if (finished) {
            params.add(EventParam.Param("recreate", "0"))
        }

        // Edit mode reports the video duration as feed_cnt, and other modes report the image count.
        // A missing video counts as 0 duration.
        if (viewModel.isEditMode) {
            params.add(EventParam.Param("feed_type", "1"))
            val duration = viewModel.publishVideo?.duration ?: 0L
            val mediaCount = FeedEventReporter.longToString(duration)
            params.add(EventParam.Param("feed_cnt", mediaCount))
        } else {
            params.add(EventParam.Param("feed_type", "0"))
            val mediaCount = viewModel.images.value?.size ?: 0
            params.add(EventParam.Param("feed_cnt", mediaCount.toString()))
        }

        // A location with an empty id is reported the same as no location, as an empty string.
        val location = viewModel.location.value
        if (location != null && location.locationId.isNotEmpty()) {
            params.add(EventParam.Param("location_id", location.locationId))
        } else {
            params.add(EventParam.Param("location_id", ""))
        }

        // "1" means the description has any text, including only spaces.
        val describe = if (binding.publishDescEt.text?.isNotEmpty() == true) "1" else "0"
        params.add(EventParam.Param("is_describe", describe))
        params.add(EventParam.Param("is_red", "0"))
        params.add(EventParam.Param("native_publish", "0"))

        PageTracker.getInstance().trackEventWithId(1, 9999, if (finished) "publish_confirm" else "publish_cancel",
            0L,
            1, params)
    }

    /**
     * A single image is classified by `isFromPicker` first, then by its `comeFrom` value, and
     * `comeFrom` 1 sends a watermark-only event. Zero or several images fall to the count event,
     * which reports "0" when the list is null.
     */
    internal fun trackCameraPost() {
        val imageCount = viewModel.images.value?.size ?: 0
        if (imageCount == 1) {
            viewModel.images.value?.firstOrNull()?.photoInfoBean?.let { bean ->
                when {
                    bean.isFromPicker -> {
                        trackPhotoPost("camera_photopost", "使用同款", bean)
                    }
                    bean.comeFrom == 4 -> {
                        trackPhotoPost("camera_photopost", "社区发布", bean)
                    }
                    bean.comeFrom == 1 -> {
                        EventReporter.onEvent("camera_photopost", HashMap<String, String>().apply {
                            put("水印类型", LogoHelper.getWatermarkName())
                        })
                    }
                    bean.comeFrom == 2 -> {
                        trackPhotoPost("camera_photopost", "相机", bean)
                    }
                    else -> {
                        trackPhotoPost("camera_photopost", "其他", bean)
                    }
                }
            }
        } else {
            EventReporter.onEvent("camera_picspost", "图片张数", "${viewModel.images.value?.size ?: 0}")
        }
    }

    /**
     * Uses `publishVideo!!`, so it must only run with a video present; `onClickPublishBtn` calls
     * it only in edit mode. The three fields are merged into the shared primary map, and the whole
     * merged map is sent.
     */
    internal fun trackVideoPost() {
        val pairMap = HashMap<String, String>(4).apply {
            put("封面", if (viewModel.publishVideo!!.coverTimeAt <= 0L) "使用默认" else "有设置")
            put("文字描述", if (binding.publishDescEt.text?.toString()?.trim().isNullOrEmpty()) "无" else "有")
            put("地理位置", if (viewModel.location.value == null) " 无" else "有")
        }
        ConfigMaps.mergePrimary(pairMap)
        EventReporter.onEvent("camera_videopost", ConfigMaps.getPrimary())
    }

    /**
     * An image counts as unfiltered when its filter material id is 0 or the one other listed id.
     * In that case the filter fields carry the same label, and the two slider values are left out.
     */
    private fun trackPhotoPost(eventId: String, picSrc: String, photoInfoBean: PhotoInfoBean) {
        val pairMap = HashMap<String, String>(10).apply {
            put("图片来源", "相册导入")
            put("来源", picSrc)
            val isRaw = (photoInfoBean.filterMaterialId == 0L) ||
                (photoInfoBean.filterMaterialId == 2007601000L)
            put("滤镜", if (isRaw) "原图" else "${photoInfoBean.filterMaterialId}")
            put("滤镜包", if (isRaw) "原图" else "${photoInfoBean.filterSubCategoryId}")
            if (!isRaw) {
                put("美颜滑杆值", "${photoInfoBean.skinCareLevel}")
                put("滤镜滑竿值", "${photoInfoBean.filterAlpha}")
            }
            put("水印类型", LogoHelper.getWatermarkName())
            put("智能美型", if (photoInfoBean.beautyShapeEnable) "开" else "关")
            put("祛斑祛痘", if (photoInfoBean.beautyAntiAcneEnable) "开" else "关")
            put("是否使用编辑", if (CommunityPublishViewModel.isEdited(photoInfoBean, false, false)) "是" else "否")
        }

        EventReporter.onEvent(eventId, pairMap)
    }

    /**
     * Copies every image whose URI is not a web URL into the photo storage folder.
     */
    internal fun saveCameraImages() {
        saveImagesWhere { !uri.startsWith("http") }
    }

    /**
     * Copies every text-picture image; an image may match both this and the camera filter.
     */
    internal fun saveTextImages() {
        saveImagesWhere { textPicData != null }
    }

    /**
     * Skipped in edit mode. The list is read with `!!` on the background thread. The file name is
     * the text after the last '/', so "/a/b/c.jpg" becomes "c.jpg" under
     * `PhotoSizeConfig.getStoragePath()`. An image already at its target, or whose source file is
     * missing, is skipped. After each copy, `ImageUtils.deleteImageCache` is called on the target
     * path.
     */
    private fun saveImagesWhere(predict: PublishImage.() -> Boolean) {
        if (!viewModel.isEditMode) {
            BackgroundExecutor.execute {
                viewModel.images.value!!.filter(predict)
                        .forEach { image ->
                            val fileName = image.uri.substring(image.uri.lastIndexOf("/") + 1)
                            val targetPath = PhotoSizeConfig.getStoragePath() + fileName
                            if (image.uri != targetPath) {
                                if (File(image.uri).exists()) {
                                    FileUtils.copyFile(image.uri, targetPath)
                                    ImageUtils.deleteImageCache(targetPath, this)
                                }
                            }
                        }
            }
        }
    }

    fun showPrompt(stringId: Int) {
        promptController.show(stringId)
    }

    /**
     * Shows only in edit mode, with no music description, and only if the shown-once flag is
     * unset. The settings phrase is coloured where it occurs in the formatted message. Returns
     * true when the dialog was shown, and the flag is set at that moment.
     */
    fun showShareSoundDialog(): Boolean {
        val music = viewModel.music.value
        if (TextUtils.isEmpty(music?.musicDescription) && viewModel.isEditMode
                && !PreferenceUtils.getBoolean(this, "SP_KEY_HAD_SHOW_SHARE_VIDEO_SOUND_DIALOG", false)) {
            val textPlace = getString(R.string.meitu_publish_share_video_sound_message_setting)
            val message = getString(R.string.meitu_publish_share_video_sound_message_format, textPlace)
            val spannable = SpannableString(message)
            val start = message.indexOf(textPlace)
            spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.watermelon)),
                    start, textPlace.length + start, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            val builder = CommonAlertDialog.Builder(this)
            builder.setRichMessage(true)
            builder.setRichMessageText(spannable)
            builder.setCancelable(true)
            builder.setTitle(R.string.meitu_app_topview_user_agreement_title)
            builder.setPositiveButton(R.string.meitu_publish_i_known, null)
            builder.setCanceledOnTouchOutside(false)
            builder.create().show()
            PreferenceUtils.putBoolean(this, "SP_KEY_HAD_SHOW_SHARE_VIDEO_SOUND_DIALOG", true)
            return true
        }
        return false
    }

    /**
     * "Selected" marks a blocked publish: text over 300 units, or a video present.
     * `onClickPublishBtn` reads this state to decide between a toast and publishing.
     */
    private fun refreshPublishButton() {
        binding.submitText.isSelected = isTextOverLimit() || viewModel.hasVideo()
    }

    /**
     * Shares the system back path, including its permission early-return and cancel tracking.
     */
    override fun onClickBackBtn(v: View) {
        onBackPressed()
    }

    /**
     * Request code 4 returns a topic that `onActivityResult` inserts with a leading '#'; code 5
     * would skip that '#'.
     */
    override fun onClickTopicEntry(v: View) {
        CommunityStaticsticsHelper.reportCommunityHomePageClick(1003)
        CommunityTopicSearchActivity.startCommunityTopicSearchActivity(this, 4)
    }

    override fun scrollLocationListToStart() {
        binding.mediaList.scrollToPosition(0)
    }

    /**
     * Flips the emoji-panel flag relative to the current toggle state; the `publishEnabled`
     * observer does the rest.
     */
    override fun onClickToolBarEmojiIcon(v: View) {
        viewModel.publishEnabled.value = !binding.anonymousCheck.isChecked
    }

    override fun onClickToolBarAtIcon(v: View) {
        PickFriendActivity.startForActivity(this, 6)
    }

    /**
     * Opens the picker only after location permission is granted, seeded with the current
     * location; the result returns as code 1.
     */
    override fun onClickLocationEntry(v: View) {
        CommunityStaticsticsHelper.reportCommunityHomePageClick(1002)
        requestPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION, null) {
            startActivityForResult(SelectNearbyLocationActivity.createIntent(this, viewModel.location.value), 1)
        }
    }

    /**
     * Width and height are read with `!!`, so this needs a video. The chosen tags return as code
     * 2, and only the first one is kept.
     */
    override fun onClickAddVideoTagBtn(v: View) {
        EventReporter.onEvent("video_tagclick")
        CommunityAddTagActivity.startVideoTagActivity(
                this,
                viewModel.publishVideo?.uri,
                viewModel.music.value?.downloadPath,
                viewModel.publishVideo?.width!!,
                viewModel.publishVideo?.height!!,
                viewModel.publishVideo?.tags, 2)
    }

    /**
     * A missing video gives cover time 0 and a null URI; the result returns as code 3.
     */
    override fun onClickPickVideoCover(v: View) {
        MediaLauncher.openSetCover(this,
                viewModel.publishVideo?.coverTimeAt ?: 0L,
                viewModel.publishVideo?.uri,
                3)
    }

    /**
     * The confirm event is sent before any check, even when publishing is blocked. A blocked
     * button only toasts, checking the video case first. Otherwise topics are matched first,
     * because `checkBeautyTeamTopic` reads the `PublishStore.beautyTeam` entry this may create.
     * Then login, bind-phone and beauty-team gates run as nested callbacks, so any gate that never
     * calls back stops the publish.
     */
    override fun onClickPublishBtn(v: View) {
        trackPublishEvent(true)
        when {
            v.isSelected -> when {
                viewModel.hasVideo() -> showToast(R.string.meitu_community_publish_tip_need_at_lease_one_pic)
                isTextOverLimit() -> showFormattedToast(R.string.meitu_community_publish_tip_text_count_reach_max, 300)
            }
            else -> {
                matchTopicInText(binding.publishDescEt.text.toString())
                // Login checking is requested only for non-video publishes, passed on as
                // `needCheck`.
                checkLoginAndRun(this, !viewModel.isVideoPublish) {
                    checkStoragePermission(this@CommunityPublishActivity) {
                        checkBeautyTeamTopic {
                            if (viewModel.isEditMode) trackVideoPost() else trackCameraPost()
                            saveCameraImages()
                            saveTextImages()
                            viewModel.publish(this@CommunityPublishActivity)
                        }
                    }
                }
            }
        }
    }

    /**
     * The emoji is inserted at the cursor; a null editable text does nothing.
     */
    override fun onEmojiClick(emojiStr: String) {
        binding.publishDescEt.editableText?.insert(binding.publishDescEt.selectionStart, emojiStr)
    }

    /**
     * Sends a synthetic DEL key press to the description, so it deletes at the cursor as the
     * keyboard's delete key would.
     */
    override fun onDeleteClick() {
        TextKeyListener.getInstance().backspace(binding.publishDescEt, binding.publishDescEt.text, KeyEvent.KEYCODE_DEL,
            KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * The counter text shows only while the toggle is checked. When unchecked, the loading flag
     * goes back on only if the description has focus.
     */
    override fun onCheckedChanged(v: View, isChecked: Boolean) {
        binding.cancelText.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        if (isChecked) {
            viewModel.loadingState.value = false
        } else {
            if (binding.publishDescEt.isFocused) viewModel.loadingState.value = true
        }
    }

    /**
     * Opens a full-screen preview of the video with downloads and the exit animation off. Its
     * first media entry gets the video's tags, size and current cover; width and height use `!!`
     * and need a video.
     */
    override fun onClickVideo(v: View) {
        ActivityExtension.withActivity(this) {
            val param = MediaPreviewLaunchParam.Builder(4, viewModel.publishVideo?.uri)
                    .setIgnoreTagClick(true)
                    .build().apply {
                        downloadEnable = false
                        playExistAnim = false
                    }

            param.medias?.get(0)?.run {
                tags = viewModel.publishVideo?.tags?.list
                width = viewModel.publishVideo?.width!!
                height = viewModel.publishVideo?.height!!
                thumb = viewModel.subtitle.value
            }

            CommunityMediaPreviewActivity.start(this@CommunityPublishActivity, param)
        }
    }

    /**
     * On the first text change only, if the whole text equals the view model's `coverPath`, the
     * cursor jumps to the end. Every change is then forwarded to `DescTextWatcher`, which also
     * refreshes the publish button.
     */
    override fun onTextChanged2(s: CharSequence, start: Int, before: Int, count: Int) {
        if (ignoreNextTextChange && s.isNotEmpty() && TextUtils.equals(s, viewModel.coverPath)) {
            binding.publishDescEt.setSelection(binding.publishDescEt.length())
        }
        ignoreNextTextChange = false
        textWatcher.onTextChanged(s, start, before, count)
    }

    /**
     * Uses the text before the change, rounded to the nearest whole unit. Example: 12.4 units
     * gives 12, so the counter shows "8"; a length of 0 clears it.
     */
    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        val oldCount = (StringUtils.getTextLength(charSequence, true) + 0.5).toInt()
        if (oldCount == 0) {
            binding.cancelText.text = ""
        } else {
            binding.cancelText.text = (20 - oldCount).toString()
        }
    }

    /**
     * Request codes pair with the launches above: 1 location, 2 tag, 3 cover, 4 and 5 topic, 6
     * mention, 7 text-picture re-edit, 8 image post-processing. Every branch ignores cancelled
     * results and null data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            3 -> if (resultCode == Activity.RESULT_OK && data != null) {
                // A missing cover time arrives as -1.
                viewModel.setVideoCover(
                        data.getIntExtra("COVER_SET_TIME", -1).toLong(),
                        data.getStringExtra("COVER_PATH"))
            }
            1 -> if (resultCode == Activity.RESULT_OK && data != null) {
                // A result that is not a `LocationBean` passes null to `setLocation`.
                viewModel.setLocation(data.getParcelableExtra<Parcelable>("extra_selected_poi") as? LocationBean)
            }
            6 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    (data.getParcelableExtra<Parcelable>("RESULT_SELECT_FRIEND") as? UserBean)?.let { userBean ->
                        insertMention(userBean)
                    }
                }
            }
            2 -> if (resultCode == Activity.RESULT_OK && data != null) {
                viewModel.addTag(data.getParcelableArrayListExtra<TagInfo>("RESULT_EXTRA_KEY_TAG_LIST")?.firstOrNull())
            }
            4, 5 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    (data.getSerializableExtra("key_result_topic") as? TopicBean)?.let { topicBean ->
                        insertTopic(topicBean, requestCode == 5)
                    }
                }
            }
            7 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A missing edit position arrives as -1.
                    viewModel.addTextPic(
                            data.getStringExtra("KEY_TEXTPICTURE_PATH"),
                            data.getParcelableExtra<Parcelable>("KEY_TEXTPICTURE_INFO") as TextPicData?,
                            data.getIntExtra("KEY_TEXTPICTURE_EDIT_POSITION", -1))
                }
            }
            8 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Both lists are read with `!!`, so the post-process screen must return them
                    // whenever it returns OK.
                    viewModel.initPublishData(
                        data.getParcelableArrayListExtra<PhotoInfoBean>("KEY_PIC_PATH_LIST")!!,
                        data.getParcelableArrayListExtra<TagInfo>("KEY_TAGS_LIST")!!,
                        data.getSerializableExtra("KEY_PIC_PUBLISH_MUSIC") as? MusicItemEntity)
                }
            }
        }
    }

    private fun insertMention(userBean: UserBean) {
        binding.publishDescEt.run {
            val at = "@"
            val shouldSkip = text?.getOrNull(selectionStart - 1) == at[0]
            val atPrefix = if (shouldSkip) "" else at
            val mention = atPrefix + userBean.screen_name + " "
            text?.insert(selectionStart, mention)
        }
    }

    /**
     * Prefers the "topic" query parameter of `jump_scheme`. A missing or blank parameter, or any
     * exception while parsing, falls back to `topic_name`. Example: a scheme ending in
     * "?topic=abc" inserts "abc".
     */
    private fun insertTopic(topicBean: TopicBean, skipHashTagStart: Boolean) {
        val topic = when {
            topicBean.jump_scheme == null -> topicBean.topic_name
            else -> {
                try {
                    val uri = Uri.parse(topicBean.jump_scheme)
                    val topic = uri?.getQueryParameter("topic")
                    if (topic.isNullOrBlank()) {
                        topicBean.topic_name
                    } else {
                        topic
                    }
                } catch (e: Exception) {
                    PugLog.d("CommunityPublish", "发布页话题bean的scheme解析错误")
                    topicBean.topic_name
                }
            }
        }

        if (topic != null) {
            insertTopicText(topic, skipHashTagStart)
        }
    }

    /**
     * Inserts "#topic# " at the cursor, or "topic# " when the caller already typed the leading
     * '#'. A null topic inserts nothing.
     */
    private fun insertTopicText(topic: String?, skipHashTagStart: Boolean = false) {
        if (topic != null) {
            binding.publishDescEt.run {
                val at = "#"
                val topicString = (if (skipHashTagStart) "" else at) + "$topic" + "# "
                text?.insert(selectionStart, topicString)
            }
        }
    }

    /**
     * Drops picker state for each image's source path; images without photo info are skipped.
     */
    private fun removePickers() {
        viewModel.images.value?.forEach { image ->
            image.photoInfoBean?.run {
                PickerHelper.removePickerInfo(this.srcPath)
            }
        }
    }

    /**
     * Shared content is handled first and returns early: a single stream goes in as a video,
     * several streams as images. The app's own launches set images from the list extra, which may
     * be null. Music from the extra is applied only when that list exists and holds no text
     * picture; a missing list leaves the music unchanged. Every path ends by opening the location
     * picker.
     */
    private fun processIntent(intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                viewModel.onVideoSelected(intent.getParcelableExtra(Intent.EXTRA_STREAM))
                viewModel.openLocationPicker(this@CommunityPublishActivity)
                return
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                viewModel.onImagesSelected(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM))
                viewModel.openLocationPicker(this@CommunityPublishActivity)
                return
            }
        }

        viewModel.setImages(intent?.getParcelableArrayListExtra("KEY_IMAGE_LIST"))

        val hasNoTextPicImage = intent?.getParcelableArrayListExtra<PublishImage>("KEY_IMAGE_LIST")?.none {
            it.textPicData != null
        } ?: false
        if (hasNoTextPicImage) {
            viewModel.music.value = intent?.getSerializableExtra("KEY_MUSIC") as? MusicItemEntity
        }
        viewModel.openLocationPicker(this@CommunityPublishActivity)
    }

    /**
     * Built from the launch intent, not from the current view model. A video reports feed type 1
     * with no count, and images report type 0 with the list size, or 0 when the list is missing.
     */
    private fun buildPublishParams(): ArrayList<EventParam.Param> {
        val list = ArrayList<EventParam.Param>()
        list.add(EventParam.Param("source", PublishStore.publishType.toString()))
        if (intent.getParcelableExtra<Parcelable>("KEY_VIDEO") != null) {
            list.add(EventParam.Param("feed_type", "1"))
        } else {
            list.add(EventParam.Param("feed_type", "0"))
            val imgList: ArrayList<Parcelable>? = intent.getParcelableArrayListExtra<Parcelable>("KEY_IMAGE_LIST")
            val size: Int = imgList?.size ?: 0
            list.add(EventParam.Param("feed_cnt", size.toString()))
        }
        return list
    }

    /**
     * Limits the title to 20 measured units. Input that fits is returned unchanged, and an empty
     * source returns "", so deletions pass. On overflow it toasts and keeps the longest prefix of
     * the input that still fits. Example: 18 units already present and "abcd" typed allows 2
     * units, so "ab" is kept. With 1.5 units allowed and one-unit characters, only the first
     * character is kept.
     */
    inner class TitleLengthFilter : InputFilter {
        override fun filter(
            source: CharSequence?,
            sourceStart: Int,
            sourceEnd: Int,
            dest: Spanned?,
            dStart: Int,
            dEnd: Int
        ): CharSequence {
            if (source.isNullOrEmpty()) return ""
            // Units already in the field, minus those in the range being replaced, so replacing a
            // selection frees its length.
            val sourceRestCount = StringUtils.getTextLength(dest, true) - StringUtils.getTextLength(dest?.subSequence(dStart, dEnd), true)
            val inputFullCount = StringUtils.getTextLength(source, true)
            if ((sourceRestCount + inputFullCount) > 20f) {
                showToast(R.string.community_publish_title_max_length_toast)
                val allowCount = 20 - sourceRestCount
                if (allowCount <= 0.0F) return ""
                for (i in 1..source.length) {
                    val input = source.subSequence(0, i)
                    val inputCount = StringUtils.getTextLength(input, true)
                    if (inputCount > allowCount) { // 得到当前输入超过要求的预期, 取前面一个
                        if (i <= 1) return ""
                        return source.subSequence(0, i - 1)
                    } else if (inputCount == allowCount) {
                        return input
                    }
                }
            }
            return source
        }
    }

    /**
     * Writes the watcher's remaining-count text into the title counter and re-checks the publish
     * button after each change.
     */
    inner class DescTextWatcher(editText: EditText) : PublishDescWatcher(editText, 5, 6) {
        override fun showWordCount(availableString: String, validLength: Int) {
            binding.titleCounter.text = availableString
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            super.onTextChanged(s, start, before, count)
            refreshPublishButton()
        }
    }

    /**
     * Connects the drag-sortable image strip to the screen state, the editors and analytics.
     */
    inner class DragSortAdapter : DragSortScrollView.DragAdapter {
        /**
         * Hides the keyboard and runs `onKeyboardHidden` directly, so the loading and cursor state
         * match a closed keyboard while dragging.
         */
        override fun onDragStarted() {
            binding.publishDescEt.isCursorVisible = false
            viewModel.loadingState.value = false
            KeyboardUtil.hideSoftInput(this@CommunityPublishActivity, binding.publishDescEt)
            onKeyboardHidden()
        }

        /**
         * Only an actual move, with `move` true, is reported.
         */
        override fun onItemMoved(fromPosition: Int, toPosition: Int, move: Boolean) {
            if (move) {
                CommunityStaticsticsHelper.reportCommunityHomePageClick(1009)
            }
        }

        /**
         * If any image in the list has an http: or content: URI, the tap only refreshes the
         * publish button. A text picture opens its re-edit screen, which returns as code 7. Other
         * taps open the multi-picture editor, which returns as code 8.
         */
        override fun onItemClick(view: View, position: Int) {
            KeyboardUtil.hideSoftInput(this@CommunityPublishActivity, binding.publishDescEt)

            val isFromHttp = viewModel.images.value?.any { it.uri.startsWith("http:") } ?: false
            val isFromContent = viewModel.images.value?.any { it.uri.startsWith("content:") } ?: false
            val hasTextPic = viewModel.images.value?.getOrNull(position)?.textPicData != null
            if (isFromHttp || isFromContent) {
                ActivityExtension.withActivity(this@CommunityPublishActivity) {
                    refreshPublishButton()
                }
            } else if (hasTextPic) {
                TextDesignLauncher.startTextDesignForPicReedit(this@CommunityPublishActivity, viewModel.images.value!![position].textPicData!!, 7, position)
            } else {
                // Text pictures are left out. An image without photo info gets one built from its
                // URI, and each bean's `processedPath` is then set to its `publishPath`.
                val images = ArrayList(viewModel.images.value!!
                        .filter { it.textPicData == null }
                        .map { publishImage ->
                            (publishImage.photoInfoBean ?: PhotoInfoBean().apply {
                                srcPath = publishImage.uri
                                processedPath = publishImage.uri
                            }).apply {
                                processedPath = publishPath
                            }
                        }
                )
                val tags = ArrayList(viewModel.images.value!!
                        .filter { it.textPicData == null }
                        .map {
                            it.tags
                        })
                // The tapped position counts text pictures, but the filtered list does not, so the
                // matching bean is looked up by path. Example: in [text, A, B], a tap on B at
                // position 2 maps to index 1. With no match, the raw position is used.
                var index = position
                run stop@{
                    images.forEachIndexed { i, imageInfo ->
                        val listImage = viewModel.images.value!![position]
                        if (listImage.uri == imageInfo.processedPath ||
                            listImage.uri == imageInfo.pickerProcessPath ||
                            listImage.uri == imageInfo.processedWithWatermarkPath ||
                            listImage.uri == imageInfo.srcPath
                        ) {
                            index = i
                            return@stop
                        }
                    }
                }
                MediaLauncher.openMultiPicturesPostProcess(this@CommunityPublishActivity, images,
                    tags,
                    viewModel.music.value,
                    index, 8)
            }
        }

        /**
         * Reports the current image count plus one together with the delete click.
         */
        override fun onItemRemoved(position: Int, changed: Boolean) {
            refreshPublishButton()
            FeedEventReporter.reportPublishPhotoDelete((viewModel.images.value?.size ?: 0) + 1)
            CommunityStaticsticsHelper.reportCommunityHomePageClick(1010)
        }

        /**
         * Offers only the remaining slots, the limit minus the current count, and toasts when none
         * are left. Publish type 15 flips the two flags passed to the selector. The add events
         * below are sent even when the limit was reached, and they read the image list with `!!`.
         */
        override fun onAddClick(view: View) {
            KeyboardUtil.hideSoftInput(this@CommunityPublishActivity, binding.publishDescEt)

            val count = viewModel.images.value?.size ?: 0
            val limitCount = viewModel.selectedCount
            if (count >= limitCount) {
                showFormattedToast(R.string.meitu_community_publish_add_too_much, limitCount)
            } else {
                MediaLauncher.openPublishImageSelect(this@CommunityPublishActivity,
                    limitCount - count, 1,
                    PublishStore.publishType != 15,
                    PublishStore.publishType == 15,
                    viewModel.music.value,
                    1)
            }
            FeedEventReporter.reportPublishPhotoAdd(viewModel.images.value!!.size)
            CommunityStaticsticsHelper.reportCommunityHomePageClick(1001)
            StatisticsManager.getInstance().onEvent("feed/camera", JsonObject().apply {
                addProperty("from", 0)
            })
            EventReporter.onEvent("postpage_addclick")
        }
    }

    /**
     * The starters feed one private `start`, which writes the extras the lazy `viewModel` and
     * `processIntent` read back.
     */
    companion object {
        /**
         * A null activity does nothing. The image list is copied into an `ArrayList` for the
         * extra, and the video extra is added only when present. Music, text, location, title, the
         * saved flag and the draft id are always written, even when null or default.
         */
        private fun start(activity: Activity?, imageList: List<PublishImage>?, video: PublishVideo?,
                          music: MusicItemEntity?, defaultText: String?, location: LocationBean?,
                          isSaved: Boolean, draftId: Long, title: String?) {
            if (activity != null) {
                val intent = Intent(activity, CommunityPublishActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
                intent.flags = 603979776
                if (imageList != null) {
                    intent.putExtra("KEY_IMAGE_LIST", ArrayList(imageList))
                }
                if (video != null) {
                    intent.putExtra("KEY_VIDEO", video)
                }
                intent.putExtra("KEY_MUSIC", music)
                intent.putExtra("KEY_DRAFT_ID", draftId)
                intent.putExtra("KEY_DEFAULT_TEXT", defaultText)
                intent.putExtra("KEY_LOCATION", location)
                intent.putExtra("KEY_IS_SAVED", isSaved)
                intent.putExtra("KEY_TITLE", title)
                activity.startActivity(intent)
            }
        }

        @JvmStatic
        fun checkStoragePermission(activity: Activity, action: (() -> Unit)?) {
            // The action runs from BindPhoneUtil.checkBindPhoneOnce's callback.
            BindPhoneUtil.checkBindPhoneOnce(activity, 4, { action?.invoke() }, true)
        }

        /**
         * A logged-in user runs the action at once. Otherwise the action is wrapped in a
         * `LoginContinuation` and handed to the login helper, with `needCheck` passed along.
         */
        @JvmStatic
        fun checkLoginAndRun(activity: FragmentActivity, needCheck: Boolean, action: (() -> Unit)?) {
            if (AccountSdkFacade.isLogin()) {
                action?.invoke()
            } else {
                ContinueActionAfterLoginHelper.getInstance().action(activity, LoginContinuation(activity, needCheck, action))
            }
        }

        /**
         * The only starter that can mark images as already saved; the video stays null.
         */
        fun startWithImages(activity: Activity?, imageList: List<PublishImage>, music: MusicItemEntity? = null,
                            defaultText: String? = null, location: LocationBean? = null, isSaved: Boolean = false,
                            draftId: Long = 0L, title: String? = null) {
            start(activity, imageList, null, music, defaultText, location, isSaved, draftId, title)
        }

        /**
         * Video launches are never marked as saved.
         */
        fun startWithVideo(activity: Activity?, video: PublishVideo, music: MusicItemEntity? = null,
                           defaultText: String? = null, location: LocationBean? = null, draftId: Long = 0L,
                           title: String? = null) {
            start(activity, null, video, music, defaultText, location, false, draftId, title)
        }

        @ExportedMethod
        @JvmStatic
        fun startCommunityPublishActivityForImage(activity: Activity?, imagePath: String, defaultText: String?) {
            startWithImages(activity, listOf(PublishImage.newInstance(imagePath)), defaultText = defaultText)
        }

        /**
         * Tags pair with photos by index; a photo without a matching tag gets null.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunityPublishActivityForImages(activity: Activity?, photoList: List<PhotoInfoBean>,
                                                   tagList: List<TagInfo>?, music: MusicItemEntity?,
                                                   defaultText: String?, isSaved: Boolean) {
            val images = photoList.mapIndexed { index, bean ->
                PublishImage.newInstance(bean, tagList?.getOrNull(index))
            }
            startWithImages(activity, images, music, defaultText, null, isSaved)
        }

        /**
         * Launches with only the text picture; music, default text and location are left unset.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunityPublishActivityForTextImage(activity: Activity?, imagePath: String, textPicData: TextPicData) {
            val image = PublishImage.newInstance(imagePath, textPicData).apply {
                this.textPicData = textPicData
            }
            startWithImages(activity, listOf(image))
        }

        @ExportedMethod
        @JvmStatic
        fun startCommunityPublishActivityForVideo(activity: Activity?, videoPath: String, videoCoverPath: String,
                                                  width: Int, height: Int, duration: Long, tagInfo: TagInfo?,
                                                  description: String?, mediaType: Int, extraPath: String?,
                                                  extraId: String?, music: MusicItemEntity?, defaultText: String?,
                                                  hasSound: Boolean) {
            // Wraps the raw video fields into a `PublishVideo`, with no location and draft id 0.
            startWithVideo(activity,
                    PublishVideo(videoPath, videoCoverPath, 0L, width, height, duration, tagInfo, description, 0,
                            mediaType, extraPath, extraId, hasSound),
                    music, defaultText, null, 0L)
        }
    }
}
