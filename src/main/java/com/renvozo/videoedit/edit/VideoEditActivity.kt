package com.renvozo.videoedit.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import am.MaterialSelectionCallback
import app.peltara.SceneSelectFragment
import app.materials.pager.StickerPagerFragment
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.album2.provider.ImageInfo
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.mtmvcore.application.MTMVPlayer
import com.renvozo.video.editor.player.MTMVPlayerModel
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.menu.edit.MenuCanvasFragment
import com.renvozo.videoedit.edit.menu.edit.SpeedMenuFragment
import com.renvozo.videoedit.edit.menu.edit.VideoEditVolumeFragment
import com.renvozo.videoedit.edit.menu.main.BeautyMenuFragment
import com.renvozo.videoedit.edit.menu.main.EditMainMenuFragment
import com.renvozo.videoedit.edit.menu.main.MenuSceneFragment
import com.renvozo.videoedit.edit.menu.main.MenuSortDeleteFragment
import com.renvozo.videoedit.edit.menu.main.MenuStickerTimelineFragment
import com.renvozo.videoedit.edit.menu.main.MenuFilterFragment
import com.renvozo.videoedit.edit.menu.main.MusicMenuFragment
import com.renvozo.videoedit.edit.menu.main.MenuTransitionFragment
import com.renvozo.videoedit.edit.menu.main.VideoEditMainMenuFragment
import com.renvozo.videoedit.edit.menu.main.VideoTemplateMenuFragment
import com.renvozo.videoedit.edit.menu.main.TemplateMenuHost
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.VideoActionStore
import com.renvozo.videoedit.edit.video.VideoDataStore
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.widget.VideoContainerLayout
import com.renvozo.videoedit.edit.widget.VideoStickerLayerView
import app.bridge.ModuleBridge
import app.effect.MediaUtils2
import evtevel.VolumeMenuFragment
import storage.StorageUtil
import toast.ToastUtil
import ui.BitmapUtils
import videoeditor2.ExportSession
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The video editor's screen: opened from the album with the picked photos and videos, in normal
 * mode or for one function (a material module with its material ids), or from the camera with a
 * player model (its recorded clips). It holds the edited video (VideoEditHelper) and hosts the
 * editor's menus in R.id.video_edit_menu_container, one shown at a time: a menu opened on top of
 * another goes back to it when it is cancelled or confirmed.
 */
class VideoEditActivity : AppCompatActivity(), TemplateMenuHost, VideoTimelineListener,
    StickerPagerFragment.HostCallback {

    companion object {
        private const val EXTRA_MEDIA = "EXTRA_MEDIA"
        private const val EXTRA_FROM_HOME = "EXTRA_FROM_HOME"
        private const val EXTRA_ACTIVITY_FROM = "EXTRA_ACTIVITY_FROM"
        private const val EXTRA_FUNCTION_TYPE_ID = "EXTRA_FUNCTION_TYPE_ID"
        private const val EXTRA_FUNCTION_MODULE_ID = "EXTRA_FUNCTION_MODULE_ID"
        private const val EXTRA_FUNCTION_MATERIAL_IDS = "EXTRA_FUNCTION_MATERIAL_IDS"
        private const val EXTRA_FIRST_EDIT = "EXTRA_FIRST_EDIT"
        private const val EXTRA_PLAYER_MODEL = "EXTRA_PLAYER_MODEL"
        private const val EXTRA_TOPIC_URL = "EXTRA_TOPIC_URL"
        private const val EXTRA_RENDER_DIRECTLY = "EXTRA_RENDER_DIRECTLY"
        private const val EXTRA_DRAFT = "EXTRA_DRAFT"

        /** The save-and-share page opened after a save. */
        private const val REQUEST_SAVE_AND_SHARE = 6

        @JvmStatic
        fun startNormal(activity: Activity, media: List<ImageInfo>, fromHome: Boolean, activityFrom: String?) {
            activity.startActivity(mediaIntent(activity, media)
                .putExtra(EXTRA_FROM_HOME, fromHome)
                .putExtra(EXTRA_ACTIVITY_FROM, activityFrom))
        }

        @JvmStatic
        fun startForFunction(activity: Activity, media: List<ImageInfo>, functionTypeId: Int, functionModuleId: Long,
                             functionMaterialIds: LongArray?, isFirstEdit: Boolean, activityFrom: String?) {
            activity.startActivity(mediaIntent(activity, media)
                .putExtra(EXTRA_FUNCTION_TYPE_ID, functionTypeId)
                .putExtra(EXTRA_FUNCTION_MODULE_ID, functionModuleId)
                .putExtra(EXTRA_FUNCTION_MATERIAL_IDS, functionMaterialIds)
                .putExtra(EXTRA_FIRST_EDIT, isFirstEdit)
                .putExtra(EXTRA_ACTIVITY_FROM, activityFrom))
        }

        /** Called by name from app.bridge.VideoEditLauncher. */
        @JvmStatic
        fun startActivity(activity: Activity, model: MTMVPlayerModel, topicUrl: String?, renderDirectly: Boolean) {
            activity.startActivity(Intent(activity, VideoEditActivity::class.java)
                .putExtra(EXTRA_PLAYER_MODEL, model)
                .putExtra(EXTRA_TOPIC_URL, topicUrl)
                .putExtra(EXTRA_RENDER_DIRECTLY, renderDirectly))
        }

        /** Opens a kept draft (the drafts pages) to go on editing it. */
        @JvmStatic
        fun startFromDraft(activity: Activity, draft: VideoData, fromHome: Boolean) {
            activity.startActivity(Intent(activity, VideoEditActivity::class.java)
                .putExtra(EXTRA_DRAFT, GsonHolder.toJson(draft))
                .putExtra(EXTRA_FROM_HOME, fromHome))
        }

        private fun mediaIntent(activity: Activity, media: List<ImageInfo>): Intent =
            Intent(activity, VideoEditActivity::class.java).putParcelableArrayListExtra(EXTRA_MEDIA, ArrayList(media))
    }

    private var dirty = false

    /** The edited video: its data, timeline and play position. */
    val editHelper = VideoEditHelper()

    private var currentMenu: AbsMenuFragment? = null

    /** The menus under the current one, the last opened on top. */
    private val menuStack = ArrayList<AbsMenuFragment>()

    private var timelineStatus = 0

    /** The picked photos and videos, in order. */
    var media: List<ImageInfo> = emptyList()
        private set

    /** Material ids of the function this editor was opened for, or null in normal mode. */
    val selectedIds: LongArray?
        get() = intent.getLongArrayExtra(EXTRA_FUNCTION_MATERIAL_IDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media = intent.getParcelableArrayListExtra<ImageInfo>(EXTRA_MEDIA) ?: emptyList()
        setContentView(R.layout.activity_video_edit)
        val draft = intent.getStringExtra(EXTRA_DRAFT)?.let { GsonHolder.toBean(it, VideoData::class.java) }
        // A reopened draft is kept as such (VideoDataStore puts it in place of the video it came from).
        draft?.isDraftBased = true
        draft?.fixDraftData()
        editHelper.loadVideoData(draft ?: VideoData(
            id = UUID.randomUUID().toString(),
            lastModifiedMs = System.currentTimeMillis(),
            videoClipList = VideoClip.createClips(media).apply { addAll(cameraClips()) },
            stickerList = CopyOnWriteArrayList(),
            galtaRenList = CopyOnWriteArrayList()))
        // The menus' changes go on the undo history of this edit (a draft's history comes back from its folder).
        VideoActionHandler.INSTANCE.bind(editHelper, draft != null, editHelper.videoData)
        findViewById<View>(R.id.video_edit_cancel).setOnClickListener { onBackPressed() }
        // On the main menu OK saves the video; over it, it keeps the shown menu's changes.
        findViewById<View>(R.id.video_edit_confirm).setOnClickListener { if (menuStack.isEmpty()) saveVideo() else onConfirm() }
        // The main menu shows first; the others open over it.
        openMenuFragment("VideoEditMain", false)
    }

    /** The clips the camera recorded, when it opened the editor with its player model. */
    private fun cameraClips(): List<VideoClip> {
        val model = intent.getSerializableExtra(EXTRA_PLAYER_MODEL) as? MTMVPlayerModel ?: return emptyList()
        return model.videoPathList.orEmpty().map { path ->
            VideoClip(path, true, true, 0L, 0, 0).also { clip ->
                VideoClip.fillClipInfo(clip)
                clip.endAtMs = clip.originalDurationMs
            }
        }
    }

    /** Opens the template menu (the editor's template mode) over the current one. */
    fun openMenuByMode() {
        openMenuFragment("VideoEditTemplate", true)
    }

    /**
     * A material page of the menus binds here; opened for that page's sub-module, it is handed
     * the function's materials.
     */
    override fun bindSubModule(subMode: SubModule, callback: MaterialSelectionCallback) {
        val ids = selectedIds ?: return
        if (intent.getLongExtra(EXTRA_FUNCTION_MODULE_ID, 0L) == subMode.subModuleId) {
            callback.canHandleMaterials(0L, ids)
        }
    }

    fun isFromHomeClick(): Boolean = intent.getBooleanExtra(EXTRA_FROM_HOME, false)

    /** Marks the edit as changed since it was opened or saved. */
    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    fun isDirty(): Boolean = dirty

    /** The menu of a function; null for a function whose menu this build does not hold. */
    private fun createMenu(function: String?): AbsMenuFragment? = when (function) {
        "VideoEditMain" -> VideoEditMainMenuFragment.newInstance(0)
        "VideoEditMusic" -> MusicMenuFragment.newInstance()
        "VideoEditMusicVolumeChange" -> VolumeMenuFragment.newInstance()
        "VideoEditEditVolume" -> VideoEditVolumeFragment.newInstance()
        "VideoEditSortDelete" -> MenuSortDeleteFragment.newInstance()
        "VideoEditEdit" -> EditMainMenuFragment.createInstance()
        "VideoEditScene" -> MenuSceneFragment.newInstance()
        "VideoEditStickerTimeline" -> MenuStickerTimelineFragment()
        "VideoEditSceneselect" -> SceneSelectFragment.create()
        "VideoEditEditSpeed" -> SpeedMenuFragment.newInstance()
        "VideoEditEditCanvas" -> MenuCanvasFragment.newInstance()
        "VideoEditTemplate" -> VideoTemplateMenuFragment.create()
        "VideoEditFilter" -> MenuFilterFragment.create()
        "VideoEditTransition" -> MenuTransitionFragment.create()
        "VideoEditBeauty" -> BeautyMenuFragment.create(0)
        else -> null
    }

    override fun getRootLayout(): ViewGroup = findViewById(R.id.root_layout)

    override fun getContainerLayout(): FrameLayout = findViewById(R.id.video_edit_menu_container)

    override fun getTitleView(): TextView = findViewById(R.id.video_edit_title)

    /** The beauty menu's compare button over the video (hold to see the video without the beauty). */
    override fun getTopBarView(): View = findViewById(R.id.video_edit_compare)

    override fun getOverlayView(): View = findViewById(R.id.video_edit_overlay)

    override fun getVideoContainer(): VideoContainerLayout = findViewById(R.id.video_edit_video_container)

    override fun getStickerLayerView(): VideoStickerLayerView = findViewById(R.id.video_edit_sticker_layer)

    override fun getMainView(): View = findViewById(R.id.video_edit_main_view)

    /** The sticker layer lies over the video at its size (the video core draws no view here). */
    override fun getVideoViewContainer(): View = getStickerLayerView()

    override fun getConfirmView(): View = findViewById(R.id.video_edit_confirm)

    override fun getCurrentMenu(): AbsMenuFragment? = currentMenu

    /** The timeline state the shown menu asks for (its status type). */
    override fun setTimelineHeight(height: Int) {
        timelineStatus = height
    }

    override fun openMenuFragment(function: String?, addToStack: Boolean): AbsMenuFragment? =
        openSubMenu(function, addToStack, function)

    /**
     * Shows the function's menu (the one already made, else a new one) in place of the current
     * one; with addToStack the current one comes back when the new one closes.
     */
    override fun openSubMenu(function: String?, addToStack: Boolean, tag: String?): AbsMenuFragment? {
        // A menu that opens another as it shows (inside this switch) has it opened after the switch.
        if (switchingMenu) {
            getContainerLayout().post { openSubMenu(function, addToStack, tag) }
            return null
        }
        val menu = findMenuFragment(tag) ?: createMenu(function) ?: return null
        val current = currentMenu
        if (menu === current) return menu
        menu.setEditHelper(editHelper)
        menu.setActivityHandler(this)
        val transaction = supportFragmentManager.beginTransaction()
        if (current != null) {
            transaction.hide(current)
            if (addToStack) {
                // the covered menu keeps its data backup until it shows again
                current.needsRestore = true
                menuStack.add(current)
            }
        }
        if (menu.isAdded) transaction.show(menu) else transaction.add(R.id.video_edit_menu_container, menu, tag)
        commitSwitch(transaction)
        currentMenu = menu
        getContainerLayout().layoutParams = getContainerLayout().layoutParams.apply { height = menu.getLayoutResId() }
        return menu
    }

    override fun findMenuFragment(tag: String?): AbsMenuFragment? =
        supportFragmentManager.findFragmentByTag(tag) as? AbsMenuFragment

    /** Closes the current menu and shows the one under it, if any. */
    private fun closeMenu() {
        val current = currentMenu ?: return
        val previous = menuStack.removeLastOrNull()
        val transaction = supportFragmentManager.beginTransaction().hide(current)
        previous?.let {
            it.keepDataOnShow = true
            transaction.show(it)
        }
        currentMenu = previous
        commitSwitch(transaction)
    }

    /** Set while menus are being switched. */
    private var switchingMenu = false

    private fun commitSwitch(transaction: FragmentTransaction) {
        switchingMenu = true
        try {
            transaction.commitNowAllowingStateLoss()
        } finally {
            switchingMenu = false
        }
    }

    override fun showPreview() {
        getOverlayView().visibility = View.GONE
    }

    /** Plays the edited data again from where it stood. */
    override fun restoreState() {
        editHelper.reloadVideoDataLoop(editHelper.playTime, editHelper.isIdle())
    }

    override fun clearSelection() {
        getStickerLayerView().clearFocus()
    }

    /** Also the screen's own title call, which may come before the layout is set. */
    override fun setTitle(title: Int) {
        findViewById<TextView?>(R.id.video_edit_title)?.setText(title)
    }

    override fun refreshTimeline() {
        currentMenu?.onMenuRefresh()
    }

    override fun clearTemplates() {
        getTitleView().text = ""
    }

    override fun setPlaybackEnabled(enabled: Boolean) {
        editHelper.reloadVideoDataLoop(editHelper.playTime, !enabled)
    }

    /** The current menu undoes its changes (its back handling), then closes; leaving the first menu leaves the editor. */
    override fun onCancel() {
        val menu = currentMenu ?: return leave()
        if (menu.onBackPressed()) return
        if (menuStack.isEmpty()) leave() else closeMenu()
    }

    /** Leaves the editor; the edit is kept as a draft. */
    private fun leave() {
        keepDraft()
        finish()
    }

    /** The edited video goes to the front of the drafts, with its undo history in its draft folder. */
    private fun keepDraft() {
        val data = editHelper.videoData
        VideoDataStore.insertOrUpdate(data)
        VideoActionStore.saveDraftData(data, VideoActionHandler.INSTANCE.mainActions.getCurrent())
    }

    /**
     * Keeps the draft and has the player save the edited timeline into the video save folder; the
     * saved video then opens the save-and-share page.
     */
    private fun saveVideo() {
        editHelper.pause()
        keepDraft()
        val path = ExportSession.generateVideoPath()
        val player = MTMVPlayer(this)
        player.setTimeLine(editHelper.getTimeLine())
        player.setSaveMode(true)
        player.setVideSavePath(path)
        player.setOnSaveInfoListener(object : MTMVPlayer.OnSaveInfoListener {
            override fun onSaveBegan(player: MTMVPlayer) {
            }

            override fun onSaveCanceled(player: MTMVPlayer) {
                player.cleanup()
                ToastUtil.showResToast(R.string.save_failed)
            }

            override fun onSaveEnded(player: MTMVPlayer) {
                player.cleanup()
                dirty = false
                openSaveAndShare(path)
            }
        })
        player.prepareAsync()
    }

    /** The save-and-share page with the saved video and its first frame as the cover. */
    private fun openSaveAndShare(videoPath: String) {
        MediaUtils2.scanMedia(videoPath)
        val intent = Intent()
            .putExtra("extra_share_is_video", true)
            .putExtra("mSavePicPath", videoPath)
        val cover = ModuleBridge.getFrameAtTime(videoPath, editHelper.videoData.outputWidth)
        if (BitmapUtils.isAvailable(cover)) {
            val coverPath = StorageUtil.getCacheFilePath(this, "videoEditCover.jpg")
            BitmapUtils.saveBitmap(cover, coverPath, android.graphics.Bitmap.CompressFormat.JPEG)
            intent.putExtra("extra_video_cover_path", coverPath)
        }
        ModuleBridge.startSaveAndShareActivityForResult(this, intent, REQUEST_SAVE_AND_SHARE)
    }

    /** Done on the save-and-share page ends the edit; its back comes back here to go on editing. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SAVE_AND_SHARE && resultCode == Activity.RESULT_OK) finish()
    }

    /** The current menu's changes stay; it closes, back to the one under it (the first menu stays). */
    override fun onConfirm() {
        dirty = true
        if (menuStack.isNotEmpty()) closeMenu()
    }

    /** The timeline came to rest at a time: the video goes there. */
    override fun onTimeChanged(progress: Long) {
        editHelper.seekInternal(progress, true)
    }

    /** The user took hold of the timeline: playing stops. */
    override fun onEditFinished() {
        editHelper.pause()
    }

    override fun onProgressEnd(time: Long) {
        editHelper.seekInternal(time, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        VideoActionHandler.INSTANCE.release()
    }

    /** A listener of the playing (a shown menu's) may take the back key first. */
    override fun onBackPressed() {
        if (editHelper.playStateListeners.any { it.onBackPressed() }) return
        if (currentMenu != null) onCancel() else super.onBackPressed()
    }

    // The beauty menu calls these (video-edit block).

    /** The edit is ready for the beauty once the edited data's timeline is built. */
    fun isEditReady(): Boolean = editHelper.getTimeLine() != null

    /** Builds the edited data's timeline when it is not there yet; the beauty menu then starts again on it. */
    fun downloadModuleIfNeeded() {
        if (isEditReady()) return
        editHelper.reloadCurrentVideoData()
        (currentMenu as? BeautyMenuFragment)?.refreshMenu()
    }

    /** Shows the no-face tip over the video, or hides it (the face count comes from a background thread). */
    fun updateNoFaceState(noFace: Boolean) {
        runOnUiThread { findViewById<View>(R.id.video_edit_no_face).visibility = if (noFace) View.VISIBLE else View.GONE }
    }
}
