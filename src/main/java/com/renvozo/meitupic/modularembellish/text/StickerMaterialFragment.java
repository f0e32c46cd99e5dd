/*
 * Shows the materials of one sticker sub-category in a two-row horizontal grid, places a chosen
 * sticker on the canvas through the host activity, and shows a download panel when the
 * sub-category is not yet downloaded. The selector built in instantiateMaterialSelector narrows
 * incoming category data to the sub-category whose id came in the arguments and stores it as the
 * only entry of subCategories; refreshViews then reads that entry to choose between the grid, the
 * download panel and the empty-history text. Applying a material moves it to the front of the
 * first entry of allSubCategories, stamps and saves its last-used time, posts MaterialAppliedEvent
 * and calls back the host. While suspendRefresh is in effect, refreshes triggered by that event
 * are deferred, and resumeRefresh sorts the list by last-used time before redrawing. The host
 * context must implement OnStickerFragmentListener, which onAttach enforces.
 */
package com.renvozo.meitupic.modularembellish.text;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.library.uxkit.widget.ArtistDownloadButton;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.framework.pushagent.helper.StickerAddedEvent;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.SubCategoryDownloadQueue;
import com.renvozo.meitupic.meltenor.core.entities.StickerEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.core.sticker.StickerImageView;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.modularembellish.IMGStickerActivity;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.TextPassthrough;
import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.material.unlock.MaterialAdsDialogFragment;
import analytics.AnalyticsUtil;
import app.bridge.MelteNorLauncher;
import app.util3.AppTools;
import display.DensityUtils;
import app.async.BackgroundExecutor;
import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import bm.MaterialClickListener;
import app.material.MaterialDataControl;
import utils.NetworkUtils;
import app.prefs.PreferenceUtils;
import app.material.observer.PrefOption;
import app.system.android.ResourceUtils;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.SubCategoryListAdapter;
import material.config.TipsConfig;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;
import app.selector.data.SelectableViewHolder;

/**
 * 贴纸材质
 */
public class StickerMaterialFragment extends BaseMaterialFragment {
    /**
     * Read from the arguments in onCreate; it decides which sub-category updateSubCategories keeps
     * and which branch the adapter, refreshViews and both event handlers take, mostly by comparing
     * it with the default sticker sub-category id and with 10128888.
     */
    private long selectedSubCategoryId;
    /**
     * Stored from an int argument and stays 0 when the key is absent; when it equals 128 the
     * adapter shows only material items, with no create or artist item.
     */
    private long selectedSubCategoryType;

    /**
     * Shown by refreshViews instead of the grid when the selected id is 10128888 and its material
     * list is empty.
     */
    private TextView noneHistoryText;
    /**
     * Download panel shown by refreshViews when the selected sub-category is neither the default
     * one nor 10128888 and its download status is not 2.
     */
    private View emptyView;
    /**
     * Made visible when the album cover fails to load and hidden once it arrives, so it stays on
     * screen only while no cover is shown.
     */
    private ProgressBar loadingBar;
    /**
     * Filled by refreshViews from the sub-category's name and preview URL when the download panel
     * is shown.
     */
    private ImageView albumCover;
    private TextView albumName;
    /**
     * Switched by refreshViews and downloadSubCategory between the downloading state and the
     * downloadable state.
     */
    private ArtistDownloadButton downloadButton;

    /**
     * Holds at most one entry, the selected sub-category, because updateSubCategories clears it
     * and adds a single item; that method and several readers synchronize on this list before
     * taking index 0.
     */
    private final List<SubCategoryEntity> subCategories = new ArrayList<SubCategoryEntity>();

    /**
     * Set in onAttach and cleared in onDetach, so every use checks it for null first.
     */
    private OnStickerFragmentListener fragmentListener;

    /**
     * Kept so a second click on the download button reshows the same dialog rather than building
     * another; either dialog button sets it back to null.
     */
    private CommonAlertDialog nonWifiDialog;

    /**
     * Placeholder for thumbnails; filled by the Glide load in onCreateViewHolder, or from
     * resources in onBindViewHolder if that load has not delivered yet.
     */
    private Drawable emptyPhotoDrawable;

    /**
     * Reference to the full sub-category list last passed to updateSubCategories, assigned only
     * when that list contains the selected id; its first entry is the list applyMaterial reorders
     * and resumeRefresh sorts.
     */
    private List<SubCategoryEntity> allSubCategories = new ArrayList<>();
    /**
     * Set by onEventMaterialApply while paused, tested by resumeRefresh to decide whether to sort,
     * and cleared at the start of each refreshViews run on the main thread.
     */
    private boolean sortPending = false;
    /**
     * Set by suspendRefresh and cleared by resumeRefresh; while true, material-applied events only
     * mark sortPending instead of redrawing.
     */
    private boolean paused = false;

    /**
     * Each sub-category gets a StickerMaterialAdapter, which adds the create and artist items
     * around the plain material items.
     */
    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subcategory, int subCateogryPosition) {
        return new StickerMaterialAdapter(subcategory, subCateogryPosition);
    }

    /**
     * Offline materials are drawn by displayThumbnail; online ones are loaded from their preview
     * URL with the placeholder shown both while loading and on error. An online material with an
     * empty preview URL matches neither branch, so the view is left as it was.
     */
    public void loadPreview(@NonNull ImageView targetView, @NonNull MaterialEntity material, @Nullable Drawable placeHolder) {
        if (!material.isOnline()) {
            displayThumbnail(targetView, material, placeHolder);
        } else if (!TextUtils.isEmpty(material.getPreviewUrl()) && material.isOnline()) {
            RequestOptions options = new RequestOptions();
            // optionalTransform applies the fit-center transform to animated WebP drawables, so
            // animated previews are scaled into the view the same way still images would be.
            options.optionalTransform(
                    WebpDrawable.class, new WebpDrawableTransformation(new FitCenter()));
            GlideRequestsFactory.with(getContext()).load(material.getPreviewUrl())
                    .placeholder(placeHolder)
                    .apply(options)
                    .error(placeHolder)
                    .into(targetView);
            // Records which preview URL was requested for this view, so it can be read back from
            // the view under tag_material_preview_url.
            targetView.setTag(com.renvozo.framework.R.id.tag_material_preview_url, material.getPreviewUrl());
        }
    }

    /**
     * Returns the sub-category id taken from the arguments in onCreate, or whatever it holds if no
     * arguments were given.
     */
    public long getSubCategoryId2() {
        return selectedSubCategoryId;
    }

    @Override
    @NonNull
    public MaterialActionListener createMaterialActions() {
        // Keeps the default apply handling from EmptyMaterialCallback and reports one analytics
        // event after each apply.
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity entity) {
                super.onMaterialApply(entity);
                EventReporter.onEvent("materialdownloadentrance", "下载入口", "单个素材选择栏");
            }
        };
    }

    /**
     * 子类可以覆写本方法在增加已使用素材红点销毁通知等
     *
     * @param id        分类id
     * @param materials 已使用的素材id列表
     * @return 不返回{@code true}或materials为空，则无后续操作。
     */
    @Override
    public boolean canHandleMaterials(long id, long[] materials) {
        // Runs the extra step only when the base class accepts the ids and the array is non-null.
        // For every used id it scans the selected sub-category's materials and marks entries that
        // are still flagged new; hasUsed is set only when MaterialDataControl reports that the
        // mark was stored. Example: materials {5, 9} where only item 9 is present and new leaves
        // item 5 untouched and marks item 9. With no sub-category loaded it returns true, which
        // equals handled at that point.
        boolean handled = super.canHandleMaterials(id, materials);
        if (handled && materials != null) {
            SubCategoryEntity currentCategory = null;
            synchronized (subCategories) {
                if (subCategories.size() > 0) {
                    currentCategory = subCategories.get(0);
                }
            }
            if (currentCategory == null) {
                return true;
            }

            for (long materialId : materials) { //已使用素材的id
                //找到对应的素材
                List<MaterialEntity> materialList = currentCategory.getMaterials();
                for (int i = 0; i < materialList.size(); i++) {
                    MaterialEntity entity = materialList.get(i);

                    if (entity.getMaterialId() == materialId && entity.isNew()) {
                        if (MaterialDataControl.markMaterialUsed(entity.getMaterialId())) {
                            entity.setHasUsed(true);
                        }
                    }
                }
            }
        }
        return handled;
    }

    @Override
    @NonNull
    public MaterialClickListener instantiateMaterialCustomer() {
        // applyMaterial runs only after the selector's isMaterialSelectable check passes; because
        // of the short-circuit, a rejection (for example the 25-sticker limit) keeps the material
        // off the canvas.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(MaterialEntity material) {
                return getMaterialSelector().isMaterialSelectable(material)
                        && StickerMaterialFragment.this.applyMaterial(material);
            }
        };
    }

    // 选择素材到画布上
    private boolean applyMaterial(MaterialEntity material) {
        // Only TextEntity materials can be placed; any other type returns false, so the caller's
        // filter reports that the apply did not happen.
        if (!(material instanceof TextEntity)) {
            return false;
        }

        TextEntity entity = (TextEntity) material;
        entity.resetUserOptTempParams();

        // The first entry of allSubCategories serves as a most-recent-first list: a new entity is
        // inserted at index 0 and the tail is trimmed to 50. Example: a list of 50 items gets a
        // new one, grows to 51, and the last item is removed, leaving 50. contains and remove rely
        // on MaterialEntity equality.
        SubCategoryEntity activeSubCategory = null;
        if (allSubCategories != null && allSubCategories.size() > 0) {
            activeSubCategory = allSubCategories.get(0);
            List<MaterialEntity> materials = activeSubCategory.getMaterials();
            if (!materials.contains(entity)) {
                materials.add(0, entity);
                if (materials.size() > 50) {
                    while (materials.size() > 50) {
                        materials.remove(materials.size() - 1);
                    }
                }
            } else {
                // An entity already in the list moves to the front, except when the selected id is
                // 10128888, where the order is left alone and resumeRefresh later re-sorts by
                // last-used time.
                if (selectedSubCategoryId != 10128888L) {
                    materials.remove(entity);
                    materials.add(0, entity);
                }
            }
        }

        // The timestamp is stored on the entity before the event is posted, so a sort by
        // getLastUsedTime sees the new value; saving it is moved off the calling thread.
        long curTime = new Date().getTime();
        entity.setLastUsedTime(curTime);
        // onEventMaterialApply in this class subscribes to this event on the main thread.
        EventBus.getDefault().post(new MaterialAppliedEvent());
        BackgroundExecutor.execute(() -> saveLastUsedTime(entity, curTime));

        // 回调添加这个材质
        OnStickerFragmentListener fragmentListener = this.fragmentListener;
        if (fragmentListener != null) {
            fragmentListener.onMaterialApplied(this, entity);
        }
        return true;
    }

    private void downloadSubCategory() {
        // 下载只针对第一个分类的内容
        final SubCategoryEntity subCategory = subCategories.get(0);
        // A sub-category reporting isUnloadStatus first goes through the ads dialog with its first
        // material; on success it is marked with setThresholdPass(true) and this method runs again
        // so the check is repeated before the download starts.
        if (subCategory.isUnloadStatus()) {
            MaterialAdsDialogFragment.Launcher.showDialog(getHostActivity(), subCategory.getMaterials().get(0),
                    subCategory.getSubCategoryId(), new MaterialAdsDialogFragment.OnSuccessListener() {
                        @Override
                        public void onSuccess() {
                            subCategory.setThresholdPass(true);
                            downloadSubCategory();
                        }
                    });

            return;
        }

        // The button shows the downloading state right away, before the queue reports any
        // progress; refreshViews later sets it from the sub-category's download status.
        downloadButton.showDownloading();
        AnalyticsUtil.reportStickersLoadEntrance(selectedSubCategoryId, IMGStickerActivity.isFromPicker);

        synchronized (subCategories) {
            if (subCategories.size() > 0) {
                // Adds the sub-category to the shared SubCategoryDownloadQueue singleton, with the
                // same lock used by updateSubCategories.
                SubCategoryDownloadQueue.getInstance().add(subCategory);
            }
        }
    }

    private boolean isDefaultSubCategory() {
        return Category.STICKER.getDefaultSubCategoryId() == selectedSubCategoryId;
    }

    private boolean isCustomizedSubCategory() {
        return selectedSubCategoryId == 10128888L;
    }

    /**
     * Runs on BackgroundExecutor. Materials of sub-category 10127777 are touched through the
     * cutout helper of CustomizedStickerHelper; all others store the same timestamp that
     * applyMaterial put on the entity in memory.
     */
    private static void saveLastUsedTime(TextEntity entity, long curTime) {
        if (entity.getSubCategoryId() == 10127777L) {
            CustomizedStickerHelper.createCutoutHelper().touchSticker(entity.getMaterialId());
        } else {
            MaterialDataControl.updateLastUsedTime(entity.getMaterialId(), curTime);
        }
    }

    /**
     * Contract the host context must meet: it receives each applied sticker, handles the create
     * item, and supplies the sticker view that isMaterialSelectable uses to count placed stickers.
     */
    public interface OnStickerFragmentListener {
        void onMaterialApplied(Fragment fragment, TextEntity entity);

        void onCustomizeRequested();

        StickerImageView getStickerView();
    }

    @Override
    public void onAttach(Context context) {
        // A context that does not implement the listener fails here with a ClassCastException
        // naming its class. When it is an IMGStickerActivity, its statePromptHelper becomes the
        // panelAnimator callback used to show the sticker-limit message.
        super.onAttach(context);
        try {
            fragmentListener = (OnStickerFragmentListener) context;
            if (context instanceof IMGStickerActivity) {
                panelAnimator.callback = ((IMGStickerActivity) context).statePromptHelper;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getName() + " should implement interface OnStickerFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The type argument is read only if present, so selectedSubCategoryType stays 0 otherwise;
        // the int value is widened into the long field.
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedSubCategoryId = args.getLong("arg_key_initial_selected_subcategory_id");
            if (args.containsKey("arg_key_initial_selected_subcategory_type")) {
                selectedSubCategoryType = args.getInt("arg_key_initial_selected_subcategory_type");
            }
        }

        getMaterialSelector().setAutoDownloadSelect(true);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Builds a two-row grid that scrolls horizontally, with 8 dp of spacing below, left and
        // right of each item but none above.
        View root = inflater.inflate(R.layout.meitu_stickers__item_pager_material_fragment,
                container, false);

        RecyclerView recyclerView = root.findViewById(R.id.rv_pager_material);
        // Stored on panelAnimator so refreshViews, scrollToMaterial and onEventMaterialApply can
        // reach the list.
        panelAnimator.materialRecycler = recyclerView;

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int padding = DensityUtils.dpToPx(8f);
                outRect.bottom = padding;
                outRect.left = padding;
                outRect.right = padding;
            }
        });

        recyclerView.setItemViewCacheSize(1);
        recyclerView.setLayoutManager(new MTGridLayoutManager(getHostActivity(),
                2, RecyclerView.HORIZONTAL, false));
        // Turning off change animations stops the default cross-fade each time an item is rebound,
        // such as on download progress updates or notifyDataSetChanged.
        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        loadingBar = root.findViewById(R.id.pb_loading);

        emptyView = root.findViewById(R.id.cl_pager_none_material);
        noneHistoryText = root.findViewById(R.id.none_history_tv);

        albumCover = root.findViewById(R.id.iv_album_cover);
        albumName = root.findViewById(R.id.tv_album_name);
        downloadButton = root.findViewById(R.id.tv_album_download);
        // The button starts in the downloadable state until refreshViews sets it from the
        // sub-category's real status.
        downloadButton.showDownloadable();

        root.findViewById(R.id.rl_album_preview).setOnClickListener(v -> openSubCategoryPage(v));
        downloadButton.setOnClickListener(v -> onDownloadClick(v));

        // With CycleInterpolator(2) the value follows sin(4πt) over 3000 ms, so the guide view's
        // alpha pulses twice; at t = 0.125, which is 375 ms, the value reaches 1. The end listener
        // then sets alpha to 0 so the guide is hidden afterwards.
        hintAnimator = ValueAnimator.ofFloat(0, 1);
        hintAnimator.setInterpolator(new CycleInterpolator(2));
        hintAnimator.setDuration(3000);
        hintAnimator.addUpdateListener(animation -> onHintAnimationUpdate(animation));
        hintAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                guideView.setAlpha(0.0f);
                super.onAnimationEnd(animation);
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops callbacks from reaching the host after detach and drops the
        // reference to it.
        fragmentListener = null;
        super.onDetach();
    }

    /**
     * Adds up to one extra item to the base material list: a leading create item of type 12 in the
     * default sub-category, or a trailing artist item of type 10 in any sub-category that is
     * neither default nor 10128888. Material items use type 3.
     */
    private class StickerMaterialAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {

        private View.OnClickListener artistClickListener = view -> onArtistClick(view);
        private View.OnClickListener createClickListener = view -> onCreateClick(view);
        /**
         * Reacts only to positions of type 3 and applies whatever the selector now holds as
         * selected; an IndexOutOfBoundsException from the selector ends the click without applying
         * anything.
         */
        private View.OnClickListener materialClickListener = new ClickListener() {
            @Override
            public void onItemSelected(View parent, int pos, GroupedMaterialAdapter adapter,
                                    boolean isSuccess) {
                if (adapter == null) {
                    return;
                }

                if (adapter.getItemViewType(pos) == 3) {
                    TextEntity entity;

                    try {
                        entity = (TextEntity) getMaterialSelector().getSelectedMaterial();
                    } catch (IndexOutOfBoundsException ex) {
                        return;
                    }
                    applyMaterial(entity);
                }
            }

            @Override
            public boolean isClickEnabled(View view) {
                return true;
            }
        };

        StickerMaterialAdapter(SubCategoryEntity subcategory, int subCateogryPosition) {
            super(subcategory, subCateogryPosition);
        }

        // 打开作者的主页
        private void onArtistClick(View v) {
            // Uses the selected sub-category; with none loaded, or with a user id of 0 or less,
            // the click does nothing.
            SubCategoryEntity currentCategory = null;
            synchronized (subCategories) {
                if (subCategories.size() > 0) {
                    currentCategory = subCategories.get(0);
                }
            }
            if (currentCategory == null) {
                return;
            }

            if (currentCategory.getUserID() > 0) {
                AnalyticsUtil.reportStickersAuthorClick(currentCategory, IMGStickerActivity.isFromPicker);
                // Opens the artist page for a result with request code 237, the same code
                // openSubCategoryPage uses.
                MelteNorLauncher.startArtistMainForResult(StickerMaterialFragment.this, currentCategory.getUserID(),
                        Category.STICKER.getCategoryId(), false, 237);
            }
        }

        // 打开自定义贴纸的页面
        private void onCreateClick(View v) {
            // Passes the create-item click to the host; if the fragment is detached, the click is
            // dropped.
            if (fragmentListener != null) {
                fragmentListener.onCustomizeRequested();
            }
        }

        /**
         * Started from onBindViewHolder with a 500 ms delay, so the guide view pulses only after
         * it has been laid out.
         */
        private void startHintAnimation() {
            hintAnimator.start();
        }

        @Override
        public int getItemCount() {
            // Worked counts for a sub-category whose base count is 10: type 128 gives 10; the
            // default sub-category gives 11 because of the create item; id 10128888 gives 10; any
            // other gives 11 because of the artist item.
            if (selectedSubCategoryType == 128L) {
                return super.getItemCount();
            }
            return super.getItemCount()
                    + (isDefaultSubCategory() ? 1 : 0)
                    + ((!isDefaultSubCategory() && !isCustomizedSubCategory()) ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Matches getItemCount: type 128 and id 10128888 use type 3 throughout. The default
            // sub-category puts type 12 at position 0, and any other sub-category puts type 10 at
            // the last position; with 10 materials that is position 10 of 11.
            if (selectedSubCategoryType == 128L) {
                return 3;
            }
            // 分类第一个
            if (isDefaultSubCategory()) {
                if (position == 0) {
                    return 12;
                }
                return 3;
            }
            // 分类最后一个并且是非自定义或默认分类
            if (position == getItemCount() - 1 && !isCustomizedSubCategory()) {
                return 10;
            }
            // 中间的素材item
            return 3;
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 创建
            if (viewType == 12) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meitu_stickers__item_create_customized_sticker, null);
                return new SelectableViewHolder(view, createClickListener);
            }
            // 作者简介
            if (viewType == 10) {
                View root = View.inflate(parent.getContext(), R.layout.meitu_stickers__artist_item, null);
                return new SelectableViewHolder(root, artistClickListener);
            }

            // 素材Item
            View root = View.inflate(parent.getContext(), R.layout.meitu_stickers__material_item, null);
            MaterialViewHolder holder = new MaterialViewHolder(root, materialClickListener);

            holder.thumbnailView = root.findViewById(R.id.bubble_thumbnail_image);
            // The empty-photo image is loaded into the new thumbnail, and its decoded drawable is
            // kept in emptyPhotoDrawable for use as the placeholder in later loadPreview calls.
            GlideRequestsFactory.with(getHostActivity()).
                    load(R.drawable.meitu_empty_photo).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            emptyPhotoDrawable = resource;
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            return false;
                        }
                    }).into(holder.thumbnailView);
            holder.newTagView = root.findViewById(R.id.text_view_new);
            holder.selectedView = root.findViewById(R.id.view_selected);
            holder.progressView = root.findViewById(R.id.state_overlay);
            holder.progressView.setSurroundingPathColor(Color.parseColor("#ABABAD"));
            holder.progressView.setSurroundingPathType(2);
            holder.downloadIconView = root.findViewById(R.id.download_icon);
            // The overlay groups the download icon and the progress ring; onBindViewHolder calls
            // showOnly to pick which one is visible, or null to hide both.
            holder.downloadOverlay = new SiblingViewAnimator(holder.toString());
            holder.downloadOverlay.
                    wrapUi(R.id.download_icon, holder.downloadIconView)
                    .wrapUi(R.id.state_overlay, holder.progressView);

            return holder;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            // Every item view is tagged with its adapter position before the type check, so
            // non-material items are tagged too.
            View itemView = holder.itemView;
            if (itemView != null) {
                itemView.setTag(position);
            }

            if (!(holder instanceof MaterialViewHolder)) {
                return;
            }

            MaterialViewHolder matHolder = (MaterialViewHolder) holder;
            // The material index is the position minus the base class's material start offset; an
            // index outside the item list, such as the position of the create or artist item, ends
            // the bind here.
            int materialIndex = position - getMaterialStart();
            if (materialIndex < 0 || materialIndex >= getSize()) {
                return;
            }

            boolean hasDownloadState = true;

            StickerEntity entity = (StickerEntity) getItems().get(materialIndex);

            if (matHolder.itemView != null) {
                matHolder.itemView.setTag(
                        R.id.tag_material_show_materialid,
                        entity.getMaterialId());
            }
            if (matHolder.newTagView != null) {
                boolean showNewTag = false;
                // No badge is considered at position 0 unless the selected id is 10128888. For
                // material types 0 and 1 the new badge shows when the entity is new and belongs to
                // the default sticker sub-category; it is hidden again when the entity is online,
                // has download status 2 and is the selected material. Type 2 in the default
                // sub-category shows the limit badge.
                if (position != 0 || selectedSubCategoryId == 10128888L) {
                    final int materialType = entity.getMaterialType();
                    if (materialType == 0 || materialType == 1) {
                        if (entity.isNew()
                                && entity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                            matHolder.newTagView.setBackgroundResource(R.drawable.meitu_app__material_new);
                            showNewTag = true;
                        }

                        if (entity.isOnline()
                                && entity.getDownloadStatus() == 2
                                && entity.equals(getMaterialSelector().getSelectedMaterial())) {
                            //如果已经被选中了,只显示选中状态,不显示已下载状态
                            showNewTag = false;
                        }
                    } else if (materialType == 2
                            && entity.getSubCategoryId() == Category.STICKER.getDefaultSubCategoryId()) {
                        matHolder.newTagView.setBackgroundResource(R.drawable.meitu_stickers__material_limit);
                        showNewTag = true;
                    }
                } //第一个用于创建素材的item，不用显示new图标
                if (showNewTag) {
                    matHolder.newTagView.setVisibility(View.VISIBLE);
                } else {
                    matHolder.newTagView.setVisibility(View.GONE);
                }

                // 用户引导:自定义贴纸提示
                if (selectedSubCategoryId == 10128888L && position == 0) {
                    guideView = matHolder.selectedView;
                    if (guideView != null) {
                        boolean isCustomizedStickerUnused = PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "key_customized_sticker_used", true);
                        if (isCustomizedStickerUnused) {
                            //已经创建好自定义贴纸,则直观显示
                            if (needsRefresh && hintAnimator != null) {
                                guideView.postDelayed(() -> startHintAnimation(), 500);
                                PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "key_customized_sticker_used", false);
                            }
                            needsRefresh = false;
                        }
                    }
                }
            }

            if (matHolder.downloadOverlay != null && matHolder.progressView != null) {
                // Online materials that are not at status 2 show the download icon for statuses
                // -1, 0 and 3 and the progress ring for status 1; any other status leaves the
                // overlay as it was. Offline or status-2 materials hide both and have no download
                // state.
                if (entity.isOnline() &&
                        entity.getDownloadStatus() != 2) {
                    switch (entity.getDownloadStatus()) {
                        case -1:
                        case 0:
                            matHolder.downloadIconView.setBackgroundResource(R.drawable.meitu_stickers__item_download_flag_bg);
                            matHolder.downloadOverlay.showOnly(matHolder.downloadIconView);
                            break;
                        case 1:
                            matHolder.progressView.setProgress(entity.getDownloadProgress());
                            matHolder.downloadOverlay.showOnly(matHolder.progressView);
                            break;
                        case 3:
                            matHolder.downloadIconView.setBackgroundResource(R.drawable.meitu_stickers__item_download_flag_bg);
                            matHolder.downloadOverlay.showOnly(matHolder.downloadIconView);
                            break;
                    }
                } else {
                    matHolder.downloadOverlay.showOnly(null);
                    hasDownloadState = false;
                }
            } else {
                hasDownloadState = false;
            }

            // The ads flag appears only on items that show a download state and report
            // isUnlockStatus; setting background resource 0 removes it from recycled views.
            if (hasDownloadState && entity.isUnlockStatus()) {
                matHolder.adsFlagView.setBackgroundResource(R.drawable.meitu_stickers__item_ads_flag_bg);
            } else {
                matHolder.adsFlagView.setBackgroundResource(0);
            }

            if (matHolder.thumbnailView != null) {
                // Falls back to the resource drawable when the Glide load started in
                // onCreateViewHolder has not delivered yet, so loadPreview always gets a
                // placeholder.
                if (emptyPhotoDrawable == null) {
                    emptyPhotoDrawable = ResourceUtils.getDrawable(R.drawable.meitu_empty_photo);
                }

                loadPreview(matHolder.thumbnailView, entity, emptyPhotoDrawable);
            }
        }

    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        // Selector rules for this panel: it enforces the sticker limit, ignores data events for
        // sub-categories that are not shown, and narrows all category data to the selected
        // sub-category.
        return new MaterialSelectorBase(this) {
            @Override
            public boolean isMaterialSelectable(@Nullable MaterialEntity material) {
                // Once the host's sticker view holds 25 or more text entities, no material is
                // selectable. The amount-limit message is shown only when RapidActionGuard does
                // not report a rapid tap within 600 ms, so quick repeated taps do not repeat it.
                if (fragmentListener != null) {
                    StickerImageView stickerImageView = fragmentListener.getStickerView();
                    if (stickerImageView != null && stickerImageView.getTextEntityNum() >= 25) {
                        if (panelAnimator.callback != null &&
                                !RapidActionGuard.isRapidTapWithin(600)) {
                            panelAnimator.callback.show(R.string.meitu_stickers__amount_limit);
                        }
                        return false;
                    }
                }
                return super.isMaterialSelectable(material);
            }

            @Override
            public boolean shouldReselect() {
                // Returning false means tapping the selected material does not select it again.
                return false;
            }

            @Override
            public void onMaterialInserted(long subCategoryId, int subCategoryPosition, int materialPos, @NonNull MaterialEntity category) {
                // Only the default sticker sub-category takes inserted materials; 0 is passed as
                // the position because this fragment's data holds a single sub-category.
                if (Category.STICKER.getDefaultSubCategoryId() == selectedSubCategoryId) {//处理的是最新分类,其他的不处理
                    super.onMaterialInserted(subCategoryId, 0 /**数据源始终只有一项，所以subCateogoryPos为0 **/, materialPos, category);
                    refreshViews();
                }
            }

            @Override
            public void onMaterialDownloaded(long subCategoryId, MaterialEntity material) {
                // Downloads are forwarded only for the default sub-category and only once the
                // material reports status 2.
                if (Category.STICKER.getDefaultSubCategoryId() == selectedSubCategoryId) {//处理的是最新分类,其他的不处理
                    if (material.getDownloadStatus() == 2) {
                        super.onMaterialDownloaded(subCategoryId, material);
                    }
                }
            }

            @Override
            public void onMaterialRemoved(long subCategoryId, int subCategoryPosition, int materialPos, @NonNull MaterialEntity category) {
                // Removals are handled for the default sub-category and for 10128888, again using
                // position 0 for the single sub-category, followed by a full refresh.
                if (Category.STICKER.getDefaultSubCategoryId() == selectedSubCategoryId ||
                        selectedSubCategoryId == 10128888L) {
                    super.onMaterialRemoved(subCategoryId, 0 /**数据源始终只有一项，所以subCateogoryPos为0 **/, materialPos, category);
                    refreshViews();
                }
            }

            @Override
            public void onSingleMaterialRefreshed(long subCategoryId, int subCategoryPosition, int materialPos, @NonNull MaterialEntity category) {
                // Single-item refreshes reach the base class only when the default sub-category is
                // shown.
                if (Category.STICKER.getDefaultSubCategoryId() == selectedSubCategoryId) {//处理的是最新分类,其他的不处理
                    super.onSingleMaterialRefreshed(subCategoryId, 0 /**数据源始终只有一项，所以subCateogoryPos为0 **/, materialPos, category);
                }
            }

            @Override
            public int getVisibleItemCount() {
                return 8;
            }

            // The base class receives the narrowed single-entry field subCategories, not the
            // incoming list, so it only ever sees the shown sub-category.
            @Override
            public boolean onCategoryDataChanged(boolean isPageDataChange,
                                                 long categoryId,
                                                 List<SubCategoryEntity> subcategories) {
                updateSubCategories(subcategories);
                return super.onCategoryDataChanged(isPageDataChange, categoryId, subCategories);
            }

            @Override
            public void onSubCategoriesPrepared(List<SubCategoryEntity> subcategories) {
                updateSubCategories(subcategories);
                super.onSubCategoriesPrepared(subCategories);
            }

            @Override
            public void onSubCategoryNewStateChanged(long former, long current, int pos, SubCategoryEntity entity) {
                // Events for other sub-categories are ignored. Statuses -1, 1, 2 and 3 redraw the
                // whole panel through refreshViews, since the download panel and button depend on
                // them; other statuses go to the base handling.
                if (entity.getSubCategoryId() != selectedSubCategoryId) {
                    return;
                }

                if (entity.getDownloadStatus().intValue() == -1
                        || entity.getDownloadStatus().intValue() == 2
                        || entity.getDownloadStatus().intValue() == 1
                        || entity.getDownloadStatus().intValue() == 3) {
                    refreshViews();
                } else {
                    super.onSubCategoryNewStateChanged(former, current, pos, entity);
                }
            }

            @Override
            public void onDataLoaded(boolean succ) {
                // Only logs; the base implementation is not called.
                PugLog.recordLevel1("gwtest", "onMaterialManagerDataPrepared");
            }

            @Override
            public long getDefaultSubCategoryId() {
                // Reports the shown sub-category's id when one is loaded, otherwise the global
                // default sticker sub-category id.
                return subCategories.size() > 0 ?
                        subCategories.get(0).getSubCategoryId() :
                        Category.STICKER.getDefaultSubCategoryId();
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                // Always -1, so no material id is mapped to a sub-category by this selector.
                return -1;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean activeCategoryIsPropagated) {
                return super.switchCategory(category, activeCategoryIsPropagated);
            }

            // Copies the incoming list, searches for the selected id, and returns without changing
            // anything or redrawing if it is absent. Example: incoming [A(1), B(2), C(3)] with
            // selected id 2 gives subCategories = [B] and allSubCategories pointing to the
            // incoming list itself, not the copy. refreshViews runs after the lock is released.
            private void updateSubCategories(List<SubCategoryEntity> subcategories) {
                List<SubCategoryEntity> newSubCategories = new LinkedList<>();
                if (subcategories != null) {
                    newSubCategories.addAll(subcategories);
                }
                SubCategoryEntity current = null;

                synchronized (subCategories) {
                    for (int i = 0; i < newSubCategories.size(); i++) {
                        SubCategoryEntity entity = newSubCategories.get(i);
                        if (entity.getSubCategoryId() == selectedSubCategoryId) {
                            current = entity;
                            break;
                        }
                    }

                    if (current == null) {
                        return;
                    }

                    allSubCategories = subcategories;
                    subCategories.clear();
                    subCategories.add(current);
                }

                refreshViews();
            }
        };
    }

    @Override
    @Nullable
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subcategories,
                                                final int visibleItemCount) {
        // Wraps the given list and visible count in a SubCategoryListAdapter.
        return new SubCategoryListAdapter(subcategories, visibleItemCount);
    }

    public void refreshViews() {
        // Calls from other threads are handed to runOnUiThread and rerun there, so the view
        // updates below only happen on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshViews();
                }
            });

            return;
        }
        // Clearing the flag here means any refresh counts as having handled a deferred sort
        // request, even one that does not sort.
        sortPending = false;

        // Returns when the fragment is not added or no sub-category has been chosen yet, so the
        // views are untouched until updateSubCategories finds the selected id.
        if (!isAdded()) {
            return;
        }

        SubCategoryEntity category = null;
        synchronized (subCategories) {
            if (subCategories.size() > 0) {
                category = subCategories.get(0);
            }
        }

        if (category == null) {
            return;
        }

        final boolean showMaterial;

        // The default sub-category always shows the grid; 10128888 shows it only when it has
        // materials; any other sub-category shows it only at download status 2. Example: 10128888
        // with an empty list shows the no-history text, hides the grid and the download panel, and
        // returns before the album panel is filled.
        if (selectedSubCategoryId != Category.STICKER.getDefaultSubCategoryId()) {
            if (selectedSubCategoryId == 10128888L) {
                List<MaterialEntity> materials = category.getMaterials();
                showMaterial = materials != null && materials.size() > 0;
            } else {
                showMaterial = category.getDownloadStatus().intValue() == 2;
            }
        } else {
            showMaterial = true;
        }

        emptyView.setVisibility(!showMaterial && selectedSubCategoryId != 10128888L ? View.VISIBLE : View.GONE);
        noneHistoryText.setVisibility(!showMaterial && selectedSubCategoryId == 10128888L ? View.VISIBLE : View.GONE);
        panelAnimator.materialRecycler.setVisibility(showMaterial ? View.VISIBLE : View.GONE);

        // When the grid is shown, the adapter on panelAnimator is fully rebound, if there is one.
        if (showMaterial) {
            RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (selectedSubCategoryId == 10128888L) {
                return;
            }
            // Fills the download panel with the sub-category's name and its normalized preview URL
            // as the cover.
            albumName.setText(category.getName());
            GlideRequestsFactory.with(StickerMaterialFragment.this)
                    .load(TextPassthrough.normalizeTextAlt(category.getPreviewUrl()))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    }).into(albumCover);

            // Status 1 keeps the button in the downloading state; any other status resets it to
            // downloadable with the sub-category's unlock flag.
            if (category.getDownloadStatus().intValue() == 1) {
                downloadButton.showDownloading();
            } else {
                downloadButton.setUnlockStatus(category.isUnloadStatus());
                downloadButton.showDownloadable();
            }
        }
    }

    private void openSubCategoryPage(View view) {
        // Reports the album click, then opens the album detail page for the selected sub-category
        // with request code 237.
        AnalyticsUtil.reportStickersAlbumClick(selectedSubCategoryId, IMGStickerActivity.isFromPicker);
        MelteNorLauncher.startArtistAlbumDetailForResult(StickerMaterialFragment.this,
                selectedSubCategoryId, Category.STICKER.getCategoryId(), false,
                237);
    }

    private void onNonWifiConfirm(DialogInterface dialog, int which) {
        // Saves a confirmed option for this sub-module in TipsConfig, so onDownloadClick skips the
        // mobile-data dialog on later downloads; the download then starts and the stored dialog
        // reference is dropped.
        if (subModule != null) {
            TipsConfig.tipsByModule
                    .put(subModule,
                            new PrefOption<>(
                                    "key_non_wifi_download_prefix" + subModule.name(),
                                    true // confirmed
                            )
                    );
        }
        downloadSubCategory();
        nonWifiDialog = null;
        dialog.dismiss();
    }

    private void onNonWifiCancel(DialogInterface dialog, int which) {
        // Dropping the reference makes the next click build a new dialog.
        nonWifiDialog = null;
        dialog.dismiss();
    }

    /**
     * Checks in order: a sub-category must be loaded, the network must be available (otherwise a
     * toast is shown), and off Wi-Fi the user must already have confirmed for this sub-module or
     * is asked first. Only then is the sub-category queued.
     */
    private void onDownloadClick(View view) {
        if (subCategories.size() == 0) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network);
            return;
        }

        boolean defaultConfirmed = false;
        if (subModule != null) {
            PrefOption<Boolean> pref = TipsConfig
                    .tipsByModule
                    .get(subModule);
            defaultConfirmed = pref != null && pref.getBoolean();
        }
        if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication()) && !defaultConfirmed) {
            if (nonWifiDialog == null) {
                nonWifiDialog = AppTools.showTwoButtonDialog(getContext(),
                        BaseApplication.getApplication().getString(com.renvozo.framework.R.string.network_alert),
                        BaseApplication.getApplication().getString(com.renvozo.framework.R.string.non_wifi_alert),
                        BaseApplication.getApplication().getString(com.renvozo.framework.R.string.continue_download),
                        (dialogInterface, i) -> onNonWifiConfirm(dialogInterface, i),
                        BaseApplication.getApplication().getString(com.renvozo.framework.R.string.meitu_cancel),
                        (dialogInterface, i) -> onNonWifiCancel(dialogInterface, i));
            } else {
                nonWifiDialog.show();
            }
        } else {
            downloadSubCategory();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMaterialApply(MaterialAppliedEvent event) {
        // Acts only for sub-category 10128888 and only once the recycler exists. While paused it
        // sets sortPending so resumeRefresh re-sorts later; otherwise it redraws at once.
        if (selectedSubCategoryId != 10128888L) {
            return;
        }

        if (panelAnimator == null) {
            return;
        }

        if (panelAnimator.materialRecycler == null) {
            return;
        }

        if (paused) {
            sortPending = true;
        } else {
            refreshViews();
        }
    }

    /**
     * Sorts newest first: with last-used times 100 and 200, Long.compare(200, 100) is positive, so
     * the entity used at 200 comes before the one used at 100.
     */
    private static int compareByLastUsedTime(MaterialEntity entity1, MaterialEntity entity2) {
        return Long.compare(entity2.getLastUsedTime(), entity1.getLastUsedTime());
    }

    public static StickerMaterialFragment newInstance(SubCategoryEntity subCategory) {
        // Builds the arguments: no sub-category list UI, no auto apply, the sticker sub-module,
        // and the sub-category's id and type, which onCreate reads back. The store case id and
        // visibility key are not read in this class.
        StickerMaterialFragment fragment = new StickerMaterialFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        bundle.putBoolean("boolean_arg_key_auto_apply", false);
        bundle.putLong("long_arg_key_involved_sub_module", SubModule.STICKER.getSubModuleId());
        bundle.putLong("arg_key_initial_selected_subcategory_id", subCategory.getSubCategoryId());
        bundle.putInt("arg_key_initial_selected_subcategory_type", subCategory.getCategoryType());
        bundle.putString("string_arg_key_material_store_case_id", StickerPagerFragment.stickerModuleId);
        bundle.putBoolean("arg_key_initial_visibility_independent", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Only delegates; the view setup happens in onCreateView.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Marker event with no data, posted by applyMaterial and handled by onEventMaterialApply.
     */
    public static class MaterialAppliedEvent {

    }

    /**
     * adsFlagView is found in the constructor; the other views and the overlay are assigned in
     * onCreateViewHolder right after construction.
     */
    private class MaterialViewHolder extends SelectableViewHolder {
        public ImageView thumbnailView;
        ImageView newTagView;
        ImageView adsFlagView;
        View selectedView;
        SiblingViewAnimator downloadOverlay;
        CircleProgressBar progressView;
        View downloadIconView;

        MaterialViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
            adsFlagView = itemView.findViewById(R.id.has_extra_feature);
        }
    }

    /*------------------------------  用户引导提示内容开始 ------------------------------*/
    private ValueAnimator hintAnimator;
    /**
     * Set by onEventSelfDefineSticker when a new sticker is added; the next bind of the first item
     * of 10128888 reads it to decide whether to start the guide pulse.
     */
    public boolean needsRefresh;
    /**
     * Points to the selected view of the first item in 10128888, set in onBindViewHolder and faded
     * by the hint animator.
     */
    private View guideView;

    private void onHintAnimationUpdate(ValueAnimator animation) {
        // The animated value is used directly as the guide view's alpha.
        float scale = (float) animation.getAnimatedValue();
        guideView.setAlpha(scale);
    }
    /*------------------------------  用户引导提示内容结束 ------------------------------*/

    public void scrollToMaterial(long searchedMaterialId) {
        // Returns when there is no recycler or no material id. The id is looked up in the shown
        // sub-category's list; a match at index 0 and no match both leave the index at 0, and in
        // either case nothing is scrolled.
        if (panelAnimator.materialRecycler == null) {
            return;
        }
        if (searchedMaterialId == 0) {
            return;
        }

        int matchedIndex = 0;
        synchronized (subCategories) {
            if (subCategories.size() > 0) {
                List<MaterialEntity> materials = subCategories.get(0).getMaterials();
                for (int i = 0; i < materials.size(); i++) {
                    if (materials.get(i).getMaterialId() == searchedMaterialId) {
                        matchedIndex = i;
                        break;
                    }
                }
            }
        }

        if (matchedIndex == 0) {
            return;
        }
        panelAnimator.materialRecycler.
                scrollToPosition(matchedIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventSelfDefineSticker(StickerAddedEvent event) {
        //仅仅处理自定义贴纸
        if (selectedSubCategoryId != 10128888L) {
            return;
        }
        if (event.operation == 1) {
            return;
        }

        MaterialEntity entity = event.material;

        if (entity.getSubCategoryId() != 10127777L) {
            return;
        }

        // A material that is not yet listed is inserted at the front, flagged for the guide pulse
        // through needsRefresh, redrawn, and then applied to the canvas like a tapped sticker;
        // with no sub-category loaded nothing happens.
        if (subCategories.size() > 0 && !subCategories.get(0).getMaterials().contains(entity)) {
            subCategories.get(0).getMaterials().add(0, entity);
            needsRefresh = true;
            refreshViews();
            applyMaterial(entity);
        }
    }

    /**
     * 暂停刷新，防止“最近使用”列表进行排序
     */
    public void suspendRefresh() {
        // Only sets the flag; applies during the pause still reorder the list in applyMaterial,
        // but onEventMaterialApply defers its redraw.
        paused = true;
    }

    /**
     * 恢复刷新，对“最近使用”列表进行排序
     */
    public void resumeRefresh() {
        // Sorts only when 10128888 is shown and an apply arrived during the pause. The first entry
        // of allSubCategories is ordered newest first, any exception from the sort is printed and
        // swallowed, and refreshViews then redraws and clears sortPending.
        paused = false;

        if (selectedSubCategoryId == 10128888L && sortPending) {
            if (allSubCategories != null && allSubCategories.size() > 0) {
                List<MaterialEntity> entities = allSubCategories.get(0).getMaterials();
                if (entities != null) {
                    try {
                        Collections.sort(entities, (o1, o2) -> compareByLastUsedTime(o1, o2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            refreshViews();
        }
    }
}
