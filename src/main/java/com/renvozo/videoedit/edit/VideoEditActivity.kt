package com.renvozo.videoedit.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.renvozo.album2.provider.ImageInfo
import com.renvozo.video.editor.player.MTMVPlayerModel
import com.renvozo.videoedit.R

/**
 * The video editor's screen: opened from the album with the picked photos and videos, in normal
 * mode or for one function (a material module with its material ids), or from the camera with a
 * player model. It hosts the editor's menus in R.id.video_edit_menu_container.
 */
class VideoEditActivity : AppCompatActivity() {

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

        private fun mediaIntent(activity: Activity, media: List<ImageInfo>): Intent =
            Intent(activity, VideoEditActivity::class.java).putParcelableArrayListExtra(EXTRA_MEDIA, ArrayList(media))
    }

    private var dirty = false

    /** The picked photos and videos, in order. */
    var media: List<ImageInfo> = emptyList()
        private set

    /** Material ids of the function this editor was opened for, or null in normal mode. */
    val selectedIds: LongArray?
        get() = intent.getLongArrayExtra(EXTRA_FUNCTION_MATERIAL_IDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media = intent.getParcelableArrayListExtra<ImageInfo>(EXTRA_MEDIA) ?: emptyList()
        val container = FrameLayout(this)
        container.id = R.id.video_edit_menu_container
        setContentView(container)
    }

    fun isFromHomeClick(): Boolean = intent.getBooleanExtra(EXTRA_FROM_HOME, false)

    /** Marks the edit as changed since it was opened or saved. */
    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }
}
