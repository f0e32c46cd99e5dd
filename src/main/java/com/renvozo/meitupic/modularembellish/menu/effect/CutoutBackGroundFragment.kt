/*
 * Runs the background panel of the cutout editor: a horizontal row of background materials plus a
 * row of preset colours and a colour swatch for solid-colour backgrounds. Taps on materials go
 * through CutoutMaterialClickListener, which decides whether the base selector should proceed;
 * confirmed choices reach the host through materialCallback. Colour changes travel as LayerConfig
 * values on colorLiveData and come back through handleColorChange into updateColor. State pushed
 * from outside arrives as CutoutData, through the activity's CutoutViewModel or materialLiveData,
 * and is applied by applyCutoutItem. selectedIndex, cutoutEntity and currentColor are the state
 * these paths share.
 */
package com.renvozo.meitupic.modularembellish.menu.effect

import com.renvozo.meitupic.modularembellish.filter.MaterialExposureReporter
import android.annotation.SuppressLint
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import bm.MaterialClickListener
import app.async.CameraLauncher
import app.callback4.CutoutMaterialListener
import app.material.defaults.DefaultMaterialFilter
import app.material.defaults.SubCategoryListAdapter
import app.material.login.MaterialLoginDialog
import app.prefs.PreferenceUtils
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.baseentities.Category.CUTOUT_IMG__BACK_GROUND
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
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
import com.renvozo.meitupic.modularembellish.beans.RGB
import dorroria.ItemSpacingDecoration
import com.renvozo.meitupic.modularembellish.widget.ColorChoosePopWindow
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ListUtils
import com.renvozo.util.ContextUtils2
import com.renvozo.view.SpacingItemDecoration
import cutout.adapter.ColorPickerAdapter
import cutout.adapter.CutoutBackgroundAdapter
import material.helper.MaterialHelper
import kotlinx.android.synthetic.main.meitu_cutout__fragment_background.*
import kotlin.math.abs

/**
 * 抠图背景素材类
 *
 */
class CutoutBackGroundFragment : BaseMaterialFragment(), View.OnClickListener {
    /**
     * Bound to the background category in initRecyclerViews, listens to scrolling of the material
     * list, and receives the first subcategory's materials in onCategoryDataChanged.
     */
    private val materialTracker = MaterialExposureReporter()

    companion object {

        val defaultMaterialId
            get() = noneMaterialId

        // Id of the "none" background; defaultMaterialId exposes it, and both the click listener
        // and the material customer treat it apart from ordinary materials.
        private const val noneMaterialId = 26030000L
        // Preference key for the last preset colour; written by onCreate and by updateColor when a
        // palette match is found, read back when material 102400004 is clicked.
        val lastColorKey = "key_sp_cutout_last_color"

        val defaultColor: Int = Color.parseColor("#C2D1B3");

        // Builds the fragment with arguments that turn off the subcategory list UI, tie it to the
        // cutout sub-module and preselect the background category's default subcategory; the
        // container is stored through setContainer rather than in the bundle.
        fun newInstance(container: ViewGroup): CutoutBackGroundFragment {
            val fragment = CutoutBackGroundFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("boolean_arg_key_has_subcategory_list_ui", false)
                    putLong(
                        "long_arg_key_involved_sub_module",
                        SubModule.CUTOUT_IMG.subModuleId
                    )
                    putLong(
                        "arg_key_initial_selected_subcategory_id",
                        CUTOUT_IMG__BACK_GROUND.defaultSubCategoryId
                    )
                }
            }
            fragment.setContainer(container)
            return fragment
        }
    }

    /**
     * Adapter position of the currently selected material; resetSelectedIndex sets it to -1, and
     * applyCutoutItem sets it from CutoutLiveDataHelper.locateMaterialPosition.
     */
    var selectedIndex = 0
    private var container: ViewGroup? = null
    /**
     * Material chosen by the last accepted click in isClickEnabled; updateColor writes the new
     * colour into it when asked to reselect it.
     */
    var cutoutEntity: CutoutImgMaterialEntity? = null
    /**
     * Current background colour; zero means none has been applied yet.
     */
    private var currentColor = 0
    private var materialCallback: CutoutMaterialListener? = null
    /**
     * Round swatch drawable, created on the first updateColor call that has a non-zero colour and
     * recoloured on every later one.
     */
    private var pointDrawable: GradientDrawable? = null

    /**
     * Palette is built on first access from the cutout_canvas_color resource array; any entry that
     * cannot be read as a colour becomes 0, that is RGB(0, 0, 0). The TypedArray is recycled after
     * reading, as Android requires.
     */
    val mColorAdapter: ColorPickerAdapter by lazy {
        ColorPickerAdapter().apply {
            val colors = mutableListOf<RGB>()
            val typedArray: TypedArray =
                BaseApplication.getApplication().resources.obtainTypedArray(R.array.cutout_canvas_color)
            val length = typedArray.length()

            for (i in 0 until length) {
                val color = typedArray.getColor(i, 0)
                colors.add(RGB(Color.red(color), Color.green(color), Color.blue(color)))
            }
            typedArray.recycle()

            setColors(colors)
        }
    }

    private var colorLiveData: MediatorLiveData<LayerConfig>? = null
    private var materialLiveData: MediatorLiveData<CutoutData>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks the panel animation as pending before any view exists.
        panelAnimator.pending = true
        val defaultColorValue: Int = defaultColor
        // Every creation overwrites the stored last colour with defaultColor, so a later read of
        // lastColorKey returns defaultColor unless updateColor has since stored a palette match.
        PreferenceUtils.putIntCommit(
            context,
            lastColorKey,
            defaultColorValue
        )
    }

    /**
     * 创建背景的View
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        PugLog.recordLevel1Format("CutoutBackGroundFragment", "onCreateView")
        return inflater.inflate(
            R.layout.meitu_cutout__fragment_background,
            container,
            false
        )
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the panel is shown again, the colour bar is resynced with the material at
        // selectedIndex; an index of -1 or one past the list end is skipped.
        if (!hidden && ListUtils.isValidIndex(
                panelAnimator.materialAdapter.items,
                selectedIndex
            )
        ) {
            updateColorBarVisibility((panelAnimator.materialAdapter.items[selectedIndex] as MaterialEntity).materialId)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The recycler views, including panelAnimator.materialRecycler, are set up before
        // super.onViewCreated runs, so that the base class's view setup finds them in place.
        initRecyclerViews()
        PugLog.recordLevel1Format("CutoutBackGroundFragment", "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        setupColorListeners()
        val activity: FragmentActivity? = activity;
        activity?.let {
            // Both observers use the activity-scoped CutoutViewModel, so the activity and this
            // fragment share the same LiveData; viewLifecycleOwner drops the observers when the
            // view is destroyed.
            ViewModelProviders.of(it).get(CutoutViewModel::class.java).cutoutActionLiveData.observe(
                viewLifecycleOwner
            ) { action ->
                dispatchSelectedMaterial(this, action)
            }
            ViewModelProviders.of(it).get(CutoutViewModel::class.java).backgroundActionLiveData.observe(
                viewLifecycleOwner
            ) { action ->
                dispatchLoadedMaterial(this, action)
            }
        }
    }

    private fun initRecyclerViews() {
        // Colour row: a horizontal list with clipChildren off, so selected swatches may draw past
        // their bounds.
        val linearLayoutManager = MTLinearLayoutManager(rv_color.context, RecyclerView.HORIZONTAL, false)
        linearLayoutManager.setSmoothScrollSpeed(50f)
        rv_color.run {
            clipChildren = false
            setItemViewCacheSize(1)
            adapter = mColorAdapter
            layoutManager = linearLayoutManager
            addItemDecoration(SpacingItemDecoration(0))
        }
        materialTracker.bindCategory(CUTOUT_IMG__BACK_GROUND.getCategoryId())
        //材质列表
        panelAnimator.materialRecycler = rv_background
        panelAnimator.materialRecycler.run {
            addItemDecoration(ItemSpacingDecoration(0, 8))
            setItemViewCacheSize(1)
            val itemAnimator = itemAnimator
            // Change animations are turned off so that rebinding an item on a selection change
            // does not cross-fade it.
            if (itemAnimator is SimpleItemAnimator) {
                itemAnimator.supportsChangeAnimations = false
            }
        }

        // The layout manager is built from the activity rather than from the recycler's context,
        // and scrolls at speed 500 against the colour row's 50.
        val mtLinearLayoutManager = MTLinearLayoutManager(activity)
        mtLinearLayoutManager.orientation = RecyclerView.HORIZONTAL
        mtLinearLayoutManager.setSmoothScrollSpeed(500f)
        panelAnimator.materialRecycler.run {
            layoutManager = mtLinearLayoutManager
            addOnScrollListener(materialTracker)
        }

    }

    /**
     * Click rules for the material list. isClickEnabled runs first and returns false when it has
     * handled the tap itself or when the tap is refused; onItemSelected follows a selection.
     */
    private inner class CutoutMaterialClickListener : BaseMaterialFragment.ClickListener() {
        override fun onItemSelected(
            view: View,
            position: Int,
            adapter: GroupedMaterialAdapter<*>?,
            fromUser: Boolean
        ) {
            // A null adapter gives no item to read, so the selection is ignored.
            if (adapter == null) {
                return
            }
            selectedIndex = position
            val pic = adapter.items[position] as MaterialEntity
            // Material 102400004 does not go to materialCallback; it re-posts currentColor on
            // colorLiveData and returns before the colour bar update below.
            if (pic.materialId == 102400004L) {
                EventReporter.onEvent("mh_cutout_backg_try", "素材ID", "102400004")
                colorLiveData?.postValue(LayerConfig(currentColor, true, "CutoutBackGroundFragment"))
                return
            }

            if (adapter.getItemViewType(position) == 3) {
                // Only view type 3 items that are not the none material and are either offline or
                // have downloadStatus 2 reach the callback, and only when the user triggered the
                // selection.
                if (pic.getMaterialId() != CutoutBackGroundFragment.noneMaterialId && (pic.isOnline == false || (pic.downloadStatus == 2))) {
                    if (fromUser && pic.materialId != 102400004L) {
                        materialCallback?.onMaterialSelected(
                            "CutoutBackGroundFragment",
                            pic as CutoutImgMaterialEntity, position, true
                        )
                    }
                }
            }
            updateColorBarVisibility(pic.materialId)
        }

        override fun isClickEnabled(view: View): Boolean {
            // Refuses rapid repeated taps and positions that do not map to an item in the adapter.
            if (RapidActionGuard.isRapidTap()) return false
            val position = panelAnimator.materialRecycler.getChildAdapterPosition(view)
            val items = panelAnimator.materialAdapter.items
            if (!ListUtils.isValidIndex(items, position)) {
                return false
            }

            // Tapping the already-selected position is refused, except at position 1.
            if (selectedIndex == position) {
                selectedIndex = position
                if (selectedIndex != 1) {
                    return false
                }
            }
            val material = items[position] as MaterialEntity
            // Records the tapped id in the shared IMGCutoutActivity.EMPTY_MATERIAL; applyMaterial
            // later applies a material only when its id matches this timestamp.
            IMGCutoutActivity.EMPTY_MATERIAL.index = 2
            IMGCutoutActivity.EMPTY_MATERIAL.timestamp = material.materialId

            cutoutEntity = material as CutoutImgMaterialEntity

            // The none material is selected here directly, with the adapter position converted to
            // a material index by subtracting getMaterialStart. Returning false keeps the base
            // click handling from selecting it a second time.
            if (material.materialId == CutoutBackGroundFragment.noneMaterialId) {
                materialSelector.selectMaterialAt(
                    position - panelAnimator.materialAdapter.getMaterialStart(),
                    false,
                    true
                )
                updateColorBarVisibility(cutoutEntity!!.materialId)
                selectedIndex = position
                materialCallback?.onMaterialSelected(
                    "CutoutBackGroundFragment",
                    cutoutEntity!!,
                    position, true
                )
                return false
            }

            //"自定义"材质编号
            if (material.materialId == 102400005L) {
                EventReporter.onEvent("mh_cutout_backg_try", "素材ID", "102400005")
                EventReporter.onEvent("mh_backg_define_button")
                // Hands off to openColorPicker and refuses the click, so the item never becomes
                // the selected material.
                openColorPicker()
                updateColorBarVisibility(cutoutEntity!!.materialId)
                return false
            } else if (material.materialId == 102400004L) {
                updateColorBarVisibility(cutoutEntity!!.materialId)
                // Restores the last stored preset colour, falling back to defaultColor, before
                // letting the click proceed.
                currentColor = PreferenceUtils.getIntWithDefault(
                    context,
                    lastColorKey,
                    defaultColor)
            } else {
                if (panelAnimator.materialAdapter.getItemViewType(position) == 3) {
                    // Ordinary view type 3 materials are marked as used so their "new" state can
                    // be cleared.
                    MaterialHelper.markNewUsed(panelAnimator, cutoutEntity!!)
                }
            }
            return true
        }
    }

    /**
     * One listener instance, shared by the material adapter and by
     * MaterialLoginDialog.refreshSelection in onAccountEvent.
     */
    val itemClickListener: BaseMaterialFragment.ClickListener = CutoutMaterialClickListener()

    override fun createMaterialAdapter(
        subCategoryEntity: SubCategoryEntity,
        openBatchDownloadEntry: Int
    ): GroupedMaterialAdapter<*> {
        PugLog.recordLevel1Format("CutoutBackGroundFragment", "=======createAdapter========:" + subCategoryEntity.categoryId)
        return CutoutBackgroundAdapter(
            subCategoryEntity,
            openBatchDownloadEntry, context,
            itemClickListener
        )
    }

    /**
     * Applies only action type 3 with a non-null result; every other type is ignored.
     * dispatchLoadedMaterial below follows the same rule for the background action stream.
     */
    private fun dispatchSelectedMaterial(
        fragment: CutoutBackGroundFragment,
        action: CutoutAction
    ) {
        when (action.actionType) {
            3 -> {
                action.result?.let {
                    fragment.applyCutoutItem(it)
                }
            }
            else -> {
            }
        }
    }

    private fun dispatchLoadedMaterial(
        fragment: CutoutBackGroundFragment,
        action: CutoutAction
    ) {
        when (action.actionType) {
            3 -> {
                action.result?.let {
                    fragment.applyCutoutItem(it)
                }
            }
            else -> {
            }
        }
    }

    /**
     * 重要业务逻辑!! 更新界面选中的状态并且选改变选中色块背景
     */
    fun updateColor(selectLastMaterial: Boolean, isSelectColor: Boolean, colorValue: Int) {
        // A zero colour hides the colour bar and leaves every other piece of state unchanged.
        if (colorValue == 0) {
            ly_colorbar.visibility = View.GONE
            return
        }
        if (pointDrawable == null) {
            pointDrawable = GradientDrawable()
            // Radius is 50 dp on all eight corner values, which makes the swatch round; with no
            // context the radius is null and no radii are set.
            val radius = context?.let { ContextUtils2.dpToPx(it, 50.0f) }
            pointDrawable?.setCornerRadii(
                radius?.run { floatArrayOf(this, this, this, this, this, this, this, this) }
            )
        }
        pointDrawable?.setColor(colorValue)

        PugLog.recordLevel1Format("CutoutBackGroundFragment", "colorvalue" + ColorChoosePopWindow.formatColor(colorValue))
        iv_color_point.setImageDrawable(pointDrawable)

        currentColor = colorValue
        // Palette entries are compared through Color.rgb, which forces full alpha, so only opaque
        // colours can match. For example, defaultColor 0xFFC2D1B3 matches an entry RGB(0xC2, 0xD1,
        // 0xB3), is stored under lastColorKey, and that entry is selected and scrolled to.
        if (!isSelectColor) {
            val colors = mColorAdapter.colors
            if (colors != null) {
                var selected = false
                val size = colors.size
                for (i in 0 until size) {
                    val next = colors[i]
                    if (Color.rgb(next.r, next.g, next.b) == colorValue) {
                        selected = true
                        PreferenceUtils.putIntCommit(context, lastColorKey, colorValue)
                        mColorAdapter.selectPosition(i)
                        rv_color.smoothScrollToPosition(i)
                        break
                    }
                }
                if (!selected) {
                    mColorAdapter.clearSelection()
                }
            }
        } else {
            // A colour picked from outside the palette clears any preset selection.
            mColorAdapter.clearSelection()
        }
        // Reselection writes the colour into cutoutEntity and reports it with fromUser false; if
        // the entity is no longer in the adapter, indexOf gives -1.
        if (selectLastMaterial) {
            cutoutEntity?.let { materialEntity ->
                materialEntity.colorValue = colorValue
                val indexOf: Int = panelAnimator.materialAdapter.items.indexOf(
                    materialEntity
                )
                PugLog.recordLevel1Format("CutoutBackGroundFragment", "点击的素材是否是纯色素材"+materialEntity.isColorEntity)
                materialCallback?.onMaterialSelected(
                    "CutoutBackGroundFragment",
                    materialEntity, indexOf, false
                )
            }
        }
    }

    override fun onCategoryDataChanged(
        refreshTabToTheSame: Boolean,
        tabId: Long,
        data: MutableList<SubCategoryEntity>?
    ): Boolean {
        var success = false
        // Only the background category's tab is handled; any other tab returns false without
        // calling super.
        if (CUTOUT_IMG__BACK_GROUND.categoryId == tabId) {
            success = super.onCategoryDataChanged(refreshTabToTheSame, tabId, data)
            PugLog.recordLevel1Format("CutoutBackGroundFragment", "========================:");
            // Only the first subcategory's materials are reported to the tracker and logged.
            if (data!!.size > 0) {
                val materials = data[0].getMaterials()
                materialTracker.reportMaterials(tabId, materials)
                PugLog.recordLevel1Format("CutoutBackGroundFragment",
                    "onMaterialManagerDataSetChanged:" + materials.size)

                for (material in materials) {
                    PugLog.recordLevel1Format("CutoutBackGroundFragment", "id:" + material.materialId + "  onLine:" + material.isOnline + " sort:" + material.getMaterialSort() + " new:" + material.isNew + " tipic:" + material.getTopicScheme())
                }
            }
        }
        return success
    }

    fun updateColorBarVisibility(materialId: Long) {
        // The colour bar is shown only for material 102400004 and for the id -3, which
        // applyCutoutItem maps to 102400004.
        if (materialId != 102400004L && materialId != -3L) {
            ly_colorbar.visibility = View.GONE
        } else {
            ly_colorbar.visibility = View.VISIBLE
        }
    }

    override fun createSubCategoryAdapter(
        subCategories: List<SubCategoryEntity>,
        tabId: Int
    ): SubCategoryAdapter<*> {
        return SubCategoryListAdapter(subCategories, tabId)
    }

    override fun instantiateMaterialSelector(): MaterialSelectorBase {
        return object : MaterialSelectorBase(this) {
            /**
             * The default subcategory is always the background category's default.
             */
            override fun getDefaultSubCategoryId(): Long {
                return CUTOUT_IMG__BACK_GROUND.defaultSubCategoryId
            }

            override fun findSubCategoryIdFor(subCatId: Long): Long {
                // Every subcategory id maps to defaultMaterialId, the none material.
                return CutoutBackGroundFragment.defaultMaterialId
            }
        }
    }

    override fun instantiateMaterialCustomer(): MaterialClickListener {
        return object : DefaultMaterialFilter() {
            override fun onMaterialApplied(materialEntity: MaterialEntity) {
                PugLog.recordLevel1Format("CutoutBackGroundFragment", "onAutoApplyMaterialWhenDownloaded")
                PugLog.recordLevel1Format("CutoutBackGroundFragment", "------onAutoApplyMaterialWhenDownloaded--------" + materialEntity.getMaterialId())
            }

            override fun applyMaterial(pic: MaterialEntity): Boolean {
                // The none material is never applied.
                val entity = pic as CutoutImgMaterialEntity
                PugLog.recordLevel1Format("CutoutBackGroundFragment", "----instantiateMaterialCustomer----:" + entity.materialId);
                if (entity.isNoneMaterial) {
                    //加入防护
                    return false
                }

                // Applies only when the id matches the one isClickEnabled recorded. If the item
                // already sits at selectedIndex, nothing happens; otherwise the selection moves
                // and the host is told. A non-matching id leaves the adapter's selection at
                // selectedIndex.
                if (IMGCutoutActivity.EMPTY_MATERIAL
                        .timestamp == entity.materialId
                ) {
                    updateColorBarVisibility(entity.materialId)
                    val position = panelAnimator.materialAdapter.items.indexOf(pic)
                    if (position != selectedIndex) {
                        selectedIndex = position
                        materialCallback?.onMaterialSelected(
                            "CutoutBackGroundFragment",
                            entity, position, true
                        )
                        materialSelector.selectMaterialAt(position, true, true)
                    }
                } else {
                    panelAnimator.materialAdapter.selectPosition(selectedIndex, true)
                }
                return true
            }
        }
    }

    private fun setupColorListeners() {
        // The swatch frame and the palette share this fragment's handlers: swatch taps go to
        // onClick, palette picks to onColorPicked.
        fl_color.setOnClickListener(this)
        mColorAdapter.setPickListener(object : ColorPickerAdapter.PickListener {
            @SuppressLint("HashMapInitialCapacity")
            override fun onColorPicked(
                rgb: RGB?,
                rawPosition: Int,
                adjustedPosition: Int,
                isUserAction: Boolean,
                isTryColor: Boolean
            ) {
                // Only picks made by the user with a colour are handled; programmatic selection
                // changes are ignored here.
                if (isUserAction && rgb != null) {
                    val colors = mColorAdapter.colors
                    if (colors != null) {
                        val size = colors.size
                        rv_color.run {
                            // Scrolls one item beyond the picked swatch so that its neighbour
                            // comes into view; computeScrollPosition chooses the side.
                            smoothScrollToPosition(
                                computeScrollPosition(
                                    layoutManager as LinearLayoutManager,
                                    adjustedPosition,
                                    size
                                )
                            )
                        }
                        // Posting goes through colorLiveData, which leads back to
                        // handleColorChange and updateColor while an observer is attached.
                        colorLiveData?.postValue(
                            LayerConfig(
                                Color.rgb(rgb.r, rgb.g, rgb.b),
                                true,
                                "CutoutBackGroundFragment"
                            )
                        )
                        // Trial colours also log an event with the category and the hex form of
                        // the colour.
                        if (isTryColor) {
                            val params = HashMap<String, String>()
                            params.put("分类", "背景")
                            params.put(
                                "颜色",
                                ColorChoosePopWindow.formatColor(Color.rgb(rgb.r, rgb.g, rgb.b))
                            )
                            EventReporter.onEvent("mh_cutout_colortry", params)
                        }
                    }
                }
            }
        })
    }

    /**
     * Only the swatch frame is handled; it opens the activity's colour picker seeded with
     * currentColor, which assumes the host activity is IMGCutoutActivity.
     */
    override fun onClick(v: View) {
        if (v == fl_color) {
            EventReporter.onEvent("mh_cutout_more_click", "分类", "背景")
            (activity as IMGCutoutActivity).showColorPicker("CutoutBackGroundFragment", currentColor);
            val location = IntArray(2)
            iv_color_point.getLocationInWindow(location)
        }
    }

    /**
     * Picks the neighbour of the target on the side of the nearer visible edge, then clamps the
     * result to 0..count-1. With visible items 2..6: target 5 gives distances 3 and 1, so the
     * result is 6; target 3 gives distances 1 and 3, so the result is 2. With count 10, target 9
     * gives 10, clamped to 9; target 0 gives -1, clamped to 0.
     */
    fun computeScrollPosition(
        manager: LinearLayoutManager,
        targetScrollPosition: Int,
        count: Int
    ): Int {
        val startVisiblePosition = manager.findFirstVisibleItemPosition()
        val endVisiblePosition = manager.findLastVisibleItemPosition()
        val deltaForward = abs(targetScrollPosition - startVisiblePosition)
        val deltaFromEnd = abs(targetScrollPosition - endVisiblePosition)
        var scrollToPosition: Int = if (deltaForward > deltaFromEnd) {
            targetScrollPosition + 1
        } else {
            targetScrollPosition - 1
        }
        if (scrollToPosition > count - 1) {
            scrollToPosition = count - 1
        }
        if (scrollToPosition < 0) {
            scrollToPosition = 0
        }
        return scrollToPosition
    }

    fun openColorPicker() {
        // Hands off entirely to CameraLauncher.openAlbum with the current activity.
        CameraLauncher.openAlbum(activity, 0, 19, 1, null)
    }

    override fun onAccountEvent(material: MaterialEntity, event: AccountEvent) {
        super.onAccountEvent(material, event)
        // Background material ids contain the category id's digits, as in 26030000.
        if (material.getMaterialId().toString().contains(CUTOUT_IMG__BACK_GROUND.getCategoryId().toString())) {
            // Selection is refreshed with the same click listener the adapter uses, so the click
            // rules above still apply.
            MaterialLoginDialog.refreshSelection(panelAnimator.materialAdapter, event, itemClickListener)
        }
    }

    private fun applyCutoutItem(cutoutItem: CutoutData) {
        // Background id -4 leaves the panel untouched.
        if (cutoutItem.backgroundId == -4L) {
            return
        }
        var materialId = cutoutItem.backgroundId
        // Visibility is decided on the raw id before mapping, so -3 shows the colour bar and -2
        // hides it.
        updateColorBarVisibility(materialId)
        // 将占位的背景ID换成对应的素材ID
        when (materialId) {
            -2L -> {
                materialId = 102400005L
            }
            -3L -> {
                materialId = 102400004L
            }
            else -> {
            }
        }
        // The mapped id is located in the adapter and its position becomes selectedIndex.
        selectedIndex = CutoutLiveDataHelper.locateMaterialPosition(this, materialId, panelAnimator)
        val backgroundColor = cutoutItem.backgroundColor
        // A background colour of -1 leaves the colour state untouched; any other colour updates
        // the swatch and the palette without reselecting the material.
        if (backgroundColor != -1) {
            updateColor(false, false, backgroundColor)
        }
    }

    fun getColorLiveData(): MediatorLiveData<LayerConfig>? {
        return colorLiveData
    }

    fun setColorLiveData(cutoutLiveData: MediatorLiveData<LayerConfig>) {
        // Observed with the fragment itself as lifecycle owner, so the observer lasts until the
        // fragment is destroyed, not just its view; each call adds an observer to the given data.
        colorLiveData = cutoutLiveData;
        colorLiveData?.observe(this, Observer {
            handleColorChange(it)
        })
    }

    private fun handleColorChange(layerConfig: LayerConfig) {
        // Only configs tagged with this fragment's type are handled. enabled maps to
        // selectLastMaterial, flagged to isSelectColor, and id to the colour value.
        if (layerConfig.type == "CutoutBackGroundFragment") {
            updateColor(layerConfig.enabled, layerConfig.flagged, layerConfig.id)
        }
    }

    fun setMaterialLiveData(cutoutlivedata: MediatorLiveData<CutoutData>) {
        materialLiveData = cutoutlivedata;
        // Each CutoutData posted here goes through the same applyCutoutItem path as the
        // ViewModel's type 3 actions.
        materialLiveData?.observe(this, Observer {
            applyCutoutItem(it)
        })
    }

    fun setContainer(container: ViewGroup?) {
        this.container = container
    }

    fun resetSelectedIndex() {
        // -1 matches no adapter position, so the next tap on any valid position gets past the
        // same-position check in isClickEnabled.
        selectedIndex = -1
    }

    fun getCurrentColor(): Int {
        return currentColor
    }

    fun setCurrentColorValue(colorData: Int) {
        // Sets the colour without touching the swatch or the palette; updateColor is the path that
        // refreshes them.
        this.currentColor = colorData
    }

    fun getMaterialCallback(): CutoutMaterialListener? {
        return materialCallback
    }

    fun setMaterialCallback(materialCallback: CutoutMaterialListener?) {
        this.materialCallback = materialCallback
    }

    fun selectColorAt(position: Int, isUserAction: Boolean, isTryColor: Boolean) {
        // Scrolls the colour row first, then moves the adapter's selection with the given action
        // flags.
        rv_color.smoothScrollToPosition(position)
        mColorAdapter.updateSelection(position, isUserAction, isTryColor)
    }

    fun observeEffectSelect(livedata: MediatorLiveData<PathList>) {
        // Effect-selection handling lives in CutoutLiveDataHelper, which receives this fragment
        // and its panelAnimator.
        CutoutLiveDataHelper.observeEffectSelect(this, livedata, panelAnimator);
    }
}
