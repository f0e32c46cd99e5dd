package recycler;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.bean.textpic.base.SelectableItem;

import java.util.List;

import listener.ItemClickListener;

/**
 * Adapter over a list of selectable items: binds each to its holder, tells the listener of clicks,
 * and keeps one item selected by its id.
 */
public abstract class BaseRecyclerAdapter<T extends SelectableItem> extends RecyclerView.Adapter<BaseViewHolder2<T>> {

    @NonNull
    protected final List<T> items;
    @Nullable
    private final ItemClickListener<T> listener;

    public BaseRecyclerAdapter(@NonNull List<T> items, @Nullable ItemClickListener<T> listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    protected abstract BaseViewHolder2<T> createItemViewHolder(@NonNull ViewGroup parent, int viewType);

    @NonNull
    @Override
    public BaseViewHolder2<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final BaseViewHolder2<T> holder = createItemViewHolder(parent, viewType);
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (listener != null && position >= 0 && position < items.size()) {
                listener.onItemClick(v, items.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder2<T> holder, int position) {
        holder.bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Selects the items with this id and clears the others. */
    public void setSelectedId(long id) {
        for (T item : items) {
            item.setSelected(item.getId() == id);
        }
        notifyDataSetChanged();
    }

    /** The first selected item, or null. */
    @Nullable
    public T getSelectedItem() {
        for (T item : items) {
            if (item.isSelected()) {
                return item;
            }
        }
        return null;
    }
}
