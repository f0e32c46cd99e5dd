/*
 * Shows the magic-pen materials as a horizontal list, with an eraser button, a brush-size seek bar
 * and a drawer that opens the material center, and passes every choice to the host activity
 * through PenSelectorCallback. The callback is taken in onAttach, and each use checks it for null.
 * A pen tap or the eraser button leads to selectMaterial, which calls onPenSelected at once and
 * then posts applyPen to the UI thread. applyPen either applies a color-adjustable pen right away
 * or marks it pending, and the panel's onShown replays it later. The fields materialListReady,
 * pendingPenSelection and selectedMaterial carry that state between the adapter, applyPen and the
 * visibility listener. onCreate builds eraserPen and onCreateView wires the views, so the eraser
 * and badge code relies on both having run.
 */
package com.renvozo.meitupic.modularembellish.pen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.pushagent.helper.MaterialTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.ObvaVik;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.pen.util.ObvaVikUtils;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.EmptyMaterialCallback;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import bm.MaterialClickListener;
import app.selector.data.SelectableViewHolder;
import app.material.MaterialDataControl;
import toast.ToastUtil;
import logging.Logger2;
import app.bridge.MelteNorLauncher;
import app.material.dialog.UpdateVersionDialogManager;
import app.async.BackgroundExecutor;
import animation.ViewAnimationUtils;
import view.anim.SiblingViewAnimator;

import java.util.List;

/*
 * 涂鸦笔选择器，宿主 Activity 实现 FragmentObvaVikSelector.PenSelectorCallback 以接收回调
 */
public class FragmentObvaVikSelector extends BaseMaterialFragment implements View.OnClickListener {

    // 素材列表显示后为 true；此前选中的可调色笔先记为待处理
    private volatile boolean materialListReady = false;
    /**
     * Set by applyPen when a color-adjustable pen is chosen while the list is hidden. It is
     * cleared once onShown re-applies selectedMaterial, or when a fixed-color pen is chosen.
     */
    private volatile boolean pendingPenSelection = false;
    /**
     * Last pen chosen, either through selectMaterial or from the selector inside an item click. It
     * is written before applyPen is posted, and onShown reads it to replay onMaterialApplied for a
     * deferred pen.
     */
    private volatile MaterialEntity selectedMaterial;

    /**
     * Count of new MAGIC_PEN materials from onNewCountChanged. A value above zero shows the drawer
     * badge. In the material-center link row, any non-zero value shows its badge.
     */
    private volatile int newMaterialCount;

    /**
     * Set only when the host context implements PenSelectorCallback. When it is null,
     * selectMaterial returns false and every other forward is skipped.
     */
    private PenSelectorCallback callback;
    private View newMaterialsBadge;
    /**
     * Loaded in onCreate and passed to displayThumbnail, which shows it while a pen icon loads.
     */
    private Drawable placeholderDrawable;
    private SeekBar brushSizeSeekBar;
    private View eraserButton;
    private TextView eraserLabel;
    private View eraserIcon;
    /**
     * Built in onCreate inside the progress dialog's runTask and used only by the eraser button in
     * onClick.
     */
    private ObvaVik eraserPen;

    /**
     * Adapter position of the last click event reported in isClickEnabled, so repeated taps on one
     * row report once. For example, taps on rows 2, 2 and 3 send events for 2 and 3 only.
     */
    private int lastReportedPosition = -1;

    /**
     * Use this factory so the arguments are present: the sub-category list UI is switched off and
     * the fragment is bound to the MAGIC_PEN sub-module id, both under fixed string keys.
     */
    public static Fragment createWithArguments() {
        Fragment selector = new FragmentObvaVikSelector();
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.MAGIC_PEN.getSubModuleId());
        selector.setArguments(args);

        return selector;
    }
    /**
     * Passes each seek bar event to the host unchanged, and does nothing while no callback is
     * attached.
     */
    private final SeekBar.OnSeekBarChangeListener brushSizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (callback != null) {
                callback.onBrushSizeChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onBrushSizeTrackingStarted(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (callback != null) {
                callback.onBrushSizeTrackingStopped();
            }
        }
    };

    /**
     * Finds the Lottie view of the more icon in the inflated root and posts playAnimation to the
     * UI thread.
     */
    private void bindMoreIcon(@NonNull View holder) {
        final LottieAnimationView playAnim = holder.findViewById(R.id.iv_more);
        runOnUiThread(playAnim::playAnimation);
    }

    /**
     * Looks up and wires every view that the fragment later touches: the material RecyclerView on
     * panelAnimator, the drawer, the badge, the seek bar and the eraser controls. It must run
     * before setNewMaterialsVisible or setEraserSelected can change anything.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(@NonNull final View root) {
        panelAnimator.materialRecycler = (RecyclerView) root.findViewById(R.id.obvavik_list_view);
        // Keeps only one off-screen item view in the RecyclerView's view cache.
        panelAnimator.materialRecycler.setItemViewCacheSize(1);
        final RecyclerView.ItemAnimator itemAnimator = panelAnimator.materialRecycler.getItemAnimator();
        // Turning off change animations stops a row from cross-fading on each rebind, such as the
        // repeated rebinds while a download's progress moves.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        final MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setScrollSpeed(500.0f);
        panelAnimator.materialRecycler.setLayoutManager(layoutManager);
        // scrollListener gets its materials in onCategoryDataChanged and its tab in onCreate.
        panelAnimator.materialRecycler.addOnScrollListener(scrollListener);

        root.findViewById(R.id.rl_drawer).setOnClickListener(this);

        newMaterialsBadge = root.findViewById(R.id.has_new_materials);
        // newMaterialCount may have been set by onNewCountChanged before the view existed, so the
        // badge is synced here once the view is found.
        setNewMaterialsVisible(newMaterialCount > 0);

        panelAnimator.visibilityListener = new ViewAnimationUtils.VisibilityListener() {
            @Override
            public void onShown() {
                FragmentObvaVikSelector.this.materialListReady = true;
                // Replays only a color-adjustable pen that applyPen deferred while the list was
                // hidden. The pending flag is then cleared, so the replay happens once.
                if (pendingPenSelection && callback != null && selectedMaterial != null) {
                    callback.onMaterialApplied(selectedMaterial.getMaterialId());
                    pendingPenSelection = false;
                }
                if (MaterialTipsPopup.shouldShow()) {
                    MaterialTipsPopup tipsPopup = new MaterialTipsPopup(getHostActivity(), R.string.meitu_app__more_material_tips);
                    View view = root.findViewById(R.id.rl_drawer);
                    // Passing half the drawer width as the offset centers the tips popup
                    // horizontally over the drawer button.
                    tipsPopup.showAboveView(view, view.getWidth() / 2);
                }
            }

            @Override
            public void onHidden() {
                FragmentObvaVikSelector.this.materialListReady = false;
            }
        };

        brushSizeSeekBar = root.findViewById(R.id.seek_bar_brush_size);
        brushSizeSeekBar.setOnSeekBarChangeListener(brushSizeChangeListener);
        // The touch listener returns false, so the seek bar still handles the touch itself. On
        // ACTION_DOWN it tells the host that tracking started, which means the host may hear
        // onBrushSizeTrackingStarted both here and from onStartTrackingTouch.
        brushSizeSeekBar.setOnTouchListener((view, event) -> FragmentObvaVikSelector.this.onBrushTouch(view, event));
        eraserButton = root.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);

        eraserLabel = root.findViewById(R.id.tv_eraser);
        eraserIcon = root.findViewById(R.id.iv_eraser);
    }

    /**
     * Runs on the UI thread after selectMaterial. It sets the eraser styling from the pen id, then
     * sends the color result and finally the brush-size state. For example, a color-adjustable pen
     * chosen while the list is hidden only sets pendingPenSelection. The host hears
     * onMaterialApplied later, from onShown.
     */
    private void applyPen(ObvaVik pen) {
        // Eraser styling is on only for the pen whose id equals 10149019L and is switched off for
        // any other pen.
        setEraserSelected(pen.getMaterialId() == 10149019L);
        if (pen.isColorAdjustable()) {
            if (materialListReady) {
                if (callback != null) {
                    callback.onMaterialApplied(pen.getMaterialId());
                }
            } else {
                // Deferred: onShown sends onMaterialApplied for selectedMaterial once the list
                // becomes visible.
                pendingPenSelection = true;
            }
        } else {
            // A fixed-color pen cancels any pending replay, so onShown cannot later apply an
            // earlier adjustable pen over this one.
            pendingPenSelection = false;
            if (callback != null) {
                callback.onFixedColorPenSelected();
            }
        }
        if (callback != null) {
            callback.setBrushSizeAdjustable(pen.isBrushSizeAdjustable());
        }
        // INVISIBLE keeps the brush row's layout space, so the panel does not change height
        // between pens.
        setBrushVisible(pen.isBrushSizeAdjustable());
    }

    private boolean onBrushTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN is forwarded. Move and up events reach the host through the seek bar's
        // own listener.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (callback != null) {
                callback.onBrushSizeTrackingStarted(brushSizeSeekBar);
            }
        }
        return false;
    }

    //设置新素材红点的可见性
    private void updateNewMaterialsBadge() {
        setNewMaterialsVisible(newMaterialCount > 0);
    }

    /**
     * The guard covers calls made before initViews has found these views, for example an applyPen
     * posted before onCreateView.
     */
    private void setEraserSelected(boolean selected) {
        if (eraserButton == null || eraserIcon == null || eraserLabel == null) {
            return;
        }
        if (selected) {
            eraserButton.setBackgroundResource(R.drawable.meitu_magic_brush__eraser_bg_shape_selected);
            eraserLabel.setTextColor(BaseApplication.getApplication().getResources().getColor(R.color.color_fd4965));
            eraserIcon.setBackgroundResource(R.drawable.meitu_magic_brush__ic_eraser_selected);
        } else {
            eraserButton.setBackgroundResource(R.drawable.meitu_magic_brush__eraser_bg_shape);
            eraserLabel.setTextColor(BaseApplication.getApplication().getResources().getColor(R.color.color_2c2e30));
            eraserIcon.setBackgroundResource(R.drawable.meitu_magic_brush__ic_eraser);
        }
    }

    /**
     * getView is null before onCreateView and after the view is destroyed. In those cases the
     * brush row is left alone.
     */
    private void setBrushVisible(boolean visible) {
        View root = getView();
        if (root == null) {
            return;
        }
        root.findViewById(R.id.ll_brush).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Needs newMaterialsBadge, which initViews sets, so callers must run after the view is
     * created.
     */
    private void setNewMaterialsVisible(boolean visible) {
        newMaterialsBadge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onNewCountChanged(final Category category, int count) { //count=newMaterialCount
        super.onNewCountChanged(category, count);
        if (category.equals(Category.MAGIC_PEN)) {
            newMaterialCount = count;
            // The badge is a view, so the update is posted to the UI thread.
            runOnUiThread(this::updateNewMaterialsBadge);
        }
    }

    @Override
    public boolean onCategoryDataChanged(boolean newSubTab, long newSubTabId, List<SubCategoryEntity> categories) {
        boolean superResult = super.onCategoryDataChanged(newSubTab, newSubTabId, categories);
        if (categories != null) {
            for (SubCategoryEntity entity : categories) {
                if (entity != null && entity.getCategoryId() == Category.MAGIC_PEN.getCategoryId()) {
                    List<MaterialEntity> materials = entity.getMaterials();
                    scrollListener.putMaterials(entity.getCategoryId(), materials);
                    break;
                }
            }
        }
        return superResult;
    }

    /**
     * Returns false and does nothing unless the entity is a ObvaVik and a host callback is
     * attached. onPenSelected runs on the calling thread; selectedMaterial is stored before
     * applyPen is posted, so a later onShown replay sees this pen.
     */
    public boolean selectMaterial(MaterialEntity materialEntity, boolean byClick) {
        if (materialEntity instanceof ObvaVik && callback != null) {
            // Passes false here, while the click path in isClickEnabled passes true for the same
            // material.
            handleMaterialUsage(materialEntity, false);
            final ObvaVik pen = (ObvaVik) materialEntity;
            callback.onPenSelected(pen, byClick);
            selectedMaterial = pen;
            // applyPen changes views and reads materialListReady, so it is posted rather than
            // called on the current thread.
            runOnUiThread(() -> applyPen(pen));
            return true;
        }
        return false;
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategory, int initMaterialIndex) {
        // A new ObvaVikAdapter is made for each sub-category, starting at the given material
        // index.
        return new ObvaVikAdapter(subCategory, initMaterialIndex);
    }

    /**
     * Material rows start at getMaterialStart(), and one manager row is added after all of them.
     * Pen rows and that manager row share itemClickListener.
     */
    private final class ObvaVikAdapter extends GroupedMaterialAdapter {
        private View.OnClickListener itemClickListener = new ClickListener() {
            @Override
            public void onItemSelected(View v, int position, GroupedMaterialAdapter adapter, boolean imageClicked) {
                // Reads the selector's current selection rather than the tapped position, so the
                // selector must already have moved to the tapped pen.
                ObvaVik pen = (ObvaVik) getMaterialSelector().getSelectedMaterial();
                if (pen != null) {
                    selectedMaterial = pen;
                    // A tap outside the image on any pen other than 10149000L only tells the host
                    // about a color-adjustable pen. An image tap, or any tap on pen 10149000L,
                    // selects the pen, but only if it is local or its download status is 2.
                    if (!imageClicked && 10149000L != pen.getMaterialId()) {
                        if (pen.isColorAdjustable() && callback != null) {
                            callback.onColorAdjustableMaterialSelected(pen.getMaterialId());
                        }
                    } else if (!pen.isOnline() || pen.getDownloadStatus() == 2) {
                        selectMaterial(pen, true);
                    }
                }
            }

            @Override
            public boolean isClickEnabled(@NonNull View v) {
                // Turns the child's adapter position into an item index by subtracting
                // getMaterialStart(). For example, with a start of 1, child position 4 maps to
                // index 3. Indices outside the list, such as a header or the manager row, allow
                // the click without reporting it.
                int position = panelAnimator.materialRecycler.getChildAdapterPosition(v) - ObvaVikAdapter.this.getMaterialStart();
                if (position < 0) {
                    return true;
                }
                if (position >= ObvaVikAdapter.this.getItems().size()) {
                    return true;
                }

                MaterialEntity materialEntity = (ObvaVik) panelAnimator.materialAdapter.getItems().get(position);
                if (materialEntity == null) {
                    return true;
                }
                // Sends the click event only when the version range check passes and the row
                // differs from the last reported one.
                if (UpdateVersionDialogManager.checkVersionRange(materialEntity)
                        && lastReportedPosition != position) {
                    EventReporter.onEvent("mh_magicbrushclick", "素材ID",
                            String.valueOf(materialEntity.getMaterialId()));
                    lastReportedPosition = position;
                }
                handleMaterialUsage(materialEntity, true);
                // Always returns true, so this method never blocks a click. It only reports the
                // click and records the material's use.
                return true;
            }
        };

        ObvaVikAdapter(@NonNull SubCategoryEntity subCategory, int initMaterialIndex) {
            super(subCategory, initMaterialIndex);
        }

        @NonNull
        @Override
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final SelectableViewHolder holder;
            // View type 3 builds a pen row with progress, badge and color-chooser views. Type 2
            // builds the manager row. Any other type builds the material-center link row with its
            // own badge.
            if (viewType == 3) {
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meitu_magic_brush__material_item_view, parent, false);
                ViewCompat.setBackground(itemView, null);
                final PenItemViewHolder pivHolder = new PenItemViewHolder(itemView, itemClickListener);
                pivHolder.selectedIcon = (ImageView) itemView.findViewById(R.id.view_selected);
                pivHolder.penIcon = (ImageView) itemView.findViewById(R.id.iv_magic_pen_icon);

                pivHolder.downloadProgressView = (CircleProgressBar) itemView.findViewById(R.id.download_progress_view);
                pivHolder.downloadProgressView.setSurroundingPathColor(Color.parseColor("#FD4965"));
                // Sets the progress ring's surrounding path to #FD4965 with path type 2.
                pivHolder.downloadProgressView.setSurroundingPathType(2);

                pivHolder.downloadAvailableView = itemView.findViewById(R.id.iv_download_available);
                pivHolder.statusBadge = (ImageView) itemView.findViewById(R.id.iv_status_bar);
                pivHolder.colorChooser = (ImageView) itemView.findViewById(R.id.iv_color_chooser);

                // The animator groups the download-available icon and the progress ring, so that
                // onBindViewHolder can show at most one of them with showOnly.
                pivHolder.progressWrapper = (SiblingViewAnimator) new SiblingViewAnimator(pivHolder.toString())
                        .wrapUi(R.id.iv_download_available, pivHolder.downloadAvailableView)
                        .wrapUi(R.id.download_progress_view, pivHolder.downloadProgressView);
                holder = pivHolder;
            } else if (viewType == 2) {
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meitu_magic_brush__material_manage, parent, false);
                holder = new PenViewHolder(itemView, itemClickListener);
            } else {
                final View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.meitu_magic_brush__goto_material_center, parent, false);
                final MelteNorLinkViewHolder mclHolder = new MelteNorLinkViewHolder(itemView, itemClickListener);
                mclHolder.newMaterialsBadge = (ImageView) itemView.findViewById(R.id.has_new_materials);
                holder = mclHolder;
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            // The extra slot is the manager row. For example, 5 items from super give 6 rows, and
            // row 5 gets view type 2.
            return super.getItemCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // one more material for manager
            if (position == getItemCount() - 1) {
                return 2;
            }

            return 3;
        }

        /**
         * Marks the pen as used by its id. onBindViewHolder calls it through BackgroundExecutor,
         * away from the UI thread.
         */
        private static void reportPenUsage(final ObvaVik pen) {
            MaterialDataControl.markMaterialUsed(pen.getMaterialId());
        }

        @Override
        public void onBindViewHolder(final SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            final View itemView = holder.itemView;
            if (itemView != null) {
                // Every row, the manager and link rows included, is tagged with its adapter
                // position.
                itemView.setTag(position);
            }

            // The link row only shows or hides its badge from newMaterialCount.
            if (holder instanceof MelteNorLinkViewHolder) {
                ((MelteNorLinkViewHolder) holder).newMaterialsBadge.setVisibility(newMaterialCount == 0 ? View.INVISIBLE : View.VISIBLE);
                return;
            }
            // The manager row's PenViewHolder has no pen views filled in, so binding stops here
            // for anything but a PenItemViewHolder.
            if (!(holder instanceof PenItemViewHolder)) {
                return;
            }
            final PenViewHolder pivHolder = (PenViewHolder) holder;
            // Same offset as in isClickEnabled: for example, row 4 with a material start of 1
            // binds item 3.
            final ObvaVik pen = (ObvaVik) getItems().get(position - getMaterialStart());
            if (pivHolder.itemView != null) {
                pivHolder.itemView.setTag(R.id.tag_material_show_materialid, pen.getMaterialId());
            }

            // The selection mark depends only on whether this row is the adapter's selected
            // position.
            if( position == getSelectedPosition()){
                pivHolder.selectedIcon.setVisibility(View.VISIBLE);
            }else{
                pivHolder.selectedIcon.setVisibility(View.INVISIBLE);
            }

            final boolean showBadge;
            // Row 0 never shows a badge. Otherwise, type 1 shows the new badge if isNew, type 2
            // always shows the limit badge, type 0 shows the new badge if either new flag is set,
            // and other types show none.
            if (position != 0) {
                switch (pen.getMaterialType()) {
                    case 1:
                        showBadge = pen.isNew();
                        if (showBadge) {
                            pivHolder.statusBadge.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    case 2:
                        showBadge = true;
                        pivHolder.statusBadge.setBackgroundResource(R.drawable.material_limit);
                        break;
                    case 0:
                        showBadge = pen.isMelteNorNew() || pen.isNew(); //判断是否为新素材
                        if (showBadge) {
                            pivHolder.statusBadge.setBackgroundResource(R.drawable.material_new);
                        }
                        break;
                    default:
                        showBadge = false;
                        break;
                }
            } else {
                showBadge = false;
            }

            // GONE, unlike the INVISIBLE used elsewhere, lets the badge give up its space.
            if (showBadge) {
                pivHolder.statusBadge.setVisibility(View.VISIBLE);
            } else {
                pivHolder.statusBadge.setVisibility(View.GONE);
            }
            // An adjustable pen shows the color-chooser icon. A fixed pen clears the image, so a
            // recycled row keeps no old icon.
            if (pivHolder.colorChooser != null) {
                if (pen.isColorAdjustable()) {
                    pivHolder.colorChooser.setImageResource(R.drawable.meitu_velnedor__ic_color_chooser);
                    pivHolder.colorChooser.setVisibility(View.VISIBLE);
                } else {
                    pivHolder.colorChooser.setImageDrawable(null);
                    pivHolder.colorChooser.setVisibility(View.INVISIBLE);
                }
            }

            // Pen 10149000L always shows the text icon, overriding the color-chooser choice made
            // just above.
            if (10149000L == pen.getMaterialId()) {
                pivHolder.colorChooser.setImageResource(R.drawable.meitu_velnedor__ic_text);
                pivHolder.colorChooser.setVisibility(View.VISIBLE);
            }

            // The progress area is used only by online pens that are not yet at status 2. Statuses
            // -1, 0 and 3 show the download-available icon, 1 shows the ring with its progress,
            // and any other status leaves the area as it is.
            if (pen.isOnline() && pen.getDownloadStatus() != 2) {
                final int downloadStatus = pen.getDownloadStatus();
                switch (downloadStatus) {
                    case -1:
                    case 0:
                        pivHolder.progressWrapper.showOnly(pivHolder.downloadAvailableView);
                        break;
                    case 1:
                        pivHolder.downloadProgressView.setProgress(pen.getDownloadProgress());
                        pivHolder.progressWrapper.showOnly(pivHolder.downloadProgressView);

                        // A type-0 pen that reaches 100 percent while still at status 1 is marked
                        // as used on a background thread. This runs on each rebind in that state.
                        if (pen.getMaterialType() == 0 && pen.getDownloadProgress() == 100) {
                            BackgroundExecutor.execute(() -> reportPenUsage(pen));
                        }
                        break;
                    case 3:
                        pivHolder.progressWrapper.showOnly(pivHolder.downloadAvailableView);
                        break;
                    default:
                        break;
                }
            } else {
                //本地或已下载的素材
                pivHolder.progressWrapper.showOnly(null);
            }
            // The pen icon is loaded with placeholderDrawable shown until the thumbnail arrives.
            displayThumbnail(pivHolder.penIcon, pen, placeholderDrawable);
        }
    }

    /**
     * Pen views are filled in only in the type-3 branch of onCreateViewHolder. The manager row is
     * a plain PenViewHolder whose fields stay null.
     */
    private static class PenViewHolder extends SelectableViewHolder {
        public ImageView selectedIcon;
        public ImageView penIcon;

        public CircleProgressBar downloadProgressView;
        public View downloadAvailableView;

        public ImageView statusBadge;

        public ImageView colorChooser;

        SiblingViewAnimator progressWrapper;

        PenViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Adds event reporting on top of EmptyMaterialCallback. onCategoryMore does not call super, so
     * only the event is sent.
     */
    @NonNull
    @Override
    public MaterialActionListener createMaterialActions() {
        return new EmptyMaterialCallback() {
            @Override
            public void onMaterialApply(MaterialEntity materialEntity) {
                super.onMaterialApply(materialEntity);
                EventReporter.onEvent("materialdownloadentrance", "下载入口", "单个素材选择栏");
            }

            @Override
            public void onCategoryFooter(Category category) {
                super.onCategoryFooter(category);
                EventReporter.onEvent("mh_illmanage", "按钮点击", "涂鸦笔");
            }

            @Override
            public void onCategoryMore(Category category) {
                EventReporter.onEvent("mh_ftmoresource", "更多素材点击", "涂鸦笔");
            }
        };
    }

    /**
     * Row that links to the material center. Its only extra view is the new-materials badge.
     */
    private static class MelteNorLinkViewHolder extends SelectableViewHolder {
        ImageView newMaterialsBadge;

        MelteNorLinkViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * A separate subclass, so onBindViewHolder can tell pen rows from the manager row with
     * instanceof.
     */
    private static class PenItemViewHolder extends PenViewHolder {
        PenItemViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    @NonNull
    @Override
    public CategoryActionListener createCategoryActions() {
        // Footer and more clicks open the material manager and the materials view. Both return
        // false without a host activity.
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category category, long lastSubCategoryId) {
                if (getHostActivity() == null) {
                    return false;
                }
                GroupedMaterialAdapter<?> adapter = (GroupedMaterialAdapter<?>) panelAnimator.materialRecycler.getAdapter();
                boolean hasDownloadedMaterial = false;
                if (adapter != null && adapter.getItems() != null) {
                    for (MaterialEntity material : adapter.getItems()) {
                        // The manager opens only if at least one online material has download
                        // status 2. Otherwise a toast is shown and false is returned.
                        if (material.isOnline() && 2 == material.getDownloadStatus()) {
                            hasDownloadedMaterial = true;
                            break;
                        }
                    }
                }
                if (!hasDownloadedMaterial) {
                    ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }
                Intent intent = new Intent();
                // The sub-module id is turned into a string and parsed back into the "typeId"
                // extra. Any parse exception is only logged, and the intent is still sent.
                String subModuleIdString = String.valueOf(1014L);
                if (!TextUtils.isEmpty(subModuleIdString)) {
                    intent.putExtra("fromMelteNor", false);
                    try {
                        intent.putExtra("typeId", Long.parseLong(subModuleIdString));
                    } catch (Exception e) {
                        Logger2.printStackTrace(e);
                    }
                    intent.putExtra("key_enter_from_value_for_statistics", 65537);
                    // Uses request code 238. A false return from the launcher shows a toast, but
                    // onFooterClick still returns true.
                    if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(FragmentObvaVikSelector.this, intent,
                            238)) {
                        ToastUtil.showShortToast("素材中心模块不存在");
                    }
                }

                return true;
            }

            @Override
            public boolean onMoreClick(Category category, long subTabId) {
                if (getHostActivity() == null) {
                    return false;
                }
                Intent data = new Intent();
                data.putExtra("source", false);
                // typeId comes from the clicked category, and the sub-module id is always
                // MAGIC_PEN's.
                data.putExtra("typeId", category.getCategoryId());
                data.putExtra("extra_title",
                        FragmentObvaVikSelector.this.getString(R.string.magic_pen));
                data.putExtra("intent_extra_request_more_material", true);
                data.putExtra("intent_extra_sub_module_id", SubModule.MAGIC_PEN.getSubModuleId());
                data.putExtra("key_enter_from_value_for_statistics", 65537);
                data.putExtra("key_enter_from_value_for_show_type", 1);

                // The drawer badge is hidden as the materials view opens, even before the launch
                // result is known.
                setNewMaterialsVisible(false);

                // Uses request code 237, distinct from the manager's 238.
                if (!MelteNorLauncher.startMaterialsViewForResult(FragmentObvaVikSelector.this, data, 237)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                return true;
            }
        };
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // Materials applied through the base class go to selectMaterial with byClick false, so the
        // host can tell them apart from user taps.
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(final MaterialEntity materialEntity) {
                return selectMaterial(materialEntity, false);
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategories, int initMaterialPagePosition) {
        return new SubCategoryListAdapter(subCategories, initMaterialPagePosition);
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // The selector uses MAGIC_PEN's default sub-category, 3 visible items, and returns
        // 10149020L as the sub-category for every material id.
        return new MaterialSelectorBase(this) {

            @Override
            public long getDefaultSubCategoryId() {
                return Category.MAGIC_PEN.getDefaultSubCategoryId();
            }

            @Override
            public int getVisibleItemCount() {
                return 3;
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                return 10149020L;
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves callback null, which turns off every
        // forward in this fragment.
        if (context instanceof PenSelectorCallback) {
            callback = (PenSelectorCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_drawer) {
            // A drawer click runs the same flow as a category more click with the default
            // sub-category, then reports through onCategoryMore(null).
            getCategoryActions().onMoreClick(Category.MAGIC_PEN, getMaterialSelector().getDefaultSubCategoryId());
            getMaterialActions().onCategoryMore(null);
        } else if (id == R.id.btn_eraser) {
            // The eraser button resets the list scroll, reports the click, and selects eraserPen
            // as a user tap. Eraser styling is set at once here, and applyPen sets it again later
            // from the pen id.
            getMaterialSelector().resetMaterialScroll();
            EventReporter.onEvent("mh_magicbrushclick", "素材ID", String.valueOf(eraserPen.getMaterialId()));
            selectMaterial(eraserPen, true);
            setEraserSelected(true);
        }
    }

    /**
     * Hooks the host activity implements to receive pen choices, color results and brush-size
     * changes from this fragment.
     */
    public interface PenSelectorCallback {

        void onPenSelected(ObvaVik pen, boolean fromUserInteraction);

        void onMaterialApplied(long materialId);

        void onBrushSizeTrackingStarted(SeekBar seekBar);

        void onBrushSizeChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onBrushSizeTrackingStopped();

        void setBrushSizeAdjustable(boolean adjustable);

        void onColorAdjustableMaterialSelected(long materialId);

        void onFixedColorPenSelected();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded once here and shared by every row that onBindViewHolder binds.
        placeholderDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_empty_photo);
        new MtprogressDialog(getContext(), false) {
            @Override
            public void runTask() {
                // eraserPen stays null until this task has run.
                eraserPen = ObvaVikUtils.createDefaultPen();
            }
        }.show();
        // Points scrollListener at the MAGIC_PEN category before any data arrives through
        // onCategoryDataChanged.
        scrollListener.setCurrentTab(Category.MAGIC_PEN.getCategoryId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.meitu_magic_brush__fragment_obvavik_selector, container, false);
        // initViews must run on this root before the view is returned, because later calls reach
        // its views through fields and getView.
        initViews(root);
        bindMoreIcon(root);
        return root;
    }
}
