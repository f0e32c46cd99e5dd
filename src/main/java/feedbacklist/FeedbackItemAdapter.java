/*
 * Shows each FeedbackItemModel of a list as a full-width FeedbackItemView and hands the tapped
 * model to the click listener. The list is held as given, not copied, so changes to it show only
 * after a notify call.
 */
package feedbacklist;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.business.ads.core.feature.feedback.adapter.FeedbackItemView;
import com.renvozo.business.ads.core.feature.feedback.model.FeedbackItemModel;

import java.util.List;

/** The feedback dialog's list: one FeedbackItemView a model; a click hands the model to the listener. */
public class FeedbackItemAdapter extends RecyclerView.Adapter<FeedbackItemAdapter.ItemHolder> {

    public interface ItemClickListener {
        void onItemClick(FeedbackItemModel itemModel);
    }

    private final List<FeedbackItemModel> items;
    /**
     * Read when a click happens, not when an item is bound, so a listener set later also serves
     * items already on screen.
     */
    private ItemClickListener itemClickListener;

    public FeedbackItemAdapter(List<FeedbackItemModel> items) {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FeedbackItemView view = new FeedbackItemView(parent.getContext());
        // Width matches the list, height fits the item's content.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        // Each bind sets a new click listener that captures this model, so a recycled holder
        // reports the model of its new position.
        final FeedbackItemModel model = items.get(position);
        ((FeedbackItemView) holder.itemView).bindModel(model);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(model);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no items instead of failing.
        return items == null ? 0 : items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(@NonNull FeedbackItemView itemView) {
            super(itemView);
        }
    }
}
