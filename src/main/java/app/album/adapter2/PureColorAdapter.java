/*
 * Feeds a RecyclerView strip of PureColorItem entries. Items of type 1 become fixed-width Space
 * gaps and all other items become color previews. Every bind writes the adapter position into the
 * item's id, and selectItem passes that stored id to setSelectedId, so the id equals the position
 * once the item has been bound. Color previews switch to a taller height when selected. The first
 * preview draws a mask background instead of the custom rounded drawing.
 */
package app.album.adapter2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import listener.ItemClickListener;
import recycler.BaseRecyclerAdapter;
import recycler.BaseViewHolder2;

import com.renvozo.album2.purecolor.PureColorItem;
import com.renvozo.album2.purecolor.PureColorPreviewWithBorder;
import com.renvozo.framework.R;

import java.util.List;

public class PureColorAdapter extends BaseRecyclerAdapter<PureColorItem> {

    public PureColorAdapter(@NonNull List<PureColorItem> items, @Nullable ItemClickListener<PureColorItem> l) {
        super(items, l);
    }

    @Nullable
    private PureColorItem getColorItem(int adapterPosition) {
        // Out-of-range positions, including the -1 and one-past-end neighbours asked for in
        // updateView, yield null; getItemViewType then falls back to the base class type.
        if (adapterPosition < 0 || adapterPosition >= this.items.size()) {
            return null;
        }
        return this.items.get(adapterPosition);
    }

    @Override
    public int getItemViewType(int adapterPosition) {
        PureColorItem item = getColorItem(adapterPosition);
        if (item != null) {
            // Type 1 selects the Space holder in createItemViewHolder, and every other type
            // inflates the color layout.
            return item.getType();
        }
        return super.getItemViewType(adapterPosition);
    }

    @NonNull
    @Override
    protected BaseViewHolder2<PureColorItem> createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                Space space = new Space(parent.getContext());
                int width = parent.getContext().getResources().getDimensionPixelOffset(R.dimen.pure_color_color_item_space);
                // The gap width comes from a dimension resource, and its height fills the strip.
                space.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                return new SpaceViewHolder(space);
            default:
                return new PureColorViewHolder(parent, R.layout.meitu_pure_color_item);
        }
    }

    public void selectItem(int position) {
        // The id read here is the position written by the last updateView for this item.
        setSelectedId(this.items.get(position).getId());
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they move with the list rather than with the items.
        return position;
    }

    /**
     * 颜色视图
     */
    private class PureColorViewHolder extends BaseViewHolder2<PureColorItem> {
        PureColorPreviewWithBorder colorPreview;

        public PureColorViewHolder(@NonNull ViewGroup parent, int layoutId) {
            super(parent, layoutId);
            this.colorPreview = (PureColorPreviewWithBorder) findView(R.id.view_bg);
        }

        @Override
        protected void updateView() {
            final int position = getAdapterPosition();
            // Rewriting the id on every bind keeps it equal to the current position after items
            // shift.
            this.data.setId(position);

            // update item height
            ViewGroup.LayoutParams param = this.colorPreview.getLayoutParams();
            // The height switches between the selected and normal dimensions. The params are
            // reassigned only on a real change, because setLayoutParams requests a new layout.
            int heightId = this.data.isSelected() ? R.dimen.pure_color_color_item_height_selected : R.dimen.pure_color_color_item_height_normal;
            int height = this.colorPreview.getContext().getResources().getDimensionPixelOffset(heightId);
            if (param.height != height) {
                param.height = height;
                this.colorPreview.setLayoutParams(param);
            }

            // Position 0 gets the mask background, no custom drawing, and no rounded-corner flags.
            if (position == 0) {
                this.colorPreview.setNeedCustomDraw(false);
                this.colorPreview.setPureColorItem(this.data);
                this.colorPreview.setBackgroundResource(R.drawable.meitu_pure_color_mask);
            } else {
                this.colorPreview.setBackgroundResource(0);
                this.colorPreview.setNeedCustomDraw(true);
                this.colorPreview.setPureColorItem(this.data);

                // 与空格相邻的一侧画圆角
                int left = PureColorAdapter.this.getItemViewType(position - 1);
                boolean leftTop = (left == 1);
                boolean rightBottom = false;
                if (getAdapterPosition() == PureColorAdapter.this.getItemCount() - 1 || PureColorAdapter.this.getItemViewType(position + 1) == 1) {
                    rightBottom = true;
                }
                this.colorPreview.setRoundedCorners(leftTop, rightBottom, leftTop, rightBottom);
            }
        }
    }

    /**
     * 空格
     */
    private class SpaceViewHolder extends BaseViewHolder2<PureColorItem> {

        public SpaceViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void updateView() {
            final int position = getAdapterPosition();
            // Spaces also receive their position as id, so selectItem on a space's position uses
            // that value.
            this.data.setId(position);
        }
    }

}
