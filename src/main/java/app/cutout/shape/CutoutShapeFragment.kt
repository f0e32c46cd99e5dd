/*
 * Shows the cutout-image shape materials as a horizontal list on top of BaseMaterialFragment,
 * supplying the selector, adapters and filter it asks for through the overrides below. newInstance
 * puts the target value and fixed base-class flags into the arguments, and onCreate reads the
 * target back from them. onCreateView must run before onViewCreated, which configures the stored
 * RecyclerView through panelAnimator and only then hands control to the base class. Taps on items
 * reach MaterialClickListener, which forwards the tapped material to callback.
 * onCategoryDataChanged acts only for the shape category.
 */
package app.cutout.shape

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.cutout.stroke.CutoutStrokeFragment
import app.callback4.CutoutMaterialListener
import app.material.defaults.DefaultMaterialFilter
import app.material.defaults.SubCategoryListAdapter
import com.renvozo.meitupic.modularembellish.filter.MaterialExposureReporter
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter
import com.renvozo.meitupic.modularembellish.R
import dorroria.ItemSpacingDecoration
import com.renvozo.pug.core.PugLog
import cutout.adapter.CutoutShapeAdapter
import android.annotation.SuppressLint

class CutoutShapeFragment : BaseMaterialFragment() {

    /**
     * One instance is shared by every CutoutShapeAdapter that createMaterialAdapter builds, so all
     * item taps end in its onItemSelected.
     */
    private val clickListener = MaterialClickListener()
    /**
     * Registered as a scroll listener on the material list in onViewCreated.
     */
    private val tracker = MaterialExposureReporter()
    /**
     * Null until onCreateView runs; onViewCreated reads it with !! and throws if it is still null.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * May stay null; a tap then reaches no one, because the call below uses a safe call.
     */
    var callback: CutoutMaterialListener? = null


    /**
     * Passed unchanged to each CutoutShapeAdapter. newInstance sets it directly, and onCreate sets
     * it again from the arguments, so the value also comes back when the fragment is recreated
     * from its arguments.
     */
    private var target = 0
        private set(value) {
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments target keeps its current value; with arguments but no ARG_TARGET key
        // it becomes 0.
        arguments?.let {
            target = it.getInt(ARG_TARGET, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_cutout_img_shape, container, false)
        recyclerView = rootView.findViewById(R.id.rv_shape)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The recycler is handed to panelAnimator and fully configured before super.onViewCreated,
        // which runs last, at the end of this method.
        super.panelAnimator.materialRecycler = recyclerView!!
        super.panelAnimator.materialRecycler.addItemDecoration(
            ItemSpacingDecoration(
                0,
                4
            )
        )
        // Keeps only one off-screen item view in the recycler's view cache.
        super.panelAnimator.materialRecycler.setItemViewCacheSize(1)
        val itemAnimator = super.panelAnimator.materialRecycler.itemAnimator
        // With change animations turned off, notifyItemChanged rebinds the item in place and does
        // not cross-fade it.
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        val mLayoutManager = MTLinearLayoutManager(context)
        mLayoutManager.orientation = RecyclerView.HORIZONTAL
        mLayoutManager.setMaxSpeed(500F)
        super.panelAnimator.materialRecycler.layoutManager = mLayoutManager
        super.panelAnimator.materialRecycler.addOnScrollListener(tracker)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun instantiateMaterialSelector(): MaterialSelectorBase {
        return object : MaterialSelectorBase(this) {
            override fun getDefaultSubCategoryId(): Long {
                // The shape category's default subcategory id is returned here.
                return Category.CUTOUT_IMG__SHAPE.defaultSubCategoryId
            }

            /**
             * Ignores categoryId and returns CutoutStrokeFragment.noneMaterialId for every
             * category.
             */
            override fun findSubCategoryIdFor(categoryId: Long): Long {
                return CutoutStrokeFragment.noneMaterialId
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun createSubCategoryAdapter(
        subCategoryList: MutableList<SubCategoryEntity>?,
        categoryID: Int,
    ): SubCategoryAdapter<*> {
        return SubCategoryListAdapter(subCategoryList, categoryID)
    }

    override fun createMaterialAdapter(
        subCategory: SubCategoryEntity?,
        categoryID: Int,
    ): GroupedMaterialAdapter<*> {
        // subCategory must not be null here, or the !! throws.
        return CutoutShapeAdapter(
            subCategory!!,
            categoryID,
            context,
            target,
            clickListener
        )
    }

    /**
     * The returned filter rejects every material; see NoMaterialFilter.
     */
    override fun instantiateMaterialCustomer(): bm.MaterialClickListener {
        return NoMaterialFilter()
    }


    override fun onCategoryDataChanged(
        enterAnim: Boolean,
        categoryId: Long,
        subCategoryList: MutableList<SubCategoryEntity>?,
    ): Boolean {
        // Any other category id returns false and skips the base handling entirely.
        if (Category.CUTOUT_IMG__SHAPE.categoryId == categoryId) {
            val result = super.onCategoryDataChanged(enterAnim, categoryId, subCategoryList)
            PugLog.recordLevel1Format(
                TAG,
                "========================:"
            )
            // For the shape category the list must not be null; a null list throws here, after
            // super has already run.
            val dataSize = subCategoryList!!.size
            if (dataSize > 0) {
                // Only the first subcategory is logged, and only when the list holds at least one
                // entry.
                val materialList = subCategoryList[0].materials
                PugLog.recordLevel1Format(
                    TAG,
                    "onMaterialManagerDataSetChanged:" + materialList.size
                )
                for (materialEntity in materialList) {
                    PugLog.recordLevel1Format(
                        TAG,
                        "id:" + materialEntity.materialId +
                                "  onLine:" + materialEntity.isOnline +
                                " sort:" + materialEntity.materialSort +
                                " new:" + materialEntity.isNew
                    )
                }
            }
            // The base result is returned unchanged; the logging above does not affect it.
            return result
        }
        return false
    }

    /**
     * inner class to handle all material click items
     */
    inner class MaterialClickListener : ClickListener() {
        @SuppressLint("MissingBraces")
        override fun onItemSelected(
            v: View?,
            itemPosition: Int,
            adapter: GroupedMaterialAdapter<*>?,
            defaultBehavior: Boolean,
        ) {
            // A null adapter ignores the tap. An itemPosition outside the adapter's item list
            // throws on the index below.
            if (adapter == null) return
            // The item must be a CutoutImgMaterialEntity; a null item or one of another type makes
            // the cast throw. v and defaultBehavior are not used, and the last argument to the
            // callback is always true.
            @Suppress("UNCHECKED_CAST")
            val item = adapter.getItems()[itemPosition] as MaterialEntity?
            callback?.onMaterialSelected(
                TAG,
                item as CutoutImgMaterialEntity,
                itemPosition,
                true
            )
        }

        /**
         * Every view is clickable.
         */
        override fun isClickEnabled(v: View): Boolean {
            return true
        }
    }


    /**
     * Filter that marks no material as selectable
     */
    class NoMaterialFilter : DefaultMaterialFilter() {
        /**
         * Returns false for every material, whether or not it is null.
         */
        override fun applyMaterial(materialEntity: MaterialEntity?): Boolean {
            return false
        }
    }


    companion object {
        private const val TAG = "CutoutShapeFragment"
        private const val ARG_TARGET = "ARG_TARGET"

        /**
         * Example: newInstance(2) sets target to 2 at once and stores 2 under ARG_TARGET, so
         * onCreate reads back the same value.
         */
        fun newInstance(
            target: Int,
        ): CutoutShapeFragment {
            val fragment = CutoutShapeFragment()
            fragment.target = target
            val argument = Bundle()
            // Fixed base-class flags: materials-prepared animation off, no subcategory list UI,
            // sub-module CUTOUT_IMG, and the shape category's default subcategory as the initial
            // selection.
            argument.putBoolean("arg_key_animate_materials_prepared", false)
            argument.putBoolean(
                "boolean_arg_key_has_subcategory_list_ui",
                false
            )
            argument.putLong(
                "long_arg_key_involved_sub_module",
                SubModule.CUTOUT_IMG.subModuleId
            )
            argument.putLong(
                "arg_key_initial_selected_subcategory_id",
                Category.CUTOUT_IMG__SHAPE.defaultSubCategoryId
            )
            // Written under the same key that onCreate reads.
            argument.putInt(ARG_TARGET, target)
            fragment.arguments = argument
            return fragment
        }
    }
}
