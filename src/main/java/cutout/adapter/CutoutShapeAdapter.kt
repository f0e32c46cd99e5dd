/*
 * Binds cutout shape materials from the grouped material adapter's items into image cells and
 * loads each preview through Glide. Online items load their preview URL and local items load an
 * asset path. Mode 1 switches the placeholder to black and gives each new cell a white colour
 * filter, while other modes use the default background placeholder.
 */
package cutout.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.selector.data.SelectableViewHolder
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.modularembellish.R
import frame.GlideRequestsFactory

/**
 * 形状的资源适配器
 *
 * @param subCategory 物料包
 * @param type 素材类型
 * @param context 上下文
 * @param mode 显示状态模式
 */
class CutoutShapeAdapter(private val subCategory: SubCategoryEntity,
                         private val type: Int,
                         private val context: Context?,
                         var mode:Int,
                         private val listener: BaseMaterialFragment.ClickListener?):
        GroupedMaterialAdapter<CutoutShapeAdapter.ShapeViewHolder>(subCategory,type){

    override fun onBindViewHolder(holder: ShapeViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Every item in this adapter must be a CutoutImgMaterialEntity, or the cast throws.
        val materialEntity = items[position] as CutoutImgMaterialEntity

        val urlPath = if (materialEntity.isOnline) materialEntity.previewUrl else "file:///android_asset/"+materialEntity.thumbnailPathWithoutSuffix

        // Without a context or an image view, the cell keeps whatever it last showed.
        if (context != null && null != holder.shapeView) {
            GlideRequestsFactory.with(context).load(urlPath).placeholder(if(mode==1){R.color.black}else{R.drawable.shape_cutoutimg_default_bg}).into(holder.shapeView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShapeViewHolder = ShapeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cutout_shape, parent, false),listener)

    inner class ShapeViewHolder(itemView: View, listener: View.OnClickListener?) : SelectableViewHolder(itemView, listener) {
        val shapeView: ImageView? = itemView.findViewById(R.id.iv_shape)

        init {
            // mode is read only when a holder is created, so changing it later leaves existing
            // cells with or without the filter they already have.
            if (mode==1){
                shapeView?.setColorFilter(Color.parseColor("#ffffff"))
            }
        }
    }

}
