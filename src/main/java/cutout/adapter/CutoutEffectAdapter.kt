/*
 * Fills cutout effect tiles from the material items held by GroupedMaterialAdapter. Each bind runs
 * the base bind, then casts items[position] to CutoutImgMaterialEntity and sets the selection
 * border, the thumbnail, the download progress, the multi-effect icon, the badge and the none
 * marker. The name label appears only after enableSelection has been called, and never on the none
 * item. Clicks go to the listener that each holder passes to SelectableViewHolder. Unlike the
 * background adapter, no material id gets special handling.
 */
package cutout.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.selector.data.SelectableViewHolder
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.gdpr.GdprUtils
import com.renvozo.library.uxkit.widget.mbp.MaterialProgressBar
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.widget.VerticalColorfulBorderLayout
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.pug.core.PugLog
import frame.GlideRequestsFactory
import display.DensityUtils

/**
 * subCategory feeds the base class and log lines. A null context skips thumbnail loading. The
 * listener is given to every holder.
 */
class CutoutEffectAdapter(private val subCategory: SubCategoryEntity,
                          mode: Int,
                          private val context: Context?,
                          private val listener: BaseMaterialFragment.ClickListener?) : GroupedMaterialAdapter<CutoutEffectAdapter.EffectViewHolder>(subCategory, mode) {
    /**
     * Starts false, and the only method that changes it sets it to true; it controls just the name
     * label.
     */
    private var selectionEnabled = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EffectViewHolder {
        val itemV = LayoutInflater.from(parent.context).inflate(R.layout.item_cutout_effect, parent, false)
        return EffectViewHolder(itemV, listener)
    }

    override fun onBindViewHolder(holder: EffectViewHolder, position: Int) {
        // The base bind runs first, so the view state set below wins over anything the base sets.
        super.onBindViewHolder(holder, position)
        PugLog.recordLevel1Format("CutoutEffectAdapter", "category " + subCategory.getCategoryId() + "position:" + position)
        // Compares against the base adapter's selectedPosition, so only one tile shows the
        // selected border.
        holder.getBorderLayout()?.selectedState = selectedPosition == position
        val entity = items[position] as CutoutImgMaterialEntity
        if (holder.getIconView() != null) {
            bindPreview(holder, entity)
        }

        // Called before isMultiEffectMaterial is read on the next lines; keep that order if these
        // lines move.
        entity.initExtraFieldsIfNeed()
        val randomIv = holder.getRandomIcon()
        // The random icon appears only for multi-effect materials and is hidden otherwise, so
        // recycled holders are reset.
        if (entity.isMultiEffectMaterial) randomIv?.visibility = View.VISIBLE else randomIv?.visibility = View.GONE
        bindMaterialBadge(entity, holder, shouldShowLock(entity))
        if (entity.isNoneMaterial) {
            holder.getNoneView()?.visibility = View.VISIBLE
        } else {
            holder.getNoneView()?.visibility = View.GONE
        }

        // Before enableSelection, every name is hidden. Afterwards, all names except the none
        // item's are shown. The text is set even while hidden.
        holder.getNameView()?.visibility = if (!selectionEnabled || entity.isNoneMaterial) View.GONE else View.VISIBLE
        holder.getNameView()?.text = entity.getMaterialName()
    }

    /**
     * Triggers no notify call, so tiles already bound keep their hidden names until they are bound
     * again.
     */
    fun enableSelection() {
        selectionEnabled = true
    }

    private fun bindMaterialBadge(entity: CutoutImgMaterialEntity, holder: EffectViewHolder, showLock: Boolean) {
        // The new mark is reset first, so a recycled holder shows it only when the branch below
        // sets it.
        holder.getNewMarkView()?.visibility = View.GONE
        // The lock takes priority over every other badge.
        if (showLock) {
            holder.getTopRightIcon()?.setImageResource(R.drawable.meitu_material_ic_lock_white)
            holder.getTopRightIcon()?.visibility = View.VISIBLE
        } else {
            holder.getTopRightIcon()?.visibility = View.GONE
            val type = entity.getMaterialType()
            // Types 0 and 1 show the new mark only when online and isMelteNorNew. Type 2 shows the
            // time icon. Any other type shows no badge.
            if (type == 0 || type == 1) {
                if (entity.isOnline() && entity.isMelteNorNew) {
                    holder.getNewMarkView()?.visibility = View.VISIBLE
                }
            } else if (type == 2) {
                holder.getTopRightIcon()?.visibility = View.VISIBLE
                holder.getTopRightIcon()?.setImageResource(R.drawable.meitu_material_ic_time_white)
            }
        }
    }

    private fun bindPreview(holder: EffectViewHolder, entity: CutoutImgMaterialEntity) {
        val ivIcon = holder.getIconView()
        if (ivIcon != null && context != null) {
            val previewUrl = if (entity.isOnline()) entity.getPreviewUrl() else "file:///android_asset/" + entity.getThumbnailPath()
            // Every entity loads through Glide: centre crop, then 2dp rounded corners, a
            // placeholder while loading, an error drawable on failure, and no fade-in.
            GlideRequestsFactory.with(context)
                    .load(previewUrl)
                    .transform(MultiTransformation<Bitmap>(CenterCrop(),
                            RoundedCorners(DensityUtils.dpToPx(2f))))
                    .placeholder(R.drawable.meitu_empty_photo_fitxy)
                    .dontAnimate()
                    .error(R.drawable.shape_cutoutimg_default_bg)
                    .into(ivIcon)
            // Status 2 hides the bar. Other statuses hide it first, and only status 1 shows it
            // again with downloadProgress. Offline entities hide it.
            if (entity.isOnline()) {
                if (holder.getProgressBar() != null) {
                    if (entity.getDownloadStatus() == 2 || !entity.isOnline()) {
                        if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.GONE)) {
                            holder.getProgressBar()?.visibility = View.GONE
                        }
                    } else {
                        holder.getProgressBar()?.visibility = View.GONE
                        if (entity.getDownloadStatus() == 1) {
                            holder.getProgressBar()?.setProgress(entity.downloadProgress)
                            if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.VISIBLE)) {
                                holder.getProgressBar()?.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            } else {
                if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.GONE)) {
                    holder.getProgressBar()?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * The lock shows only when all four hold: threshold 1, account not enabled, status not 2, and
     * outside the GDPR region.
     */
    private fun shouldShowLock(entity: CutoutImgMaterialEntity): Boolean {
        return isThresholdMaterial(entity) && !AccountLoginHelper.isAccountEnabled() && !isDownloaded(entity) && !GdprUtils.isInGdprRegion()
    }

    /**
     * Public, so code outside the adapter can use the same threshold test.
     */
    fun isThresholdMaterial(entity: MaterialEntity): Boolean {
        return entity.getThreshold() == 1
    }

    private fun isDownloaded(entity: CutoutImgMaterialEntity): Boolean {
        return entity.getDownloadStatus() == 2
    }

    /**
     * Views are resolved once per holder; any may be null if the layout lacks its id, so callers
     * use safe calls.
     */
    inner class EffectViewHolder(view: View, listener: View.OnClickListener?) : SelectableViewHolder(view, listener) {
        private val borderLayout: VerticalColorfulBorderLayout? = itemView.findViewById(R.id.vcbl_cutout_effect)
        private val iconView: ImageView? = itemView.findViewById(R.id.iv)
        private val newMarkView: View? = itemView.findViewById(R.id.v_new)
        private val noneView: View? = itemView.findViewById(R.id.iv_none)
        private val topRightIcon: ImageView? = itemView.findViewById(R.id.iv_top_right)
        private val progressBar: MaterialProgressBar? = itemView.findViewById(R.id.download_progress_view)
        private val colorChooserIcon: ImageView? = itemView.findViewById(R.id.iv_color_chooser)
        private val nameView: TextView? = itemView.findViewById(R.id.tv_name)
        private val randomIcon: ImageView? = itemView.findViewById(R.id.random_iv)

        fun getBorderLayout(): VerticalColorfulBorderLayout? {
            return borderLayout
        }

        fun getProgressBar(): MaterialProgressBar? {
            return progressBar
        }

        fun getIconView(): ImageView? {
            return iconView
        }

        fun getNoneView(): View? {
            return noneView
        }

        fun getRandomIcon(): ImageView? {
            return randomIcon
        }

        fun getTopRightIcon(): ImageView? {
            return topRightIcon
        }

        fun getNewMarkView(): View? {
            return newMarkView
        }

        fun getNameView(): TextView? {
            return nameView
        }
    }

    companion object
}
