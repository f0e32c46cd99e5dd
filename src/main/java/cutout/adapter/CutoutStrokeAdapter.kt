/*
 * Binds cutout stroke materials into cells, each with a bordered preview, a download progress bar,
 * a lock, new or timed badge, a "none" marker and a colour-chooser marker. onBindViewHolder runs
 * the base binding, marks the border selected when the row equals the inherited selectedPosition,
 * loads the preview, then sets the status icons and markers. The lock comes from isLocked, which
 * combines the threshold check, the account state, the download status and the GDPR region. Clicks
 * are handled by SelectableViewHolder through the listener passed in.
 */
package cutout.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.selector.data.SelectableViewHolder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.widget.VerticalColorfulBorderLayout
import com.renvozo.gdpr.GdprUtils
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.pug.core.PugLog
import frame.GlideRequestsFactory
import display.DensityUtils

/**
 * 描边素材的适配器
 * @param subCategory 物料包
 * @param type 素材类型
 * @param context 上下文
 */
class CutoutStrokeAdapter(private val subCategory: SubCategoryEntity,
                          private val type: Int,
                          private val context: Context?,
                          private val listener: BaseMaterialFragment.ClickListener?) :
        GroupedMaterialAdapter<CutoutStrokeAdapter.EffectViewHolder>(subCategory,type) {

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        PugLog.recordLevel1Format(TAG, "category " + subCategory.categoryId + "position:"+position)

        // The border is reset on every bind so that recycled cells never keep another row's
        // highlight.
        if (position == selectedPosition) {
            holder.colorBorderLayout?.selectedState = true
        } else {
            holder.colorBorderLayout?.selectedState = false
        }

        // Every item must be a CutoutImgMaterialEntity, or the cast throws.
        val materialEntity = items[position] as CutoutImgMaterialEntity

        if (null != holder.effectImage) {
            bindPreview(holder, materialEntity)
        }

        // The lock decision is computed here and passed in, so updateStatusIcons only draws.
        updateStatusIcons(materialEntity, holder, isLocked(materialEntity))

        if (materialEntity.isNoneMaterial) {
            holder.noneView?.visibility = View.VISIBLE
        } else {
            holder.noneView?.visibility = View.GONE
        }

        if (materialEntity.isColorAdjustEnable) {
            holder.colorChooserImage?.visibility = View.VISIBLE
        } else {
            holder.colorChooserImage?.visibility = View.GONE
        }
    }

    /**
     * 绑定布局
     */
    private fun bindPreview(holder: EffectViewHolder, materialEntity: CutoutImgMaterialEntity) {
        if (null == holder.effectImage || null == context) {
            return
        }

        // Unlike the shape adapter, this uses thumbnailPath for local items.
        val urlPath = if (materialEntity.isOnline) materialEntity.previewUrl else "file:///android_asset/"+ materialEntity.thumbnailPath
        val tempLog = "urlPath:$urlPath"
        PugLog.recordLevel1Format(TAG, tempLog)
        val mRequestManager = GlideRequestsFactory.with(context)

        mRequestManager.load(urlPath)
                .error(R.drawable.meitu_empty_photo_fitxy).fitCenter()
                .placeholder(R.drawable.shape_cutoutimg_default_bg)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(DensityUtils.dpToPx(2f))))
                .into(holder.effectImage)

        // The progress bar shows only for an online, not yet downloaded item whose downloadStatus
        // is 1, filled to downloadProgress. Every other case hides it. The visibility checks only
        // skip redundant visibility changes.
        if (materialEntity.isOnline) {
            if (null != holder.progressBar) {
                if (materialEntity.isOnline && !isDownloaded(materialEntity)) {
                    if (materialEntity.downloadStatus == 1) {
                        holder.progressBar?.setProgress(materialEntity.downloadProgress)
                        if (null == holder.progressBar || holder.progressBar?.visibility != View.VISIBLE) {
                            holder.progressBar?.visibility = View.VISIBLE
                        }
                    } else if (holder.progressBar?.visibility != View.GONE) {
                        holder.progressBar?.visibility = View.GONE
                    }
                } else {
                    if (null == holder.progressBar || holder.progressBar?.visibility != View.GONE) {
                        holder.progressBar?.visibility = View.GONE
                    }
                }
            }
        } else {
            if (null == holder.progressBar || holder.progressBar?.visibility != View.GONE) {
                holder.progressBar?.visibility = View.GONE
            }
        }
    }

    private fun updateStatusIcons(materialEntity: CutoutImgMaterialEntity, holder: EffectViewHolder, locked: Boolean) {
        // The new badge is hidden first, because a recycled holder may still show it from another
        // row.
        holder.newBadge?.visibility = View.GONE

        // A lock replaces every other status icon, so a locked new item shows no new badge.
        if (locked) {
            holder.topRightImage?.setImageResource(R.drawable.meitu_material_ic_lock_white)
            holder.topRightImage?.visibility = View.VISIBLE
            return
        }

        //-----------根据Material的状态，设置icon显示------------
        holder.topRightImage?.visibility = View.GONE
        when (materialEntity.materialType) {
            0, 1 ->
                if (materialEntity.isOnline && materialEntity.isMelteNorNew) {
                    holder.newBadge?.visibility = View.VISIBLE
                }

            2 -> {
                //是即将上架素材
                holder.topRightImage?.visibility = View.VISIBLE
                holder.topRightImage?.setImageResource(R.drawable.meitu_material_ic_time_white)
            }
        }
    }

    private fun isLocked(materialEntity: CutoutImgMaterialEntity): Boolean {
        // Example: threshold 1, account not enabled, downloadStatus 0 and outside the GDPR region
        // gives true. The same item with downloadStatus 2, or inside the region, gives false.
        return isVipOnly(materialEntity) && !AccountLoginHelper.isAccountEnabled() && !isDownloaded(materialEntity) && !GdprUtils.isInGdprRegion()
    }

    fun isVipOnly(materialEntity: MaterialEntity): Boolean {
        // True only when threshold equals 1.
        return materialEntity.threshold == 1
    }

    /**
     * 素材是否被下载
     */
    private fun isDownloaded(materialEntity: CutoutImgMaterialEntity): Boolean {
        // Only status 2 counts as downloaded, and status 1 is the one that shows progress.
        return materialEntity.downloadStatus == 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        return EffectViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cutout_effect, parent, false),listener)
    }

    /**
     * Every view lookup is nullable, so a layout lacking an id just skips that part of binding.
     */
    inner class EffectViewHolder(itemView: View, listener: View.OnClickListener?) : SelectableViewHolder(itemView, listener) {
        val colorBorderLayout: VerticalColorfulBorderLayout? = itemView.findViewById(R.id.vcbl_cutout_effect)
        val effectImage: ImageView? = itemView.findViewById(R.id.iv)
        val progressBar: MaterialProgressBar? = itemView.findViewById(R.id.download_progress_view)
        val topRightImage: ImageView? = itemView.findViewById(R.id.iv_top_right)
        val newBadge: View? = itemView.findViewById(R.id.v_new)
        val noneView: View? = itemView.findViewById(R.id.iv_none)
        val colorChooserImage: ImageView? = itemView.findViewById(R.id.iv_color_chooser)
    }

    companion object {
        private const val TAG = "CutoutStrokeAdapter"
    }
}
