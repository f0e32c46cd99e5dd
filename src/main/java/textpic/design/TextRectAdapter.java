/*
 * Shows TextRectInfo items as 64 dp centre-cropped thumbnails, dimmed while their files are
 * missing. A tap goes through select, which sets the tapped item's flag, clears the others and
 * redraws only the rows whose flag flipped. The item is then handed to the listener. Lookups by id
 * or by selected flag give -1 when nothing matches. refreshItem lets download code redraw one
 * item's row from outside.
 */
package textpic.design;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvozo.bean.textpic.base.TextRectInfo;

import java.util.List;

import listener.ItemClickListener;
import recycler.BaseListAdapter;
import recycler.BaseViewHolder2;

/**
 * The thumbnail list of the text design screen (templates or backgrounds): a tap selects the item
 * (kept in the item's own selected flag) and is then handed to the screen's listener.
 */
public class TextRectAdapter<T extends TextRectInfo> extends BaseListAdapter<T> {

    private final Fragment fragment;

    public TextRectAdapter(Fragment fragment, @NonNull List<T> items, ItemClickListener<T> listener) {
        super(items, listener);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    protected BaseViewHolder2<T> createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // At density 3, 64 dp gives 192 px square.
        int size = Math.round(64 * parent.getResources().getDisplayMetrics().density);
        ImageView thumb = new ImageView(parent.getContext());
        thumb.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new BaseViewHolder2<T>(thumb) {
            @Override
            protected void updateView() {
                thumb.setSelected(data.isSelected());
                // A download in progress or failed shows dimmed until its files are in.
                thumb.setAlpha(data.isDownloaded() || data.getProgress() < 0 ? 1f : 0.5f);
                Glide.with(fragment).load(data.getThumbnailUrl()).into(thumb);
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder2<T> holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // The position is taken at tap time, since the bound position can be stale;
            // NO_POSITION means the row is leaving the list.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            select(index);
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, items.get(index), index);
            }
        });
    }

    /**
     * Notifies only rows whose flag actually changes, usually the old and the new selection.
     * Tapping an item that is already the only selected one redraws nothing.
     */
    private void select(int index) {
        for (int i = 0; i < items.size(); i++) {
            boolean selected = i == index;
            if (items.get(i).isSelected() != selected) {
                items.get(i).setSelected(selected);
                notifyItemChanged(i);
            }
        }
    }

    /** Position of the item with this id, or -1. */
    public int findPositionById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedPosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when no item is selected.
     */
    public T getSelected() {
        int position = getSelectedPosition();
        return position < 0 ? null : items.get(position);
    }

    /** Redraws the row of the item whose download state changed. */
    public void refreshItem(RecyclerView list, TextRectInfo item) {
        // indexOf matches by equals. When the caller holds a different object for the same item,
        // the id lookup finds it instead.
        int position = items.indexOf(item);
        if (position < 0) {
            position = findPositionById(item.getId());
        }
        // Skips the redraw while RecyclerView is computing a layout, where notifyItemChanged would
        // throw. Also skips it when the item is not in the list.
        if (position >= 0 && !list.isComputingLayout()) {
            notifyItemChanged(position);
        }
    }
}
