/*
 * Binds a list of materials into preview cells. Each cell loads the material's large preview image
 * through GlideRequestsFactory and shows a badge chosen by material type. The list comes from
 * setMaterials and is read directly at bind time.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import java.util.List;

import frame.GlideRequestsFactory;

public class MaterialPreviewAdapter extends RecyclerView.Adapter<MaterialPreviewAdapter.PreviewViewHolder> {

    /**
     * Null until setMaterials is called; getItemCount treats null as an empty list.
     */
    private List<MaterialEntity> materials;
    private final Context context;

    public MaterialPreviewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return materials == null ? 0 : materials.size();
    }

    /**
     * Types 0 and 2 always show their badge, and type 1 shows its badge only when the material is
     * flagged new. Any other type, or a type-1 material that is not new, hides the badge with
     * GONE.
     */
    protected void updateNewBadge(MaterialPreviewAdapter.PreviewViewHolder viewHolder, MaterialEntity materialEntity) {
        final int materialType = materialEntity.getMaterialType();
        boolean shouldShowNewFlag = false;
        switch (materialType) {
            case 0:
                viewHolder.newBadge.setBackgroundResource(R.drawable.material_recommend);
                shouldShowNewFlag = true;
                break;
            case 1:
                if (materialEntity.isMelteNorNew()) {
                    viewHolder.newBadge.setBackgroundResource(R.drawable.material_new);
                    shouldShowNewFlag = true;
                }
                break;
            case 2:
                viewHolder.newBadge.setBackgroundResource(R.drawable.material_limit);
                shouldShowNewFlag = true;
                break;
        }
        if (shouldShowNewFlag) {
            viewHolder.newBadge.setVisibility(View.VISIBLE);
        } else {
            viewHolder.newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(PreviewViewHolder holder, int position) {
        // Tags the cell with its adapter position so click handlers can read it back from the
        // view.
        holder.itemView.setTag(position);
        MaterialEntity materialEntity = materials.get(position);
        // Compares against the id stored by the holder's previous bind, so a recycled holder
        // showing the same material keeps its image without a new request.
        if (holder.materialId != materialEntity.getMaterialId()) {
            // 仅在绑定的素材变化时重新加载预览图
            int defaultDrawable = R.drawable.meitu_material_center__material_preview_item_bg_transparent_two_column;
            GlideRequestsFactory.with(context).
                    load(materialEntity.getLargePreviewUrl()).
                    placeholder(defaultDrawable)
                    .error(defaultDrawable).
                    into(holder.previewImage);
        }
        updateNewBadge(holder, materialEntity);
        // Stored after the load step so the next bind can tell whether the material changed.
        holder.materialId = materialEntity.getMaterialId();
    }

    @Override
    public MaterialPreviewAdapter.PreviewViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__preview_list_item, parent, false);
        return new PreviewViewHolder(itemView);
    }

    /**
     * Only swaps the reference; this class does not notify the RecyclerView of the change.
     */
    public void setMaterials(List<MaterialEntity> materials) {
        this.materials = materials;
    }

    /**
     * Lets callers bind a holder outside RecyclerView's own bind pass, with the same reload check.
     */
    public void bindItem(PreviewViewHolder viewHolder, int position) {
        onBindViewHolder(viewHolder, position);
    }

    public static class PreviewViewHolder extends RecyclerView.ViewHolder {

        public final ImageView previewImage;

        public TextView newBadge;

        /**
         * Id of the material from the last bind; 0 until the first bind.
         */
        public long materialId;

        public PreviewViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.iv_material_preview);
            newBadge = itemView.findViewById(R.id.text_view_new);
        }
    }
}
