/*
 * Hosts the three-page beauty editing menu of the video editor: skin, face-shape and
 * BeautyOtherFragment pages, each a child fragment, all sharing one seek bar. The working settings
 * live in newVideoBeauty. Seek-bar drags write single values into it and push them through
 * BeautySync, while whole-setting changes go through editHelper. Per-face snapshots sit in
 * beautyCache, so switching face shapes brings back earlier edits. The lateinit beauty fields are
 * filled in onPrepareEnter and must be set before any listener, page switch or delayed sync reads
 * them, and beautyReady, set in initBeautyConfig, gates most edits.
 */
package com.renvozo.videoedit.edit.menu.main

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import app.fragment.BaseFragment
import app.fragment.Initializable
import app.beauty.material.BeatuyMaterial
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.analytics.EventType
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.pug.core.PugLog
import com.renvozo.util.DrawableUtils
import com.renvozo.video.material.beatuy.BeatuyFaceBean
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.VideoEditActivity
import com.renvozo.videoedit.edit.bean.VideoBeauty
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.MainAction
import kotlinx.android.synthetic.main.fragment_menu_beauty.*
import utils.NetworkUtils
import toast.ToastUtil
import video.beauty.BeautyOtherFragment
import video.beauty.FaceBeautyFragment
import video.beauty.SkinBeautyFragment
import video.effects.BeautySync
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class BeautyMenuFragment : AbsMenuFragment(), Initializable {

    companion object BeautyMenuCompanion {
        /**
         * Maps the caller's show type to the start page: 11 gives page 0, 12 page 1 and 13 page 2.
         * Any other value stores no argument, so onCreate falls back to page 0; for example
         * create(13) opens on the BeautyOtherFragment page.
         */
        fun create(showType: Int): BeautyMenuFragment {
            return BeautyMenuFragment().apply {
                arguments = Bundle().apply {
                    when (showType) {
                        11 -> {
                            putInt("fragment_intent_put_show_type", 0)
                        }
                        12 -> {
                            putInt("fragment_intent_put_show_type", 1)
                        }
                        13 -> {
                            putInt("fragment_intent_put_show_type", 2)
                        }
                        else -> {

                        }
                    }
                }
            }
        }
    }

    /**
     * Skin entry bound to the seek bar on page 0. It is set to buffing on entry and switched
     * between white and buffing by the skin tab listener.
     */
    lateinit var nowBeautyData: VideoBeauty.BeautyData
    /**
     * Entry bound to the seek bar on page 2. It is looked up again by id whenever newVideoBeauty
     * is replaced, so drags write into the current settings.
     */
    lateinit var nowBeautyOtherData: VideoBeauty.BeautyData
    /**
     * Baseline applied while the top bar is held down; initBeautyConfig zeroes its buffing and
     * white values.
     */
    lateinit var defaultVideoBeauty: VideoBeauty
    /**
     * Working settings being edited. Drags, face switches and resets replace or change it, and OK
     * stores it in beautyCache.
     */
    lateinit var newVideoBeauty: VideoBeauty
    /**
     * Index of the visible page, 0 to 2. It is read from the arguments in onCreate and updated at
     * the end of selectViewPage.
     */
    private var currentPage: Int = 0
    /**
     * Stays true until initBeautyMenus runs; while it is true, initBeautyConfig skips resyncing
     * the child menus.
     */
    private var firstShow = true

    // 美颜配置是否已初始化
    private var beautyReady = false
    /**
     * Reference taken from editHelper in initBeautyConfig and cleared in onPrepareExit. It is
     * compared with functionBackup by != to decide whether an undo action is recorded.
     */
    private var initialVideoData: VideoData? = null

    /**
     * The three child pages are created once in initBeautyMenus. Before that they are null, so the
     * null-safe calls on them elsewhere do nothing.
     */
    private var beautySelectMenu: SkinBeautyFragment? = null

    private var beautyFaceMenu: FaceBeautyFragment? = null

    private var beautyOtherMenu: BeautyOtherFragment? = null

    /**
     * Pages in tab order: skin, face, other. BeautyPagerAdapter and TabSelectListener index into
     * this list, so its order must match tabTitleResIds.
     */
    private var beautyMenus: MutableList<BaseFragment> = ArrayList()

    private val tabNames = listOf(
        "VideoEditBeautySelect",
        "VideoEditBeautyFace",
        "VideoEditBeautyOther"
    )

    private val tabTitleResIds = listOf(R.string.meitu_video_beauty_item_beauty,
        R.string.meitu_video_beauty_item_face,
        R.string.meitu_video_beauty_item_other)

    /**
     * Snapshots of settings keyed by faceId, so each face shape keeps its own edits when the user
     * switches away and back; the reset path clears it.
     */
    private val beautyCache = LinkedHashMap<Int, VideoBeauty>()

    /**
     * Wires buttons, pager, tabs, seek bar and child-menu callbacks. The child-menu listeners
     * attach only if initBeautyMenus has already created those fragments; otherwise the null-safe
     * calls attach nothing.
     */
    override fun bindListener() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        tv_apply_all.setOnClickListener(this)

        val fragmentAdapter = BeautyPagerAdapter(this, childFragmentManager)
        viewPager.adapter = fragmentAdapter
        // A limit of 2 with three pages keeps every page alive, so the child fragments keep their
        // state while the user swaps tabs.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter?.notifyDataSetChanged()

        tabLayout.addOnTabSelectedListener(TabSelectListener(fragmentAdapter, this))

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Swiping selects the matching tab, which runs TabSelectListener and from there
                // selectViewPage, so swipes and tab taps share one path.
                tabLayout.getTabAt(position)?.select()
            }
        })

        sb_beauty.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            override fun onSeekStart(seekBar: ColorfulSeekBar) {

            }

            // After each drag, refreshes the edit marks on page 2. The reset button is shown and
            // selected only when checkEditedBeauty finds a value off its default.
            override fun onSeekStop(seekBar: ColorfulSeekBar) {
                beautyOtherMenu?.updateEditState(nowBeautyOtherData)
                if (checkEditedBeauty(newVideoBeauty)) {
                    tv_apply_all.isSelected = true
                    tv_apply_all.visibility = View.VISIBLE
                } else {
                    tv_apply_all.visibility = View.GONE
                    tv_apply_all.isSelected = false
                }
            }

            override fun onProgressChanged(
                seekBar: ColorfulSeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Ignores changes not flagged fromUser, and any change made before
                // initBeautyConfig has set beautyReady.
                if (fromUser) {
                    if (!isBeautyReady()) return

                    // 嘴型、下巴、额头的取值以 50 为中点
                    val tmpProgress = if (nowBeautyOtherData.id == 4101
                                          || nowBeautyOtherData.id == 4099
                                          || nowBeautyOtherData.id == 4114) {
                        progress + 50
                    } else {
                        progress
                    }
                    val beautyLevel = tmpProgress * 1f / 100


                    // Page 0 writes the skin entry, and ids 50001 and 50002 also go to BeautySync
                    // through their own setters. The value is written both through a lookup by id
                    // and through nowBeautyData, so the two agree even if they are different
                    // objects.
                    if (getCurrentPage() == 0) {
                        VideoBeauty.getBeautyData(newVideoBeauty, nowBeautyData.id).value = beautyLevel
                        nowBeautyData.value = beautyLevel
                        when(nowBeautyData.id) {
                            50001 -> {
                                BeautySync.setBeautyBlur(beautyLevel)
                            }
                            50002 -> {
                                BeautySync.setFaceColor(beautyLevel)
                            }
                        }
                    } else {
                        // Other pages write the page-2 entry and push it whole through
                        // BeautySync.applyBeautyData.
                        VideoBeauty.getBeautyData(newVideoBeauty, nowBeautyOtherData.id).value = beautyLevel
                        nowBeautyOtherData.value = beautyLevel
                        BeautySync.applyBeautyData(nowBeautyOtherData)
                    }
                }
            }

        })

        // Switching between white and buffing rebinds nowBeautyData to the entry inside
        // newVideoBeauty and sets up the bar again, but only while page 0 is current.
        beautySelectMenu?.setOnSkinTabListener(object: SkinBeautyFragment.OnSkinTabListener {
            override fun onWhiteSelected() {
                if (!isBeautyReady()) return

                if (getCurrentPage() == 0) {
                    nowBeautyData = newVideoBeauty.beautyWhite
                    setupBeautySeekBar(nowBeautyData)
                }
            }

            override fun onBuffingSelected() {
                if (!isBeautyReady()) return

                if (getCurrentPage() == 0) {
                    nowBeautyData = newVideoBeauty.beautyBuffing
                    setupBeautySeekBar(nowBeautyData)
                }
            }
        })

        beautyFaceMenu?.setOnBeautySelectorListener(object : FaceBeautyFragment.OnFaceSelectedListener {
            override fun onFaceSelected(faceBean: BeatuyFaceBean) {
                if (!isBeautyReady()) return

                onFaceChanged(faceBean)
            }
        })

        // Rebinds the page-2 entry by id on every pick. The bar is set up again only when page 0
        // is not the current page.
        beautyOtherMenu?.setListener(object  : BeautyOtherFragment.OnBeautySelectListener {
            override fun onBeautySelected(beautyId: Int) {
                nowBeautyOtherData = VideoBeauty.getBeautyData(newVideoBeauty, beautyId)

                if (getCurrentPage() != 0) {
                    setupOtherSeekBar(nowBeautyOtherData)
                }
            }
        })
    }

    override fun onClick(v: View) {
        // Every click is ignored while editHelper reports isApplying.
        if (editHelper?.isApplying == true) {
            PugLog.recordLevel3Format(getFunctionName(),"video is being Applied and do nothing")
            return
        }
        when (v) {
            btn_cancel -> {
                EventReporter.onEvent("sp_beautyno", EventType.ACTION)
                activityHandler?.onCancel()
            }
            btn_ok -> {
                // OK first stores the working settings under the current faceId.
                val key = newVideoBeauty.beautyFace.faceId
                beautyCache[key] = newVideoBeauty
                // An undo action is pushed only when initialVideoData and functionBackup differ by
                // equals and the begin id, the current videoData and the backup are all non-null.
                // The stored end state is a deep copy, so later edits leave it unchanged.
                // applyFaceBeauty here only reports analytics.
                if (initialVideoData != functionBackup) {
                    val beginBean = initialVideoData?.id
                    val endBean = editHelper?.videoData
                    val backupBean = functionBackup
                    applyFaceBeauty(newVideoBeauty)
                    if (beginBean != null && endBean != null && backupBean != null) {
                        VideoActionHandler.INSTANCE.mainActions.push(MainAction.createVideoEditBeauty(endBean.deepCopy(), backupBean))
                    }
                }
                EventReporter.onEvent("sp_beautyyes", EventType.ACTION)
                activityHandler?.onConfirm()
            }
            tv_apply_all -> {
                // The reset dialog opens only while the button is selected, that is, after
                // checkEditedBeauty found an edit. sp_beauty_reset is reported on every click.
                if (tv_apply_all.isSelected) {
                    EventReporter.onEvent("sp_beauty_reset_show", EventType.AUTO)
                    CommonAlertDialog.Builder(context)
                            .setMessage(R.string.meitu_app_video_edit_beauty_reset)
                            .setPositiveButton(
                                    R.string.sure
                            ) { dialog, which ->
                                dialog.dismiss()
                                // Confirming rebuilds default settings for the current face shape,
                                // clears beautyCache and applies the result, then hides the reset
                                // button.
                                onFaceSelected(newVideoBeauty.beautyFace)
                                applyBeauty(newVideoBeauty)

                                tv_apply_all.visibility = View.GONE
                                tv_apply_all.isSelected = false
                                EventReporter.onEvent("sp_beauty_reset_choose", "分类", "确定")
                            }
                            .setNegativeButton(R.string.meitu_cancel) { dialog, which ->
                                dialog.dismiss()
                                EventReporter.onEvent("sp_beauty_reset_choose", "分类", "取消")
                            }
                            .setDismissListener {
                                EventReporter.onEvent("sp_beauty_reset_choose", "分类", "取消")
                            }
                            .create().show()
                }
                EventReporter.onEvent("sp_beauty_reset", EventType.ACTION)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the start page from the arguments; missing arguments or a missing key leave page
        // 0.
        val arguments = arguments
        if (arguments != null) {
            currentPage = arguments.getInt("fragment_intent_put_show_type", 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_beauty, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initAll()
    }

    /**
     * Removes any existing tabs before adding one per title, so repeated calls never duplicate
     * tabs.
     */
    private fun initTabs() {
        tabLayout.removeAllTabs()
        tabTitleResIds.forEach {
            tabLayout.addTab(tabLayout.newTab().setText(resources.getString(it)))
        }
    }

    /**
     * Marks the menu ready and syncs the editor with the working settings. Every step after
     * beautyReady runs only when editHelper is non-null.
     */
    private fun initBeautyConfig() {
        PugLog.recordLevel1Format(getFunctionName(),"initBeautyConfig")
        beautyReady = true

        // 恢复美颜配置
        editHelper?.apply {
            releaseTimeLine()
            updateBeauty(newVideoBeauty)
            updateBeauty(defaultVideoBeauty)
            // Zeroing buffing and white in the baseline makes the press-to-compare view show them
            // off, while the other values keep their material defaults.
            defaultVideoBeauty.beautyBuffing.value = 0f
            defaultVideoBeauty.beautyWhite.value = 0f

            // 备份原始视频数据
            initialVideoData = this@BeautyMenuFragment.editHelper?.videoData
            initialVideoData?.beauty?.let {
                newVideoBeauty = it
            }
            // Seeds the cache with a deep copy for the current face, so later edits to
            // newVideoBeauty leave the stored snapshot unchanged.
            beautyCache[newVideoBeauty.beautyFace.faceId] = newVideoBeauty.deepCopy()

            // On later entries the child menus already exist, so their selections and the reset
            // button are resynced here; loadData runs the same resync after its delay.
            if (!firstShow) {
                beautyFaceMenu?.selectTab(newVideoBeauty.beautyFace.faceId)
                beautySelectMenu?.selectBeauty(nowBeautyData)
                beautyOtherMenu?.syncSelection(nowBeautyOtherData)
                beautyOtherMenu?.updateAllEditStates(newVideoBeauty)
                selectViewPage(currentPage)
                if (checkEditedBeauty(newVideoBeauty)) {
                    tv_apply_all.isSelected = true
                    tv_apply_all.visibility = View.VISIBLE
                } else {
                    tv_apply_all.visibility = View.GONE
                    tv_apply_all.isSelected = false
                }
            }
            setAudioMuted(false)
            // The label selects the fragment's own guarded applyBeauty, which also stores the
            // setting on initialVideoData.
            this@BeautyMenuFragment.applyBeauty(newVideoBeauty)
        }
    }

    /**
     * 重新初始化美颜配置并刷新界面
     */
    fun refreshMenu() {
        initBeautyConfig()
        // initBeautyConfig runs either way. The selection is cleared and playback re-enabled only
        // when activityHandler is non-null.
        val beautyActivityHandler = activityHandler ?: return
        beautyActivityHandler.apply {
            clearSelection()
            setPlaybackEnabled(true)
        }
    }

    fun isBeautyReady() = beautyReady

    fun getCurrentPage() = currentPage

    fun getBeautyMenus() = beautyMenus

    /**
     * Creates the three child pages once, in the order skin, face, other, which matches the tab
     * order. Later calls only clear firstShow.
     */
    private fun initBeautyMenus() {
        if (firstShow) {
            firstShow = false
        }
        if (beautyMenus.size == 0) {
            beautySelectMenu = SkinBeautyFragment.newInstance("VideoEditBeautySelect")
            beautyFaceMenu = FaceBeautyFragment.newInstance("VideoEditBeautyFace")
            beautyOtherMenu = BeautyOtherFragment.newInstance("VideoEditBeautyOther")
            beautyMenus.add(beautySelectMenu!!)
            beautyMenus.add(beautyFaceMenu!!)
            beautyMenus.add(beautyOtherMenu!!)
        }
    }

    override fun onBackPressed(): Boolean {
        // When the data differs from functionBackup, the current position is applied before the
        // base back handling. It passes editHelper's idle state, or false when there is no
        // editHelper.
        val isVideoDataChange = initialVideoData != functionBackup
        if (isVideoDataChange) {
            applyCurrentPosition(editHelper?.isIdle() ?: false)
        }
        PugLog.recordLevel1Format(getFunctionName(),"onActionBack isVideoDataChange = $isVideoDataChange")

        return super.onBackPressed()
    }

    /**
     * Reports an edit when white or buffing differs from its defaul value, or when any entity of
     * the page-2 menu is flagged isEdit. Without a page-2 menu, only the two skin values are
     * checked. The float comparison is exact.
     */
    private fun checkEditedBeauty(videoBeauty: VideoBeauty): Boolean {
        if (videoBeauty.beautyWhite.value != videoBeauty.beautyWhite.defaul) {
            return true
        }
        if (videoBeauty.beautyBuffing.value != videoBeauty.beautyBuffing.defaul) {
            return true
        }

        beautyOtherMenu?.getBeautyEntities()?.forEach {
            if (it.isEdit) {
                return true
            }
        }
        return false
    }

    /**
     * Switches face shape while keeping skin settings. The current settings are deep-copied first.
     * The target face is then loaded from beautyCache, or built fresh from BeatuyMaterial, pushed
     * to editHelper and cached. Last, the copy is stored under the old faceId. If the face is not
     * cached and the material instance is null, newVideoBeauty keeps its previous value.
     */
    private fun onFaceChanged(faceBean: BeatuyFaceBean) {
        if (!beautyReady) return

        val lastVideoBeauty = newVideoBeauty.deepCopy()
        if (beautyCache.containsKey(faceBean.faceId)) {
            val beauty = beautyCache[faceBean.faceId]
            newVideoBeauty = beauty!!.deepCopy()
        } else {
            val beautyMaterial = BeatuyMaterial.getInstance()
            if (beautyMaterial != null) {
                newVideoBeauty = VideoBeauty.fromMaterial(beautyMaterial)
                newVideoBeauty.beautyFace = faceBean
                editHelper?.updateBeauty(newVideoBeauty)
                beautyCache[faceBean.faceId] = newVideoBeauty.deepCopy()
            }
        }
        val key = lastVideoBeauty.beautyFace.faceId
        beautyCache[key] = lastVideoBeauty
        // White and buffing carry over from the previous face, so skin edits are shared across
        // face shapes while shape values stay per face.
        newVideoBeauty.beautyWhite = lastVideoBeauty.beautyWhite
        newVideoBeauty.beautyBuffing = lastVideoBeauty.beautyBuffing
        // Rebinds the page-2 entry by id to the new settings object, so later drags write into it
        // and not into a cached copy.
        nowBeautyOtherData = VideoBeauty.getBeautyData(newVideoBeauty, nowBeautyOtherData.id)
        applyBeauty(newVideoBeauty)
        beautyOtherMenu?.selectDefault()
        beautyOtherMenu?.updateAllEditStates(newVideoBeauty)
    }

    /**
     * Resets to fresh material defaults and drops every cached face. It requires
     * BeatuyMaterial.getInstance() to be non-null, since the !! throws otherwise. The local val
     * shadows the field: this.newVideoBeauty is replaced only after editHelper has received the
     * new settings.
     */
    private fun onFaceSelected(faceBean: BeatuyFaceBean?) {
        if (!beautyReady) return

        val tmpEditHelper = editHelper ?: return
        val newVideoBeauty = VideoBeauty.fromMaterial(BeatuyMaterial.getInstance()!!)

        beautyCache.clear()
        // With a face, both current entries are rebound by id, so the user's tab selections
        // survive the reset. With null, they fall back to the buffing and faceTrans entries.
        if (faceBean != null) {
            newVideoBeauty.beautyFace = faceBean
            nowBeautyData = VideoBeauty.getBeautyData(newVideoBeauty, nowBeautyData.id)
            nowBeautyOtherData = VideoBeauty.getBeautyData(newVideoBeauty, nowBeautyOtherData.id)
        } else {
            nowBeautyData = this.newVideoBeauty.beautyBuffing
            nowBeautyOtherData = this.newVideoBeauty.faceTrans
        }

        tmpEditHelper.updateBeauty(newVideoBeauty)

        this.newVideoBeauty = newVideoBeauty
        selectViewPage(currentPage)
        beautyCache[this.newVideoBeauty.beautyFace.faceId] = this.newVideoBeauty.deepCopy()
        beautyFaceMenu?.selectTab(this.newVideoBeauty.beautyFace.faceId)
        beautySelectMenu?.selectBeauty(nowBeautyData)
        beautyOtherMenu?.syncSelection(nowBeautyOtherData)
        beautyOtherMenu?.selectDefault()
        beautyOtherMenu?.updateAllEditStates(this.newVideoBeauty)
    }

    /**
     * Reports analytics only. Skin slider values are always sent; for the five listed faceIds, a
     * face event and nine slider values follow, and other faceIds report skin values only.
     */
    fun applyFaceBeauty(beauty: VideoBeauty) {
        // Scales each value by 100 and truncates. The three midpoint ids subtract 50 to match the
        // bar reading, so 0.50 reports as 0 and 0.70 as 20.
        fun trackFaceParams(beauty: VideoBeauty) {
            trackSlider("小脸", (100 * VideoBeauty.getBeautyData(beauty, 4098).value).toInt().toString())
            trackSlider("大眼", (100 * VideoBeauty.getBeautyData(beauty, 4097).value).toInt().toString())
            trackSlider("下巴", (100 * VideoBeauty.getBeautyData(beauty, 4099).value - 50).toInt().toString())
            trackSlider("痩鼻", (100 * VideoBeauty.getBeautyData(beauty, 4100).value).toInt().toString())
            trackSlider("嘴型", (100 * VideoBeauty.getBeautyData(beauty, 4101).value - 50).toInt().toString())
            trackSlider("颧骨", (100 * VideoBeauty.getBeautyData(beauty, 4112).value).toInt().toString())
            trackSlider("短脸", (100 * VideoBeauty.getBeautyData(beauty, 4113).value).toInt().toString())
            trackSlider("额头", (100 * VideoBeauty.getBeautyData(beauty, 4114).value - 50).toInt().toString())
            trackSlider("窄脸", (100 * VideoBeauty.getBeautyData(beauty, 4111).value).toInt().toString())
        }
        trackSkinAnalytics(beauty)

        when (beauty.beautyFace.faceId) {
            50001001 -> {
                EventReporter.onEvent("sp_face_apply", "分类", "原始")
                trackFaceParams(beauty)
            }
            50001002 -> {
                EventReporter.onEvent("sp_face_apply", "分类", "圆脸")
                trackFaceParams(beauty)
            }
            50001003 -> {
                EventReporter.onEvent("sp_face_apply", "分类", "方脸")
                trackFaceParams(beauty)
            }
            50001004 -> {
                EventReporter.onEvent("sp_face_apply", "分类", "长脸")
                trackFaceParams(beauty)
            }
            50001005 -> {
                EventReporter.onEvent("sp_face_apply", "分类", "短脸")
                trackFaceParams(beauty)
            }
        }

    }

    internal fun onTabPositionChanged(position: Int) {}

    /**
     * Binds the seek bar for the page and reports the tab event. The bar is hidden first, so page
     * 1 and any position outside 0..2 leave it hidden. currentPage is stored last, even for such
     * positions.
     */
    internal fun selectViewPage(position: Int) {
        PugLog.recordLevel4Format(getFunctionName(),"selectViewPage")
        sb_beauty.visibility = View.GONE
        when (position) {
            0 -> {
                sb_beauty.visibility = View.VISIBLE
                setupBeautySeekBar(nowBeautyData)
                beautySelectMenu?.reportBeauty(nowBeautyData)
                EventReporter.onEvent("sp_beauty_tab", "分类", "美颜")
            }
            1 -> {
                sb_beauty.visibility = View.GONE
                beautyFaceMenu?.reportFaceTab(newVideoBeauty.beautyFace)
                EventReporter.onEvent("sp_beauty_tab", "分类", "脸型")
            }

            // Page 2 refreshes edit marks and the selection before binding the bar, so the shown
            // entry matches nowBeautyOtherData.
            2 -> {
                sb_beauty.visibility = View.VISIBLE
                beautyOtherMenu?.updateAllEditStates(newVideoBeauty)
                beautyOtherMenu?.syncSelection(nowBeautyOtherData)
                beautyOtherMenu?.trackBeautyEvent(nowBeautyOtherData)
                setupOtherSeekBar(nowBeautyOtherData)
                EventReporter.onEvent("sp_beauty_tab", "分类", "局部")
            }

        }
        currentPage = position
    }

    /**
     * 配置局部美型的滑杆；嘴型、下巴、额头以 50 为中点
     */
    private fun setupOtherSeekBar(beautyData: VideoBeauty.BeautyData) {
        // progressZero is the default in bar units: a midpoint entry with defaul 0.5 gives 0, and
        // any other entry with defaul 0.3 gives 30. The bar shows value*100, less 50 for midpoint
        // ids, and onProgressChanged adds the 50 back.
        val progressZero: Float
        if (beautyData.id == 4101
                || beautyData.id == 4099
                || beautyData.id == 4114) {
            sb_beauty.configure(1, 50)
            sb_beauty.setProgress((beautyData.value * 100 - 50).toInt())
            progressZero = beautyData.defaul * 100 - 50
        } else {
            sb_beauty.configure(0, 100)
            sb_beauty.setProgress((beautyData.value * 100).toInt())
            progressZero = beautyData.defaul * 100
        }

        // The default point takes the raw defaul value, not the scaled progress.
        sb_beauty.setDefaultPointProgress(beautyData.defaul)

        // The magnet handler is built in a posted runnable, so progressToLeft runs on a later
        // main-thread pass, after the range and progress above have been set.
        sb_beauty.post {
            sb_beauty.magnetHandler = ProgressMagnetHandler(this, progressZero, sb_beauty.context)
        }

    }

    /**
     * 配置美颜（磨皮、美白）的滑杆及默认值吸附
     */
    private fun setupBeautySeekBar(beautyData: VideoBeauty.BeautyData) {
        // Always uses the 0 to 100 range with no offset: a value of 0.45 shows as 45, and a defaul
        // of 0.3 puts the magnet at 30.
        sb_beauty.configure(0, 100)
        sb_beauty.setDefaultPointProgress(beautyData.defaul)
        val progressZero = beautyData.defaul * 100
        sb_beauty.setProgress((beautyData.value * 100).toInt())
        sb_beauty.post(Runnable {
            sb_beauty.magnetHandler = DefaultMagnetHandler(this, progressZero, sb_beauty.context)
        })
    }

    /**
     * Sends one sp_partface_apply event with the part label and the slider value as parameters.
     */
    @SuppressLint("HashMapInitialCapacity")
    private fun trackSlider(part: String, value: String) {
        val map = HashMap<String, String>()
        map["分类"] = part
        map["滑杆值"] = value
        EventReporter.onEvent("sp_partface_apply", map)
    }

    /**
     * Reports ids 50001 and 50002 as two separate events. Each value is scaled by 100 and
     * truncated, so 0.456 becomes "45".
     */
    @SuppressLint("HashMapInitialCapacity")
    private fun trackSkinAnalytics(videoBeauty: VideoBeauty) {
        val buffingData = VideoBeauty.getBeautyData(videoBeauty, 50001)
        PugLog.recordLevel2Format(getFunctionName(),"applyAnalytics -> 磨皮 value = ${buffingData.value}")
        val buffingParams = HashMap<String, String>()
        buffingParams["分类"] = "磨皮"
        buffingParams["滑杆值"] = ((100 * buffingData.value).toInt()).toString()
        EventReporter.onEvent("sp_skin_apply", buffingParams)

        val whiteData = VideoBeauty.getBeautyData(videoBeauty, 50002)
        PugLog.recordLevel2Format(getFunctionName(),"applyAnalytics -> 美白 value = ${whiteData.value}")
        val whiteParams = HashMap<String, String>()
        whiteParams["分类"] = "美白"
        whiteParams["滑杆值"] = ((100 * whiteData.value).toInt()).toString()
        EventReporter.onEvent("sp_skin_apply", whiteParams)
    }

    /**
     * Does nothing before beautyReady or without editHelper. Otherwise it applies the setting and
     * also stores it as the beauty of initialVideoData.
     */
    private fun applyBeauty(videoBeauty: VideoBeauty){
        if (!beautyReady) return

        editHelper?.apply {
            applyBeauty(videoBeauty)
            initialVideoData?.beauty = videoBeauty
        }
    }

    /**
     * Rebuilds the working and baseline settings from BeatuyMaterial. It then initializes at once
     * if the activity reports edit readiness; otherwise it starts a timeline refresh and module
     * download when online, or shows a network-error toast. If the material instance is null, the
     * lateinit fields keep earlier values, or stay unset on a first entry.
     */
    override fun onPrepareEnter() {
        editHelper?.resumeIfIdle()
        PugLog.recordLevel1Format(getFunctionName(),"onShow")
        val beautyMaterial = BeatuyMaterial.getInstance()
        if (beautyMaterial != null) {
            PugLog.recordLevel4Format(getFunctionName(),"beatuyVersion ->"+beautyMaterial.version)
            newVideoBeauty = VideoBeauty.fromMaterial(beautyMaterial)
            defaultVideoBeauty = VideoBeauty.fromMaterial(beautyMaterial)
            nowBeautyData = newVideoBeauty.beautyBuffing
            nowBeautyOtherData = newVideoBeauty.faceTrans
        }

        if ((activity as VideoEditActivity).isEditReady()) {
            initBeautyConfig()
        } else if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            activityHandler?.refreshTimeline()
            (activity as VideoEditActivity).downloadModuleIfNeeded()
        } else {
            ToastUtil.showResToast(R.string.community_net_error)
        }
        activityHandler?.apply {
            setPlaybackEnabled(true)
            getTopBarView().visibility = View.VISIBLE
            // 按住对比默认美颜，松开恢复当前美颜
            getTopBarView().setOnTouchListener { v, event ->
                v.performClick()
                // isPressed keeps ACTION_DOWN from applying the baseline again on repeated events,
                // and makes ACTION_UP restore the working settings only after a press. Returning
                // true consumes the touch.
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (!v.isPressed) {
                            v.background = resources.getDrawable(R.drawable.video_edit_icon_compare_bg)
                            EventReporter.onEvent("sp_beauty_contrast", EventType.ACTION)
                            this@BeautyMenuFragment.applyBeauty(defaultVideoBeauty)
                        }
                        v.isPressed = true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (v.isPressed) {
                            v.background = resources.getDrawable(R.drawable.video_edit_icon_compare)
                            this@BeautyMenuFragment.applyBeauty(newVideoBeauty)
                        }
                        v.isPressed = false
                    }
                }

                true
            }
        }

        EventReporter.onEvent("sp_beauty", EventType.ACTION)
    }

    /**
     * Mutes audio, disables playback and hides the compare bar. Clearing initialVideoData means
     * the next entry takes a fresh reference in initBeautyConfig.
     */
    override fun onPrepareExit() {
        PugLog.recordLevel4Format(getFunctionName(),"onHide")
        editHelper?.apply {
            setAudioMuted(true)
        }
        activityHandler?.apply {
            setPlaybackEnabled(false)
            getTopBarView().visibility = View.GONE
        }
        initialVideoData = null
    }

    /**
     * 延迟恢复当前页与各子菜单的选中状态，再应用当前美颜
     */
    override fun loadData() {
        // This 200 ms resync reads the lateinit settings, so onPrepareEnter must have filled them
        // by then.
        viewPager.postDelayed({
            viewPager.currentItem = currentPage
            selectViewPage(currentPage)
            beautyFaceMenu?.selectTab(newVideoBeauty.beautyFace.faceId)
            beautySelectMenu?.selectBeauty(nowBeautyData)
            beautyOtherMenu?.syncSelection(nowBeautyOtherData)
            beautyOtherMenu?.updateAllEditStates(newVideoBeauty)
            if (checkEditedBeauty(newVideoBeauty)) {
                tv_apply_all.isSelected = true
                tv_apply_all.visibility = View.VISIBLE
            } else {
                tv_apply_all.visibility = View.GONE
                tv_apply_all.isSelected = false
            }
        }, 200L)

        // Fires after the 200 ms resync; applyBeauty still does nothing unless beautyReady has
        // been set.
        Handler(Looper.getMainLooper()).postDelayed({
            applyBeauty(newVideoBeauty)
        }, 800)
    }

    /**
     * Tints the reset icon and text with one selector list, white when enabled and disabledColor
     * when disabled. The button stays hidden until an edit exists.
     */
    override fun initData() {
        initTabs()

        val colorList = DrawableUtils.createSelectorColorList(Color.WHITE, disabledColor)
        tv_apply_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
                DrawableUtils.tintDrawable(ContextCompat.getDrawable(tv_apply_all.context,
                        R.drawable.video_edit_menu_edit_speed_reset)!!, colorList), null, null, null)
        tv_apply_all.setTextColor(colorList)
        tv_apply_all.text = resources.getString(R.string.reset)
        tv_apply_all.visibility = View.GONE
    }

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * Only creates the child pages; initBeautyMenus guards against doing it twice.
     */
    override fun initView() {
        initBeautyMenus()
    }

    override fun getFunctionTag(): String {
        return "VideoEditBeauty"
    }

}
