/*
 * Binds a list of enhance selectors to RecyclerView items and tracks which type is selected. A
 * click goes through selectItem, which reports the click, toggles the host activity's preview,
 * clears the item's new badge, marks its tip seen, stores the type as selectedType, redraws every
 * item and then tells the listener. Binding reads selectedType and each selector's isNew and
 * haveChanged flags, so every change to them is followed by notifyDataSetChanged. The host
 * activity comes from the constructor's context; if that context is not an ActivityEnhanceGL,
 * items are left unbound.
 */
package app.velnedor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.widget.icon.IconView;
import com.renvozo.meitupic.modularembellish.ActivityEnhanceGL;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.bean.EnhanceSelector;
import com.renvozo.meitupic.modularembellish.OnEnhanceSelectedListener;

import java.util.ArrayList;

public class EnhanceAdapter extends RecyclerView.Adapter<EnhanceAdapter.EnhanceViewHolder> {

    /**
     * Width forced onto each item view during binding; 0 or less leaves the inflated width alone.
     */
    private int itemWidth;
    private ArrayList<EnhanceSelector> selectors;
    /**
     * Type of the highlighted selector, compared against selector.type rather than against a list
     * position.
     */
    private int selectedType;
    private OnEnhanceSelectedListener listener;
    private ActivityEnhanceGL activity;

    public EnhanceAdapter(Context context, int selectedType, ArrayList<EnhanceSelector> selectors) {
        this.selectedType = selectedType;
        this.selectors = selectors;
        if (context instanceof ActivityEnhanceGL) {
            activity = (ActivityEnhanceGL) context;
        }
    }

    private void onItemClick(int position, EnhanceSelector selector, View view){
        selectItem(position, selector, view);
    }

    @Override
    public int getItemCount() {
        return selectors.size();
    }

    /**
     * Order matters: selectedType is set before notifyDataSetChanged so the redraw highlights the
     * new item, and the listener runs last, after the adapter state is updated. Types 14 and 12
     * are reported and recorded but leave the preview as it is.
     */
    public void selectItem(int position, EnhanceSelector selector, View view) {
        trackClick(selector.type);
        if (!isSpecialType(selector.type)) {
            updateActivityState(selector.type);
        }

        if (selector.isNew) {
            selector.isNew = false;
        }
        activity.markEffectTipSeen(selector.type);
        selectedType = selector.type;
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelected(view, position, selector);
        }
    }

    public int getSelectedType() {
        return selectedType;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final EnhanceViewHolder holder, final int position) {
        if (activity == null) {
            return;
        }
        // Rewrites the layout params only when the width differs, so repeated binds do not request
        // extra layouts.
        if (holder.itemView != null && itemWidth > 0) {
            ViewGroup.LayoutParams param = holder.itemView.getLayoutParams();
            if (param != null && param.width != itemWidth) {
                param.width = itemWidth;
                holder.itemView.setLayoutParams(param);
            }
        }

        if (position < selectors.size()) {
            final EnhanceSelector selector = selectors.get(position);
            String text = activity.getResources().getString(selector.textResId);
            if (holder.textView != null && !TextUtils.isEmpty(text)) {
                holder.textView.setText(text);
            }
            // Type 14 shows a fixed drawable in imageView and hides iconView; every other type
            // shows its own icon resource in iconView.
            if (selector.type == 14) {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.imageView.setImageResource(R.drawable.meitu_img__enhance_icon);
            } else {
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setIconRes(selector.iconTextResId);
            }
            holder.newBadge.setVisibility(selector.isNew ? View.VISIBLE : View.INVISIBLE);
            // Special types never look selected, even when selectedType equals their type.
            if (selector.type == selectedType && !isSpecialType(selector.type)) {
                holder.textView.setSelected(true);
                holder.iconView.setSelected(true);
                holder.sizeText.setSelected(true);
            } else {
                holder.iconView.setSelected(false);
                holder.textView.setSelected(false);
                holder.sizeText.setSelected(false);
            }
            if (holder.sizeText != null) {
                if (selector.haveChanged) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.INVISIBLE);
                }
            }
            // The lambda captures the bind-time position; notifyDataSetChanged after each
            // selection rebinds all items, keeping it current.
            holder.itemView.setOnClickListener(view -> onItemClick(position, selector, view));
        }
    }

    @NonNull
    @Override
    public EnhanceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root's XML layout params are not applied; when itemWidth
        // is positive, onBindViewHolder sets the width.
        View view = View.inflate(parent.getContext(), R.layout.meitu_enhance__black_selector_item_new, null);
        EnhanceViewHolder holder = new EnhanceViewHolder(view);
        holder.textView = view.findViewById(R.id.selector_text);
        holder.sizeText = view.findViewById(R.id.selector_size_text);
        holder.iconView = view.findViewById(R.id.icon_view);
        holder.newBadge = view.findViewById(R.id.selector_is_new);
        holder.imageView = view.findViewById(R.id.view_img);
        return holder;
    }

    class EnhanceViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        IconView iconView;
        ImageView newBadge;
        ImageView imageView;
        View sizeText;

        EnhanceViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void trackCurrentSelection() {
        trackClick(selectedType);
    }

    public void setListener(OnEnhanceSelectedListener listener) {
        this.listener = listener;
    }

    public void setItemWidth(int itemWidth, boolean update) {
        this.itemWidth = itemWidth;
        if (update) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Uses type directly as a list index, so each selector must sit at the index equal to its
     * type; an out-of-range type throws IndexOutOfBoundsException. Redraws only when the flag
     * actually changes.
     */
    public void setHaveChanged(int type, boolean haveChanged) {
        int index = type;
        EnhanceSelector selector = selectors.get(index);
        if (selector.haveChanged != haveChanged) {
            selector.haveChanged = haveChanged;
            notifyDataSetChanged();
        }
    }

    public void updateActivityForSelection() {
        updateActivityState(selectedType);
    }

    // types 14 and 12 are never shown as selected and do not toggle the preview
    private boolean isSpecialType(int type) {
        return (type == 14 || type == 12);
    }

    /**
     * Type 0 hides the preview and any other type shows it; for example type 3 gives
     * setPreviewVisible(true). Nothing happens without a host activity.
     */
    private void updateActivityState(int type) {
        if (activity != null) {
            if (type != 0) {
                activity.setPreviewVisible(true);
            } else {
                activity.setPreviewVisible(false);
            }
        }
    }

    /**
     * Reports a click event whose value is the effect name that ActivityEnhanceGL gives for this
     * type.
     */
    private static void trackClick(int type) {
        EventReporter.onEvent("mh_enhancebuttonclick", "\u70b9\u51fb", ActivityEnhanceGL.getEffectName(type));
    }
}
