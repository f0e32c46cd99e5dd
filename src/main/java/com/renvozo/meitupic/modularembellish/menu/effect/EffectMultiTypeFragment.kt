/*
 * Shows a vertical list of inner effect thumbnails for a multi-effect cutout material and reports
 * which one the user picks. The fragment keeps the thumbnail list and a lazily built adapter.
 * setData fills the list, builds or reuses the adapter, hands it the MediatorLiveData given
 * earlier through setMultiLiveData, and rebinds the entity. On a tap, the adapter saves the
 * position in preferences keyed by materialId, updates the entity and posts a new
 * CutoutMaterialBean. setMultiLiveData must run before setData for any bean to be posted.
 */
package com.renvozo.meitupic.modularembellish.menu.effect

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.prefs.PreferenceUtils
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.beans.CutoutMaterialBean
import dorroria.ItemSpacingDecoration
import com.renvozo.meitupic.modularembellish.widget.VerticalColorfulBorderLayout
import com.renvozo.pug.core.PugLog
import frame.GlideRequestsFactory
import display.DensityUtils

class EffectMultiTypeFragment constructor(): Fragment() {
    companion object Factory {
        private val TAG = "EffectMultiTypeFragment"
        /**
         * Preference file holding, per materialId key, the last inner position the user chose;
         * bindEntity reads it and onInnerClick writes it.
         */
        const val SP_NAME = "sp_effect_multitype"

        fun createFragment() : EffectMultiTypeFragment{
            return EffectMultiTypeFragment()
        }
    }

    /**
     * Views looked up by id; cleared in onDestroyView so views from a destroyed hierarchy are not
     * handed back later.
     */
    private val viewCache = mutableMapOf<Int, View?>()
    /**
     * Handed to the adapter as its data list; setData replaces its contents with the entity's
     * innerThumbnail.
     */
    private val thumbnails = mutableListOf<String>()
    private var adapter: EffectMultiTypeAdapter? = null
    private var liveData: MediatorLiveData<CutoutMaterialBean>? = null

    /**
     * Uses the looper of the thread that builds the fragment; its only job is the delayed adapter
     * attach.
     */
    private val handler: Handler = object : Handler() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_cutout_effect_multi_type, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending 300 ms attach so it cannot run after the view is gone.
        handler.removeCallbacksAndMessages(null)
        clearViewCache()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        (getCachedView(R.id.rv_list) as RecyclerView).layoutManager = layoutManager

        (getCachedView(R.id.rv_list) as RecyclerView).addItemDecoration(ItemSpacingDecoration((RecyclerView.VERTICAL), 12))
        // The adapter is attached 300 ms after the view is created. If setData created an adapter
        // first, this block attaches that adapter instead of building a new one.
        handler.postDelayed({
            context?.also {
                PugLog.recordLevel1Format(TAG, "onViewCreated-EffectMultiTypeAdapter")
                adapter = adapter ?: EffectMultiTypeAdapter(it, thumbnails)
                (getCachedView(R.id.rv_list) as RecyclerView).adapter = adapter
            }
        }, 300)
    }

    /**
     * Ignores null entities and those without isMultiEffectMaterial. getCachedView returns null
     * before the view exists, and the cast would then throw, so this needs the view created.
     */
    fun setData(entity: CutoutImgMaterialEntity?) {
        PugLog.recordLevel1Format(TAG, "setData")
        if (entity == null) {
            return
        }

        if (!entity.isMultiEffectMaterial) {
            return
        }

        thumbnails.clear()
        thumbnails.addAll(entity.innerThumbnail)

        // If context is null here, adapter stays null and the list gets no adapter until the
        // delayed block in onViewCreated builds one.
        if (adapter == null) {
            context?.also {
                adapter = EffectMultiTypeAdapter(it, thumbnails)
            }
            (getCachedView(R.id.rv_list) as RecyclerView).adapter = adapter
        }
        adapter?.also {
            liveData?.let { liveData ->
                it.setLiveData(liveData)
                //初始化加载特效
                if (!entity.undoAction) {
                    // With undoAction set, no bean is posted; only the list is rebound.
                    liveData.postValue(CutoutMaterialBean(entity))
                }

            }
            it.bindEntity(entity)
        }
    }

    fun setMultiLiveData(multiLiveData: MediatorLiveData<CutoutMaterialBean>) {
        this.liveData = multiLiveData
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * getOrPut stores the lookup result, but a null entry counts as absent, so a missing view is
     * searched again on the next call.
     */
    fun getCachedView(id: Int) = viewCache.getOrPut(id) {
        view?.findViewById(id)
    }

    class EffectMultiTypeAdapter(private val context: Context, data: MutableList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_effect_multi_type, data) {

        /**
         * Row last drawn as selected; onInnerClick ignores taps on this row.
         */
        private var selectedPosition = 0

        private var entity: CutoutImgMaterialEntity? = null

        private var liveData: MediatorLiveData<CutoutMaterialBean>? = null

        fun setLiveData(multiLiveData: MediatorLiveData<CutoutMaterialBean>) {
            this.liveData = multiLiveData
        }

        override fun convert(helper: BaseViewHolder, item: String) {
            val imageView: ImageView = helper.getView(R.id.iv)
            val colorfullBorderLayout: VerticalColorfulBorderLayout = helper.getView(R.id.vcbl_cutout_effect_multi)
            val adapterPosition: Int = helper.adapterPosition
            // With no bound entity, rows get no selection state, click listener or image.
            entity?.also { e ->
                if (e.curInnerSelectPosition == adapterPosition) {
                    colorfullBorderLayout.selectedState = true
                    selectedPosition = adapterPosition
                } else {
                    colorfullBorderLayout.selectedState = false
                }
                imageView.setOnClickListener {
                    onInnerClick(adapterPosition, e, it)
                }
                GlideRequestsFactory.with(context).load(item)
                        .transform(MultiTransformation(CenterCrop(), RoundedCorners(DensityUtils.dp2px(2f))))
                        .placeholder(R.drawable.meitu_empty_photo)
                        .into(imageView)
            }
        }

        /**
         * Always clears the rows first, so a null entity leaves the data list empty without
         * calling notifyDataSetChanged.
         */
        fun bindEntity(entity: CutoutImgMaterialEntity?) {
            data.clear()
            entity?.also {
                this.entity = it
                // Restores the saved choice unless undoing, e.g. materialId 42 with saved value 2
                // sets curInnerMaterialPosition to 2; with nothing saved it becomes 0.
                if (!it.undoAction) {
                    (it).curInnerMaterialPosition = PreferenceUtils.getIntNamedWithDefault(context, SP_NAME,
                            "${it.materialId}", 0)
                }
                data.addAll(it.innerThumbnail)
                // Reports the first inner effect dir, which assumes mInnerEffectDirs has at least
                // one entry.
                EventReporter.onEvent("mh_cutout_effects_try",
                        "\u7d20\u6750ID", "${it.mInnerEffectDirs[0]}")
                notifyDataSetChanged()
            }
        }

        /**
         * Tapping row 3 while row 1 is selected saves 3 under the materialId, calls
         * updateInnerIndex(3), redraws every row, reports the dir at the new
         * curInnerMaterialPosition and posts the entity.
         */
        private fun onInnerClick(position: Int, material: CutoutImgMaterialEntity, view: View) {
            if (selectedPosition == position) {
                return
            }
            PreferenceUtils.putIntNamed(context, SP_NAME, "${material.materialId}", position)
            material.updateInnerIndex(position)
            notifyDataSetChanged()

            EventReporter.onEvent("mh_cutout_effects_try",
                    "\u7d20\u6750ID", "${material.mInnerEffectDirs[material.curInnerMaterialPosition]}")
            liveData?.also {
                it.postValue(CutoutMaterialBean(material))
            }
        }
    }
}
