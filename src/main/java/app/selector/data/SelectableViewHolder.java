/*
 * Holds a RecyclerView row view and, when a click listener is given, attaches it to the whole item
 * view; null leaves clicks unset.
 */
package app.selector.data;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView.ViewHolder} that supports to select
 */
public class SelectableViewHolder extends RecyclerView.ViewHolder {

    public SelectableViewHolder(View itemView, @Nullable View.OnClickListener clickListener) {
        super(itemView);

        if (clickListener != null) {
            itemView.setOnClickListener(clickListener);
        }
    }
}
