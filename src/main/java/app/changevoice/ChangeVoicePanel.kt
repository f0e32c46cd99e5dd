/*
 * Shows a dialog panel where the user picks a voice effect for a recording, previews it in a
 * looping MediaPlayer, and reports the choice through PanelListener when the panel closes.
 * showPanel sets the source path, then either asks the view model for the voice list or reselects
 * the current voice. LiveData observers rebuild dataArray, whose first entry is always the
 * unaltered original. Tapping an item either plays a file already at its derived path or starts a
 * download through the view model. The saved-path observer completes a selection only for the
 * latest request, and dismissing releases the player and compares the checked item's path with
 * checkPath.
 */
package app.changevoice

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.renvozo.app.meitucamera.R
import com.renvozo.app.meitucamera.bean.ChangeVoiceBean
import com.renvozo.app.text.pic.widget.BasePanel
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.pug.core.PugLog

import app.async.BackgroundExecutor
import blur.BlurHelper
import display.DensityUtils
import files.FileUtils
import frame.GlideRequestsFactory

import eightbitlab.com.blurview.BlurView

import java.io.IOException

/**
 * The panel is its own prepared, click, dismiss and show listener, and init and initPlayer
 * register it for those callbacks.
 */
class ChangeVoicePanel(private val activity: FragmentActivity) : BasePanel(activity, R.layout.layout_panel_change_voice), MediaPlayer.OnPreparedListener, View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private val recyclerView: RecyclerView? = findViewById(R.id.recyclerView)
    private val adapter: VoiceAdapter = VoiceAdapter()
    private val dataArray: ArrayList<ChangeVoiceBean> = ArrayList()
    private val viewModel: VoiceChangeViewModel = VoiceChangeViewModel()
    /**
     * Path of the source recording, from which every voice file path is derived.
     */
    private var originPath: String? = null
    /**
     * Path of the effect in use when the panel opened; it picks the preselected voice and, on
     * dismiss, decides whether the choice changed.
     */
    private var checkPath: String? = null
    /**
     * Derived path of the most recent download request; saved paths that differ from it are only
     * recorded on their item, never selected or played.
     */
    private var pendingVoicePath: String? = null
    /**
     * Stays false until the first voice list arrives, and item taps do nothing until then.
     */
    private var dataLoaded = false

    //用于播放音效
    private var player: MediaPlayer? = null
    private val blurView: BlurView? = findViewById(R.id.meitu_change_voice_blur_v)
    private val blurHelper: BlurHelper = BlurHelper(context)
    var listener: PanelListener? = null
    /**
     * Position of the last item that needed a download, read by the download-failure observer to
     * report which voice failed.
     */
    private var selectedIndex = 0

    init {
        blurView?.setupWith(activity.window.decorView as ViewGroup)
            ?.setFrameClearDrawable(ColorDrawable(Color.BLACK))
            ?.setBlurAlgorithm(blurHelper)
            ?.e(false)
        // With no arguments this leaves only the no-effect entry, so the list has one item before
        // any network result.
        setVoiceList()
        initPlayer()
        val close: View? = findViewById(R.id.close_btn)
        close?.setOnClickListener(this)
        recyclerView?.apply {
            addItemDecoration(SpacingDecoration())
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = this@ChangeVoicePanel.adapter
        }

        observeData()
        setOnDismissListener(this)
        setOnShowListener(this)
    }

    fun releaseBlurAsync() {
        BackgroundExecutor.execute {
            try {
                blurHelper.destroy()
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    fun onPagePause() {
        releasePlayer("onPagePause")
    }

    private fun observeData() {
        viewModel.listFailLiveData.observe(activity) {
            showNetworkError()
        }
        // A failed download is reported against the voice at selectedIndex, but only when that
        // index is still inside dataArray.
        viewModel.downloadFailLiveData.observe(activity) {
            val index = selectedIndex
            if (index < dataArray.size && index >= 0) {
                val vcn = dataArray[index].getVcn()
                reportVoiceEvent("1", vcn)
            }
            listener?.onRefresh()
            showMessage(R.string.feedback_error_network)
        }
        // Each list replaces everything after the no-effect entry, and the voice matching
        // checkPath is then checked and previewed if its file exists.
        viewModel.voicesLiveData.observe(activity) {
            dataLoaded = true
            setVoiceList(listOf(*it!!))
            selectMatchingVoice()
            adapter.notifyDataSetChanged()
        }

        viewModel.savedPathLiveData.observe(activity) {
            // The saved file is attached to the item whose derived path matches it, and only the
            // most recently requested download is checked and played.
            val index = dataArray.indexOfFirst { bean ->
                !TextUtils.isEmpty(bean.getVcn()) && TextUtils.equals(buildVoicePath(bean.getVcn()), it)
            }
            if (index >= 0) {
                dataArray[index].voicePath = it
            }
            if (!TextUtils.equals(it, pendingVoicePath)) return@observe
            if (index >= 0) {
                updateCheckedState(index)
                playVoice(it, true)
            }
            listener?.onRefresh()
        }
    }

    private fun selectMatchingVoice() {
        // Only the first item whose derived path equals checkPath and exists on disk is checked;
        // the no-effect entry derives originPath, so it matches when checkPath is the original.
        // Other items are not unchecked here.
        val match = dataArray.firstOrNull {
            val voicePath = buildVoicePath(it.getVcn())
            TextUtils.equals(checkPath, voicePath) && FileUtils.fileExists(voicePath)
        }
        match?.apply {
            isChecked = true
            voicePath = buildVoicePath(getVcn())
            // Passing false keeps this automatic preview out of the event report.
            playVoice(voicePath, false)
        }
    }

    /**
     * Inserts the vcn before the extension, for example originPath "/rec/a.m4a" with vcn "x1"
     * gives "/rec/a_x1.m4a". An empty vcn or origin returns originPath unchanged.
     */
    private fun buildVoicePath(vcn: String?): String? {
        if (TextUtils.isEmpty(vcn) || TextUtils.isEmpty(originPath)) {
            return originPath
        }
        val origin = originPath!!
        val pos = origin.lastIndexOf('.')
        val suffix = origin.substring(pos + 1)
        return origin.substring(0, pos) + "_" + vcn + "." + suffix
    }

    private fun findCheckedVoice(): ChangeVoiceBean? {
        return dataArray.firstOrNull { it.isChecked() }
    }

    /**
     * Checks exactly one position. With clearPath it also drops every cached voicePath, so files
     * derived from an earlier recording are not reused.
     */
    private fun updateCheckedState(newIndex: Int, clearPath: Boolean = false) {
        dataArray.forEachIndexed { index, bean ->
            bean.isChecked = index == newIndex
            if (clearPath) {
                bean.voicePath = null
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun initPlayer() {
        player = MediaPlayer().apply {
            setOnPreparedListener(this@ChangeVoicePanel)
        }
    }

    /**
     * A user-triggered play of anything but the original reports the checked item's vcn. The
     * player is recreated if it was released, and it is stopped and reset before a new source is
     * set. Starting is left to onPrepared.
     */
    private fun playVoice(playPath: String?, playReport: Boolean) {
        if (playReport && !TextUtils.equals(playPath, originPath)) {
            val vcn = dataArray.firstOrNull { it.isChecked() }?.getVcn()
            vcn?.let {
                reportVoiceEvent("0", it)
            }
        }
        if (player == null) {
            initPlayer()
        }
        val uri = Uri.parse("file://" + playPath!!)
        if (player?.isPlaying == true) {
            player?.stop()
        }
        player?.reset()
        // An IOException is printed and the player stays reset, so nothing plays.
        try {
            player?.setDataSource(context, uri)
            player?.prepare()
            player?.isLooping = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun reportVoiceEvent(status: String, vcn: String) {
        EventParam.Param("type", status)
        EventParam.Param("vcn", vcn)
    }

    private fun showNetworkError() {
        showMessage(R.string.feedback_error_network)
    }

    private fun showMessage(msgId: Int) {
        val errorInfo: String = context.resources.getString(msgId)
        listener?.showError(errorInfo)
    }

    override fun onShow(dialog: DialogInterface?) {
        listener?.onPanelVisibilityChanged(true)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.close_btn) {
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        releasePlayer("onDismiss")
        applyVoiceResult()
    }

    /**
     * Clearing the reference makes the next playVoice build a fresh player through initPlayer.
     */
    private fun releasePlayer(from: String) {
        PugLog.printLevel1Format("TextVideoFragment", "%s player=%s", from, player != null)
        player?.stop()
        player?.release()
        player = null
    }

    /**
     * Example: with checkPath "/r_x1.m4a" and the checked item at "/r_x2.m4a", changed is true and
     * the listener gets the custom voice. A matching or empty path sends onPanelResult(false).
     * Checking the no-effect entry after a different effect also counts as changed, and it sends
     * vcn "0" because that entry has no vcn.
     */
    private fun applyVoiceResult() {
        val checkedVoice = findCheckedVoice()
        val effectPath = checkedVoice?.voicePath
        val effectVcn = checkedVoice?.getVcn() ?: "0"
        val changed = !TextUtils.isEmpty(effectPath) && !TextUtils.equals(effectPath, checkPath)
        if (changed) {
            listener?.onPanelResult(
                customVoice = true,
                path = effectPath,
                vcn = effectVcn
            )
        } else {
            listener?.onPanelResult(false)
        }
        listener?.onPanelVisibilityChanged(false)
    }

    override fun onPrepared(mediaPlayer: MediaPlayer?) {
        mediaPlayer?.start()
    }

    /**
     * A new originPath resets checkPath to the original, because buildVoicePath(null) returns
     * originPath. It also checks item 0 and clears cached paths. An unchanged source keeps the
     * caller's checkPath.
     */
    fun showPanel(checkPath: String, originPath: String, requestData: Boolean) {
        val needRefreshList = !TextUtils.equals(this.originPath, originPath)
        PugLog.printLevel1Format(
            "ChangeVoicePanel",
            "showPanel originChanged=%s requestData=%s",
            needRefreshList, requestData
        )
        this.originPath = originPath
        if (needRefreshList) {
            this.checkPath = buildVoicePath(null)
            updateCheckedState(0, true)
        } else {
            this.checkPath = checkPath
        }
        // The paths were just cleared, so this restores the no-effect entry to the current
        // original.
        dataArray.firstOrNull()?.voicePath = originPath

        if (requestData) {
            viewModel.loadVoiceList()
        } else {
            selectMatchingVoice()
        }
        show()
    }

    /**
     * The no-effect entry is rebuilt first each time, so index 0 always means the original
     * recording.
     */
    private fun setVoiceList(voices: List<ChangeVoiceBean> = ArrayList()) {
        dataArray.clear()
        val bean = ChangeVoiceBean()
        bean.voicePath = originPath
        bean.name = context.getString(R.string.meitu_video__do_nothing)
        dataArray.add(bean)
        if (voices.isNotEmpty()) {
            dataArray.addAll(voices)
        }
    }


    inner class VoiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return VoiceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_change_voice, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val changeVoiceBean: ChangeVoiceBean = dataArray[position]
            if (holder is VoiceViewHolder) {
                holder.bind(changeVoiceBean)
            }
            // A tap shows the loading message before it decides between a local play and a
            // download.
            holder.itemView.setOnClickListener {
                if (!dataLoaded) return@setOnClickListener
                listener?.showLoading(context.getString(R.string.meitu_camera__music_downloading))
                var needDownload = false
                // Only an item without a cached path looks on disk, and an existing file at its
                // derived path is reused instead of downloaded.
                if (TextUtils.isEmpty(changeVoiceBean.getVoicePath())) {
                    val voicePath = buildVoicePath(changeVoiceBean.getVcn())
                    if (FileUtils.isFileExists(voicePath)) {
                        changeVoiceBean.voicePath = voicePath
                    } else {
                        needDownload = true
                    }
                }
                if (needDownload) {
                    selectedIndex = position
                    val voicePath = buildVoicePath(changeVoiceBean.getVcn())
                    // A download needs both paths; if either is null, no request is made and
                    // pendingVoicePath keeps its old value.
                    if (voicePath != null && originPath != null) {
                        pendingVoicePath = voicePath
                        viewModel.startVoiceChange(voicePath, originPath!!, changeVoiceBean.getVcn())
                    }
                } else {
                    updateCheckedState(position)
                    playVoice(changeVoiceBean.getVoicePath(), true)
                    listener?.onRefresh()
                }
            }
        }

        override fun getItemCount(): Int {
            return dataArray.size
        }
    }

    inner class VoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val iconView: ImageView = itemView.findViewById(R.id.voice_icon)
        private val nameView: TextView = itemView.findViewById(R.id.voice_name)
        private val containerView: FrameLayout = itemView.findViewById(R.id.container)

        /**
         * An item without an icon URL gets the default circular icon and background. The container
         * background marks the checked item.
         */
        fun bind(voice: ChangeVoiceBean?) {
            if (voice != null) {
                if (TextUtils.isEmpty(voice.getIcon())) {
                    GlideRequestsFactory.with(context)
                        .load(R.drawable.icon_change_voice_detault)
                        .transform(CircleCrop())
                        .into(iconView)
                    iconView.setBackgroundResource(R.drawable.icon_change_voice_default_item)
                } else {
                    GlideRequestsFactory.with(context)
                        .load(voice.getIcon())
                        .transform(CircleCrop())
                        .into(iconView)
                    iconView.background = null
                }
                nameView.text = voice.getName()
                containerView.setBackgroundResource(if (voice.isChecked()) R.drawable.bg_change_voice_selected else 0)
            } else {
                Glide.with(context).load("").into(iconView)
                nameView.text = ""
                containerView.background = null
            }
        }
    }

    inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        /**
         * Example: on a 1080px-wide screen at density 3, 310dp is 930px, so spacing is (1080 -
         * 930) / 6 = 25px.
         */
        private val spacing = (DensityUtils.getScreenWidth() - DensityUtils.dp2px(310f)) / 6

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // Only the first item also gets left spacing, so the row is padded at both ends.
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = spacing
            }
            outRect.right = spacing
        }
    }

    /**
     * The host gets errors, loading text, refresh requests, visibility changes and, on dismiss,
     * the chosen path and vcn, or false when nothing changed.
     */
    interface PanelListener {
        fun showError(info: String?)
        fun onRefresh()

        fun onPanelVisibilityChanged(visible: Boolean)

        fun onPanelResult(customVoice: Boolean, path: String? = null, vcn: String? = null)
        fun showLoading(info: String)
    }

}
