/*
 * Shows a vertical list of sub-category rows below two fixed header rows. Position 0 previews up
 * to two materials of the first top entity, position 1 is a title that is visible only while the
 * list has entries, and each later position maps to subCategories at position minus headerCount.
 * AlbumViewHolder binds views for each row type and drives a swipe-to-reveal delete area.
 * savedPosition, shared between adapter and holders, remembers which row is open. Deletion runs
 * DeleteTask on a background executor behind a blocking dialog. Insertions through addEntity are
 * batched by scheduleNotify so the RecyclerView is notified at most about once per second.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.modularmaterialcenter.R;

import app.async.BackgroundExecutor;
import app.material.MaterialDataControl;
import frame.GlideRequestsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger2;

public class SubCategoryAdapter extends RecyclerView.Adapter<SubCategoryAdapter.AlbumViewHolder> implements SwipeActionCallback.OnItemMoveListener {

    private static final String TAG = MaterialExpandableAdapter.class.getSimpleName();

    public Context context;
    /**
     * Sub-category rows in display order; may be null, in which case only the two header rows are
     * counted.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();
    private SubCategoryListener listener;
    /**
     * Adapter position of the row whose delete area was last revealed or swiped; -1 means none
     * yet.
     */
    private int savedPosition = -1;
    /**
     * Number of fixed rows before the first sub-category; every list index is converted to a
     * position by adding this offset, and back by subtracting it.
     */
    private int headerCount = 2;
    private final DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions().crossFade(150);
    private final long categoryId;
    /**
     * Only the first element's materials are read, to fill the single-material header row.
     */
    private List<SubCategoryEntity> topEntities;

    public SubCategoryAdapter(Context context, List<SubCategoryEntity> subCategories, SubCategoryListener listener, long categoryId) {
        this.context = context;
        this.subCategories = subCategories;
        this.listener = listener;
        this.categoryId = categoryId;
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }


    /**
     * Removes by equality and notifies the shifted position. When the last entry goes, position 1
     * is rebound so the title row hides, and the listener is told the list is empty.
     */
    void removeEntity(SubCategoryEntity entity) {
        if (subCategories != null) {
            int index = subCategories.indexOf(entity);
            if (index >= 0) {
                subCategories.remove(index);
                notifyItemRemoved(index + headerCount);
                if (subCategories.size() == 0) {
                    notifyItemChanged(1);
                    listener.onListEmpty();
                }
            }
        }
    }

    /**
     * Replaces both lists by reference and rebinds everything, header rows included.
     */
    public void setData(List<SubCategoryEntity> topEntities, List<SubCategoryEntity> subCategoryEntityList) {
        this.subCategories = subCategoryEntityList;
        this.topEntities = topEntities;
        notifyDataSetChanged();
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Positions are adapter positions, so the header offset is removed before swapping; moving
        // from 3 to 4 swaps list indices 1 and 2.
        Collections.swap(subCategories, fromPosition - headerCount, toPosition - headerCount);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Starts DeleteTask with the adapter position; the task itself rejects header positions.
     */
    public void deleteItem(int layoutPosition) {
        new DeleteTask().executeOnExecutor(BackgroundExecutor.getExecutor(), layoutPosition);
    }

    @Override
    public int getItemCount() {
        if (subCategories == null) {
            // The two header rows are always counted, even with no data.
            return headerCount;
        }
        return subCategories.size() + headerCount;
    }

    @Override
    public SubCategoryAdapter.AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // View type 0 is the single-material header, 1 is the title header, 2 is a sub-category
        // row, matching getItemViewType.
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__artist_single_material_item, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__artist_album_title_item, parent, false);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.meitu_material_center__artist_album_item, parent, false);
        }
        return new SubCategoryAdapter.AlbumViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        }
        return 2;
    }

    /**
     * Returns true only when the entity was inserted. It is refused when null or already present,
     * or when its category differs from this adapter's category or the adapter's category is
     * NON_EXIST. The entity goes to the front, position headerCount.
     */
    public boolean addEntity(SubCategoryEntity entity) {
        if (entity == null || subCategories != null && subCategories.contains(entity)) {
            return false;
        }
        if (this.subCategories == null) {
            subCategories = new ArrayList<>();
        }
        if (categoryId != Category.NON_EXIST.getCategoryId() && categoryId == entity.getCategoryId()) {
            if (this.subCategories != null) {
                subCategories.add(0, entity);
                // The first entry makes the title row visible, so position 1 is rebound.
                if (this.subCategories.size() == 1) {
                    notifyItemChanged(1);
                }
            }
            scheduleNotify(headerCount);
            return true;

        }
        return false;
    }


    /**
     * Pending batch of inserts: pendingStart is the first inserted position (-1 when none queued)
     * and pendingCount the number of scheduleNotify calls since the last flush.
     */
    private int pendingStart = -1, pendingCount = 0;
    /**
     * The no-argument Handler uses the looper of the thread that constructs the adapter, so
     * notifyRunnable runs there.
     */
    private Handler handler = new Handler();
    private long lastNotifyTime;

    /**
     * 调用此方法通知Adapter数据发生变化
     *
     * @param willNeedUpdatePosition 需要刷新数据的起点索引
     */
    public void scheduleNotify(final int willNeedUpdatePosition) {
        // Only the first call in a batch sets the start; later calls just add to the count, which
        // assumes they insert at the same place.
        if (pendingStart < 0) {
            pendingStart = willNeedUpdatePosition;
        }
        pendingCount++;
        // Waits until at least 1000 ms have passed since the last flush. With the last flush 300
        // ms ago the delay is 700 ms; with it 1200 ms ago the delay is -200, so the flush is
        // posted at once.
        long delay = 1000 - (System.currentTimeMillis() - lastNotifyTime);
        // Cancelling the queued runnable first keeps at most one flush pending, so rapid calls
        // merge into one.
        handler.removeCallbacks(notifyRunnable);
        if (delay <= 0) {
            handler.post(notifyRunnable);
        } else {
            handler.postDelayed(notifyRunnable, delay);
        }
    }

    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            // The time is stamped even when nothing is pending, which still resets the one-second
            // window.
            lastNotifyTime = System.currentTimeMillis();
            if (pendingStart < 0) {
                return;
            }
            Logger2.debug(TAG, "mStartPosition: " + pendingStart + " ItemCount:" + getItemCount() + " needUpdateCount:" + pendingCount);
            notifyItemRangeInserted(pendingStart, pendingCount);
            // Rows after the inserted range are marked changed. With pendingStart 2, pendingCount
            // 3 and 10 items, positions 2 to 4 are inserted and the 5 positions from 5 to 9 are
            // changed.
            notifyItemRangeChanged(pendingStart + pendingCount, getItemCount() - pendingStart - pendingCount);
            pendingStart = -1;
            pendingCount = 0;
        }
    };

    public RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Any Throwable thrown during layout is printed and swallowed instead of crashing
                // the list.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void loadPreview(String url, ImageView imageView, ProgressBar loadingBarView) {
        final View loadingView = loadingBarView;
        // The progress bar is shown before the request and hidden only when the image arrives. On
        // failure it stays visible. Both callbacks return false, so Glide still handles the target
        // itself.
        loadingBarView.setVisibility(View.VISIBLE);
        GlideRequestsFactory.with(context).load(url)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        return false;
                    }
                })
                .transition(transitionOptions).into(imageView);

    }

    @Override
    public void onBindViewHolder(SubCategoryAdapter.AlbumViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == 2) {
            // The last row, position getItemCount() - 1, has no divider beneath it.
            if (position == getItemCount() - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            loadPreview(subCategories.get(position - headerCount).getPreviewUrl(), holder.albumIcon, holder.loadingBar);

            holder.albumTitle.setText(subCategories.get(position - headerCount).getName());
            // A recycled holder may still be scrolled open from a reveal. Scrolling it back and
            // restoring the delete area's alpha resets it; the same rebind is what closes a row
            // when notifyItemChanged is called on it.
            if (holder.itemView.getScrollX() != 0) {
                holder.deleteContainer.setAlpha(1.0f);
                holder.itemView.scrollTo(0, 0);
            }
            // The click listener reads the entity from this tag rather than from the position.
            holder.itemView.setTag(subCategories.get(position - headerCount));
        } else if (viewType == 1) {
            if (subCategories != null && subCategories.size() > 0) {
                holder.itemView.setVisibility(View.VISIBLE);
            } else {
                holder.itemView.setVisibility(View.GONE);
            }
        } else {
            // Both images are cleared first so a recycled header does not show stale previews when
            // there are fewer than two materials.
            holder.image1.setImageDrawable(null);
            holder.image2.setImageDrawable(null);
            if (topEntities != null && topEntities.size() > 0) {
                List<MaterialEntity> materialEntities = topEntities.get(0).getMaterials();
                if (materialEntities.size() > 1) {
                    loadPreview(materialEntities.get(0).getPreviewUrl(), holder.image1, holder.loading1);
                    loadPreview(materialEntities.get(1).getPreviewUrl(), holder.image2, holder.loading2);
                } else if (materialEntities.size() > 0) {
                    loadPreview(materialEntities.get(0).getPreviewUrl(), holder.image2, holder.loading2);
                }
            }
        }
    }

    public interface SubCategoryListener {
        void onEntityClick(SubCategoryEntity entity);

        void onSingleClick();

        void onListEmpty();
    }

    /**
     * Shows a non-cancellable WaitingDialog on the UI thread, asks MaterialDataControl to delete
     * the materials of the row's sub-category in the background, and dismisses the dialog when
     * done. The result is not otherwise used here.
     */
    private class DeleteTask extends AsyncTask<Integer, Void, Boolean> {
        private int position;
        private WaitingDialog dialog;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Header positions, below headerCount, are rejected without touching the list.
            if (params == null || params[0] < headerCount) {
                return false;
            }
            position = params[0];
            return MaterialDataControl.deleteSubCategoryMaterials(subCategories.get(position - headerCount));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new WaitingDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }
    }


    class AlbumViewHolder extends RecyclerView.ViewHolder implements SwipeActionCallback.SwipeViewHolder {

        ImageView albumIcon;
        TextView albumTitle, deleteText;
        FrameLayout deleteContainer;
        TextView divider;
        ProgressBar loadingBar;
        /**
         * Horizontal scroll distance for a fully revealed row, measured lazily from deleteText's
         * width at the first animation start.
         */
        int scrollWidth;

        ImageView image1, image2;
        ProgressBar loading1, loading2;

        /**
         * Created only for sub-category rows; stays null for header rows, as do the views of other
         * types.
         */
        ValueAnimator revealAnimator;

        public AlbumViewHolder(View itemView, int viewType) {
            super(itemView);
            findViews(viewType);
            setupListeners(viewType);
        }

        private void setupListeners(int viewType) {
            if (viewType == 2) {
                revealAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                revealAnimator.setInterpolator(new DecelerateInterpolator());
                revealAnimator.setDuration(200);
                revealAnimator.addUpdateListener((animation) -> onRevealUpdate(animation));
                revealAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The width is read at animation start, when the row has been laid out,
                        // and kept once positive.
                        if (scrollWidth <= 0) {
                            scrollWidth = deleteText.getWidth();
                        }
                    }
                });
                deleteContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening one row closes the previously open row by rebinding it, which
                        // resets its scroll in onBindViewHolder.
                        if (savedPosition >= 0 && savedPosition != getAdapterPosition()) {
                            notifyItemChanged(savedPosition);
                        }
                        revealAnimator.start();
                        outerAdapter().savedPosition = getAdapterPosition();
                    }
                });
                deleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's current adapter position, so it follows earlier moves
                        // and removals.
                        outerAdapter().deleteItem(getAdapterPosition());
                    }
                });
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemView.getTag() instanceof SubCategoryEntity) {
                            listener.onEntityClick((SubCategoryEntity) itemView.getTag());
                        }
                    }
                });
            } else if (viewType == 0) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSingleClick();
                    }
                });
            }
        }

        private void findViews(int viewType) {
            if (viewType == 2) {
                albumIcon = (ImageView) itemView.findViewById(R.id.album_icon_iv);
                albumTitle = (TextView) itemView.findViewById(R.id.album_title_tv);
                deleteContainer = (FrameLayout) itemView.findViewById(R.id.album_delete_fl);
                deleteText = (TextView) itemView.findViewById(R.id.album_delete_tv);
                divider = (TextView) itemView.findViewById(R.id.divider);
                loadingBar = (ProgressBar) itemView.findViewById(R.id.pb_loading);
            } else if (viewType == 0) {
                image1 = (ImageView) itemView.findViewById(R.id.single_material_img1_iv);
                image2 = (ImageView) itemView.findViewById(R.id.single_material_img2_iv);
                loading1 = (ProgressBar) itemView.findViewById(R.id.pb_loading_left);
                loading2 = (ProgressBar) itemView.findViewById(R.id.pb_loading_right);
            }
        }

        private void onRevealUpdate(ValueAnimator animation) {
            float value = animation.getAnimatedFraction();
            // Slides the row left by a fraction of scrollWidth while fading the delete container.
            // With width 120 and fraction 0.5, scrollX becomes 60 and alpha 0.5.
            itemView.scrollTo((int) (scrollWidth * value), 0);
            deleteContainer.setAlpha(1 - value);
        }


        @Override
        public void onSwipeReleased() {
            outerAdapter().savedPosition = getAdapterPosition();
        }

        @Override
        public void onSwipeStarted() {
            // Starting a swipe on another row rebinds the row recorded as open so it scrolls
            // closed.
            if (outerAdapter().savedPosition != getAdapterPosition()) {
                outerAdapter().refreshItem(outerAdapter().savedPosition);
            }
        }

        final SubCategoryAdapter outerAdapter() {
            return SubCategoryAdapter.this;
        }
    }
}
