/*
 * Backs a RecyclerView with a list of items, leaving holder creation to subclasses and binding
 * each position's item into its holder. onCreateViewHolder wraps the subclass factory and gives
 * each holder one click listener, which passes the holder's bound data and current position to the
 * optional ItemClickListener. Every method that changes the list calls notifyDataSetChanged, so
 * all visible rows are rebound.
 */
package recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import listener.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * base class for multi item adapter
 *
 * @param <T> data class for each item
 */
public abstract class BaseListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder2<T>> {

    /**
     * The list constructor keeps the caller's list as given, not a copy, so the caller and this
     * adapter share its contents.
     */
    @NonNull
    protected final List<T> items;
    protected final ItemClickListener<T> itemClickListener;

    protected BaseListAdapter(@Nullable ItemClickListener<T> itemClickListener) {
        this.items = new ArrayList<>();
        this.itemClickListener = itemClickListener;
    }

    public BaseListAdapter(@NonNull List<T> items, @Nullable ItemClickListener<T> itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    /**
     * The data comes from the holder's last bindData call, and the position is read when the click
     * happens, so it follows later moves. With no listener the click is dropped.
     */
    private void dispatchItemClick(BaseViewHolder2 holder, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(view, (T) holder.getData(), holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the live list, so edits made through it need a notify call before the view shows
     * them.
     */
    @NonNull
    public List<T> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void replaceItems(List<T> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void addItems(List<T> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }

    public void resetItems(List<T> data) {
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder2<T> holder, int position) {
        holder.bindData(items.get(position));
    }

    @NonNull
    protected abstract BaseViewHolder2<T> createItemViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    @NonNull
    public final BaseViewHolder2<T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BaseViewHolder2<T> itemViewHolder = createItemViewHolder(parent, viewType);

        // 为每个itemView注册点击事件
        itemViewHolder.itemView.setOnClickListener(view -> dispatchItemClick(itemViewHolder, view));

        return itemViewHolder;
    }
}
