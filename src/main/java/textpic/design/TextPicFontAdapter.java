/*
 * Shows a strip of 48 dp font thumbnails, each font selected or not through its own flag. A tap
 * leaves only the tapped font selected, redraws the whole strip and then hands the font to the
 * listener. Download code outside reports progress through updateDownloadState, which finds the
 * font by url. clearDownloadedFont finds fonts by file path and resets them. Both redraw only the
 * matching rows.
 */
package textpic.design;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvozo.bean.textpic.TextPicFont;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;

import java.util.List;

import listener.ItemClickListener;
import recycler.BaseListAdapter;
import recycler.BaseViewHolder2;

/**
 * The font strip of the text picture screen: each font's thumbnail (selected or not), dimmed while
 * it is not downloaded; a tap selects it and is handed to the screen's listener.
 */
public class TextPicFontAdapter extends BaseListAdapter<TextPicFont> {

    private final Fragment fragment;

    public TextPicFontAdapter(Fragment fragment, @NonNull List<TextPicFont> fonts, ItemClickListener<TextPicFont> listener) {
        super(fonts, listener);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    protected BaseViewHolder2<TextPicFont> createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Converts 48 dp to pixels at the screen density, e.g. at density 2.75 this gives
        // round(132) = 132 px square.
        int size = Math.round(48 * parent.getResources().getDisplayMetrics().density);
        ImageView thumb = new ImageView(parent.getContext());
        thumb.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new BaseViewHolder2<TextPicFont>(thumb) {
            @Override
            protected void updateView() {
                thumb.setSelected(data.isSelected());
                thumb.setAlpha(data.isDownloaded() ? 1f : 0.5f);
                // The selected flag picks between the two thumbnails, and Glide ties the load to
                // the fragment's lifecycle.
                Glide.with(fragment).load(data.isSelected() ? data.getThumbnailSelected() : data.getThumbnailUnSelected()).into(thumb);
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder2<TextPicFont> holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(v -> {
            // Reads the position at tap time rather than using the bound one, since rows may have
            // moved since binding. NO_POSITION means the row is being removed or the adapter is
            // mid-update.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setSelected(i == index);
            }
            // Any row's selected flag may have changed, so the whole strip is redrawn before the
            // listener runs.
            notifyDataSetChanged();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, items.get(index), index);
            }
        });
    }

    public List<TextPicFont> getFonts() {
        return items;
    }

    public void setFonts(List<TextPicFont> fonts) {
        resetItems(fonts);
    }

    /**
     * Returns the index of the first font whose flag is set, or -1 when none is.
     */
    public int getSelectedPosition() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    /** A font file that failed to load counts as not downloaded again, so a tap downloads it anew. */
    public void clearDownloadedFont(String path) {
        for (int i = 0; i < items.size(); i++) {
            FontEntity entity = items.get(i).getFontEntity();
            // Resets every font with that path, not just the first. TextUtils.equals also counts
            // two nulls as equal.
            if (TextUtils.equals(path, entity.getFontPath())) {
                entity.setDownloadStatus(FontEntity.DOWNLOAD_STATUS_UN_DOWNLOAD);
                entity.setDownloadProgress(0);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Puts a download's progress into the font with that url and redraws its row.
     *
     * @return the font's position, or -1 when no font has that url
     */
    public int updateDownloadState(RecyclerView list, String url, String fontPath, int progress, int status, long time) {
        for (int i = 0; i < items.size(); i++) {
            FontEntity entity = items.get(i).getFontEntity();
            if (TextUtils.equals(url, entity.getUrl())) {
                entity.setDownloadProgress(progress);
                entity.setDownloadStatus(status);
                entity.setDownloadedTime(time);
                // An empty path keeps the path already stored, so reports without a path don't
                // erase it.
                if (!TextUtils.isEmpty(fontPath)) {
                    entity.setFontPath(fontPath);
                }
                // Calling notifyItemChanged while RecyclerView computes a layout throws an
                // IllegalStateException, so the redraw is skipped then. The entity still holds the
                // new state for the next bind.
                if (!list.isComputingLayout()) {
                    notifyItemChanged(i);
                }
                // Stops at the first font with that url; later fonts with the same url are left as
                // they are.
                return i;
            }
        }
        return -1;
    }
}
