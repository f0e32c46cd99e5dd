/*
 * Base holder that stores the item passed to bindData and then calls updateView, so subclasses
 * read the data field when they refresh their views.
 */
package recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder 基类
 *
 * @param <DATA> 本次ViewHolder所绑定的数据
 */
public abstract class BaseViewHolder2<DATA> extends RecyclerView.ViewHolder {

    @Nullable
    protected DATA data;

    public BaseViewHolder2(@NonNull ViewGroup parent, int layoutId) {
        // Inflates without attaching to the parent, because RecyclerView adds the item view
        // itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    /**
     * Returns null when no descendant has the id; the cast to T is unchecked.
     */
    protected final <T extends View> T findView(int id) {
        return itemView.findViewById(id);
    }

    protected abstract void updateView();

    public final void bindData(DATA data) {
        this.data = data;

        updateView();
    }

    public BaseViewHolder2(View itemView) {
        super(itemView);
    }

    @Nullable
    public DATA getData() {
        return data;
    }
}
