/*
 * Hosts the video editor's scene picker. It shows a tab row and a pager of PeltaRaFragment pages,
 * one page per subcategory. The pages are fed by a SubModuleDataManager listener that is
 * registered in onViewCreated and removed in onDestroy. Each onCategoryDataChanged rebuilds the
 * tabs and pages on the main thread, then restores the subcategory the user had open and scrolls
 * to the last material. A pick goes through applyScene, which places the scene at the playback
 * time captured in onPrepareEnter and posts it to the edit helper's sceneLiveData.
 */
package app.peltara

import android.os.Bundle
import android.support.design.widget.TabLayoutFix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import am.MaterialSelectionCallback
import app.material.MaterialDataManager
import app.materials.pager.StickerPagerFragment
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity
import com.renvozo.meitupic.meltenor.selector.SubModuleDataManager
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.VideoEditActivity
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import kotlinx.android.synthetic.main.fragment_menu_scene_select.*
import stats.StatsCollector
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 场景配置界面
 *
 *
 */

class SceneSelectFragment : AbsMenuFragment(), MaterialDataManager.MaterialDataCallback, MaterialSelectionCallback {

    /**
     * 当前选中的场景
     */
    private var selectedScene: VideoSceneEntity? = null

    /**
     * 当前对比时刻的播放时间
     */
    private var playbackPosition: Long = 0L

    /**
     * Set in onCreate only when the host activity is a VideoEditActivity. It stays null otherwise,
     * so onDataLoaded then binds nothing.
     */
    private var operationCallback: StickerPagerFragment.HostCallback? = null

    /** 最近选中的素材ID  */
    private var lastMaterialId: Long = 0

    /** 最近选中的素材二级分类ID  */
    private var lastSubCategoryId: Long? = null

    /** 通过用户滑动还是点击选择的Tab  */
    private var userSelectedTab: Boolean = false

    /**
     * The pager adapter reads this list directly. It is cleared and refilled with new fragment
     * instances on every updateMaterialPages, so references to old pages do not survive a reload.
     */
    val pages = mutableListOf<PeltaRaFragment>()

    /**
     * Registered with this fragment as listener in onViewCreated. Its loader backs
     * materialDataManager, and a null loader makes the tab, page and selection updates return
     * early.
     */
    private var materialSelector: SubModuleDataManager? = null

    override fun getLayoutResId(): Int {
        // Returns the pixel size of the higher menu height dimension, not a layout resource.
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * 设置选中场景
     * @param videoSceneEntity 选中的场景 null表示无
     */
    fun setSelectedScene(videoSceneEntity: VideoSceneEntity?) {
        // A null value means no scene is chosen. clearSelection and onHiddenChanged set it this
        // way.
        selectedScene = videoSceneEntity
        // The none button is selected exactly when the entity is null. A non-null entity runs the
        // block and yields false; null falls through the elvis to true.
        iv_none.isSelected = videoSceneEntity?.run { false } ?: true
    }

    override fun onBackPressed(): Boolean {
        // Reports the event first, then leaves the back handling to the base class.
        EventReporter.onEvent("sp_lens_tickbutt")
        return super.onBackPressed()
    }

    override fun onPrepareExit() {
        // Undoes any period playback started by applyScene before seeking back to the position
        // captured on enter.
        editHelper?.resetPeriod()
        // 恢复定点
        editHelper?.seekTo(playbackPosition)
    }

    /**
     * The list is kept so canHandleMaterials knows how many indices to try. The UI work is skipped
     * if the activity is gone. fromCache is inverted into the fromNet flag for the pages.
     */
    override fun onCategoryDataChanged(fromCache: Boolean, categoryId: Long, subCategoryEntities: MutableList<SubCategoryEntity>): Boolean {
        // Stored before the main-thread block runs, so it may be ahead of pages until the rebuild
        // finishes.
        cachedSubCategoryEntities = subCategoryEntities
        MainThreadSecureUtil.runIfAlive(activity) {
            updateTabs(subCategoryEntities, fromCache)
            updateMaterialPages(subCategoryEntities, !fromCache)
        }
        return false
    }

    override fun onPrepareEnter() {
        // 复位播放位置 直接播放
        editHelper?.resumeIfIdle()

        // This captured time is the start point for applyScene and the seek target for
        // onPrepareExit.
        editHelper?.player?.getCurrentPosition()?.let { playbackPosition = it }

        // firstLoad is a companion field shared by every instance. Only the first entry after
        // onCreateView, once pages exist, reports the current tab. With no view the index falls
        // back to 0.
        if (firstLoad && pages.isNotEmpty()) {
            firstLoad = false
            val selectedIndex = view?.run { viewPager.currentItem } ?: 0
            reportTabEvent(selectedIndex)
        }
    }

    /**
     * Offers the ids to the page at each cached index. Indices that have no page yet are skipped
     * inside applyMaterialSelection. Each page that accepts moves the pager, so the last accepting
     * index wins.
     */
    override fun canHandleMaterials(materialId0: Long, materialIds: LongArray?): Boolean {
        (0 until cachedSubCategoryEntities.size).forEach { i ->
            applyMaterialSelection(i, materialId0, materialIds)
        }
        return false
    }


    override fun onDataLoaded(fromCache: Boolean) {
        // Cache loads are ignored. Only a fresh load binds this fragment to the scene submodule
        // through the host callback.
        if (!fromCache) {
            operationCallback?.bindSubModule(SubModule.VIDEO_EDIT_SCENE, this)
        }
    }

    override fun onClick(v: View) {
        // Drops taps that come too close together before any branch runs.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        when (v) {
            iv_close -> {
                activityHandler?.onCancel()
            }
            btn_ok -> {
                activityHandler?.onConfirm()
            }
            iv_undo -> {

            }
            iv_redo -> {

            }
            iv_none -> {
                // Every page drops its own highlight first. clearSelection then sends the current
                // scene with status 2 and empties the selection.
                pages.forEach { it.refreshSelection() }
                clearSelection()
            }
            else -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity is VideoEditActivity) {
            // Assumes the VideoEditActivity also implements HostCallback. The cast is made only
            // after the type check.
            operationCallback = activity as StickerPagerFragment.HostCallback
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resets the shared flag so the next onPrepareEnter or cache load reports the default tab
        // again.
        firstLoad = true
        return inflater.inflate(R.layout.fragment_menu_scene_select, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener added in onViewCreated, so the shared manager stops calling
        // back into a destroyed fragment.
        materialSelector?.removeListener(this)
    }

    /**
     * The pages get the hidden flag as their scene visibility. When hidden, the chosen scene is
     * re-applied with status 3. When shown again, the selection starts empty.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        //  恢复相应的场景效果
        pages.forEach { it.setSceneVisible(hidden) }

        if (hidden) {
            selectedScene?.run {
                actionStatus = 3
                // The scene passed in is the selection itself. So when its effectId is non-zero,
                // applyScene sets its removeEffectId to that same id.
                applyScene(this)
            }
        } else {
            setSelectedScene(null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The pager and the listeners must exist before registering with the data manager, because
        // its callbacks touch tabLayout and viewPager.
        initViewPager()
        bindClickListeners()

        materialSelector = SubModuleDataManager.getInstance(
                SubModule.VIDEO_EDIT_SCENE,
                SCENE_MODULE_ID)
        materialSelector?.addListener(this)
    }

    /**
     * When a page starts the call, every other page refreshes its selection so only the initiator
     * keeps a highlight. A null initiator leaves all pages as they are.
     */
    fun applyScene(videoSceneEntity: VideoSceneEntity, initiator: PeltaRaFragment? = null) {
        initiator?.run {
            pages.forEach {
                if (this != it) {
                    it.refreshSelection()
                }
            }
        }

        // 当删除旧选中，设置新选中的 removeId
        selectedScene?.run {
            // An if without else makes run return Unit, so the elvis branch runs only when nothing
            // was selected. A selected scene with effectId 0 leaves removeEffectId unchanged.
            if (effectId != 0L)
                videoSceneEntity.removeEffectId = effectId
        }
            ?: run {
                videoSceneEntity.removeEffectId = 0L
            }

        // 当前新的选中完成
        setSelectedScene(videoSceneEntity)


        editHelper?.run {
            //场景独特代码
            videoSceneEntity.startPosition = Math.min(totalDurationMs - videoSceneEntity.getDefaultEffectDuration(), playbackPosition)
            // A clip shorter than the default duration gives a negative start. For example, 2000 -
            // 3000 = -1000, which is clamped to 0.
            if (videoSceneEntity.startPosition < 0) {
                videoSceneEntity.startPosition = 0
            }
            sceneLiveData.postValue(videoSceneEntity)
            // actionStatus 为 1 时播放该场景的默认时长
            if (videoSceneEntity.actionStatus == 1) {
                val playEndTime = videoSceneEntity.startPosition + videoSceneEntity.getDefaultEffectDuration()
                // Plays the window from the start through the default duration. Example: start
                // 7000 and duration 3000 play 7000 to 10000.
                editHelper?.playWithPeriod(videoSceneEntity.startPosition, playEndTime, false)
            }
        }
    }

    /**
     * Status 2 is sent with the old scene before the reference is dropped, so the edit helper
     * still receives it.
     */
    private fun clearSelection() {
        selectedScene?.run {
            actionStatus = 2
            applyScene(this)
        }
        setSelectedScene(null)
    }

    private var cachedSubCategoryEntities: List<SubCategoryEntity> = ArrayList()
    /**
     * The value -1 marks no subcategory to restore. updateMaterialPages sets it and compares
     * against it.
     */
    private var selectedSubCategoryId: Long = -1

    /**
     * Replaced as a whole under the loader lock, never changed in place.
     */
    private var tabCategoryEntities: List<SubCategoryEntity> = CopyOnWriteArrayList()

    private fun updateTabs(subCategoryEntities: List<SubCategoryEntity>, fromCache: Boolean) {
        val loader = materialDataManager

        if (loader == null) return

        // Uses the same lock as updateMaterialPages and applyMaterialSelection, so tab rebuilding
        // does not interleave with page rebuilding or selection.
        synchronized(loader.subModuleEntity) {
            tabCategoryEntities = subCategoryEntities
            tabLayout.removeAllTabs()
            for (subCategory in this.tabCategoryEntities) {
                tabLayout.addTab(
                    tabLayout.newTab().setText(
                        subCategory.getName()
                    )
                )
            }
        }
    }

    /**
     * 更新素材
     */
    private fun updateMaterialPages(subCategoryEntities: List<SubCategoryEntity>, fromNet: Boolean) {
        val loader = materialDataManager

        if (loader == null) {
            return
        }

        synchronized(loader.subModuleEntity) {
            // userSelectedTab is set by every onPageSelected, including pages chosen through
            // setCurrentItem. Once it is set, a reload tries to return to the current page's
            // subcategory.
            if (userSelectedTab) {
                firstLoad = false
                val selectedFragment = pages.getOrNull(viewPager.currentItem)
                if (selectedFragment != null) {
                    //尽量保留之前选中的二级分类ID
                    selectedSubCategoryId = selectedFragment.subCategoryId
                }
            } else {
                // 重置选中的二级分类ID
                selectedSubCategoryId = -1
            }

            // The snapshot fixes the entries used for reporting and matching below.
            val newEntities = ArrayList(subCategoryEntities)

            pages.clear()

            subCategoryEntities.forEach {
                pages.add(PeltaRaFragment.newInstance(it))
            }

            // getItemPosition returns POSITION_NONE, so this notify makes the pager drop and
            // recreate every page.
            viewPager.adapter?.notifyDataSetChanged()

            if (newEntities.isEmpty()) {
                // Leaves the lock and the method, which also skips the template-mode push below.
                return
            }

            // A network load always reports tab 0 and remembers its id. A later first cache load
            // reports tab 0 only when its first id differs from that remembered id.
            if (fromNet) {
                reportTabEvent(0)//默认第一个
                lastSubCategoryId = newEntities[0].subCategoryId//记录本次id
            } else if (firstLoad) {//第一次load
                firstLoad = false
                if (lastSubCategoryId == null || lastSubCategoryId != newEntities[0].subCategoryId) {
                    reportTabEvent(0)//默认第一个
                }
            }
            val size = newEntities.size
            for (index in 0 until size) {
                val subCategoryEntity = newEntities[index]
                // Only the first entry whose id equals selectedSubCategoryId moves the pager and
                // scrolls to lastMaterialId.
                if (selectedSubCategoryId == subCategoryEntity.subCategoryId) {
                    viewPager.setCurrentItem(index)
                    pages[index].scrollToMaterial(lastMaterialId)
                    break
                }
            }
        }

        if (StatsCollector.isTemplateMode()) {
            if (!fromNet) {
                // 发送选中素材
                activity?.run {
                    // In template mode, a cache load forwards the activity's selected ids as if
                    // they had just been chosen, with materialId0 set to 0.
                    canHandleMaterials(0, (this as VideoEditActivity).selectedIds)
                }
            }
        }
    }

    private fun applyMaterialSelection(index: Int, materialId0: Long, materialIds: LongArray?) {
        // A null array returns before anything changes, including lastMaterialId.
        if (materialIds == null) {
            return
        }
        if (materialIds.isNotEmpty()) {
            // The last id of the array is kept for scrollToMaterial on the next page rebuild.
            lastMaterialId = materialIds[materialIds.size - 1]
        }

        val loader = materialDataManager

        if (loader == null) {
            return
        }

        synchronized(loader.subModuleEntity) {
            // Returns inside the lock when no page exists at this index.
            val fragment = pages.getOrNull(index) ?: return
            if (fragment.canHandleMaterials(materialId0, materialIds)) {
                viewPager.setCurrentItem(index)
                userSelectedTab = true
            }
        }
    }

    private fun reportTabEvent(index: Int) {
        // An index out of range reports nothing.
        val fragment = pages.getOrNull(index)

        fragment?.run { EventReporter.onEvent("sp_lens_tab", "分类", subCategoryId.toString()) }
    }

    private fun bindClickListeners() {
        iv_close.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        iv_none.setOnClickListener(this)
    }

    private fun initViewPager() {
        // getCount and getItem read pages live, so the adapter always mirrors the list as last
        // rebuilt.
        val pagerAdapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getCount(): Int {
                return pages.size
            }

            override fun getItem(position: Int): Fragment {
                return pages[position]
            }

            /**
             * 强制刷新数据
             */
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        // Starts in the no-scene state, which matches the null selectedScene.
        iv_none.isSelected = true
        viewPager.adapter = pagerAdapter
        tabLayout.addOnTabViewClickListener(object : TabLayoutFix.OnTabViewClickListener {
            override fun onTabViewClick(position: Int) {
                // A click on a tab outside the adapter's current range is ignored.
                if (position in 0 until pagerAdapter.count) {
                    viewPager.currentItem = position
                }
            }
        })
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Keeps the tab row in step with the pager and reports each page change.
            override fun onPageSelected(position: Int) {
                tabLayout.getTabAt(position)?.run { select() }
                userSelectedTab = true
                reportTabEvent(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
    }

    /**
     * Null whenever the selector or its loader is null. Each caller checks for this and returns.
     */
    private val materialDataManager get() = materialSelector?.loader

    companion object {

        /**
         * A single flag shared by all instances. onCreateView, onPrepareEnter, updateMaterialPages
         * and setFirstLoad all read or write it.
         */
        private var firstLoad = true
        @JvmField
        val SCENE_MODULE_ID: String = SubModule.VIDEO_EDIT_SCENE.subModuleId.toString()

        fun create(): SceneSelectFragment {
            // Returns an instance with an empty arguments bundle.
            val args = Bundle()
            val result = SceneSelectFragment()
            result.arguments = args
            return result
        }

        fun setFirstLoad(firstLoad: Boolean) {
            SceneSelectFragment.firstLoad = firstLoad
        }
    }

    override fun getFunctionTag(): String {
        return "VideoEditSceneselect"
    }

    /**
     * The callbacks below have empty bodies, so downloads, inserts, removals and new-count changes
     * leave the tabs and pages untouched until the next onCategoryDataChanged.
     */
    override fun onMaterialDownloaded(categoryId: Long, entity: MaterialEntity?) {
    }

    override fun onSingleMaterialRefreshed(categoryId: Long, position: Int, materialPosition: Int, materialEntity: MaterialEntity) {
    }

    override fun onMaterialInserted(oldCategoryId: Long, position: Int, materialPosition: Int, materialEntity: MaterialEntity) {
    }

    override fun onSubCategoriesPrepared(entities: MutableList<SubCategoryEntity>?) {
    }

    override fun onMaterialRemoved(oldCategoryId: Long, position: Int, materialPosition: Int, materialEntity: MaterialEntity) {
    }

    override fun onNewCountChanged(category: Category?, newCount: Int) {
    }

    override fun onSubCategoryNewStateChanged(oldCategoryId: Long, subCategoryId: Long, position: Int, entity: SubCategoryEntity?) {
    }

    override fun onLoadError(e: Int) {

    }

    override fun isLoadingBlocked(fromNet: Boolean): Boolean {
        // Always false for both network and cache loads.
        return false
    }

    override fun onSubCategoryUpdated(oldCategoryId: Long, subCategoryId: Long, position: Int, entity: SubCategoryEntity?) {
    }

    override fun onSubCategoryInserted(oldCategoryId: Long, subCategoryId: Long, position: Int, entity: SubCategoryEntity?) {
    }
}
