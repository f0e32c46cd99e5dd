/*
 * Shows a horizontal list of cutout stroke materials, with a thickness seek bar and a color button
 * for the selected one, and keeps each material's thickness in alphaMap. Loaded category data
 * seeds alphaMap with -1 and parses a bundled plist on a background thread; that parse sets
 * per-material adjust flags and then posts REFRESH_MESSAGE so the handler redraws the list. Taps
 * pass through StrokeItemListener, and seek-bar releases go through moveSeekBarApplyMaterial2;
 * both report to applyListener. Results arriving from the view model or the injected LiveData flow
 * into dealCutoutData2 and applyColorAndThickness. Those two sync the entity, alphaMap, the seek
 * bar and the color dot, with selectedPosition as the shared selection index.
 */
package app.cutout.stroke

import com.renvozo.meitupic.modularembellish.filter.MaterialExposureReporter
import cutout.adapter.CutoutStrokeAdapter
import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.async.BackgroundExecutor
import app.callback4.CutoutMaterialListener
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.BubblePopupWindow
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.core.utils.parse.MTDict
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter
import com.renvozo.meitupic.modularembellish.CutoutLiveDataHelper
import com.renvozo.meitupic.modularembellish.CutoutViewModel
import com.renvozo.meitupic.modularembellish.IMGCutoutActivity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.meitupic.modularembellish.beans.LayerConfig
import com.renvozo.meitupic.modularembellish.beans.PathList
import dorroria.ItemSpacingDecoration
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BeautySeekBarUtils
import com.renvozo.util.ContextUtils2
import com.renvozo.util.ListUtils
import app.material.defaults.DefaultMaterialFilter
import app.material.defaults.SubCategoryListAdapter
import bm.MaterialClickListener
import material.helper.MaterialHelper
import kotlinx.android.synthetic.main.meitu_cutout__fragment_stroke.*
import app.material.login.MaterialLoginDialog
import filter.config.PlistParser
import java.io.File

/**
 * 人像抠图——描边页面的fragment
 */
class CutoutStrokeFragment : BaseMaterialFragment(), View.OnClickListener {
    /**
     * Bound to the stroke category in onViewCreated, added there as a scroll listener on the
     * recycler, and given each loaded material list in onCategoryDataChanged.
     */
    private val materialTracker = MaterialExposureReporter()


    companion object {

        // Arguments turn off the prepared-materials animation and the sub-category list UI, scope
        // the page to the cutout sub module and preselect the stroke category's default
        // sub-category; root is stored through attachContainer.
        fun newInstance(root: ViewGroup): CutoutStrokeFragment =
            CutoutStrokeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("arg_key_animate_materials_prepared", false)
                    putBoolean("boolean_arg_key_has_subcategory_list_ui", false)
                    putLong("long_arg_key_involved_sub_module", SubModule.CUTOUT_IMG.subModuleId)
                    putLong("arg_key_initial_selected_subcategory_id", Category.CUTOUT_IMG__STROKE.defaultSubCategoryId)
                }
                attachContainer(root)
            }

        // Reads the private mutable strokeCategoryCode; instantiateMaterialSelector returns this
        // value for every category lookup.
        val strokeCategoryId: Long
            get() = strokeCategoryCode

        // Items with this id are never reported by onItemSelected; isClickEnabled selects them
        // through materialSelector and reports them itself.
        val noneMaterialId: Long = 26040000L

        // 刷新素材列表的消息
        val REFRESH_MESSAGE: Int = 10001

        // Asset path read by parseMaterialDict, joined with the platform file separator.
        private val MATERIAL_LIST_PATH: String = "MelteNor${File.separator}" +
            "2604${File.separator}CutoutStroke.plist"

        private var strokeCategoryCode: Long = 26040000L
    }

    /**
     * Found in onCreateView and handed to panelAnimator in onViewCreated, which asserts it is
     * non-null.
     */
    private var strokeList: RecyclerView? = null
    private var container: ViewGroup? = null              //容器
    /**
     * Index into panelAnimator.materialAdapter.items shared by every path; dealCutoutData2 sets it
     * to -1 for strokeId -5, after which getSelectedCutoutEntity returns null.
     */
    var selectedPosition = 0                  //adapter选中item的position
    var applyListener: CutoutMaterialListener? = null

    /**
     * 素材id与seekbar数值的关联
     */
    val alphaMap = HashMap<Long, Int>()


    //检测CutoutData当前区分是调色板还是seekbar
    var userCallBack = false


    //颜色按钮的圆形背景
    private var colorPointDrawable: GradientDrawable? = null

    /**
     * References to the LiveData given to setCutoutLiveData and setCutoutDataLiveData; observation
     * is registered in those setters.
     */
    private var cutoutLiveData: MediatorLiveData<LayerConfig>? = null
    private var cutoutDataLiveData: MediatorLiveData<CutoutData>? = null
    /**
     * Written only by dealCutoutData2.
     */
    private var selectedMaterial: MaterialEntity? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the refresh posted by the background plist parse runs notifyDataSetChanged there rather than
     * on the worker.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == REFRESH_MESSAGE) {
                panelAnimator.materialAdapter.notifyDataSetChanged()
            }
        }
    }


    /**
     * Created once in onViewCreated; the seek bar shows its value in it while the user drags and
     * dismisses it on release.
     */
    var bubblePopup: BubblePopupWindow? = null
        private set

    /**
     * One instance shared by the adapter from createMaterialAdapter and by the login refresh in
     * onAccountEvent.
     */
    val itemListener: ClickListener = StrokeItemListener()

    fun attachContainer(group: ViewGroup?) {
        container = group
    }

    /**
     * Matching is by text: the material id's decimal string must contain the stroke category id's
     * string; for example, category id 12 would match material id 3120.
     */
    override fun onAccountEvent(material: MaterialEntity, event: AccountEvent) {
        if (material.materialId.toString().contains(Category.CUTOUT_IMG__STROKE.categoryId.toString(), false)) {
            MaterialLoginDialog.refreshSelection(panelAnimator.materialAdapter, event, itemListener)
        }
    }

    /**
     * 刷新数据的回调
     */
    override fun onCategoryDataChanged(isFirstTimeLoadCacheOnly: Boolean, subCategoryId: Long, data: List<SubCategoryEntity>?):
        Boolean {
        // Stays false for any other sub-category id, so only stroke data reaches super.
        var result = false
        if (Category.CUTOUT_IMG__STROKE.categoryId == subCategoryId) {
            result = super.onCategoryDataChanged(isFirstTimeLoadCacheOnly, subCategoryId, data)
            PugLog.recordLevel1Format("CutoutStrokeFragment", "========================:")
            // Only the first sub-category entity's materials are used.
            if (data?.size!! > 0) {
                val entity = data[0]
                val materials = entity.materials
                materialTracker.reportMaterials(subCategoryId, materials)
                PugLog.recordLevel1Format("CutoutStrokeFragment", "onMaterialManagerDataSetChanged:${materials.size}")
                // The parse mutates the same entity objects the adapter shows, then posts
                // REFRESH_MESSAGE so the list redraws with the new flags.
                BackgroundExecutor.execute {
                    parseMaterialDict(MATERIAL_LIST_PATH, materials)
                }
                materials.forEach {
                    // getOrPut keeps an existing value, so a thickness stored earlier survives a
                    // reload; new ids start at -1, which setSeekBarProgress ignores.
                    alphaMap.getOrPut(it.materialId) { -1 }//默认填充数据
                    PugLog.recordLevel1Format("CutoutStrokeFragment", "id:${it.materialId}  onLine:${it.isOnline} sort:${it.materialSort} new:${it.isNew}")
                }
            }
        }
        return result

    }

    /**
     * 创建适配器
     */
    override fun createMaterialAdapter(subCategory: SubCategoryEntity, startPosition: Int): GroupedMaterialAdapter<*>? {

        PugLog.recordLevel1Format("CutoutStrokeFragment", "=======createAdapter========:${subCategory.categoryId}")

        // Passing itemListener routes every tap through StrokeItemListener.
        return CutoutStrokeAdapter(subCategory, startPosition, context, itemListener)

    }

    override fun createSubCategoryAdapter(list: List<SubCategoryEntity>?, startPosition: Int): SubCategoryAdapter<*> {
        return SubCategoryListAdapter(list, startPosition)
    }

    override fun instantiateMaterialSelector(): MaterialSelectorBase {
        // The default sub-category is the stroke category id, and every category id resolves to
        // strokeCategoryId.
        return object : MaterialSelectorBase(this) {
            override fun getDefaultSubCategoryId(): Long = Category.CUTOUT_IMG__STROKE.categoryId

            override fun findSubCategoryIdFor(categoryId: Long): Long = strokeCategoryId
        }
    }

    override fun instantiateMaterialCustomer(): MaterialClickListener {
        // Always returns false. A none material returns at once. If EMPTY_MATERIAL.timestamp
        // equals the id, which isClickEnabled sets just before, it shows the controls, restores
        // the seek bar from alphaMap and reports only on a position change. Otherwise it
        // re-selects the previous selectedPosition.
        return object : DefaultMaterialFilter() {
            override fun applyMaterial(materialEntity: MaterialEntity): Boolean {
                val entity = materialEntity as CutoutImgMaterialEntity
                if (entity.isNoneMaterial) {
                    return false
                }
                if (IMGCutoutActivity.EMPTY_MATERIAL.timestamp == entity.materialId) {
                    updateControlVisibility(entity)
                    val progressPair = alphaMap[entity.materialId]
                    // The entry comes from the -1 seeding in onCategoryDataChanged; a -1 leaves
                    // the seek bar where it is.
                    val progress = progressPair!!
                    setSeekBarProgress(progress)
                    val position = panelAnimator.materialAdapter.items.indexOf(materialEntity)
                    // Stops a repeat report when the already selected item is applied again.
                    if (position != selectedPosition) {
                        selectedPosition = position
                        applyListener?.onMaterialSelected("CutoutStrokeFragment", materialEntity.toCutoutEntity(), position, true)
                    }
                } else {
                    panelAnimator.materialAdapter.selectPosition(selectedPosition, true)
                }
                return false
            }
        }
    }


    /**
     * 获取当前选中位置的素材实体
     */
    private fun getSelectedCutoutEntity(): CutoutImgMaterialEntity? {
        // Returns null when the adapter is absent or selectedPosition is out of range, -1
        // included; the cast assumes every item is a CutoutImgMaterialEntity.
        panelAnimator.materialAdapter?.let { adapter ->
            if (ListUtils.isValidIndex(adapter.items, selectedPosition)) {
                return adapter.items[selectedPosition] as CutoutImgMaterialEntity
            }
        }
        return null
    }

    private fun setupSeekBar() {
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The popup appears only for user drags while the activity is not finishing, but
                // the progress is stored for every change, including programmatic ones such as
                // seekbar.progress in applyColorAndThickness.
                if (!this@CutoutStrokeFragment.activity?.isFinishing!! && fromUser) {
                    BeautySeekBarUtils.showProgressPopupValue(bubblePopup, bubblePopup?.getPrimaryTextView(),
                        seekBar)
                }
                //将当前materialId存入alphaMap中
                getSelectedCutoutEntity()?.let {
                    alphaMap[it.materialId] = progress
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // The only place that sets userCallBack true; dealCutoutData2 and onItemSelected
                // reset it, so only a release that follows a touch applies the thickness.
                userCallBack = true
                PugLog.recordLevel1Format("CutoutStrokeFragment",
                    "==========onStartTrackingTouch==========")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                bubblePopup?.dismiss()
                getSelectedCutoutEntity()?.let {
                    // When userCallBack is false, moveSeekBarApplyMaterial2 does nothing.
                    moveSeekBarApplyMaterial2(seekBar.progress, userCallBack, it)
                }
            }
        })
        fl_color.setOnClickListener(this)
    }

    /**
     * 调色
     */
    override fun onClick(view: View?) {
        // Only fl_color is handled; the picker opens with the current color only when a valid item
        // is selected.
        when (view) {
            fl_color -> {
                EventReporter.onEvent("mh_cutout_more_click", "分类", "描边")
                activity?.let { activity ->
                    val cutoutActivity = activity as IMGCutoutActivity
                    getSelectedCutoutEntity()?.let {
                        cutoutActivity.showColorPicker("CutoutStrokeFragment", it.colorValue)
                        val location = IntArray(2)
                        iv_color_point.getLocationInWindow(location)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PugLog.recordLevel1Format("CutoutStrokeFragment", "onCreate")
        // Set before any view exists, in onCreate.
        panelAnimator.pending = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        PugLog.recordLevel1Format("CutoutStrokeFragment", "onCreateView")
        // The list is kept so onViewCreated can hand it to panelAnimator.
        val view = inflater.inflate(R.layout.meitu_cutout__fragment_stroke, container, false)
        strokeList = view.findViewById(R.id.rv_stroke)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        PugLog.recordLevel1Format("CutoutStrokeFragment", "onDestroyView")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        PugLog.recordLevel1Format("CutoutStrokeFragment", strokeList.toString())
        // The recycler is assigned and configured before super.onViewCreated runs.
        panelAnimator.materialRecycler = strokeList!!
        materialTracker.bindCategory(Category.CUTOUT_IMG__STROKE.categoryId)
        panelAnimator.materialRecycler.addItemDecoration(ItemSpacingDecoration(0, 8))
        // Turning off change animations means notifyDataSetChanged from the handler redraws items
        // without the change cross-fade.
        panelAnimator.materialRecycler.setItemViewCacheSize(1)
        val itemAnimator = panelAnimator.materialRecycler.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        val itemLayout = MTLinearLayoutManager(activity)
        itemLayout.orientation = RecyclerView.HORIZONTAL
        //设置 rv可快速滑动
        itemLayout.m(500f)
        panelAnimator.materialRecycler.layoutManager = itemLayout
        panelAnimator.materialRecycler.addOnScrollListener(materialTracker)
        super.onViewCreated(view, savedInstanceState)
        // Listeners are attached after super.onViewCreated; the bubble popup is created only once
        // across view recreations.
        setupSeekBar()
        if (bubblePopup == null) {
            bubblePopup = BubblePopupWindow(context)
        }

        // Both view-model streams are observed with viewLifecycleOwner; only action type 4 with a
        // non-null result reaches dealCutoutData2.
        activity?.let {
            //监听
            ViewModelProviders.of(it).get(CutoutViewModel::class.java).cutoutActionLiveData.observe(viewLifecycleOwner, Observer { cutoutAction: CutoutAction ->
                run {
                    if (cutoutAction.actionType == 4) {
                        cutoutAction.result?.let { cutoutData ->
                            dealCutoutData2(cutoutData)
                        }
                    }
                }
            })
            ViewModelProviders.of(it).get(CutoutViewModel::class.java).strokeActionLiveData.observe(viewLifecycleOwner, Observer { cutoutAction: CutoutAction ->
                run {
                    if (cutoutAction.actionType == 4) {
                        cutoutAction.result?.let { cutoutData ->
                            dealCutoutData2(cutoutData)
                        }
                    }
                }
            })
        }
    }

    /**
     * 处理中间层交互
     */
    private fun dealCutoutData2(cutoutData: CutoutData){
        // Resets userCallBack so a later programmatic seek change is not applied until a new touch
        // starts.
        val strokeId = cutoutData.strokeId
        userCallBack = false
        PugLog.recordLevel1Format("CutoutStrokeFragment",
            "执行使用素材后中间层发送的事件material:$strokeId 是否是回调事件userCallBack:$userCallBack")
        panelAnimator?.takeIf { it.materialAdapter != null }?.let {
            // The returned position is used directly as an index into the adapter items.
            val position = CutoutLiveDataHelper.locateMaterialPosition(this@CutoutStrokeFragment, strokeId, it)
            val entity = panelAnimator.materialAdapter.items[position] as MaterialEntity? ?: return
            entity.let {
                // For strokeId -5, only the scroll is reset, the selection cleared and the panel
                // hidden; entity, alphaMap and seek bar stay unchanged.
                if (strokeId == -5L) {
                    //处理钩选
                    materialSelector.resetMaterialScroll()
                    selectedPosition = -1
                    ly_control.visibility = View.GONE
                    return
                }
                // Set before applyColorAndThickness runs, so getSelectedCutoutEntity returns this
                // entity there.
                selectedPosition = position
                // 选中item的color
                selectedMaterial = it
                val cutoutEntity = it as CutoutImgMaterialEntity
                updateControlVisibility(cutoutEntity)
                PugLog.recordLevel1Format("CutoutStrokeFragment",
                    "dealCutoutData()选中的素材ID:${strokeId} " +
                        "position:${position} " +
                        " color:${cutoutData.strokeColor}  thickness${cutoutData.strokeThickness}")
                // A thickness of -1 leaves alphaMap untouched, and below it falls back to
                // defaultThickness.
                if (cutoutData.strokeThickness != -1) {
                    alphaMap[strokeId] = cutoutData.strokeThickness
                }
                // Also false for -1: the panel is hidden and the entity untouched, and the final
                // moveSeekBarApplyMaterial2 call with false does nothing.
                val isVisible = strokeId != -1L && strokeId != -5L
                //更新colorValue，数据从中间层的数据返回
                if (isVisible) {
                    cutoutEntity.materialId = strokeId
                    // A color of 0 falls back to defaultColorValue.
                    if (cutoutData.strokeColor != 0) {
                        cutoutEntity.colorValue = cutoutData.strokeColor
                    } else {
                        cutoutEntity.colorValue = cutoutEntity.defaultColorValue
                    }
                    // update seekbar
                    if (cutoutData.strokeThickness != -1) {
                        cutoutEntity.thickness = cutoutData.strokeThickness
                    } else {
                        cutoutEntity.thickness = cutoutEntity.defaultThickness
                    }
                    PugLog.recordLevel1Format("CutoutStrokeFragment",
                        "根据中间层返回的CutoutData对象设置边框颜色:${cutoutEntity.colorValue}  thickness:${cutoutEntity.thickness}发送ColorData事件")
                    // Passes the resolved values in non-palette mode, which captures defaults on
                    // the first call, stores the thickness, moves the seek bar and repaints the
                    // dot.
                    applyColorAndThickness(false, cutoutEntity.colorValue, cutoutEntity.thickness)
                }
                ly_control.visibility = if (isVisible) View.VISIBLE else View.GONE
                // With isUserCanCallBack false, no report is sent to applyListener.
                moveSeekBarApplyMaterial2(cutoutEntity.thickness, false, cutoutEntity)
            }
        }
    }

    /**
     * 调整调色板
     */
    fun applyColorAndThickness(isFromColorboard: Boolean, color: Int, thickness: Int) {
        // Palette mode (true) changes the color and reports to applyListener. The other mode
        // resolves color and thickness, stores them, moves the seek bar and marks defaults as set
        // without reporting. Both repaint the color dot.
        var materialEntity: CutoutImgMaterialEntity? = getSelectedCutoutEntity()
        if (materialEntity == null){
            ly_control.visibility = View.GONE
        }
        PugLog.recordLevel1Format("CutoutStrokeFragment","选中的素材ID:${materialEntity?.materialId}  color:${color}  thickness${thickness}")
        // With no selection, the panel is hidden and nothing else changes.
        materialEntity?: return

        updateControlVisibility(materialEntity)

        if (isFromColorboard) {//调色板点击事件
            //填充默认值
            if (materialEntity.defaultColorValue == 0 && !materialEntity.setDefaultValue) {
                materialEntity.defaultColorValue = color
            }
            //调色板传过来color 如果不为空时 进行相当颜色呈现、为空时进行当前素材原始颜色呈现
            if (color == 0) {
                materialEntity.colorValue = materialEntity.defaultColorValue
            } else {
                materialEntity.colorValue = color
            }
            // 调整调色板时 拿取当前缓存的数值
            val pair = alphaMap[materialEntity.materialId]
            //没有缓存时使用默认值
            val thicknessValue = pair ?: materialEntity.defaultThickness
            materialEntity.thickness = thicknessValue
            val position = panelAnimator.materialAdapter.items.indexOf(materialEntity)
            PugLog.recordLevel1Format("CutoutStrokeFragment", "是调色板选中后修改颜色而执行的 applyMaterial回调边框颜色${color} 宽度 ${materialEntity.thickness}")
            // Reported with false, unlike tap selections, which pass true.
            applyListener?.onMaterialSelected("CutoutStrokeFragment", materialEntity, position, false)
        } else {
            //填充默认值
            if (materialEntity.defaultColorValue == 0 && !materialEntity.setDefaultValue) {
                materialEntity.defaultColorValue = color
            }
            // Example: defaultThickness -1, setDefaultValue false, thickness 30 gives default 30
            // and seek bar 30, then sets setDefaultValue; a later call with thickness -1 then
            // resolves to 30.
            if (materialEntity.defaultThickness == -1 && !materialEntity.setDefaultValue) {
                materialEntity.defaultThickness = thickness
                alphaMap[materialEntity.materialId] = thickness
            }
            if (thickness == -1) {
                materialEntity.thickness = materialEntity.defaultThickness
            } else {
                materialEntity.thickness = thickness
            }
            //存入默认值
            alphaMap[materialEntity.materialId] = materialEntity.thickness

            // 处理颜色
            if (color == 0) {
                materialEntity.colorValue = materialEntity.defaultColorValue
            } else {
                materialEntity.colorValue = color
            }
            alphaMap[materialEntity.materialId] = materialEntity.thickness

            // Setting progress fires onProgressChanged with fromUser false, which writes the same
            // value into alphaMap for the selected entity.
            seekbar.progress = alphaMap[materialEntity.materialId] ?: 0
            materialEntity.setDefaultValue = true
        }

        // Created once with a 50dp radius on all corners; only its color changes on later calls.
        if (colorPointDrawable == null) {
            colorPointDrawable = GradientDrawable()
            val radius = context?.let { ContextUtils2.dpToPx(it, 50f) }
            colorPointDrawable?.cornerRadii = radius?.let {
                floatArrayOf(
                    it, it,
                    it, it,
                    it, it,
                    it, it)
            }
        }
        colorPointDrawable?.setColor(materialEntity.colorValue)
        iv_color_point.setImageDrawable(colorPointDrawable)
    }

    /**
     * Only when isUserCanCallBack is true: stores the progress, copies it into thickness (the -1
     * fallback cannot apply because the value was just stored) and reports with false.
     */
    fun moveSeekBarApplyMaterial2(progress: Int, isUserCanCallBack: Boolean, cutoutImgMaterialEntity: CutoutImgMaterialEntity) {
        PugLog.recordLevel1Format("CutoutStrokeFragment", "moveSeekBarApplyMaterial()userCallBack:$isUserCanCallBack")
        if (isUserCanCallBack) {
            alphaMap[cutoutImgMaterialEntity.materialId] = progress
            cutoutImgMaterialEntity.thickness = alphaMap[cutoutImgMaterialEntity.materialId] ?: -1
            val position = panelAnimator.materialAdapter.items.indexOf(cutoutImgMaterialEntity)
            PugLog.recordLevel1Format("CutoutStrokeFragment", "moveSeekBarApplyMaterial()执行回调applyMaterial()")
            applyListener?.onMaterialSelected("CutoutStrokeFragment", cutoutImgMaterialEntity, position, false)
        }
    }

    /**
     * Hidden for a none material or id -1; the color button becomes INVISIBLE and keeps its space,
     * while the seek bar and its label become GONE.
     */
    fun updateControlVisibility(material: CutoutImgMaterialEntity) {
        if (material.isNoneMaterial || material.materialId == -1L) {
            ly_control.visibility = View.GONE
            return
        }
        ly_control.visibility = View.VISIBLE
        fl_color.visibility = if (material.isColorAdjustEnable) View.VISIBLE else View.INVISIBLE
        seekbar.visibility = if (material.isWidthAdjustEnable) View.VISIBLE else View.GONE
        tv_seekbar.visibility = if (material.isWidthAdjustEnable) View.VISIBLE else View.GONE
    }

    /**
     * Observed with the fragment itself as owner, not the view lifecycle; every emission goes to
     * dealCutoutData2.
     */
    fun setCutoutDataLiveData(cutoutlivedata: MediatorLiveData<CutoutData>) {
        cutoutDataLiveData = cutoutlivedata
        cutoutlivedata.observe(this@CutoutStrokeFragment, Observer { cutdata ->
            run {
                PugLog.recordLevel1Format("CutoutStrokeFragment",
                        "=============接收到的cutoutLive事件============")
                dealCutoutData2(cutdata)
            }
        })
    }

    /**
     * Each path containing the stroke category id text is reported and downloaded; toLong parses
     * the whole string, so such a path must be a plain decimal id.
     */
    fun setEffectSelectLiveData(effectSelectLiveData: MediatorLiveData<PathList>) {
        effectSelectLiveData.observe(this, Observer { d: PathList ->
            d.paths?.forEach { s: String ->
                if (s.contains(Category.CUTOUT_IMG__STROKE.categoryId.toString(), false)) {
                    EventReporter.onEvent("mh_cutout_contour_try", "素材ID", "" + s)
                    CutoutLiveDataHelper.downloadMaterialById(
                        this@CutoutStrokeFragment,
                        s.toLong(), panelAnimator)
                }
            }
        })
    }

    /**
     * Only configs whose type is this fragment's tag are handled: enabled selects palette mode, id
     * is the color and count the thickness.
     */
    fun setCutoutLiveData(cutoutLiveData: MediatorLiveData<LayerConfig>) {
        this.cutoutLiveData = cutoutLiveData
        cutoutLiveData.observe(this@CutoutStrokeFragment, Observer { a ->
            run {
                if (a.type == "CutoutStrokeFragment") {
                    applyColorAndThickness(a.enabled, a.id, a.count)
                }
            }
        })
    }

    /**
     * Casts and copies the alphaMap entry into alpha; the id must already be in alphaMap, or the
     * non-null assertion throws.
     */
    fun MaterialEntity.toCutoutEntity(): CutoutImgMaterialEntity {
        val cutoutEntity = this as CutoutImgMaterialEntity
        cutoutEntity.alpha = alphaMap[cutoutEntity.materialId]!!
        return cutoutEntity
    }

    /**
     * Negative values, including the -1 seed, leave the seek bar unchanged.
     */
    fun setSeekBarProgress(percentage: Int) {
        if (percentage >= 0) {
            seekbar.setProgress(percentage)
        }
    }

    /**
     * For each plist entry, the first matching material that is not online gets the two adjust
     * flags; online materials keep their own. Any exception is printed, and the refresh is still
     * posted.
     */
    private fun parseMaterialDict(plistPath: String, materials: List<MaterialEntity>) {
        try {
            val dict: MTDict<*>? = PlistParser.parse(plistPath, BaseApplication.getApplication().assets)
            if (dict != null) {
                val dictCount = dict.size()
                for (i in 0 until dictCount) {
                    val imgInfo = dict.valueAt(i) as MTDict<*>
                    val id = imgInfo["materialId"] as String
                    val isColorAdjustEnable = imgInfo["isColorAdjustEnable"] as Boolean
                    val isWidthAdjustEnable = imgInfo["isWidthAdjustEnable"] as Boolean
                    for (material in materials) {
                        val entity = material as CutoutImgMaterialEntity
                        if (id.toLong() == entity.materialId && !entity.isOnline) {
                            entity.isColorAdjustEnable = isColorAdjustEnable
                            entity.isWidthAdjustEnable = isWidthAdjustEnable
                            break
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Posted on success or failure, so the list redraws either way.
        handler.sendEmptyMessage(REFRESH_MESSAGE)
    }


    /**
     * Handles taps on list items: isClickEnabled gates each tap, and onItemSelected applies the
     * chosen material.
     */
    inner class StrokeItemListener : ClickListener() {
        @SuppressLint("MissingBraces")
        override fun onItemSelected(view: View?, position: Int, adapter: GroupedMaterialAdapter<*>?, shouldApply: Boolean) {
            // selectedPosition is set for every non-null adapter, even when nothing is applied.
            adapter ?: return
            selectedPosition = position
            val data = adapter.items[position] as MaterialEntity
            val type = adapter.getItemViewType(position)
            // Reports only for view type 3, not the none material, either offline or with download
            // status 2, and only when shouldApply is true.
            if (type == 3
                && data.materialId != Companion.noneMaterialId && (!data.isOnline || data.downloadStatus == 2)
                && shouldApply
            ) {
                if (applyListener != null) {
                    applyListener!!.onMaterialSelected("CutoutStrokeFragment", data.toCutoutEntity(), position, true)
                }
                // Resets the flag after the report, so a leftover touch state does not re-apply on
                // the next release.
                userCallBack = false
                //根据material初始化调节数值
                alphaMap[data.materialId]?.let {
                    setSeekBarProgress(it)
                }
            }
            // Runs for every tap, including items that were not applied; the cast assumes a
            // CutoutImgMaterialEntity.
            updateControlVisibility(data as CutoutImgMaterialEntity)
        }

        /**
         * Gates in order: a rapid tap, the already selected position, an invalid index and then an
         * activity without an unsaved effect each return false.
         */
        override fun isClickEnabled(v: View): Boolean {
            //防止快速连续点击
            if (RapidActionGuard.isRapidTap()) {
                return false
            }
            val childAdapterPosition = panelAnimator.materialRecycler.getChildAdapterPosition(v)
            if (selectedPosition == childAdapterPosition) {
                selectedPosition = childAdapterPosition
                return false
            }
            val dataset = panelAnimator.materialAdapter.items
            if (!ListUtils.isValidIndex(dataset, childAdapterPosition)) {
                return false
            }
            val itemData = dataset[childAdapterPosition] as MaterialEntity
            // EMPTY_MATERIAL is shared through the activity; tagging it with this id lets
            // applyMaterial recognize the tapped item afterward.
            val emptyMaterial = IMGCutoutActivity.EMPTY_MATERIAL
            emptyMaterial.index = 3
            emptyMaterial.timestamp = itemData.materialId
            val activity = activity as IMGCutoutActivity
            if (activity.hasUnsavedEffect()) {
                PugLog.recordLevel1Format("CutoutStrokeFragment", "点击使用的素材id${itemData.materialId}的地址：${itemData.contentDir}")
                when (itemData.materialId) {
                    Companion.noneMaterialId -> {
                        // The adapter position is converted to a material index by subtracting
                        // getMaterialStart, and the none material is reported directly with true.
                        materialSelector.selectMaterialAt(childAdapterPosition - panelAnimator.materialAdapter.getMaterialStart(), false, true)
                        val applyListener = this@CutoutStrokeFragment.applyListener
                        if (applyListener != null) {
                            applyListener.onMaterialSelected("CutoutStrokeFragment", itemData as CutoutImgMaterialEntity,
                                childAdapterPosition, true)
                        }
                    }
                    else -> {
                        val adapter = panelAnimator.materialAdapter
                        val type = adapter.getItemViewType(childAdapterPosition)
                        // Only view type 3 items are marked as used.
                        if (type == 3) {
                            MaterialHelper.markNewUsed(panelAnimator, itemData)
                        }
                    }
                }
                // Both branches return true so the tap proceeds.
                return true
            }
            return false
        }
    }

}
