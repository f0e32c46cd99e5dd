/*
 * Shows each TitleContentBean of the given list on one card, putting its title and content into
 * the two text views of that card.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.app.meitucamera.R;
import com.renvozo.app.text.video.bean.TitleContentBean;

import java.util.List;

/**
 * The stacked cards of the recording screen: each shows a title and the text to read aloud.
 */
public class TextItemAdapter extends RecyclerView.Adapter<TextItemAdapter.CardHolder> {

    private final List<TitleContentBean> items;

    /**
     * The list is kept by reference, not copied. Changes the caller makes to it appear only after
     * the caller notifies the adapter, and they must match what getItemCount reports.
     */
    public TextItemAdapter(List<TitleContentBean> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text_video_item_text_card, parent, false);
        return new CardHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        TitleContentBean item = items.get(position);
        holder.title.setText(item.title);
        holder.content.setText(item.content);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the two text views once, when a card is inflated, so binding only has to set their
     * text.
     */
    static class CardHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;

        CardHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            content = itemView.findViewById(R.id.tv_content);
        }
    }
}
