/*
 * Shows a RecyclerView list of logos with at most one selected row. Each row loads its thumbnail
 * with Glide from the entity's save path and shows a mark only when its position equals
 * selectedPosition. A click stores the new position, tells the listener and rebinds only the old
 * and new rows. setSelectedPosition changes the selection from outside and rebinds every row
 * without calling the listener.
 */
package logo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.modularembellish.R;

import java.util.ArrayList;

import frame.GlideRequestsFactory;

/**
 * logo列表适配器
 *
 */
public class LogoAdapter extends RecyclerView.Adapter<LogoAdapter.LogoViewHolder> {

    /**
     * The caller's list object itself is stored, so changes the caller makes to it show up after a
     * notify call.
     */
    private ArrayList<LogoEntity> logos;
    private Context context;

    /**
     * -1 means no row is selected; onItemClick checks for it before rebinding a previous row.
     */
    private int selectedPosition = -1;
    private Drawable placeholderDrawable;

    //选中后回调
    private OnLogoSelectedListener listener;

    public LogoAdapter(Context context, ArrayList<LogoEntity> logos, OnLogoSelectedListener listener) {
        // Decoded once per adapter and shared by every row, both as the loading placeholder and as
        // the error image.
        placeholderDrawable = new BitmapDrawable(BaseApplication.getApplication().getResources(), BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(), R.drawable.meitu_empty_photo));
        this.context = context;
        this.logos = logos;
        this.listener = listener;
    }

    class LogoViewHolder extends RecyclerView.ViewHolder {
        private ImageView selectedMark;
        private ImageView thumbnailView;
        private CircleProgressBar progressBar;

        LogoViewHolder(View itemView) {
            super(itemView);

            selectedMark = itemView.findViewById(R.id.view_selected);
            thumbnailView = itemView.findViewById(R.id.bubble_thumbnail_image);
            progressBar = itemView.findViewById(R.id.state_overlay);

            itemView.setOnClickListener(v -> onItemClick(v));
        }

        private void onItemClick(View view) {
            // NO_POSITION is returned while the row is not bound to an adapter position, so the
            // click is ignored then.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int prePosition = selectedPosition;
            selectedPosition = position;
            //重复点击
            if (prePosition == selectedPosition) {
                return;
            }
            LogoEntity logoEntity = logos.get(selectedPosition);
            if (listener != null) {
                listener.onLogoSelected(logoEntity);
            }
            // Example: row 2 selected, tap row 5: the listener gets logos.get(5) and rows 2 and 5
            // are rebound. From -1, only the tapped row is rebound.
            if (prePosition >= 0) {
                notifyItemChanged(prePosition);
            }
            notifyItemChanged(selectedPosition);
        }
    }


    /**
     * Shows the progress bar when loading fails and hides it once the image is ready. Both
     * listener methods return false, so Glide still puts the image or the error drawable into the
     * view. A null progress bar, as onBindViewHolder passes, makes both a no-op.
     */
    private void loadLogoImage(ImageView imageView, LogoEntity data, final CircleProgressBar progressBar, Drawable placeholder) {
        GlideRequestsFactory.with(context)
                .load(data.getSave_path())
                .placeholder(placeholder)
                .error(placeholder)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        if (null != progressBar) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        if (null != progressBar) {
                            progressBar.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .into(imageView);
        imageView.setTag(R.id.tag_material_preview_url, null);
    }


    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return logos != null ? logos.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull LogoViewHolder holder, int position) {
        if (null != holder.itemView) {
            holder.itemView.setTag(position);
            // The selected state comes only from selectedPosition, so recycled rows always show
            // the current selection.
            holder.itemView.setSelected(position == selectedPosition);
            if (holder.itemView.isSelected()) {
                holder.selectedMark.setVisibility(View.VISIBLE);
            } else {
                holder.selectedMark.setVisibility(View.GONE);

            }
            if (null != holder.thumbnailView) {
                loadLogoImage(holder.thumbnailView, logos.get(position), null, placeholderDrawable);
            }
        }
    }

    @NonNull
    @Override
    public LogoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_text__logo_item, parent, false);
        return new LogoViewHolder(view);
    }

    /**
     * No bounds check is made; -1 clears the selection, and every row is rebound.
     */
    public void setSelectedPosition(int pos){
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    /**
     * Called from onItemClick only when a row other than the current one is tapped.
     */
    public interface OnLogoSelectedListener {
        void onLogoSelected(LogoEntity logoEntity);
    }
}
