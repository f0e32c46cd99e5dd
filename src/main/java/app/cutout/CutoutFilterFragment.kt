/*
 * Drives the filter panel of the cutout screen: a horizontal list of filter materials plus a seek
 * bar that sets the chosen filter's alpha. User taps pass through ItemListener.isClickEnabled and
 * the material customer's applyMaterial, which keep selectedIndex, the seek bar and alphaMap in
 * step and report choices to effectListener. State pushed from outside arrives through CutoutData
 * and CutoutAction live data and is mirrored into the panel by applyCutoutState. alphaMap holds
 * one alpha per material id; it is seeded when category data loads and updated on every progress
 * change.
 */
package app.cutout

import com.renvozo.meitupic.modularembellish.filter.MaterialExposureReporter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.library.uxkit.dialog.BubblePopupWindow
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.module.ModuleEnum
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter
import com.renvozo.meitupic.modularembellish.CutoutEffectHelper
import com.renvozo.meitupic.modularembellish.CutoutLiveDataHelper
import com.renvozo.meitupic.modularembellish.CutoutViewModel
import com.renvozo.meitupic.modularembellish.IMGCutoutActivity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.meitupic.modularembellish.beans.PathList
import dorroria.ItemSpacingDecoration
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BeautySeekBarUtils
import com.renvozo.util.ListUtils
import cutout.adapter.CutoutEffectAdapter
import kotlinx.android.synthetic.main.meitu_cutout__fragment_filter.*
import app.callback4.CutoutMaterialListener
import app.material.defaults.DefaultMaterialFilter
import app.material.defaults.SubCategoryListAdapter
import bm.MaterialClickListener
import app.material.login.MaterialLoginDialog
import material.helper.MaterialHelper
import material.helper.ModelUtils

/**
 * 抠图 滤镜界面
 */
class CutoutFilterFragment : BaseMaterialFragment() {
    /**
     * Bound to the filter category and added as a scroll listener in onViewCreated, and given the
     * first subcategory's materials each time category data changes.
     */
    private val materialTracker = MaterialExposureReporter()


    companion object {
        // Holds the same value as defaultMaterialId and the literal checked in isClickEnabled; the
        // selector's findSubCategoryIdFor returns it for every category id.
        var noneMaterialId: Long = 26020000L


        const val TAG = "CutoutFilterFragment"

        /** 默认材质ID */
        val defaultMaterialId: Long = 26020000L

        // rootGroup is set as a plain field, not stored in the arguments Bundle, so a fragment the
        // system recreates from its arguments has a null rootGroup.
        fun createInstance(flRoot: ViewGroup): CutoutFilterFragment {
            val fragment = CutoutFilterFragment()
            val args = Bundle()
            args.putBoolean("arg_key_animate_materials_prepared", false)
            // 是否有子分类列表
            args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false)
            // 此次打开 或 之后操作的子模块
            args.putLong("long_arg_key_involved_sub_module", SubModule.CUTOUT_IMG.getSubModuleId())
            // 初始默认展示的子分类
            args.putLong("arg_key_initial_selected_subcategory_id", Category.CUTOUT_IMG__FILTER.getDefaultSubCategoryId())

            fragment.setArguments(args)
            fragment.rootGroup = flRoot
            return fragment
        }
    }

    /**
     * Maps material id to alpha. onItemSelected, applyMaterial and applyAlphaToEntity read it with
     * !!, so an id must be seeded by onCategoryDataChanged or written by a seek change before it
     * is selected.
     */
    val alphaMap = HashMap<Long, Int>()
    var rootGroup: ViewGroup? = null
    /**
     * Set in isClickEnabled to the tapped item before any of its checks can reject the tap.
     */
    var selectedEntity: CutoutImgMaterialEntity? = null

    /** 记录当前选中效果位置索引  */
    var selectedIndex = 0

    private var cutoutLiveData: MediatorLiveData<CutoutData>? = null

    /** 素材列表  */
    private var recyclerView: RecyclerView? = null

    /**
     * Created once in onViewCreated, shows the value during a user drag and is dismissed on
     * release.
     */
    var popupWindow: BubblePopupWindow? = null

    /** 进度是否被拖动改变过，松手时决定是否通知选中回调  */
    var trackingTouch = false

    /**
     * Receives onMaterialSelected with TAG; the last argument is true for selections and false for
     * alpha-only updates from applyAlpha.
     */
    var effectListener: CutoutMaterialListener? = null

    /** 点击列表项监听 [ItemListener]  */
    var itemListener: BaseMaterialFragment.ClickListener = ItemListener()

    /**
     * Sketch materials need this helper; while it is null, isClickEnabled rejects a sketch tap.
     */
    var effectHelper: CutoutEffectHelper? = null

    /**
     * 应用cutoutData到当前ui中
     * @param cutoutData CutoutData
     */
    private fun applyCutoutState(cutoutData: CutoutData) {
        // The list position is looked up before the -5 check, so the lookup runs even on the
        // branch that returns early.
        val targetEffectMaterialId = cutoutData.filterId.toLong()
        val targetHighlightPosition = CutoutLiveDataHelper.locateMaterialPosition(this, targetEffectMaterialId, panelAnimator)
        when {
            // For -5 the list scroll is reset, the selection index becomes -1 and the seek bar is
            // hidden; the method returns before the progress is touched, so alphaMap is left
            // unchanged.
            targetEffectMaterialId == -5L -> {
                materialSelector.resetMaterialScroll()
                selectedIndex = -1
                seekbar.visibility = View.GONE
                return
            }
        }

        selectedIndex = targetHighlightPosition
        // Only a user drag sets this back to true, so setSeekProgress below leaves it false.
        trackingTouch = false
        // Visibility: filterId -1 and sketch ids hide the seek bar, and any other id shows it. The
        // progress below is set in every case.
        when {
            cutoutData.filterId == -1L -> {
                seekbar.visibility = View.GONE
            }
            else -> {
                if (CutoutImgMaterialEntity.isSketchMaterialId(targetEffectMaterialId)) {
                    seekbar.visibility = View.GONE
                } else {
                    seekbar.visibility = View.VISIBLE
                }
                PugLog.recordLevel1Format("CutoutFilterFragment", "滤镜当前选中的素材id:${materialSelector.selectedMaterial?.materialId}")
            }
        }
        // A filterAlpha of -1 falls back to 50, so filterAlpha 30 gives 30 and -1 gives 50.
        // Through onProgressChanged this value is also written into alphaMap for the entity at
        // selectedIndex.
        setSeekProgress(if (cutoutData.filterAlpha != -1) cutoutData.filterAlpha else 50)
    }


    /**
     * Returns null when there is no adapter or selectedIndex is not a valid index into its items;
     * otherwise it returns that item cast to CutoutImgMaterialEntity.
     */
    private fun findSelectedEntity(): CutoutImgMaterialEntity? {
        if (panelAnimator.materialAdapter == null) {
            return null
        }
        return if (ListUtils.isValidIndex(panelAnimator
                        .materialAdapter.items, selectedIndex)) {
            (panelAnimator.materialAdapter.items[selectedIndex]) as CutoutImgMaterialEntity?
        } else null
    }


    private fun initSeekBarListener() {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This is set only on user changes, not on programmatic ones from
                // setSeekProgress where fromUser is false. The flag then decides at release
                // whether the effect listener is notified.
                if (fromUser) trackingTouch = true
                // The popup is shown only for user drags while the host activity is not finishing.
                if (!hostActivity?.isFinishing!! && fromUser) {
                    BeautySeekBarUtils.showProgressPopupValue(popupWindow, popupWindow?.getPrimaryTextView(), seekBar)
                }
                // Runs for programmatic changes as well, so every progress value, including one
                // from setSeekProgress, is saved for the selected material.
                findSelectedEntity()?.let { item ->
                    alphaMap[item.materialId] = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // The listener is notified only when a user drag happened since the last release,
            // because applyAlpha receives trackingTouch. The flag is reset afterwards.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                popupWindow?.dismiss()
                applyAlpha(seekBar.progress, trackingTouch)
                trackingTouch = false
            }
        })
    }

    /**
     * Both action handlers react only to action types 2 and 13 that carry a non-null result, and
     * pass that result to applyCutoutState.
     */
    private fun onCutoutActionFirst(cutoutAction: CutoutAction) {
        if (cutoutAction.actionType == 2
            || cutoutAction.actionType == 13) {
            cutoutAction.result?.let { applyCutoutState(it) }
        }
    }

    private fun onCutoutActionSecond(cutoutAction: CutoutAction) {
        if (cutoutAction.actionType == 2
                || cutoutAction.actionType == 13) {
            cutoutAction.result?.let { applyCutoutState(it) }
        }
    }


    /**
     * The observer is tied to the fragment's own lifecycle, unlike the action observers in
     * onViewCreated, which use viewLifecycleOwner.
     */
    fun observeCutoutLiveData(liveData: MediatorLiveData<CutoutData>) {
        cutoutLiveData = liveData
        liveData.observe(this) { applyCutoutState(it) }
    }

    fun observeEffectSelect(effectSelectLiveData: MediatorLiveData<PathList>) {
        effectSelectLiveData.observe(this) { t -> onEffectSelected(t) }
    }

    /**
     * A path counts as a filter material when its text contains the filter category id. It is then
     * parsed as a whole with toLong, which throws NumberFormatException if the path is not purely
     * numeric.
     */
    private fun onEffectSelected(pathList: PathList) {
        pathList.paths?.let {
            for (path in it) {
                if (path.contains(Category.CUTOUT_IMG__FILTER.getCategoryId().toString())) {
                    val materialId = path.toLong()
                    CutoutLiveDataHelper.downloadMaterialById(this, materialId, panelAnimator)
                }
            }
        }
    }

    /**
     * Filter materials are recognised by a substring test: the category id must appear inside the
     * decimal material id. Other events are ignored.
     */
    override fun onAccountEvent(material: MaterialEntity, event: AccountEvent) {
        if (!material.materialId.toString().contains(Category.CUTOUT_IMG__FILTER.getCategoryId().toString())) {
            return
        }
        MaterialLoginDialog.refreshSelection(panelAnimator.materialAdapter, event, itemListener)
    }

    /**
     * Other categories return false without calling super. For the filter category the result of
     * super is returned after the bookkeeping below.
     */
    override fun onCategoryDataChanged(isMainCategory: Boolean, categoryId: Long, subCategories: List<SubCategoryEntity>?): Boolean {
        var refreshedData = false
        if (Category.CUTOUT_IMG__FILTER.getCategoryId() == categoryId) {
            refreshedData = super.onCategoryDataChanged(isMainCategory, categoryId, subCategories)
            PugLog.recordLevel1Format(TAG, "========================:")
            // Only the first subcategory's materials are tracked. A loaded material's alpha is
            // seeded with 50 only if none is stored yet. A null subCategories list throws here.
            if (subCategories!!.size > 0) {
                val data = subCategories[0].materials
                materialTracker.reportMaterials(categoryId, data)
                PugLog.recordLevel1Format(TAG, "onMaterialManagerDataSetChanged:" + data.size)
                for (model in data) {
                    // getOrPut leaves an alpha that is already stored, so reloads do not undo a
                    // user's adjustment; only unseen ids get 50.
                    alphaMap.getOrPut(model.materialId) { 50 }
                    PugLog.recordLevel1Format(TAG, "id:" + model.materialId + "  onLine:" + model.isOnline + " sort:" + model.materialSort + " new:" + model.isNew + " tipic:" + model.getTopicScheme())
                }
            }
        }
        return refreshedData
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PugLog.recordLevel1Format(TAG, "onCreate")
        panelAnimator.pending = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        PugLog.recordLevel1Format(TAG, "onCreateView")
        val v = inflater.inflate(R.layout.meitu_cutout__fragment_filter, container, false)
        // onViewCreated dereferences this with !!, so the layout must contain rv_filter.
        recyclerView = v.findViewById(R.id.rv_filter)

        return v
    }


    override fun onDestroyView() {
        super.onDestroyView()
        PugLog.recordLevel1Format(TAG, "onDestroyView")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        PugLog.recordLevel1Format(TAG, recyclerView.toString() + "")
        // The recycler is wired into panelAnimator and given its decoration, cache, animator
        // setting and layout manager before super.onViewCreated runs.
        panelAnimator.materialRecycler = recyclerView!!
        panelAnimator.materialRecycler.addItemDecoration(ItemSpacingDecoration(0, 8))
        materialTracker.bindCategory(Category.CUTOUT_IMG__FILTER.getCategoryId())
        // One cached item view, and change animations are turned off when the animator is a
        // SimpleItemAnimator.
        panelAnimator.materialRecycler.setItemViewCacheSize(1)
        if (panelAnimator.materialRecycler.getItemAnimator() is SimpleItemAnimator) {
            (panelAnimator.materialRecycler.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        }
        // The material list scrolls horizontally, with a custom scroll speed of 500f.
        val mLayoutManager = MTLinearLayoutManager(hostActivity)
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL)
        mLayoutManager.setScrollSpeed(500f)
        panelAnimator.materialRecycler.setLayoutManager(mLayoutManager)
        panelAnimator.materialRecycler.addOnScrollListener(materialTracker)
        super.onViewCreated(view, savedInstanceState)
        // The seek bar listener and popup are set up after super.onViewCreated has run.
        initSeekBarListener()
        if (popupWindow == null) {
            popupWindow = BubblePopupWindow(context)
        }
        PugLog.recordLevel1Format(TAG, "开始cutoutActionLiveData")


        // These observers use viewLifecycleOwner, so they are removed with the view. Each value is
        // unwrapped with !!, so a null posted to either live data throws.
        val activity = hostActivity
        if (activity != null) {
            ViewModelProviders.of(activity).get(CutoutViewModel::class.java).cutoutActionLiveData.observe(viewLifecycleOwner, Observer { t -> onCutoutActionFirst(t!!) })
            ViewModelProviders.of(activity).get(CutoutViewModel::class.java).filterActionLiveData.observe(viewLifecycleOwner, Observer { t -> onCutoutActionSecond(t!!) })
        }
    }

    /**
     * 点击列表项监听
     */
    inner class ItemListener : BaseMaterialFragment.ClickListener() {

        /**
         * Reports a selection only when all of these hold: the view type is 3, the id is not
         * defaultMaterialId, the material is offline or has downloadStatus 2, and it is the first
         * time. The listener then gets the entity with its stored alpha, and the seek bar shows
         * that alpha. Visibility is updated on every call.
         */
        @SuppressLint("MissingBraces")
        override fun onItemSelected(view: View?, index: Int, gAdapter: GroupedMaterialAdapter<*>?, isFirstTime: Boolean) {

            if(gAdapter == null) {
                return
            }
            selectedIndex = index
            val material = gAdapter.getItems()[index] as MaterialEntity
            val viewType = gAdapter.getItemViewType(index)

            if (viewType == 3 && material.materialId != defaultMaterialId && (!material.isOnline || material.downloadStatus == 2) && isFirstTime) {
                effectListener?.onMaterialSelected(TAG, applyAlphaToEntity(material), index, true)
                setSeekProgress(alphaMap[material.materialId]!!)
            }
            updateSeekVisibility(material)
        }

        /**
         * Returns false to reject a tap. In order, a tap is rejected when: there is no host
         * activity, the tap is rapid, the position is invalid, sketch checks fail, or the tapped
         * item is already selected.
         */
        override fun isClickEnabled(v: View): Boolean {
            val activity = hostActivity
            if(activity== null){
                return false
            }
            if (RapidActionGuard.isRapidTap()) {
                return false
            }
            val position = panelAnimator.materialRecycler.getChildAdapterPosition(v)
            val items = panelAnimator.materialAdapter.items
            if (!ListUtils.isValidIndex(items, position)) {
                return false
            }
            val material = items[position] as MaterialEntity
            // Records the tapped id in the shared EMPTY_MATERIAL; applyMaterial later compares its
            // timestamp to tell whether the material being applied is the one tapped here.
            IMGCutoutActivity.EMPTY_MATERIAL.index = 1
            IMGCutoutActivity.EMPTY_MATERIAL.timestamp = material.getMaterialId()
            selectedEntity = material as CutoutImgMaterialEntity
            // A sketch filter also needs effectHelper, a selected body layer, and the four listed
            // models. If the download dialog is shown, the tap is rejected; after a successful
            // download onClick(v) runs the click again, and a failure does nothing.
            if (selectedEntity!!.isSketchMaterial) {
                updateSeekVisibility(material)
                if (effectHelper == null) {
                    return false
                }
                if (!effectHelper!!.checkBodyLayerSelected(true)) {
                    return false
                }
                if (!ModelUtils.showDownloadDialog(activity, arrayOf(ModuleEnum.MODULE_CUTOUT_CSKETCH__MODEL_V1, ModuleEnum.MODULE_CUTOUT_FACE_DETECT__MODEL_V1, ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_HAIR__MODEL_V1,
                                ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_BODY__MODEL_V1),
                                R.string.meitu_app__coutout_sketch_model_subtitle, R.string.meitu_app__coutout_sketch_model_title,
                                object :ModelUtils.ModelDownloadListener {
                                    override fun onSuccess() {
                                        PugLog.recordLevel1Format("CutoutEffectFragment", "succes")
                                        onClick(v)
                                    }

                                    override fun onFailure() {}
                                })) {
                    return false
                }
            }
            // Tapping the current selection is rejected, so the listener is not notified again.
            if (selectedIndex == position) {//本次选中与上次选中的相同
                selectedIndex = position
                return false
            }

            // For this id, the selector index is the adapter position minus materialStart
            // (position 3 with materialStart 1 selects 2), and the listener is notified at once.
            // Other items of view type 3 are instead marked as used.
            if (selectedEntity!!.materialId == 26020000L) {
                materialSelector.selectMaterialAt(position - panelAnimator.materialAdapter.materialStart, false, true)
                effectListener?.onMaterialSelected(TAG, selectedEntity!!, position, true)
            } else if (panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                MaterialHelper.markNewUsed(panelAnimator, material)
            }
            return true
        }
    }


    /**
     * applyMaterial returns false in every case. When the material is the one recorded in
     * EMPTY_MATERIAL, the seek bar is synced to its stored alpha and the listener is notified only
     * if its index differs from selectedIndex. Otherwise the adapter re-selects the previous
     * selectedIndex.
     */
    override fun instantiateMaterialCustomer(): MaterialClickListener {
        return object : DefaultMaterialFilter() {
            override fun applyMaterial(materialEntity: MaterialEntity): Boolean {
                val cutoutImgMaterialEntity = materialEntity as CutoutImgMaterialEntity
                if (cutoutImgMaterialEntity.isNoneMaterial) {
                    return false
                } else {
                    if (IMGCutoutActivity.EMPTY_MATERIAL.timestamp == cutoutImgMaterialEntity.getMaterialId()) {
                        updateSeekVisibility(materialEntity)
                        PugLog.recordLevel1Format(TAG, "默认进入片段后执行instantiateMaterialCustomer#applyMaterial()#" + cutoutImgMaterialEntity.getMaterialId())
                        setSeekProgress(alphaMap[materialEntity.materialId]!!)
                        val index = panelAnimator.materialAdapter.items.indexOf(materialEntity)
                        if (index != selectedIndex) {
                            selectedIndex = index
                            effectListener?.onMaterialSelected(TAG, cutoutImgMaterialEntity, index, true)
                        }
                    } else {
                        panelAnimator.materialAdapter.selectPosition(selectedIndex, true)
                    }
                    return false
                }
            }
        }
    }

    /**
     * The default subcategory id is the filter category id itself, and every lookup by category
     * returns noneMaterialId.
     */
    override fun instantiateMaterialSelector(): MaterialSelectorBase {
        return object : MaterialSelectorBase(this) {
            override fun getDefaultSubCategoryId(): Long {
                return Category.CUTOUT_IMG__FILTER.getCategoryId()
            }

            override fun findSubCategoryIdFor(categoryId: Long): Long {
                return noneMaterialId
            }
        }
    }

    /**
     * A null subCategoryEntity throws at the !!. The adapter has selection enabled and sends its
     * clicks to itemListener.
     */
    override fun createMaterialAdapter(subCategoryEntity: SubCategoryEntity?, categoryId: Int): GroupedMaterialAdapter<*>? {
        PugLog.recordLevel1Format(TAG, "=======createAdapter========:" + subCategoryEntity?.categoryId)
        val adapter = CutoutEffectAdapter(subCategoryEntity!!, categoryId, context, itemListener)
        adapter.enableSelection()
        return adapter
    }

    override fun createSubCategoryAdapter(subCategories: List<SubCategoryEntity>?, categoryId: Int): SubCategoryAdapter<*> {
        return SubCategoryListAdapter(subCategories, categoryId)
    }

    /**
     * Writes the stored alpha into the given entity in place and returns that same object; any
     * material that is not a CutoutImgMaterialEntity fails the cast.
     */
    fun applyAlphaToEntity(material: MaterialEntity): CutoutImgMaterialEntity {
        return (material as CutoutImgMaterialEntity)
            .also {
                it.alpha = alphaMap[it.materialId]!!
            }
    }

    /**
     * 应用下蒙层透明度
     * @param alpha Int
     * @param isUpdateCamera Boolean notify
     */
    fun applyAlpha(alpha: Int, isUpdateCamera: Boolean) {
        // Saves the alpha for the entity at selectedIndex and copies it onto the entity. The
        // listener gets false as the selection flag, and is notified only when isUpdateCamera is
        // true; nothing happens when no entity is selected.
        val entity = findSelectedEntity()   //当前选中滤镜
        entity?.let {
            alphaMap[it.materialId] = alpha
            it.alpha = alphaMap[it.materialId] ?: -1
            val index = panelAnimator.materialAdapter.items.indexOf(it)
            if (isUpdateCamera) {
                effectListener?.onMaterialSelected(TAG, it, index, false)
            }
        }
    }

    /**
     * When the value changes, the seek bar calls onProgressChanged with fromUser false. That saves
     * the value in alphaMap but leaves trackingTouch unchanged, so no listener notification
     * follows.
     */
    fun setSeekProgress(progress: Int) {
        seekbar.progress = progress
    }


    /**
     * 判断是否显示透明度调节SeekBar.
     * 规则：
     *  1.非草图和无素材显示出调节SeekBar
     *  2.草图和无素材不显示透明度调节SeekBar
     */
    fun updateSeekVisibility(material: MaterialEntity) {
        // The cast throws for materials that are not cutout entities.
        val cutoutImgMaterialEntity = material as CutoutImgMaterialEntity
        if (!cutoutImgMaterialEntity.isNoneMaterial && !cutoutImgMaterialEntity.isSketchMaterial) {
            seekbar.visibility = View.VISIBLE
        } else {
            seekbar.visibility = View.GONE
        }
    }


}
