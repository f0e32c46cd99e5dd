/*
 * Shows the cutout effect materials in a horizontal list and turns the chosen effect into a list
 * of sub-material ids. The list is published to effectSelectLiveData and copied into
 * MaterialHelper.MaterialIds. A click first passes itemListener.isClickEnabled, which records
 * selectedEntity and stores the clicked id in IMGCutoutActivity.EMPTY_MATERIAL. The filter from
 * instantiateMaterialCustomer later applies the material only when its id matches that stored id.
 * CutoutData coming from the activity's CutoutViewModel or from observeCutoutLiveData goes through
 * handleCutoutData, which maps the combined effect id back to a material and inner effect and
 * moves selectedPosition to it. selectedPosition is shared by the click path, the filter and
 * getSelectedEffectEntity, and views are read through findViewCached, whose cache is cleared in
 * onDestroyView.
 */
package com.renvozo.meitupic.modularembellish.menu.effect

import com.renvozo.meitupic.modularembellish.filter.MaterialExposureReporter
import cutout.adapter.CutoutEffectAdapter
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.callback4.CutoutMaterialListener
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.module.ModuleEnum
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter
import com.renvozo.meitupic.modularembellish.CutoutLiveDataHelper
import com.renvozo.meitupic.modularembellish.CutoutViewModel
import com.renvozo.meitupic.modularembellish.IMGCutoutActivity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.meitupic.modularembellish.beans.PathList
import dorroria.ItemSpacingDecoration
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ListUtils
import app.material.defaults.DefaultMaterialFilter
import app.material.defaults.SubCategoryListAdapter
import app.file.FileUtils
import app.cutout.CutoutFilterFragment
import material.helper.MaterialHelper
import material.helper.ModelUtils
import app.material.login.MaterialLoginDialog
import bm.MaterialClickListener
import app.cutout.stroke.CutoutStrokeFragment
import java.io.File

class CutoutEffectFragment : BaseMaterialFragment() {
    /**
     * Bound to the effect category in onViewCreated, added as the recycler's scroll listener, and
     * given the first subcategory's materials whenever the effect category data changes.
     */
    private val materialTracker = MaterialExposureReporter()


    private var container: ViewGroup? = null

    /**
     * Stays null until setEffectSelectLiveData is called, and loadEffectResources posts nothing
     * while it is null.
     */
    private var effectSelectLiveData: MediatorLiveData<PathList>? = null
    private var cutoutLiveData: MediatorLiveData<CutoutData>? = null
    private var selectedEntity: CutoutImgMaterialEntity? = null

    /**
     * Index into panelAnimator.materialAdapter.items, starting at 0. Clicks, applyMaterial and
     * handleCutoutData change it, and getSelectedEffectEntity reads it.
     */
    private var selectedPosition = 0
    private var effectCallback: CutoutMaterialListener? = null

    /**
     * Maps view ids to views found under getView(). The entries belong to the current view
     * hierarchy, so onDestroyView clears them.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Every CutoutEffectAdapter gets this listener, and SketchModelCallback and
     * MaterialLoginDialog.refreshSelection reuse it.
     */
    private val itemListener: BaseMaterialFragment.ClickListener = object : ClickListener() {
        @SuppressLint("MissingBraces")
        override fun onItemSelected(v: View, position: Int, adapter: GroupedMaterialAdapter<*>?, shouldNeedCheckRedundantClearClick: Boolean) {
            // With a null adapter selectedPosition is left unchanged.
            adapter ?: return
            selectedPosition = position
            // The item at the position must be a MaterialEntity, or the cast throws.
            val materialEntity = adapter.items[position] as MaterialEntity
            // Resources are loaded and posted for every selection, even when the callback below is
            // not called.
            loadEffectResources(materialEntity)
            // The callback fires only for rows of view type 3 whose id differs from
            // defaultEffectMaterialId. The item must also be offline or have downloadStatus 2, and
            // the caller must pass true for the flag.
            if (adapter.getItemViewType(position) == 3 && materialEntity.materialId != defaultEffectMaterialId
                    && (!materialEntity.isOnline || materialEntity.downloadStatus == 2) && shouldNeedCheckRedundantClearClick) {
                effectCallback?.onMaterialSelected(
                    TAG,
                    materialEntity as CutoutImgMaterialEntity, position, true
                )
            }
        }

        override fun isClickEnabled(v: View): Boolean {
            // A rapid tap is rejected before any state is touched.
            if (RapidActionGuard.isRapidTap()) return false
            val hostActivity = getHostActivity() ?: return false
            if (hostActivity is IMGCutoutActivity && !hostActivity.isReady) return false
            val viewRecycler = panelAnimator.materialRecycler
            // A detached view gives RecyclerView.NO_POSITION (-1), which the isValidIndex check
            // below rejects.
            val viewPosition = viewRecycler.getChildAdapterPosition(v)
            val materialAdapter = panelAnimator.materialAdapter
            val adapterData = materialAdapter.items
            if (!ListUtils.isValidIndex(adapterData, viewPosition)) {
                return false
            }
            val entity = adapterData[viewPosition] as MaterialEntity
            // EMPTY_MATERIAL is shared through IMGCutoutActivity, and its timestamp holds the
            // clicked material id for applyMaterial to compare. It is written for every click on a
            // valid row, even if the sketch check or the same-position check later rejects that
            // click.
            IMGCutoutActivity.EMPTY_MATERIAL.index = 0
            IMGCutoutActivity.EMPTY_MATERIAL.timestamp = entity.materialId
            // Every item in this list must be a CutoutImgMaterialEntity, or this cast throws.
            val cutoutEntity = entity as CutoutImgMaterialEntity
            selectedEntity = cutoutEntity
            // Sketch effects need their models; the click is replayed once they are ready
            if (cutoutEntity.isSketchMaterial) {
                // When showDownloadDialog returns false the click is rejected, but selectedEntity
                // already points at the sketch material. SketchModelCallback(v) replays the click
                // once the download succeeds.
                if (!ModelUtils.showDownloadDialog(hostActivity, arrayOf<ModuleEnum>(
                        ModuleEnum.MODULE_CUTOUT_CSKETCH__MODEL_V1,
                        ModuleEnum.MODULE_CUTOUT_FACE_DETECT__MODEL_V1,
                        ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_HAIR__MODEL_V1,
                        ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_BODY__MODEL_V1
                    ), R.string.meitu_app__coutout_sketch_model_subtitle, R.string.meitu_app__coutout_sketch_model_title, SketchModelCallback(v))
                ) {
                    return false
                }
            }
            // Clicking the row that is already selected is rejected.
            if (selectedPosition == viewPosition) {
                selectedPosition = viewPosition
                return false
            }
            // This id equals effectMaterialIdConstant. That material is selected directly: the
            // adapter position minus materialStart gives the selector index, and the callback is
            // called here instead of from applyMaterial.
            if (cutoutEntity.materialId == 26010000L) {
                getMaterialSelector().selectMaterialAt(viewPosition - panelAnimator.materialAdapter.materialStart, false, true)
                effectCallback?.onMaterialSelected(
                    TAG, cutoutEntity, viewPosition, true
                )
            } else if (panelAnimator.materialAdapter.getItemViewType(viewPosition) == 3) {
                // selectedEntity was assigned above, so the !! cannot fail here.
                MaterialHelper.markNewUsed(panelAnimator, selectedEntity!!)
            }
            return true
        }
    }

    /**
     * One adapter is made per subcategory, and all of them share itemListener.
     */
    override fun createMaterialAdapter(subCategoryEntity: SubCategoryEntity, rvSubCategoryAdapterPosition: Int): GroupedMaterialAdapter<*>? {
        PugLog.recordLevel1Format(TAG, "=======createAdapter========:" + subCategoryEntity.categoryId)
        return CutoutEffectAdapter(subCategoryEntity, rvSubCategoryAdapterPosition, context, itemListener)
    }

    override fun instantiateMaterialCustomer(): MaterialClickListener {
        return object : DefaultMaterialFilter() {
            /**
             * A none material returns false. The material whose id isClickEnabled stored is
             * applied. Any other material puts the highlight back on selectedPosition and still
             * returns true.
             */
            override fun applyMaterial(materialEntity: MaterialEntity): Boolean {
                val cutoutImgMaterialEntity = materialEntity as CutoutImgMaterialEntity
                if (cutoutImgMaterialEntity.isNoneMaterial) {
                    return false
                } else if (IMGCutoutActivity.EMPTY_MATERIAL.timestamp == cutoutImgMaterialEntity.materialId) {
                    // While smearing is shown, the highlight goes back to the previous row and
                    // nothing is applied. The cast throws if the host is not an IMGCutoutActivity.
                    if ((getHostActivity() as IMGCutoutActivity).isSmearShowing) {
                        panelAnimator.materialAdapter.selectPosition(selectedPosition, true)
                        return false
                    }
                    loadEffectResources(materialEntity)
                    val materialPosition = panelAnimator.materialAdapter.items.indexOf(materialEntity)
                    // The callback fires only when the position really changes, so applying the
                    // same material again does not notify twice.
                    if (materialPosition != selectedPosition) {
                        selectedPosition = materialPosition
                        effectCallback?.onMaterialSelected(TAG, cutoutImgMaterialEntity, materialPosition, true)
                    }
                } else {
                    panelAnimator.materialAdapter.selectPosition(selectedPosition, true)
                }
                return true
            }
        }
    }

    /**
     * Only the effect category is handled. Other categories return false without reaching super.
     */
    override fun onCategoryDataChanged(isHotCategory: Boolean, categoryId: Long, subCategoryList: MutableList<SubCategoryEntity>?): Boolean {
        if (Category.CUTOUT_IMG__EFFECT.getCategoryId() == categoryId) {
            val success = super.onCategoryDataChanged(isHotCategory, categoryId, subCategoryList)
            PugLog.recordLevel1Format(TAG, "========================:")
            val result = subCategoryList
            // A null list throws at !! after super has already run. An empty list skips reporting
            // and logging.
            if ((result!!.size) > 0) {
                // Only the first subcategory's materials are reported and logged.
                val materials = result[0].materials
                materialTracker.reportMaterials(categoryId, materials)
                PugLog.recordLevel1Format(TAG, "onMaterialManagerDataSetChanged:" + materials.size)
                for (resultMaterialEntity in materials) {
                    PugLog.recordLevel1Format(
                        TAG, "id:" + resultMaterialEntity.materialId +
                                "  onLine:" + resultMaterialEntity.isOnline +
                                " sort:" + resultMaterialEntity.materialSort +
                                " new:" + resultMaterialEntity.isNew +
                                " tipic:" + resultMaterialEntity.topicScheme
                    )
                }
            }
            return success
        }
        return false
    }

    override fun createSubCategoryAdapter(
        mSubCategoryData: MutableList<SubCategoryEntity>?,
        subCategorySelectedPosition: Int
    ): SubCategoryAdapter<*> {
        return SubCategoryListAdapter(mSubCategoryData, subCategorySelectedPosition)
    }

    override fun instantiateMaterialSelector(): MaterialSelectorBase {
        return object : MaterialSelectorBase(this) {
            override fun findSubCategoryIdFor(materialId: Long): Long {
                return defaultEffectMaterialId
            }

            override fun getDefaultSubCategoryId(): Long {
                return Category.CUTOUT_IMG__EFFECT.getDefaultSubCategoryId()
            }

            /**
             * After the base selection, a multi-effect material moves to its next inner effect
             * through updateSelectNext(true). selectedMaterial is read even when super returns
             * false.
             */
            override fun selectMaterialAt(selectPos: Int, playSound: Boolean, triggerClickCallback: Boolean): Boolean {

                val selectSucceed = super.selectMaterialAt(selectPos, playSound, triggerClickCallback)
                val selected = this.selectedMaterial
                if (selected != null){
                    val cutoutMaterial = selected as CutoutImgMaterialEntity
                    if (cutoutMaterial.isMultiEffectMaterial) {
                        cutoutMaterial.updateSelectNext(true)
                    }
                }
                return selectSucceed
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so the flag is already on when onViewCreated calls super.
        panelAnimator.pending = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        PugLog.recordLevel1Format(TAG, "onCreateView")
        return inflater.inflate(R.layout.meitu_cutout__fragment_effect, container, false)
    }

    /**
     * The recycler is set up before super.onViewCreated runs, so the base class finds
     * materialRecycler, the decoration, the cache size of 1, the layout manager and the scroll
     * listener already in place. Change animations are turned off when the animator is a
     * SimpleItemAnimator.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        panelAnimator.materialRecycler = findViewCached(R.id.rv_material) as RecyclerView
        (findViewCached(R.id.rv_material) as RecyclerView).addItemDecoration(ItemSpacingDecoration(0, 8))
        materialTracker.bindCategory(Category.CUTOUT_IMG__EFFECT.getCategoryId())
        (findViewCached(R.id.rv_material) as RecyclerView).setItemViewCacheSize(1)
        if ((findViewCached(R.id.rv_material) as RecyclerView).itemAnimator is SimpleItemAnimator) {
            ((findViewCached(R.id.rv_material) as RecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        val materialEffectLayoutManager = MTLinearLayoutManager(getHostActivity())
        materialEffectLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        materialEffectLayoutManager.setScrollSpeed(500f)
        (findViewCached(R.id.rv_material) as RecyclerView).layoutManager = materialEffectLayoutManager
        (findViewCached(R.id.rv_material) as RecyclerView).addOnScrollListener(materialTracker)
        PugLog.recordLevel1Format(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        val activity = getHostActivity()
        if (activity != null) {
            // Observed with viewLifecycleOwner, so the observer goes away with the view. Only
            // actions of type 1 that carry a result are handled.
            ViewModelProviders.of(activity).get(CutoutViewModel::class.java).cutoutActionLiveData.observe(viewLifecycleOwner, Observer { cutoutAction ->
                if (cutoutAction.actionType == 1) {
                    val cutoutData: CutoutData? = cutoutAction.result
                    if (cutoutData != null) {
                        handleCutoutData(cutoutData)
                        var cutoutImgMaterialEntity: MaterialEntity? = getMaterialSelector().findMaterialById(cutoutData.combineEffectId)
                        // A combineEffectId of -1 falls back to the default effect material.
                        if (cutoutData.combineEffectId == -1L) {
                            cutoutImgMaterialEntity = getMaterialSelector().findMaterialById(defaultEffectMaterialId)
                        }
                        if (cutoutImgMaterialEntity != null) {
                            val resourceNames =
                                FileUtils.listMaterials(context, cutoutImgMaterialEntity.contentDir + File.separator + "res", !cutoutImgMaterialEntity.isOnline)
                            var sourceBackgroundId = -1L
                            // Every resource name that contains the background category id as text
                            // is parsed with toLong, which throws on non-digit names. The last
                            // match wins, and the value stays -1 when nothing matches.
                            for (key in resourceNames) {
                                if (key.contains(Category.CUTOUT_IMG__BACK_GROUND.categoryId.toString())) {
                                    sourceBackgroundId = key.toLong()
                                }
                            }
                            if (sourceBackgroundId != -4L) {
                                // Nothing is located when the activity has no backgroundFragment.
                                PugLog.recordLevel1Format(TAG, "点击预留区域后，中间层发送过来的CutoutData事件 该materialId:$sourceBackgroundId")
                                (getHostActivity() as IMGCutoutActivity).backgroundFragment?.let { backgroundFragment ->
                                    CutoutLiveDataHelper.locateMaterialPosition(backgroundFragment, sourceBackgroundId, backgroundFragment.panelAnimator)
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * The cache is cleared after super so that no stale views survive into the next onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Lists the names under contentDir/res. For a multi-effect material this list is replaced by
     * the names under contentDir/<inner dir>/res, where the inner dir is the one at
     * curInnerMaterialPosition. The result is then posted to effectSelectLiveData and copied into
     * MaterialHelper.MaterialIds.
     */
    fun loadEffectResources(entity: MaterialEntity) {
        var resources = FileUtils.listMaterials(context, "${entity.contentDir}${File.separator}res", !entity.isOnline)
        if (entity is CutoutImgMaterialEntity && entity.isMultiEffectMaterial) {
            // The list is cleared first, so an invalid inner index leaves it empty. For example,
            // two inner dirs and curInnerMaterialPosition 2 give no resources.
            resources.clear()
            if (ListUtils.isValidIndex(entity.mInnerEffectDirs, entity.curInnerMaterialPosition)) {
                resources = FileUtils.listMaterials(
                    context,
                    "${entity.contentDir}${File.separator}${entity.mInnerEffectDirs[entity.curInnerMaterialPosition]}${File.separator}res",
                    !entity.isOnline
                )
            }
        }
        // An empty list for the effectMaterialIdConstant material gets three fixed ids: the filter
        // default, 26030000 and the stroke none id.
        if (resources.size == 0 && entity.materialId == CutoutEffectFragment.effectMaterialIdConstant) {
            resources.add(CutoutFilterFragment.defaultMaterialId.toString())
            resources.add("26030000")
            resources.add(CutoutStrokeFragment.noneMaterialId.toString())
        }
        // postValue delivers on the main thread later. If several values are posted before
        // delivery, observers receive only the last one.
        effectSelectLiveData?.postValue(PathList(resources))
        // MaterialIds is cleared and refilled in list order. A resource name that is not a Long
        // throws here, after the post has already happened.
        MaterialHelper.MaterialIds.clear()
        for (resource in resources) {
            MaterialHelper.MaterialIds.add(resource.toLong())
        }
        PugLog.recordLevel1Format("CutoutEffectFragment", "主题包含的子素材个数" + MaterialHelper.MaterialIds.size)
    }

    /**
     * On success the original click is replayed through itemListener.onClick, which passes through
     * isClickEnabled again.
     */
    private inner class SketchModelCallback(private val view: View) : ModelUtils.ModelDownloadListener {
        override fun onSuccess() {
            PugLog.recordLevel1Format(TAG, "success")
            itemListener.onClick(view)
        }

        override fun onFailure() {
        }
    }

    companion object {

        private const val TAG = "CutoutEffectFragment"

        private val effectMaterialIdConstant: Long = 26010000L

        /**
         * Starts equal to effectMaterialIdConstant, and only this class can assign it.
         */
        var defaultEffectMaterialId: Long = effectMaterialIdConstant
            private set

        /**
         * The arguments turn off the subcategory list UI, set the cutout submodule, and start on
         * the effect category's default subcategory. The root container is stored through
         * setContainer.
         */
        fun newInstance(root: ViewGroup): CutoutEffectFragment {
            return CutoutEffectFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("boolean_arg_key_has_subcategory_list_ui", false)
                    putLong("long_arg_key_involved_sub_module", SubModule.CUTOUT_IMG.getSubModuleId())
                    putLong("arg_key_initial_selected_subcategory_id", Category.CUTOUT_IMG__EFFECT.getDefaultSubCategoryId())
                }
                setContainer(root)
            }
        }
    }

    fun setContainer(container: ViewGroup?) {
        this.container = container
    }

    /**
     * A combineEffectId of -4 is ignored. Other ids update the multi-type panel when a host
     * activity exists, and always move selectedPosition through locateMaterialPosition.
     */
    private fun handleCutoutData(cutoutData: CutoutData) {
        var effectMaterialId = cutoutData.combineEffectId
        if (effectMaterialId != -4L) {
            val context = getHostActivity()
            if (context != null) {
                val cutoutActivity = context as IMGCutoutActivity
                val effectIdText = "" + effectMaterialId
                // An 11-digit id names an inner effect dir; its first 9 digits are the material id
                if (effectIdText.length == 11) {
                    // For example, the text 12345678901 gives the material id 123456789.
                    effectMaterialId = effectIdText.substring(0, 9).toLong()
                    val foundMaterial = getMaterialSelector().findMaterialById(effectMaterialId)
                    if (foundMaterial != null) {
                        val cutoutEntity = foundMaterial as CutoutImgMaterialEntity
                        // Index 0 is used when no inner dir equals the full id text.
                        var innerIndex = 0
                        for (i in 0 until cutoutEntity.mInnerEffectDirs.size) {
                            if (effectIdText == cutoutEntity.mInnerEffectDirs[i]) {
                                innerIndex = i
                                break
                            }
                        }
                        // undoAction is set before updateInnerIndex so the entity sees the index
                        // change as an undo.
                        cutoutEntity.undoAction = true
                        cutoutEntity.updateInnerIndex(innerIndex)
                        // The multi-type panel is shown only while the effect tab's radio button
                        // is checked. Ids of any other length hide the panel.
                        if (cutoutActivity.findViewById<RadioButton>(R.id.rbtnEffect).isChecked) {
                            cutoutActivity.showMultiTypeFragment(true, cutoutEntity)
                        }
                    }
                } else {
                    cutoutActivity.showMultiTypeFragment(false, null)
                }
            }
            PugLog.recordLevel1Format(TAG, "点击预留区域后，中间层发送过来的CutoutData事件 该materialId:$effectMaterialId")
            // Uses the shortened 9-digit id when the 11-digit case applied above.
            selectedPosition = CutoutLiveDataHelper.locateMaterialPosition(this, effectMaterialId, panelAnimator)
        }
    }

    fun setEffectCallback(callback: CutoutMaterialListener?) {
        effectCallback = callback
    }

    fun setEffectSelectLiveData(effectSelectLiveData: MediatorLiveData<PathList>) {
        this.effectSelectLiveData = effectSelectLiveData
    }

    fun observeCutoutLiveData(cutoutlivedata: MediatorLiveData<CutoutData>) {
        this.cutoutLiveData = cutoutlivedata
        // Observed with the fragment itself as owner, so this observer outlives view recreation
        // and ends only when the fragment is destroyed.
        cutoutlivedata.observe(this, Observer { cutoutData -> handleCutoutData(cutoutData) })
    }

    override fun onAccountEvent(material: MaterialEntity, event: AccountEvent) {
        // Matches when the material id's text contains the effect category id's text, and then
        // refreshes the selection through itemListener.
        if (material.materialId.toString().contains(Category.CUTOUT_IMG__EFFECT.getCategoryId().toString())) {
            MaterialLoginDialog.refreshSelection(panelAnimator.materialAdapter, event, itemListener)
        }
    }

    fun setSelectedEntity(selectedEntity: CutoutImgMaterialEntity?) {
        this.selectedEntity = selectedEntity
    }

    fun getSelectedEntity(): CutoutImgMaterialEntity? {
        return this.selectedEntity
    }

    fun getItemListener(): BaseMaterialFragment.ClickListener {
        return this.itemListener
    }

    fun getEffectCallback(): CutoutMaterialListener? {
        return this.effectCallback
    }

    fun getSelectedPosition(): Int {
        return this.selectedPosition
    }

    fun setSelectedPosition(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    /**
     * Returns null when the adapter is null, when selectedPosition is outside items, or when the
     * item is null. A non-cutout item makes the cast throw.
     */
    fun getSelectedEffectEntity(): CutoutImgMaterialEntity? {
        panelAnimator.materialAdapter ?: return null
        if (ListUtils.isValidIndex(panelAnimator.materialAdapter.items, selectedPosition)) {
            val effectEntity = panelAnimator.materialAdapter.items[selectedPosition]
            if (effectEntity != null) {
                return effectEntity as CutoutImgMaterialEntity
            }
        }
        return null
    }

    fun clearViewCache() {
        this.viewCache.clear()
    }

    /**
     * Returns a cached view first. Otherwise it searches the current root view and caches a hit.
     * It returns null without a root view, and misses are not cached, so they are searched again
     * on the next call.
     */
    fun findViewCached(id: Int): View? {
        var view = this.viewCache.get(id)
        when {
            view != null -> return view
            getView() != null -> {
                view = getView()!!.findViewById<View>(id)
                if (view != null) {
                    this.viewCache[id] = view
                }
            }
            else -> return null
        }
        return view
    }
}
