/*
 * Stores a video's serialized edit actions in a SharedPreferences file named after the video id,
 * under a key that ends in the video's isDraftBased flag ("true" or "false"). It also writes a
 * draft copy to actions.json in a per-video folder under the app's files dir. loadActionsAsync
 * reads on a background thread: it first moves any draft ("true") actions into the "false" slot
 * with their snapshots unflagged, then reads the "false" slot. It hands that string to the
 * callback on the main thread.
 */
package com.renvozo.videoedit.edit.video

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.annotation.WorkerThread
import app.async.BackgroundExecutor
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ActionChannel
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.video.action.MainAction
import java.io.File

class VideoActionStore {

    /**
     * Receives the "false"-slot string on the main thread; it is null when nothing was ever saved
     * there and empty after that slot was cleared.
     */
    interface ResultCallback {
        fun onResult(result: String?)
    }

    /** Hears of the folder of a video's draft. */
    fun interface DraftDirCallback {
        fun onDraftDir(draftDirPath: String)
    }

    companion object {

        /**
         * Returns at once; the prefs work and the draft-flag migration happen later, off the
         * calling thread.
         */
        fun loadActionsAsync(videoData: VideoData, callback: ResultCallback) {
            // 放在后台获取
            BackgroundExecutor.runInBackground { fetchActionsAndNotify(videoData, callback) }
        }

        /**
         * Only the slot for the video's current flag is emptied: with isDraftBased true the key is
         * "sp_key_video_data_actiontrue" in file "sp_name_video_data_action_base" plus the id. The
         * value is set to an empty string rather than removed, so a later migration sees it as
         * empty and skips it.
         */
        fun clearActions(videoData: VideoData) {
            getEditor("sp_name_video_data_action_base" + videoData.id)
                .putString("sp_key_video_data_action" + videoData.isDraftBased, "")
                .apply()
        }

        /** The folder of a video's draft: its actions are kept there (ActionChannel.loadFromDraft reads them). */
        private fun draftDir(videoData: VideoData): File =
            File(BaseApplication.getApplication().filesDir, "video_edit_draft" + File.separator + videoData.id)

        /** Keeps the video's actions (serialized) in its draft. */
        fun saveDraftData(videoData: VideoData, actionSerializeStr: String) {
            // mkdirs runs first so that writeText does not fail on a missing folder; an existing
            // actions.json is replaced whole.
            val dir = draftDir(videoData)
            dir.mkdirs()
            File(dir, "actions.json").writeText(actionSerializeStr)
        }

        /** Hands the folder of the video's draft to the callback, when the video has one. */
        fun processDraftData(videoData: VideoData, callback: DraftDirCallback) {
            val dir = draftDir(videoData)
            // The callback runs only when the folder exists; otherwise nothing is called, so
            // callers must not wait on it.
            if (dir.isDirectory) callback.onDraftDir(dir.path)
        }

        /**
         * Uses the same file and key scheme as clearActions; apply writes to disk asynchronously
         * but updates the in-memory values at once.
         */
        fun saveActions(videoData: VideoData, actionSerializeStr: String) {
            getEditor("sp_name_video_data_action_base" + videoData.id)
                .putString("sp_key_video_data_action" + videoData.isDraftBased, actionSerializeStr)
                .apply()
        }


        /**
         * 先把草稿类型（true）的 actions 转成 false 类型，再返回 false 类型的 actions
         */
        @WorkerThread
        private fun loadSerializedActions(
            videoData: VideoData
        ): String? {
            // 先把 true 类型的 actions 都修改成 false 类型的
            clearDraftFlags(videoData)
            // 再获取 false 类型的 actions
            val actionId = videoData.id
            // Runs after clearDraftFlags, whose apply has already updated the in-memory prefs, so
            // this read sees any migrated actions.
            val propName = "sp_name_video_data_action_base$actionId"
            val prefs = getPrefs(propName)
            return prefs.getString("sp_key_video_data_actionfalse", null)
        }

        /**
         * 把所有草稿类型的 action（true） 转化为 前草稿类型（false）
         */
        private fun clearDraftFlags(videoData: VideoData) {
            val actionId = videoData.id
            val propName = "sp_name_video_data_action_base$actionId"
            val prefs = getPrefs(propName)
            val currDraftActions =
                prefs.getString("sp_key_video_data_actiontrue", null)
            // Skips migration when the draft slot is null or empty. Otherwise the "false" slot is
            // overwritten entirely with the draft actions, not merged with them.
            if (!TextUtils.isEmpty(currDraftActions)) {
                val mainActionChannel = ActionChannel<MainAction>()
                mainActionChannel.load(currDraftActions, MainAction::class.java)
                // Both the done and the undo lists are rewritten, and so are both VideoData
                // snapshots on each action, so that undoing or redoing never brings back a draft
                // flag.
                mainActionChannel.actions.forEach {
                    it.newVideoData?.isDraftBased = false
                    it.previousVideoData?.isDraftBased = false
                }
                mainActionChannel.undoActions.forEach {
                    it.newVideoData?.isDraftBased = false
                    it.previousVideoData?.isDraftBased = false
                }
                // Both puts go through one editor, so the "false" slot gets the migrated actions
                // and the draft slot is emptied in the same commit.
                val editor = getEditor(propName)
                editor
                    .putString(
                        "sp_key_video_data_actionfalse",
                        mainActionChannel.serialize()
                    )
                    .putString("sp_key_video_data_actiontrue", "")
                    .apply()
            }
        }

        private fun getPrefs(spName: String): SharedPreferences {
            return BaseApplication.getApplication().getSharedPreferences(spName, Context.MODE_PRIVATE)
        }

        private fun getEditor(spName: String): SharedPreferences.Editor {
            return getPrefs(spName).edit()
        }

        private fun fetchActionsAndNotify(
            videoData: VideoData,
            callback: ResultCallback
        ) {
            val serializedActions = loadSerializedActions(videoData)

            // The read happens on the background thread; only the delivery is moved to the main
            // thread.
            BackgroundExecutor.runOnMainThread { notifyResult(callback, serializedActions) }
        }

        private fun notifyResult(callback: ResultCallback, result: String?) {
            callback.onResult(result)
        }
    }
}
