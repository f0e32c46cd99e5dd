/*
 * Fills cutout background tiles from the material items held by GroupedMaterialAdapter. Each bind
 * runs the base bind, then casts items[position] to CutoutImgMaterialEntity, so the list must
 * contain only that type. From the entity it sets the selection border, the thumbnail, the lock,
 * new or time badge, the none marker and the download progress. Two fixed material ids get extra
 * views, and one of them gets a fixed drawable instead of a thumbnail. Clicks go to the listener
 * that each holder passes to SelectableViewHolder.
 */
package cutout.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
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
 * subCategory is used by the base class and in log lines. A null context skips thumbnail loading
 * entirely. The listener is handed to every holder.
 */
class CutoutBackgroundAdapter(private val subCategory: SubCategoryEntity,
                              mode: Int,
                              private val context: Context?,
                              private val listener: BaseMaterialFragment.ClickListener?)
    : GroupedMaterialAdapter<CutoutBackgroundAdapter.BackgroundViewHolder>(subCategory, mode) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundViewHolder {
        val itemV = LayoutInflater.from(parent.context).inflate(R.layout.item_cutout_background, parent, false)
        return BackgroundViewHolder(itemV, listener)
    }

    override fun onBindViewHolder(holder: BackgroundViewHolder, position: Int) {
        // The base bind runs first, so the code below overrides any view state the base sets.
        super.onBindViewHolder(holder, position)
        PugLog.recordLevel1Format("CutoutEffectAdapter", "category " + subCategory.getCategoryId() + "position:" + position)
        // selectedPosition comes from the base adapter; only the matching position shows the
        // selected border.
        holder.getBorderLayout()?.selectedState = selectedPosition == position
        val entity = items[position] as CutoutImgMaterialEntity
        if (holder.getIconView() != null) {
            bindPreview(holder, entity)
        }
        bindMaterialBadge(entity, holder, shouldShowLock(entity))
        // Every visibility here is set in both branches, because holders are recycled and would
        // otherwise keep the state of an earlier item.
        if (entity.isNoneMaterial) {
            holder.getNoneView()?.visibility = View.VISIBLE
        } else {
            holder.getNoneView()?.visibility = View.GONE
        }
        if (holder.getDiyLayout() != null) {
            // Only material id 102400005 shows the diy layout.
            if (entity.getMaterialId() == 102400005L) {
                holder.getDiyLayout()?.visibility = View.VISIBLE
            } else {
                holder.getDiyLayout()?.visibility = View.GONE
            }
        }
        if (holder.getColorChooserIcon() != null) {
            // Only material id 102400004 shows the colour chooser icon; bindPreview also gives
            // this id a fixed drawable.
            if (entity.getMaterialId() == 102400004L) {
                holder.getColorChooserIcon()?.visibility = View.VISIBLE
            } else {
                holder.getColorChooserIcon()?.visibility = View.GONE
            }
        }
    }

    private fun bindPreview(holder: BackgroundViewHolder, entity: CutoutImgMaterialEntity) {
        val ivIcon = holder.getIconView()
        if (ivIcon != null && context != null) {
            val previewUrl = if (entity.isOnline()) entity.getPreviewUrl() else "file:///android_asset/" + entity.getThumbnailPath()
            if (entity.getMaterialId() == 102400004L) {
                // Clearing cancels any pending Glide load into this recycled view, so a late
                // thumbnail cannot overwrite the fixed drawable set next.
                GlideRequestsFactory.with(context).clear(ivIcon)
                holder.getIconView()?.setImageResource(R.drawable.meitu_cutout_background_diy_color)
            } else {
                // The image is centre-cropped, then given 2dp rounded corners. The placeholder
                // shows while loading, the error drawable shows on failure, and dontAnimate skips
                // the fade-in.
                GlideRequestsFactory.with(context)
                        .load(previewUrl)
                        .transform(MultiTransformation<Bitmap>(CenterCrop(),
                                RoundedCorners(DensityUtils.dpToPx(2f))))
                        .placeholder(R.drawable.meitu_empty_photo_fitxy)
                        .dontAnimate()
                        .error(R.drawable.shape_cutoutimg_default_bg)
                        .into(ivIcon)
            }
            // Status 2 hides the bar. Any other status hides it first, and only status 1 shows it
            // again with downloadProgress. Offline entities always hide it.
            if (entity.isOnline()) {
                if (holder.getProgressBar() != null) {
                    if (entity.getDownloadStatus() == 2 || !entity.isOnline()) {
                        if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.GONE)) {
                            holder.getProgressBar()?.setVisibility(View.GONE)
                        }
                    } else {
                        holder.getProgressBar()?.setVisibility(View.GONE)
                        if (entity.getDownloadStatus() == 1) {
                            holder.getProgressBar()?.setProgress(entity.downloadProgress)
                            if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.VISIBLE)) {
                                holder.getProgressBar()?.setVisibility(View.VISIBLE)
                            }
                        }
                    }
                }
            } else {
                if (!(holder.getProgressBar() != null && holder.getProgressBar()?.getVisibility() == View.GONE)) {
                    holder.getProgressBar()?.setVisibility(View.GONE)
                }
            }
        }
    }

    private fun bindMaterialBadge(entity: CutoutImgMaterialEntity, holder: BackgroundViewHolder, showLock: Boolean) {
        // The new mark is reset first, so only the branch below can show it on a recycled holder.
        holder.getNewMarkView()?.visibility = View.GONE
        // The lock takes priority; when it shows, neither the new mark nor the time icon appears.
        if (showLock) {
            holder.getTopRightIcon()?.setImageResource(R.drawable.meitu_material_ic_lock_white)
            holder.getTopRightIcon()?.visibility = View.VISIBLE
        } else {
            holder.getTopRightIcon()?.visibility = View.GONE
            val type = entity.getMaterialType()
            // Types 0 and 1 show the new mark only for online entities flagged isMelteNorNew. Type
            // 2 shows the time icon in the top-right slot. Any other type shows no badge.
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

    /**
     * All four checks must hold: threshold 1, account not enabled, status not 2, and outside the
     * GDPR region. For example, a threshold material with status 2 never shows a lock.
     */
    private fun shouldShowLock(entity: CutoutImgMaterialEntity): Boolean {
        return isThresholdMaterial(entity) && !AccountLoginHelper.isAccountEnabled() && !isDownloaded(entity) && !GdprUtils.isInGdprRegion()
    }

    /**
     * Public, so callers outside the adapter can apply the same threshold test.
     */
    fun isThresholdMaterial(entity: MaterialEntity): Boolean {
        return entity.getThreshold() == 1
    }

    private fun isDownloaded(entity: CutoutImgMaterialEntity): Boolean {
        return entity.getDownloadStatus() == 2
    }

    /**
     * Each view is looked up once per holder and may be null if the layout lacks that id, which is
     * why every caller uses safe calls.
     */
    inner class BackgroundViewHolder(itemView: View, listener: View.OnClickListener?) : SelectableViewHolder(itemView, listener) {
        private val borderLayout: VerticalColorfulBorderLayout? = itemView.findViewById(R.id.vcbl_cutout_effect)
        private val iconView: ImageView? = itemView.findViewById(R.id.iv)
        private val topRightIcon: ImageView? = itemView.findViewById(R.id.iv_top_right)
        private val newMarkView: View? = itemView.findViewById(R.id.v_new)
        private val noneView: View? = itemView.findViewById(R.id.iv_none)
        private val diyLayout: LinearLayout? = itemView.findViewById(R.id.ly_diy)
        private val progressBar: MaterialProgressBar? = itemView.findViewById(R.id.download_progress_view)
        private val colorChooserIcon: ImageView? = itemView.findViewById(R.id.iv_color_chooser)

        fun getBorderLayout(): VerticalColorfulBorderLayout? {
            return borderLayout
        }

        fun getProgressBar(): MaterialProgressBar? {
            return progressBar
        }

        fun getIconView(): ImageView? {
            return iconView
        }

        fun getColorChooserIcon(): ImageView? {
            return colorChooserIcon
        }

        fun getNoneView(): View? {
            return noneView
        }

        fun getTopRightIcon(): ImageView? {
            return topRightIcon
        }

        fun getDiyLayout(): LinearLayout? {
            return diyLayout
        }

        fun getNewMarkView(): View? {
            return newMarkView
        }
    }

    companion object
}
