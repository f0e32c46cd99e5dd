/*
 * Drives the horizontal album strip of sticker sub categories that sits above the sticker pager.
 * The strip's adapter can show a header item at position 0, whose click posts a
 * StickerRequestEvent, followed by one cover per sub category, so every adapter position is the
 * sub category index plus headerCount and every conversion between the two goes through that
 * offset. A tap, or a call from the owning fragment, moves the selection and scrolls the strip,
 * and the fragment's pager adapter is moved to the matching page. Reads of the shared sub category
 * list are synchronized on the loader's sub module entity.
 */
package app.materials.pager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.DotImageView;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.util.ListUtils;
import com.renvozo.util.ViewAnimUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.edit.widget.CustomizedStickerTipsPopWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.material.MaterialDataControl;
import app.material.MaterialDataManager;
import app.material2.StickerRequestEvent;
import app.prefs.PreferenceUtils;

import frame.GlideRequestsFactory;

import dorroria.ItemSpacingDecoration;

import org.greenrobot.eventbus.EventBus;

import view.anim.SiblingViewAnimator;

import display.DensityUtils;

public class StickerAlbumPanel {
    /**
     * Static, so once the tips popup has been shown it stays suppressed for every panel in the
     * process, on top of the stored preference.
     */
    protected static boolean tipsShown;
    private RecyclerView recyclerView;
    private StickerPagerFragment fragment;
    /**
     * Replaced wholesale by updateSubCategories with the list the fragment receives, so the panel
     * reads that same list object.
     */
    private List<SubCategoryEntity> subCategories = new CopyOnWriteArrayList<>();
    private AlbumAdapter adapter;
    /**
     * Id of the last selected sub category, used to find the selection again after the list is
     * replaced; it is -1 until something is selected, so the first load keeps the default
     * position.
     */
    private long selectedSubCategoryId = -1;
    private ImageView newBadge;
    private final View layout;
    /**
     * Set by the fragment to whether its new-item count is above zero.
     */
    public boolean historyVisible = false;
    /**
     * Page index, excluding the header, that onCustomStickerSelected jumps to; the fragment passes
     * 0.
     */
    private int selectedIndex = 0;
    /**
     * 1 when the header item exists, otherwise 0; every adapter position is a list index plus this
     * offset.
     */
    private int headerCount = 0;
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adapter position of the tapped item view, which includes the header offset.
            final int position = recyclerView.getLayoutManager().getPosition(v);

            // The header item opens the customized stickers
            if (headerCount > 0 && position == 0) {
                requestCustomizedStickers();
                return;
            }

            // If selectItem rejects the position, selectedPosition stays as it was and the pager
            // is simply set to the current page again.
            adapter.selectItem(position, false);
            // Converts back to a list index: with one header, tapping position 3 gives page 2.
            final int index = adapter.selectedPosition - headerCount;
            fragment.getPagerAdapter().setCurrentPage(index);
        }
    };

    /**
     * headerCount must match whether the strip's first row is the header, because every position
     * mapping in this class depends on it.
     */
    public StickerAlbumPanel(View root, StickerPagerFragment fragment, RecyclerView recyclerView, int selectedIndex, int headerCount) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.selectedIndex = selectedIndex;
        this.headerCount = headerCount;
        this.adapter = new AlbumAdapter();
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addItemDecoration(new ItemSpacingDecoration(DensityUtils.dp2px(12f), 0));
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(fragment.getContext(), RecyclerView.HORIZONTAL, false);
        layoutManager.setScrollSpeed(500f);
        this.recyclerView.setLayoutManager(layoutManager);
        newBadge = (ImageView) root.findViewById(R.id.iv_material_center_new);
        layout = root.findViewById(R.id.ll_material_center_layout);
    }

    private void requestCustomizedStickers() {
        // The header does not change the selection; the request goes out as an EventBus event.
        EventBus.getDefault().post(new StickerRequestEvent());
    }

    /**
     * Locked only when all three hold: outside the GDPR region, a threshold of exactly 1, and the
     * account helper reporting accounts disabled; inside the GDPR region nothing is locked.
     */
    public static boolean isLocked(SubCategoryEntity entity) {
        return !GdprUtils.isInGdprRegion() && entity.getThreshold() == 1 && !AccountLoginHelper.isAccountEnabled();
    }

    public void onSubCategoryInserted(SubCategoryEntity subCategory, int index) {
        index += headerCount;
        // Shifts the selection when the new item lands at or before it, so the same sub category
        // stays selected: with one header and selectedPosition 3, inserting at list index 1 gives
        // position 2, so the selection becomes 4.
        if (index <= adapter.selectedPosition) {
            adapter.selectedPosition++;
        }
        adapter.notifyItemInserted(index);
        adapter.notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        // List index of the selection; 0 until something moves it, since selectedPosition starts
        // at headerCount.
        return adapter.selectedPosition - headerCount;
    }

    void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * position is a list index; the header offset is added here.
     */
    public void selectPosition(int position, boolean force) {
        MaterialDataManager loader = fragment.getDataSource();
        // Without a data source there is no list to select from, so the call is dropped.
        if (loader == null) {
            return;
        }

        // The lock is reentrant, so selectItem taking the same lock inside does not block.
        synchronized (loader.getSubModuleEntity()) {
            adapter.selectItem(position + headerCount, force);
        }
    }

    /**
     * Moves to page selectedIndex and hands the new custom sticker to that page of the pager
     * adapter.
     */
    public void onCustomStickerSelected(TextEntity entity) {
        adapter.selectItem(headerCount + selectedIndex, false);
        int index = adapter.selectedPosition - headerCount;
        fragment.getPagerAdapter().showTextEntity(index, entity);
    }

    /**
     * A removal at or before the selection shifts it back by one, never onto the header.
     */
    public void onSubCategoryRemoved(SubCategoryEntity subCategory, int index) {
        index += headerCount;
        if (index <= adapter.selectedPosition) {
            // With one header, selectedPosition 1 and a removal at list index 0: adapter index 1
            // is at the selection, and max(0, 1) keeps it at 1.
            adapter.selectedPosition = Math.max(adapter.selectedPosition - 1, headerCount);
        }
        adapter.notifyItemRemoved(index);
        adapter.notifyItemChanged(adapter.selectedPosition);
        adapter.notifyDataSetChanged();
    }

    public void updateSubCategories(List<SubCategoryEntity> subCategories, boolean reload) {
        MaterialDataManager loader = fragment.getDataSource();
        if (loader == null) {
            return;
        }

        synchronized (loader.getSubModuleEntity()) {
            // Keeps the caller's list by reference, so the panel and the fragment's pager adapter
            // read the same list.
            this.subCategories = subCategories;

            // Restore the selection of the previously selected sub category
            for (int index = 0; index < this.subCategories.size(); index++) {
                SubCategoryEntity entity = this.subCategories.get(index);
                // If the remembered id is not in the new list, selectedPosition is left where it
                // was.
                if (selectedSubCategoryId == entity.getSubCategoryId()) {
                    adapter.selectedPosition = index + headerCount;
                    break;
                }
            }

            adapter.notifyDataSetChanged();
        }

        Activity context = fragment.getActivity();
        if (context != null) {
            Intent intent = context.getIntent();
            if (intent == null) {
                return;
            }
            intent.getBooleanExtra("open_function_by_user", false);
        }
    }

    public void showCustomizedTips() {
        if (recyclerView == null) {
            return;
        }
        // The static flag limits the popup to once per process and the stored preference to once
        // across launches.
        if (!tipsShown && !PreferenceUtils.getBoolean(recyclerView.getContext(), "SP_KEY_CUSTOMIZED_STICKER_TIPS_SHOWN", false)) {
            // The RecyclerView's context must be an Activity for this cast.
            CustomizedStickerTipsPopWindow tips = new CustomizedStickerTipsPopWindow((Activity) (recyclerView.getContext()));
            tips.showAtAnchor(recyclerView, 0);
            tipsShown = true;
            PreferenceUtils.putBoolean(recyclerView.getContext(), "SP_KEY_CUSTOMIZED_STICKER_TIPS_SHOWN", true);
        }
    }

    /**
     * Adapter for the strip: view type 2 is the header at position 0 and type 0 is a sub category
     * cover; selectedPosition is an adapter position that includes the header.
     */
    protected class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts on the first sub category, just past the header.
         */
        private int selectedPosition = headerCount;

        /**
         * Picks one badge in priority order: the lock icon, then the limit icon for category type
         * 2, then the new dot; showOnly is given null when none applies.
         */
        private void bindBadges(AlbumViewHolder holder, SubCategoryEntity data) {
            if (isLocked(data)) {
                holder.lockIcon.setImageResource(R.drawable.video_edit__sticker_lock_small);
                holder.uiWrapper.showOnly(holder.lockIcon);
            } else if (data.getCategoryType() == 2) {
                holder.lockIcon.setImageResource(R.drawable.video_edit__sticker_album_limit);
                holder.uiWrapper.showOnly(holder.lockIcon);
            } else {
                if (data.isNew()) {
                    holder.uiWrapper.showOnly(holder.newDot);
                } else {
                    holder.uiWrapper.showOnly(null);
                }
            }
        }

        /**
         * Maps an adapter position to its sub category, or null for the header or an out-of-range
         * position.
         */
        private SubCategoryEntity getItemAt(int position) {
            position -= headerCount;
            if (ListUtils.isValidIndex(subCategories, position)) {
                return subCategories.get(position);
            }
            return null;
        }

        /**
         * Takes an adapter position. When it differs from the current one, the selection moves,
         * the new flag is cleared both in storage and on the entity, and the strip scrolls to the
         * neighbour on the side of travel so that neighbour comes into view.
         */
        private void selectItem(int position, boolean force) {
            position -= headerCount;
            MaterialDataManager loader = fragment.getDataSource();
            if (loader == null) {
                return;
            }
            // The header, or anything before it, cannot be selected.
            if (position < 0) {
                return;
            }

            boolean notify = false;
            SubCategoryEntity data;
            // The bounds check and the read happen under the same lock, so a concurrent list
            // change cannot slip in between them.
            synchronized (loader.getSubModuleEntity()) {
                final int size = subCategories.size();
                if (position > size - 1) {
                    return;
                }
                data = subCategories.get(position);
            }

            // An unchanged selection only refreshes the list when force is false
            notify = !force;
            // Remembered even when the position is unchanged, so updateSubCategories can restore
            // it.
            selectedSubCategoryId = data.getSubCategoryId();

            if (position + headerCount != selectedPosition) {
                notify = true;
                boolean scrollToLeft = position + headerCount < selectedPosition;
                selectedPosition = position + headerCount;

                if (data.isNew()) {
                    MaterialDataControl.setSubCategoryNewFlag(data.getSubCategoryId(), false);
                    data.setNew(false);
                }

                // Moving left from 5 to 2 scrolls to 1; moving right to 4 in a 6-item list scrolls
                // to 5, clamped to the last position.
                int toPosition = 0;
                if (scrollToLeft) {
                    toPosition = Math.max(selectedPosition - 1, 0);
                } else {
                    toPosition = Math.min(selectedPosition + 1, getItemCount() - 1);
                }

                recyclerView.smoothScrollToPosition(toPosition);
            }

            if (notify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until the fragment has its selector, so the strip stays empty before any
            // data can be read.
            MaterialDataManager dataManager = fragment.getDataSource();
            if (dataManager == null) {
                return 0;
            }

            synchronized (dataManager.getSubModuleEntity()) {
                return subCategories.size() + headerCount;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 2 marks the header only when headerCount is set; every other position is type
            // 0.
            return headerCount > 0 && position == 0 ? 2 : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof AlbumViewHolder)) {
                return;
            }

            final AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
            final int type = getItemViewType(position);

            // The header shows a fixed bundled cover, with no selection mark and no loading bar.
            if (type == 2) {
                ViewAnimUtils.setInvisible(viewHolder.selectedMark);
                ViewAnimUtils.setInvisible(viewHolder.loadingBar);
                GlideRequestsFactory.with(fragment)
                        .load(R.drawable.meitu_video_edit_album_customized_stickers)
                        .into(viewHolder.cover);
                return;
            }

            SubCategoryEntity data = getItemAt(position);
            // A position with no sub category leaves the holder unchanged.
            if (data == null) {
                return;
            }

            // These two history ids get a bundled cover and never show the loading bar; every
            // other sub category loads its preview URL.
            if (data.getSubCategoryId() == 60608888L || data.getSubCategoryId() == 60618888L) {
                viewHolder.loadingBar.setVisibility(View.GONE);
                GlideRequestsFactory.with(fragment).load(R.drawable.meitu_stickers__album_history).into(viewHolder.cover);
            } else {
                GlideRequestsFactory.with(fragment)
                        .load(data.getPreviewUrl())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // The bar appears when the preview fails and is hidden once it is
                                // ready; returning false lets Glide go on with its default
                                // handling of the target.
                                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                viewHolder.loadingBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(viewHolder.cover);
            }

            bindBadges(viewHolder, data);

            // Only the item at selectedPosition shows the selection mark.
            boolean halfAlpha = position != selectedPosition;
            if (halfAlpha) {
                ViewAnimUtils.setInvisible(viewHolder.selectedMark);
            } else {
                ViewAnimUtils.setVisible(viewHolder.selectedMark);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AlbumViewHolder(View.inflate(parent.getContext(), R.layout.meitu_stickers__item_album_video, null));
        }
    }

    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private ImageView cover;
        private DotImageView newDot;
        private ImageView lockIcon;
        private View background;
        private ProgressBar loadingBar;
        SiblingViewAnimator uiWrapper;
        @Nullable
        private View selectedMark;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            // Every holder shares the panel's click listener, which works out the position from
            // the view at tap time rather than at bind time.
            itemView.setOnClickListener(itemClickListener);
            cover = itemView.findViewById(R.id.iv_album);
            newDot = itemView.findViewById(R.id.div_new);
            lockIcon = itemView.findViewById(R.id.iv_album_lock);
            background = itemView.findViewById(R.id.rl_album_bg);
            loadingBar = itemView.findViewById(R.id.pb_loading);
            selectedMark = itemView.findViewById(R.id.view_video_sticker_item_selected);
            uiWrapper = new SiblingViewAnimator(toString());
            // The lock icon and new dot are registered here so bindBadges can switch between them
            // with showOnly.
            uiWrapper.wrapUi(R.id.iv_album_lock, lockIcon).wrapUi(R.id.div_new, newDot);
        }
    }
}
