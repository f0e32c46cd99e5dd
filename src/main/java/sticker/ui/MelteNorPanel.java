/*
 * Drives a horizontal strip of album cards, with one card for each sticker sub-category and a
 * final card that opens the material manager. It also drives an entry view that opens the material
 * center. setSubCategories replaces the list of sub-categories, and the insert and remove
 * callbacks shift the selected position so it keeps pointing at the same card. Tapping a card
 * selects it and asks the host to show the pager page with the same index. Reads of the list are
 * synchronized on the material panel's sub-module entity, and several methods return early when
 * that panel is null.
 */
package sticker.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.DotImageView;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.StickerTipsPopup;
import com.renvozo.meitupic.modularembellish.TextPassthrough;
import com.renvozo.meitupic.modularembellish.text.StickerPagerFragment;
import com.renvozo.util.ListUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.material.MaterialDataControl;
import app.material.MaterialDataManager;

import app.bridge.MelteNorLauncher;

import clickutil.RapidActionGuard;

import toast.ToastUtil;

import frame.GlideRequestsFactory;

public class MelteNorPanel {
    private StickerPagerFragment host;
    private RecyclerView recyclerView;
    private ImageView entryIcon;
    private final View entryView;
    private AlbumAdapter albumAdapter;
    /**
     * setSubCategories replaces this list wholesale with the caller's list, and adapter positions
     * 0 to size-1 map straight onto it.
     */
    private List<SubCategoryEntity> subCategories = new CopyOnWriteArrayList<>();
    /**
     * Only updateEntryVisibility reads this flag, so callers set it and then call that method; the
     * entry click clears it.
     */
    public boolean visible = false;
    /**
     * Holds the id of the last selected sub-category, starting at the sticker default;
     * setSubCategories uses it to find the same card again after the list is replaced.
     */
    private long selectedSubCategoryId = Category.STICKER.getDefaultSubCategoryId();

    /**
     * root must contain both entry ids. The click listeners used here are field initializers,
     * which run before the constructor body, so they are already set when they are attached.
     */
    public MelteNorPanel(View root, final StickerPagerFragment parent, RecyclerView recyclerView) {
        this.host = parent;
        this.recyclerView = recyclerView;
        albumAdapter = new AlbumAdapter();
        MTLinearLayoutManager linearLayoutManager;
        this.recyclerView.setAdapter(albumAdapter);
        linearLayoutManager = new MTLinearLayoutManager(parent.getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        linearLayoutManager.setSmoothScrollSpeed(500.0F);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        entryIcon = root.findViewById(R.id.iv_material_center_new);
        entryView = root.findViewById(R.id.ll_material_center_layout);
        entryView.setOnClickListener(centerClickListener);
    }

    /**
     * Anchors the tip to the entry view, offset to its horizontal centre and its bottom edge;
     * StickerTipsPopup.shouldShowTips decides whether it shows at all.
     */
    private void showTips() {
        if (StickerTipsPopup.shouldShowTips()) {
            FragmentActivity context = host.getActivity();
            StickerTipsPopup tipsPopup = new StickerTipsPopup(context, R.string.meitu_sticker__customized_sticker_tips);
            tipsPopup.showTipsAtOffset(entryView, entryView.getWidth() / 2, entryView.getHeight());
        }
    }


    /**
     * The click for the trailing manager card is set on its view in onCreateViewHolder, so this
     * holder keeps no fields.
     */
    private class MaterialManagerHolder extends RecyclerView.ViewHolder {
        public MaterialManagerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Every instance shares albumItemClickListener, which works out the position from the tapped
     * view rather than storing it.
     */
    private class AlbumHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private DotImageView newDot;
        private View background;
        private ProgressBar progressBar;

        public AlbumHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(albumItemClickListener);
            thumbnail = itemView.findViewById(R.id.iv_album);
            newDot = itemView.findViewById(R.id.div_new);
            background = itemView.findViewById(R.id.rl_album_bg);
            progressBar = itemView.findViewById(R.id.pb_loading);
        }
    }

    /**
     * Serves one card per sub-category followed by one material-manager card, and tells them apart
     * by view types 0 and 1.
     */
    protected class AlbumAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Adapter position of the highlighted card; selectPosition changes it, and the panel's
         * insert, remove and setSubCategories methods shift it.
         */
        private int selectedPosition = 0;

        /**
         * Returns null for any position outside the list, including the trailing manager position,
         * so callers must check the result.
         */
        private SubCategoryEntity getSubCategoryAt(int position) {
            int realIndex = position + 0;
            if (ListUtils.isValidIndex(subCategories, realIndex)) {
                return subCategories.get(realIndex);
            }
            return null;
        }

        /**
         * Records the chosen sub-category and clears its new flag both in storage and on the
         * entity. A repeated position redraws only when updateViewPager is false, so drags from
         * the pager that land on the same card cause no refresh.
         */
        private void selectPosition(int position, boolean updateViewPager) {
            int realIndex = position + 0;
            MaterialDataManager subModule = host.getMaterialPanel();
            if (subModule == null) {
                return;
            }
            SubCategoryEntity subCategory;
            synchronized (subModule.getSubModuleEntity()) {
                // Positions at or past the list size, such as the manager card, leave the
                // selection unchanged.
                if (realIndex > subCategories.size() - 1) {
                    return;
                }
                subCategory = subCategories.get(realIndex);
            }
            selectedSubCategoryId = subCategory.getSubCategoryId();
            boolean done = !updateViewPager;
            boolean fromRight;
            if (position != selectedPosition) {
                fromRight = (position < selectedPosition);
                selectedPosition = position;

                if (subCategory.isNew()) {
                    MaterialDataControl.setSubCategoryNewFlag(subCategory.getSubCategoryId(), false);
                    subCategory.setNew(false);
                }

                // Keeps one neighbour in view in the direction of travel: moving from 5 to 2
                // scrolls to 1, and moving from 2 to 5 scrolls to 6, capped at getItemCount() - 1.
                int scroll;
                if (fromRight) {
                    scroll = Math.max(selectedPosition - 1, 0);
                } else {
                    scroll = Math.min(selectedPosition + 1, getItemCount() - 1);
                }
                recyclerView.smoothScrollToPosition(scroll);
                done = true;
            }
            if (done) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the host has no material panel, in which case not even the manager
            // card is shown.
            MaterialDataManager subModule = host.getMaterialPanel();
            if (subModule == null) {
                return 0;
            }
            // 最后一个卡片是素材管理
            synchronized (subModule.getSubModuleEntity()) {
                return subCategories.size() + 0 + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position gets type 1, which onCreateViewHolder turns into the manager
            // card; with an empty list that is position 0.
            if (position == getItemCount() - 1) {
                return 1;
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only album cards are bound, because the manager card has nothing to bind.
            if (viewHolder instanceof AlbumHolder) {
                final AlbumHolder holder = (AlbumHolder) viewHolder;
                SubCategoryEntity subCategory = getSubCategoryAt(position);
                if (subCategory == null) {
                    return;
                }

                // The default sub-category and id 10128888L use bundled drawables and hide the
                // spinner; all others load their preview URL through Glide.
                if (subCategory.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                    holder.progressBar.setVisibility(View.GONE);
                    GlideRequestsFactory.with(host)
                            .load(R.drawable.meitu_stickers__common_album).into(holder.thumbnail);
                } else if (subCategory.getSubCategoryId() == 10128888L) {
                    holder.progressBar.setVisibility(View.GONE);
                    GlideRequestsFactory.with(host)
                            .load(R.drawable.meitu_stickers__album_history).into(holder.thumbnail);
                } else {
                    GlideRequestsFactory.with(host).load(TextPassthrough.normalizeText(subCategory.getPreviewUrl())).listener(new RequestListener<Drawable>() {
                        // The spinner is shown on failure and hidden once an image is ready. Both
                        // callbacks return false, so Glide still applies its normal handling to
                        // the target.
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            holder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(holder.thumbnail);
                }

                // The new dot never shows on the default sub-category, even when its flag is set.
                // INVISIBLE keeps the dot's space, so the card layout does not shift.
                if (subCategory.getSubCategoryId() != Category.STICKER.getDefaultSubCategoryId()
                        && subCategory.isNew()) {
                    holder.newDot.setVisibility(View.VISIBLE);
                } else {
                    holder.newDot.setVisibility(View.INVISIBLE);
                }

                // The highlight compares adapter positions, so it relies on selectedPosition being
                // kept in step by the insert and remove callbacks.
                boolean selected = position == selectedPosition;
                Resources res = BaseApplication.getApplication().getResources();
                int bgColor = res.getColor(selected ? R.color.color_f6f6f8 : R.color.white);
                holder.background.setBackgroundColor(bgColor);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Any view type other than 1 produces an album card.
            if (i != 1) {
                View v = View.inflate(parent.getContext(), R.layout.meitu_stickers__item_album, null);
                return new AlbumHolder(v);
            } else {
                View v = View.inflate(parent.getContext(), R.layout.meitu_stickers__item_material_manager, null);
                v.setOnClickListener(materialManagerClickListener);
                return new MaterialManagerHolder(v);
            }
        }
    }

    /**
     * Opens the material manager only when there is something to manage. That means a downloaded,
     * online sticker whose single-recommend value is not 1 in the default sub-category, download
     * status 2 on another sub-category, or any cutout sticker; otherwise it shows a toast and
     * stops.
     */
    private View.OnClickListener materialManagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps that the guard reports as too quick are dropped before any event is logged.
            if (RapidActionGuard.isRapidTapWithin(1000)) {
                return;
            }

            EventReporter.onEvent("mh_illmanage", "按钮点击", "贴纸");

            MaterialDataManager subModule = host.getMaterialPanel();
            if (subModule == null) {
                return;
            }
            boolean hasMaterial = false;
            // Cutout stickers are counted once, outside the lock; if any exist, the loop stops
            // after its first sub-category.
            boolean hasCutout = CustomizedStickerHelper.createCutoutHelper().listEntities().size() > 0;
            synchronized (subModule.getSubModuleEntity()) {
                for (SubCategoryEntity subCategories : subCategories) {
                    if (subCategories.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                        final List<MaterialEntity> materialEntityList = subCategories.getMaterials();
                        for (int i = 0, size = materialEntityList.size(); i < size; i++) {
                            // Assumes every material in the default sub-category is a
                            // StickerEntity; any other type throws ClassCastException.
                            StickerEntity entity = (StickerEntity) materialEntityList.get(i);
                            if (entity.isOnline() && entity.getDownloadStatus() == 2 && entity.getSingleRecommend() != 1) {
                                hasMaterial = true;
                                // This break only leaves the inner loop; the check below ends the
                                // outer one.
                                break;
                            }
                        }
                    } else if (subCategories.getDownloadStatus() == 2) {
                        hasMaterial = true;
                        break;
                    }
                    if (hasCutout) {
                        hasMaterial = true;
                    }
                    if (hasMaterial) {
                        break;
                    }
                }
            }

            // hasCutout is tested again here because an empty list never enters the loop above.
            if (!hasMaterial && !hasCutout) {
                ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                return;
            }

            Intent intent = new Intent();

            long fromTypeId = Category.STICKER.getCategoryId();

            intent.putExtra("fromMelteNor", false);
            intent.putExtra("typeId", fromTypeId);

            intent.putExtra("key_enter_from_value_for_statistics", 65537);

            // The same request code 237 is passed by the material-center entry, so results from
            // both pages return under one code.
            boolean started = MelteNorLauncher.startMaterialManagerPageForResult(host, intent, 237);
            if (started == false) {
                ToastUtil.showToastWithDuration("素材中心模块不存在", Toast.LENGTH_SHORT);
            }
        }
    };

    private View.OnClickListener centerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The entry icon is hidden before launching and stays hidden until a caller sets
            // visible again and calls updateEntryVisibility.
            visible = false;
            updateEntryVisibility();
            MelteNorLauncher.startArtistMainForResult(host, 0L, 0L, false, 237);
        }
    };

    private View.OnClickListener albumItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // getPosition reads the tapped view's layout params, which gives the adapter position
            // of that card.
            int position = recyclerView.getLayoutManager().getPosition(view);
            // Passing false makes the strip redraw even when the same card is tapped again.
            albumAdapter.selectPosition(position, false);
            // Read after selectPosition, so a position it rejected, such as one past the list,
            // leaves the pager on the current selection.
            int tabIndex = albumAdapter.selectedPosition - 0;

            // 显示视图
            host.requestShowPanel();
            host.getPagerPanel().setPage(tabIndex);
        }
    };

    /**
     * Keeps the highlight on the same card: inserting at or before it shifts it right, so selected
     * 3 with an insert at 1 gives 4.
     */
    public void onSubCategoryInserted(SubCategoryEntity subCategoryEntity, int index) {
        int realIndex = index + 0;
        if (realIndex <= albumAdapter.selectedPosition) {
            albumAdapter.selectedPosition++;
        }
        albumAdapter.notifyItemInserted(realIndex);
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * The pager calls this while it is being dragged, with fromTabContent true. The lock is taken
     * again inside selectPosition, which works because Java monitors are reentrant.
     */
    public void selectItem(int index, boolean fromTabContent) {
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            albumAdapter.selectPosition(index + 0, fromTabContent);
        }
    }

    /**
     * With an empty list, selectPosition returns early, and the pager is still set to the current
     * selectedPosition.
     */
    public void resetSelection() {
        albumAdapter.selectPosition(0, false);

        int tabIndex = albumAdapter.selectedPosition - 0;

        // 显示视图
        host.requestShowPanel();
        host.getPagerPanel().setPage(tabIndex);
    }

    /**
     * Removing at or before the highlighted card moves it left but never below 0. Selected 3 with
     * a removal at 1 gives 2; selected 0 with a removal at 0 stays 0, so the highlight falls on
     * the new first card.
     */
    public void onSubCategoryRemoved(SubCategoryEntity subCategoryEntity, int index) {
        int realIndex = index + 0;

        if (realIndex <= albumAdapter.selectedPosition) {
            albumAdapter.selectedPosition = Math.max(albumAdapter.selectedPosition - 1, 0);
        }
        albumAdapter.notifyItemRemoved(realIndex);
        albumAdapter.notifyItemChanged(albumAdapter.selectedPosition);
        albumAdapter.notifyDataSetChanged();
    }

    /**
     * Swaps in the new list under the lock and restores the highlight to the card whose id matches
     * selectedSubCategoryId. If that id is gone, selectedPosition keeps its old value.
     */
    public void setSubCategories (List<SubCategoryEntity> value, boolean shouldHideHelp) {
        MaterialDataManager subModule = host.getMaterialPanel();
        if (subModule == null) {
            return;
        }
        synchronized (subModule.getSubModuleEntity()) {
            subCategories = value;
            for (int i = 0; i < subCategories.size(); i++) {
                SubCategoryEntity categoryEntity = subCategories.get(i);
                if (selectedSubCategoryId == categoryEntity.getSubCategoryId()) {
                    albumAdapter.selectedPosition = i + 0;
                    break;
                }
            }
            albumAdapter.notifyDataSetChanged();
        }

        Activity activity = host.getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent == null) {
                return;
            }
            // The tip is considered only when the host activity's intent carries
            // open_function_by_user as true, and then only when shouldHideHelp is true.
            boolean openFunctionByUser = intent.getBooleanExtra("open_function_by_user", false);
            if (!openFunctionByUser) {
                return;
            }
            //显示气泡
            if (shouldHideHelp) {
                showTips();
            }
        }
    }

    public void updateEntryVisibility() {
        if (entryIcon != null) {
            // INVISIBLE is used rather than GONE so the icon keeps its layout size.
            if (visible) {
                entryIcon.setVisibility(View.VISIBLE);
            } else {
                entryIcon.setVisibility(View.INVISIBLE);
            }
        }

    }
}
