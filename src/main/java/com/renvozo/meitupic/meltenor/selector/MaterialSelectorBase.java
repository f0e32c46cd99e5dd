/*
 * Keeps a panel's sub category list and material list in step: it reacts to data and download
 * callbacks and turns user or programmatic picks into adapter marks, stored ids and scroll moves.
 * onCategoryDataChanged builds or refreshes one SubCategoryAdapter per category key. It also
 * builds material adapters: one GroupedMaterialAdapter per sub category, or a single shared one
 * under key 9889100L when views.dirty is set. Selection lives in ids (selectedSubCategoryId,
 * materialSubCategoryId, selectedMaterialId) and the SingleSelector, and
 * restoreSubCategorySelection and restoreMaterialSelection rebuild positions from those ids after
 * each data change. Work that touches views goes through uiDispatcher.runOnUiThread or is posted
 * to the RecyclerViews. Subclasses supply default ids and may override the hooks that return fixed
 * values here.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import am.MaterialSelectionCallback;

import bm.MaterialClickListener;
import bm.MaterialDataListener;
import bm.MaterialEventCallback;

import app.material.defaults.EmptyGroupedMaterialAdapter;
import app.material.defaults.SubCategoryListAdapter;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.util.codingUtil.SingleSelector;
import android.util.Range;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ListUtils;

import app.material.dialog.UpdateVersionDialogManager;

import animation.ViewAnimationUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.material.MaterialDataControl;
import app.material.MaterialDataManager;

import recycler.RecyclerViewUtils;

import app.selector.data.SelectableAdapter;

/**
 * Base selector that keeps the sub category list and the material list of a material panel in sync.
 */
public abstract class MaterialSelectorBase
        implements MaterialDataManager.MaterialDataCallback, MaterialDownloadController.DownloadStateListener {

    /**
     * The tag of this selector.
     */
    private String tag;

    /**
     * Set through setListener3 and never cleared here; most paths check it for null and isActive()
     * before calling it. onLatestMaterialDownloaded calls it without a check, relying on
     * onMaterialDownloaded having checked it just before posting.
     */
    private volatile MaterialClickListener listener;

    /**
     * The material whose download was requested last.
     */
    private volatile MaterialEntity latestDownloadMaterial;

    /**
     * Callbacks compare their categoryId against this to decide whether the change concerns the
     * list on screen. switchCategory replaces it after swapping the sub category adapter.
     */
    protected Category category = Category.NON_EXIST;
    /**
     * The id is the lasting record of the chosen sub category; -1 until something sets it.
     * Positions are recomputed from it whenever the sub category list is rebuilt, so a stale
     * position is repaired by the next restore.
     */
    private long selectedSubCategoryId = -1L;
    /**
     * Index in the current sub category adapter's items; -37 is the value this class uses when no
     * position is known. Scroll checks compare it against getHeaderCount(), so positions below
     * that never trigger a scroll.
     */
    private int selectedSubCategoryPosition = -37;

    /**
     * Timestamp of the last sub category scroll.
     */
    private long lastScrollTime = -1L;
    /**
     * Recorded before every sub category position change.
     */
    private int previousSubCategoryPosition = -37;
    /**
     * Entity at selectedSubCategoryPosition. restoreSubCategorySelection sets it to null before
     * searching, so it stays null when no candidate id is found in the list.
     */
    protected SubCategoryEntity selectedSubCategory = null;
    /**
     * Sub category that owns the selected material. It can differ from selectedSubCategoryId while
     * the user views another sub category without picking a material; selectMaterialAt sets the
     * two equal again.
     */
    protected long materialSubCategoryId = -1L;
    /**
     * -1 when nothing is selected. The SingleSelector callback onMaterialSelected keeps it equal
     * to the held material's id, and restoreMaterialSelection replaces it with a default id when
     * the stored one is not found.
     */
    protected long selectedMaterialId = -1L;
    /**
     * Index among materials only; the adapter position is this plus getMaterialStart(). For
     * example, index 3 with one header row is adapter position 4.
     */
    protected int selectedMaterialPosition = -37;
    /**
     * Written by selectMaterialAt from the layout manager's first completely visible row, as an
     * adapter position including headers.
     */
    protected int firstVisibleItemPosition = -37;
    /**
     * Saved before each material position change so the old value is available.
     */
    private int previousMaterialPosition = -37;

    /**
     * Holds the currently selected material.
     */
    private SingleSelector<MaterialEntity> selection = new SingleSelector<>(this::onMaterialSelected,
            new SingleSelector.Validator() {
                @Override
                public boolean isAcceptable(@Nullable Object item) {
                    // Delegates to the overridable isAcceptableSelection, so a subclass that
                    // narrows that method also changes what the selector agrees to hold.
                    return isAcceptableSelection(item);
                }

                // Rejected items are dropped without any side effect; the previous selection is
                // left to SingleSelector's own handling.
                @Override
                public void onRejected(@Nullable Object item) {
                }
            });

    /**
     * Scroll states of the sub category list, keyed by {@link Category#getCategoryId()}.
     */
    private LongSparseArray<Parcelable> categoryScrollStates = new LongSparseArray<>();
    /**
     * Scroll states of the material list, keyed by {@link SubCategoryEntity#getSubCategoryId()}.
     */
    private LongSparseArray<Parcelable> materialScrollStates = new LongSparseArray<>();

    /**
     * Whether loading material list is finished.
     */
    private volatile boolean materialsLoaded;
    /**
     * Picks which scroll helper runs. When false, the immediate top scroll in
     * scrollToSelectedMaterial and the centering scrolls in restoreSubCategorySelection and
     * repickSubCategory are skipped entirely.
     */
    private volatile boolean animateScroll;
    /**
     * When true, a finished download of latestDownloadMaterial is selected, applied and its sub
     * category shown; setAutoDownloadSelect turns that off.
     */
    private volatile boolean autoDownloadSelect;

    /**
     * May be null; switchCategory does nothing without it, and refreshAdaptersAndAnimate passes it
     * to the activity as it is.
     */
    @Nullable
    protected SubModule subModule;
    /**
     * Source of the adapter factories createSubCategoryAdapter, instantiateMaterialAdapter and
     * createMaterialAdapter used by onCategoryDataChanged.
     */
    @NonNull
    private MaterialEventCallback host;
    /**
     * Shared holder of both RecyclerViews, the current and cached adapters, and the mode flags
     * (dirty, loaded, scrolled, pending, autoRefresh). Nearly every method reads or replaces its
     * fields, so their values decide the path taken.
     */
    private SelectorPanelAnimator views;
    /**
     * Posts work to the UI thread and supplies the activity.
     */
    @NonNull
    private MaterialDataListener uiDispatcher;

    /**
     * All three roles (host, views, uiDispatcher) come from the same fragment. views is read only
     * here, so the fragment's panelAnimator must already exist when the selector is built.
     */
    public MaterialSelectorBase(@NonNull BaseMaterialFragment host) {
        super();
        this.materialsLoaded = false;
        this.animateScroll = true;
        this.autoDownloadSelect = true;

        subModule = host.getSubModule();

        this.host = host;
        this.views = host.panelAnimator;
        this.uiDispatcher = host;
    }

    /**
     * @return {@code true} if the object can be held as the current selection.
     */
    public boolean isAcceptableSelection(Object item) {
        // Accepts null so the selection can be emptied. It also accepts any MaterialEntity except
        // a MaterialCollectionFacade, which is refused even though it passes the instanceof
        // MaterialEntity test.
        return item == null
                || (item instanceof MaterialEntity) && !(item instanceof MaterialCollectionFacade);
    }

    @Override
    public void onDataLoaded(boolean animate) {
        // Adapters and views are touched only inside the posted runnable, whichever thread
        // delivers the callback.
        uiDispatcher.runOnUiThread(() -> refreshAdaptersAndAnimate(animate));
    }

    /**
     * Used as an idle handler; returns {@code false} so it runs only once.
     */
    private boolean applyFilterAdapter() {
        // Runs from a main looper idle handler queued by updateAdapters, so the adapter swap waits
        // until pending messages are handled. Returning false removes the handler after this
        // single run.
        views.categoryRecycler.setAdapter(views.subCategoryAdapter);
        return false;
    }

    private void scrollFilterToSelectedSubCategory() {
        // The position is read when the posted runnable runs, not when it is posted, so a later
        // change to selectedSubCategoryPosition is honoured.
        RecyclerViewUtils.scrollToCenter((LinearLayoutManager) views.categoryRecycler.getLayoutManager(),
                views.categoryRecycler, selectedSubCategoryPosition);
    }

    private void scrollFilterToSelected() {
        RecyclerViewUtils.scrollToCenter((LinearLayoutManager) views.categoryRecycler.getLayoutManager(),
                views.categoryRecycler, selectedSubCategoryPosition);
    }

    /**
     * Centers the given sub category row; the cast assumes a LinearLayoutManager on the category
     * list.
     */
    private void scrollFilterCentered(int position) {
        RecyclerViewUtils.scrollToCenter((LinearLayoutManager) views.categoryRecycler.getLayoutManager(),
                views.categoryRecycler, position);
    }

    /**
     * Smooth-scroll variant used by selectSubCategoryAtPosition when animateScroll is false.
     */
    private void scrollFilterSmooth(int position) {
        RecyclerViewUtils.smoothScrollTo(views.categoryRecycler, position);
    }

    /**
     * Plain jump used when no scroll was requested, so the row is brought on screen without
     * centering.
     */
    private void scrollFilterListTo(int position) {
        RecyclerViewUtils.scrollToPosition(views.categoryRecycler.getLayoutManager(), views.categoryRecycler,
                position);
    }

    /**
     * Clears the selection of the adapter holding the selected material when the given material belongs to
     * another category.
     */
    public void clearSelectionForCategoryChange(MaterialEntity material) {
        // Only acts when the current selection belongs to another category than the given
        // material. It then clears the first adapter in map order where the selected id maps to a
        // valid position, and stops there.
        MaterialEntity selectedMaterial = getSelectedMaterial();
        if (selectedMaterial != null && selectedMaterial.getCategoryId() != material.getCategoryId()) {
            for (int i = 0; i < views.materialAdaptersByCategory.size(); i++) {
                GroupedMaterialAdapter adapter = views.materialAdaptersByCategory.valueAt(i);

                if (adapter.isValidPosition(GroupedMaterialAdapter.indexOfMaterial(adapter.getItems(),
                        selectedMaterial.getMaterialId(), false) + adapter.getMaterialStart())) {
                    adapter.clearSelection(true);
                    return;
                }
            }
        }
    }

    /** Clears the selection of the material list that is showing. */
    public void clearSelection() {
        // Clears only the adapter's mark; the SingleSelector and the stored ids are left as they
        // are.
        if (views.materialAdapter != null) {
            views.materialAdapter.clearSelection(true);
        }
    }

    public void scrollMaterialsToStart() {
        // Skipped when there is no adapter or it holds no rows, so an empty list is never asked to
        // scroll.
        if (views.materialRecycler != null && views.materialAdapter != null
                && views.materialAdapter.getItemCount() > 0) {
            views.materialRecycler.scrollToPosition(0);
        }
    }

    private void scrollMaterialToCenter(int position) {
        // Scrolls the material list so the given adapter position is in view.
        RecyclerViewUtils.scrollToPosition(views.materialRecycler.getLayoutManager(), views.materialRecycler,
                position);
    }

    private void scrollMaterialToTop(int position) {
        // Puts the given adapter position at the start of the material list.
        RecyclerViewUtils.scrollToStart(views.materialRecycler.getLayoutManager(), views.materialRecycler,
                position);
    }

    private void scrollMaterialAfterLayout(int position) {
        // Keeps one row before the target in view: with the default getVisibleItemCount() of 2,
        // min(2, 1) is 1, so target 7 scrolls to start at 6.
        RecyclerViewUtils.scrollToStart(views.materialRecycler.getLayoutManager(), views.materialRecycler,
                position - Math.min(getVisibleItemCount(), 1));
    }

    private void scrollMaterialWithOffset(int position) {
        ((LinearLayoutManager) views.materialRecycler.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    private void scrollMaterialsToTop() {
        views.materialRecycler.scrollToPosition(0);
    }

    private void scrollToSelectedMaterialIfVisible() {
        // updateAdapters(true) rebinds the material adapter first, so the scroll runs against the
        // current data. With selection index 5 and one header, pos is 6, which is at least 2, so
        // the list scrolls to 5.
        updateAdapters(true);
        if (views.materialRecycler != null) {
            if (views.materialAdapter != null) {
                int pos = selectedMaterialPosition + views.materialAdapter.getMaterialStart();

                if (pos >= getVisibleItemCount()) {
                    views.materialRecycler.scrollToPosition(pos - Math.min(getVisibleItemCount(), 1));
                }
            }
        }
    }

    /**
     * Attaches each adapter the first time and only notifies on later calls. It then scrolls to
     * the selection, shows or animates the header, and finally binds the sub module to a redirect
     * activity.
     */
    private void refreshAdaptersAndAnimate(boolean animate) {
        RecyclerView categoryRecycler = views.categoryRecycler;
        if (categoryRecycler != null) {
            if (categoryRecycler.getAdapter() == null) {
                views.categoryRecycler.setAdapter(views.subCategoryAdapter);
            } else {
                views.categoryRecycler.getAdapter().notifyDataSetChanged();
            }
        }

        RecyclerView materialRecycler = views.materialRecycler;
        if (materialRecycler != null) {
            if (materialRecycler.getAdapter() == null) {
                views.materialRecycler.setAdapter(views.materialAdapter);
            } else {
                views.materialRecycler.getAdapter().notifyDataSetChanged();
            }

            // With no material adapter the header offset counts as 0. An unset selection of -37
            // gives a negative value that never exceeds getVisibleItemCount(), so no scroll is
            // scheduled.
            int scrollTo = selectedMaterialPosition
                    + (views.materialAdapter != null ? views.materialAdapter.getMaterialStart() : 0);

            if (scrollTo > getVisibleItemCount()) {
                // The 100 ms delay lets the newly set or notified adapter lay out before the
                // scroll; scrollTo is captured as a final value.
                views.materialRecycler.postDelayed(() -> scrollMaterialToPosition(scrollTo), 100L);
                PugLog.recordLevel1("debugposition", "" + scrollTo);
            }

            View headerView = views.headerView;
            if (headerView != null) {
                // The header is animated only when the caller asked for it, views.autoRefresh is
                // on and views.pending is off. The header is hidden first so the animation reveals
                // it.
                if (animate && views.autoRefresh && !views.pending) {
                    headerView.setVisibility(View.INVISIBLE);

                    // The returned delay is reused to start the sub category smooth scroll once
                    // the header animation has run.
                    long delay = ViewAnimationUtils.startAnimation(views.headerView,
                            R.anim.uxkit_divideui__anim_bottom_to_top_with_alpha, 2,
                            new ViewAnimationUtils.AnimationCallback() {

                                @Override
                                public void onAnimationStart() {
                                    if (views.itemListener != null) {
                                        views.itemListener.onAnimationStart();
                                    }
                                }

                                @Override
                                public void onAnimationEnd() {
                                    if (views.itemListener != null) {
                                        views.itemListener.onAnimationEnd();
                                    }
                                }
                            }, 50L);

                    // Only sub category positions at or past getHeaderCount() (2 by default) are
                    // scrolled to; positions 0 and 1 are left where they are.
                    if (views.categoryRecycler != null && selectedSubCategoryPosition >= getHeaderCount()) {
                        views.categoryRecycler.postDelayed(() -> smoothScrollToSelectedSubCategory(), delay);
                    }
                } else {
                    // A pending panel keeps its header hidden; otherwise it is shown without
                    // animation.
                    if (!views.pending) {
                        headerView.setVisibility(View.VISIBLE);
                    }

                    // Without views.loaded, the sub category list scrolls straight to the
                    // selection instead of waiting for an animation delay.
                    if (!views.loaded && views.categoryRecycler != null
                            && selectedSubCategoryPosition >= getHeaderCount()) {
                        views.categoryRecycler.smoothScrollToPosition(selectedSubCategoryPosition);
                    }
                }
            }
        }
        // bindSubModule runs only when the activity is an AbsRedirectModuleActivity and the
        // dispatcher also implements MaterialSelectionCallback. A null activity fails the
        // instanceof test and skips the binding.
        Activity activity = uiDispatcher.getActivitySafe();
        if (activity instanceof AbsRedirectModuleActivity) {
            MaterialDataListener dispatcher = uiDispatcher;
            if (dispatcher instanceof MaterialSelectionCallback) {
                ((AbsRedirectModuleActivity) activity).bindSubModule(subModule,
                        (MaterialSelectionCallback) dispatcher);
            }
        }
    }

    @Override
    public void onMaterialInserted(final long categoryId, final int subPosition, final int materialPosition,
                                   @NonNull final MaterialEntity material) {
        // The insert is handled on the UI thread; all arguments are final and captured as they
        // are.
        uiDispatcher.runOnUiThread(() -> onMaterialInserted2(categoryId, subPosition, materialPosition, material));
    }

    private void onMaterialInserted2(final long categoryId, final int subPosition, int materialPosition,
                                     final MaterialEntity material) {
        // Reacts when the change is for the category and sub category position on screen, or, with
        // views.loaded, for any change at all.
        if ((categoryId == category.getCategoryId() && selectedSubCategoryPosition == subPosition) || views.loaded) {
            if (views.materialAdapter != null) {
                if (views.dirty) {
                    // Transfer header-footer adapter's position to sub adapter's position
                    materialPosition = views.materialAdapter.insertMaterial(materialPosition, material);
                }

                // Update header-footer-inclusive position
                int position = views.materialAdapter.getMaterialStart() + materialPosition;
                // Out-of-range positions are ignored, so no notify is sent for rows the adapter
                // does not hold.
                if (views.materialAdapter.isValidPosition(position)) {
                    views.materialAdapter.notifyItemInserted(position);
                    views.materialAdapter.onItemInserted(position);

                    // The new row takes materialPosition, so a selection at or after it moves by
                    // one. For example, selected 4 and insert at 2 gives 5; insert at 4 also gives
                    // 5.
                    if (materialPosition <= selectedMaterialPosition) {
                        // Move selection to the right
                        selectedMaterialPosition++;
                    }
                }
            }
        }
    }

    @Override
    public void onMaterialRemoved(final long categoryId, final int subPosition, final int materialPosition,
                                  @NonNull final MaterialEntity material) {
        // The removal is handled on the UI thread.
        uiDispatcher.runOnUiThread(() -> onMaterialRemoved2(categoryId, subPosition, materialPosition, material));
    }

    private void onMaterialRemoved2(final long categoryId, final int subPosition, int materialPosition,
                                    final MaterialEntity material) {
        // Same scope test as for inserts: the shown category and sub category position, or any
        // change with views.loaded.
        if ((categoryId == category.getCategoryId() && selectedSubCategoryPosition == subPosition) || views.loaded) {
            if (views.materialAdapter != null) {
                if (views.dirty) {
                    // Transfer header-footer adapter's position to sub adapter's position
                    materialPosition = views.materialAdapter.removeMaterial(materialPosition, material);
                }

                // Update header-footer-inclusive position
                int position = views.materialAdapter.getMaterialStart() + materialPosition;
                if (views.materialAdapter.isValidPosition(position)) {
                    views.materialAdapter.notifyItemRemoved(position);
                    views.materialAdapter.onItemRemoved(position);

                    // Selected 4 and removal at 2 gives 3. Removal at 4 removes the selection
                    // itself, so the position is reset and re-resolved from the stored id through
                    // restoreMaterialSelection.
                    if (materialPosition < selectedMaterialPosition) {
                        // Move selection to the left
                        selectedMaterialPosition--;
                    } else if (materialPosition == selectedMaterialPosition) {
                        selectedMaterialPosition = -37;
                        restoreMaterialSelection(views.materialAdapter.getItems());

                        if (selectedMaterialPosition >= 0) {
                            // The replacement found by restoreMaterialSelection is selected
                            // silently and not marked as a user pick; listeners hear of it only
                            // when shouldReselect() allows.
                            selectMaterialAt(selectedMaterialPosition, true, false);

                            if (listener != null && listener.isActive() && shouldReselect()) {
                                listener.onMaterialSelected(getSelectedMaterial());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSubCategoryNewStateChanged(
            final long categoryId,
            final long subCategoryId,
            final int subPosition,
            final SubCategoryEntity subCategory) {
        // subPosition and the entity are not used; the row is located again by id on the UI
        // thread.
        uiDispatcher.runOnUiThread(() -> onSubCategoryChanged(categoryId, subCategoryId));
    }

    private void onSubCategoryChanged(final long categoryId, final long subCategoryId) {
        // Ignored when the sub category belongs to another category than the one on screen.
        if (views.subCategoryAdapter != null && categoryId == category.getCategoryId()) {
            int position = SubCategoryAdapter.indexOfSubCategory(
                    views.subCategoryAdapter.getItems(), subCategoryId, false);

            // Only an in-range index is notified, so an id not present in the list does nothing.
            if (position >= 0 && position < views.subCategoryAdapter.getItems().size()) {
                views.subCategoryAdapter.notifyItemChanged(position);
            }
        }
    }

    private void smoothScrollToSelectedSubCategory() {
        // Smooth scroll to the selected sub category; runs after the header animation delay.
        views.categoryRecycler.smoothScrollToPosition(selectedSubCategoryPosition);
    }

    @MainThread
    public void updateAdapters(boolean all) {
        RecyclerView categoryRecycler = views.categoryRecycler;
        if (categoryRecycler != null && views.subCategoryAdapter != null) {
            RecyclerView.Adapter adapter = categoryRecycler.getAdapter();
            RecyclerView.Adapter subCategoryAdapter = views.subCategoryAdapter;
            if (adapter != subCategoryAdapter) {
                // addIdleHandler uses the calling thread's Looper queue, which is why the method
                // is marked @MainThread.
                Looper.myQueue().addIdleHandler(this::applyFilterAdapter);
            } else {
                subCategoryAdapter.notifyDataSetChanged();
            }
        }

        RecyclerView materialRecycler = views.materialRecycler;
        if (materialRecycler != null) {
            if (!all && materialRecycler.getAdapter() != null) {
                views.materialRecycler.getAdapter().notifyDataSetChanged();
            } else {
                views.materialRecycler.setAdapter(views.materialAdapter);
            }
        }
    }

    @Override
    public void onMaterialChanged(@NonNull MaterialEntity material) {
        // Remembers the material most recently reported as changed; onMaterialDownloaded acts only
        // on a download that equals it.
        this.latestDownloadMaterial = material;
    }

    @Override
    public void onSingleMaterialRefreshed(final long categoryId, final int subPosition, final int materialPosition,
                                      @NonNull final MaterialEntity material) {
        // The refresh is handled on the UI thread; materialPosition is not passed on, and the row
        // is found again by object.
        uiDispatcher.runOnUiThread(() -> onMaterialDownloadUpdated(categoryId, subPosition, material));
    }

    @Override
    public void onMaterialDownloaded(long categoryId, MaterialEntity material) {
        // A null material is ignored before any comparison.
        if (material == null) {
            return;
        }
        // Only the remembered material triggers the follow-up, and only with download status 2 and
        // an active listener. Other materials with status 2 are just logged.
        if (material.equals(latestDownloadMaterial)) {
            PugLog.recordLevel1("MelteNor",
                    "=========true\u6267\u884c\u56de\u8c03mLatestDownloadMaterialEntity\uff1a"
                            + material.getMaterialId());
            if (material.getDownloadStatus() == 2 && listener != null && listener.isActive()) {
                uiDispatcher.runOnUiThread(() -> onLatestMaterialDownloaded(material));
            }
        } else if (material.getDownloadStatus() == 2) {
            PugLog.recordLevel1("MelteNor",
                    "false\u4e0d\u6267\u884c\u56de\u8c03mLatestDownloadMaterialEntity" + latestDownloadMaterial);
        }
    }

    private void onLatestMaterialDownloaded(MaterialEntity material) {
        // When initExtraFieldsIfNeed returns false, latestDownloadMaterial stays set, so a later
        // callback for the same material can try again.
        if (material.initExtraFieldsIfNeed()) {
            // Auto selection needs autoDownloadSelect and either views.loaded or the material
            // being in the same category as the selected sub category.
            if (autoDownloadSelect
                    && (views.loaded || material.getCategoryId() == selectedSubCategory.getCategoryId())) {
                // Order matters: the material is selected with markUsed true before listeners hear
                // of it. onMaterialApplied is called even when canApply() refused, and the sub
                // category is switched last.
                selectMaterialInternal(material, true);
                listener.onMaterialSelected(material);
                if (listener.canApply()) {
                    listener.applyMaterial(material);
                }
                listener.onMaterialApplied(material);
                selectSubCategoryById(material.getSubCategoryId(), true);
            }
            // Cleared even when nothing was selected, so one finished download is acted on at most
            // once.
            latestDownloadMaterial = null;
        }
    }

    /**
     * Handles progress and status changes of one material for the list on screen, or for any list
     * with views.loaded.
     */
    private void onMaterialDownloadUpdated(long categoryId, int subPosition, MaterialEntity material) {
        if ((categoryId == category.getCategoryId() && selectedSubCategoryPosition == subPosition) || views.loaded) {
            if (views.materialAdapter != null) {
                try {
                    // When the adapter reports a structural change, it is refreshed, the selection
                    // is re-resolved from the stored id and every row is rebound.
                    if (views.materialAdapter.onMaterialChanged(material)) {
                        views.materialAdapter.refresh();
                        restoreMaterialSelection(views.materialAdapter.getItems());
                        views.materialAdapter.notifyDataSetChanged();
                    } else {
                        // Otherwise, if the held material matches, is online and no longer has
                        // status 2, it loses the selection. The default material of its sub
                        // category is picked instead, and the listener is told.
                        MaterialEntity lastSelectedMaterial = selection.getSelected();

                        // The selected material has become downloadable again
                        if (lastSelectedMaterial != null
                                && lastSelectedMaterial.getMaterialId() == material.getMaterialId()
                                && material.isOnline() && material.getDownloadStatus() != 2) {
                            selectedMaterialPosition = -37;
                            selectedMaterialId = findSubCategoryIdFor(material.getSubCategoryId());
                            restoreMaterialSelection(views.materialAdapter.getItems());

                            if (selectedMaterialPosition >= 0) {
                                selectMaterialAt(selectedMaterialPosition, true, false);
                            }

                            if (listener != null && listener.isActive()) {
                                listener.onMaterialSelected(getSelectedMaterial());
                            }
                        }
                    }

                    PugLog.recordLevel1("MelteNor", "\u4e0b\u8f7d\u7d20\u6750 id:"
                            + material.getMaterialId() + " status:"
                            + material.getDownloadStatus() + " process:" + material.getDownloadProgress());
                    // The row is found by object in the items list and offset by the header count
                    // before being refreshed.
                    int position = views.materialAdapter.getItems().indexOf(material)
                            + views.materialAdapter.getMaterialStart();
                    views.materialAdapter.notifyItemChanged(position);

                    // The subclass hook runs only at 100 percent progress together with status 2.
                    if (material.getDownloadProgress() == 100 && material.getDownloadStatus() == 2) {
                        onMaterialDownloadedHook(material, position);
                    }
                } catch (Exception e) {
                    PugLog.recordThrowable("MTMaterialSelector", e);
                }
            }
        }
    }

    /**
     * Called after a material in the current list finished downloading.
     *
     * @param position Adapter position of the material
     */
    public void onMaterialDownloadedHook(MaterialEntity material, int position) {

    }

    private void refreshMaterialAdapter(boolean valid, boolean resetIndex) {
        // Either flag forces a full rebind through updateAdapters(true); both false only notifies
        // an attached adapter.
        updateAdapters(valid || resetIndex);
    }

    /**
     * Clears the selection of the material adapter of the current material sub category.
     */
    public void resetMaterialScroll() {
        // Despite the scroll wording it clears the selection. The adapter is the shared one under
        // 9889100L with views.dirty, otherwise the one of materialSubCategoryId. Nothing happens
        // when that adapter or the recycler is missing.
        GroupedMaterialAdapter currentAdapter = views.materialAdaptersByCategory
                .get(views.dirty ? 9889100L : materialSubCategoryId);
        if (currentAdapter != null) {
            View materialRecycler = views.materialRecycler;
            if (materialRecycler != null) {
                // Posted to the list so the reset runs after pending layout work on the same
                // thread.
                materialRecycler.post(() -> clearMaterialSelectionIn(currentAdapter));
            }
        }
    }

    private void clearMaterialSelectionIn(GroupedMaterialAdapter adapter) {
        // Resets the adapter mark, the held material and both stored values together, so later
        // restores start from the empty state.
        adapter.clearSelection(true);
        selection.setSelected(null);

        selectedMaterialPosition = -37;
        selectedMaterialId = -1L;
    }

    public long resolveSubCategoryId() {
        // Base behaviour returns the subclass default unchanged.
        return getDefaultSubCategoryId();
    }

    /**
     * @return The sub category to select when no valid one is known.
     */
    public abstract long getDefaultSubCategoryId();

    /**
     * @return The material entity with the given {@link MaterialEntity#getMaterialId()} or {@code null} if not found.
     */
    public MaterialEntity findMaterialById(long localMaterialId) {
        // Ids of 0 or below return null at once. Otherwise every cached material adapter is
        // scanned in map order and the first one holding the id wins.
        if (localMaterialId <= 0L) {
            return null;
        }
        for (int i = 0; i < views.materialAdaptersByCategory.size(); i++) {
            GroupedMaterialAdapter grouped = views.materialAdaptersByCategory.valueAt(i);

            if (grouped != null) {
                int index = GroupedMaterialAdapter.indexOfMaterial(grouped.getItems(), localMaterialId, false);

                // Validity is tested on the header-inclusive position, while the item is read with
                // the bare index.
                if (grouped.isValidPosition(grouped.getMaterialStart() + index)) {
                    return (MaterialEntity) grouped.getItems().get(index);
                }
            }
        }
        return null;
    }

    /**
     * @return The sub category entity with the given id or {@code null} if not found.
     */
    @Nullable
    public SubCategoryEntity findSubCategoryById(long subCategoryId) {
        // Ids of 0 or below return null at once; otherwise the first sub category adapter holding
        // the id supplies the entity.
        if (subCategoryId <= 0L) {
            return null;
        }
        for (int i = 0; i < views.adaptersByCategory.size(); i++) {
            SubCategoryAdapter adapter = views.adaptersByCategory.valueAt(i);

            if (adapter != null) {
                int index = SubCategoryAdapter.indexOfSubCategory(adapter.getItems(), subCategoryId, false);
                if (adapter.isValidPosition(index)) {
                    return (SubCategoryEntity) adapter.getItems().get(index);
                }
            }
        }
        return null;
    }

    private void scrollMaterialToPosition(int position) {
        // animateScroll chooses a plain jump; otherwise the list is offset so the row lands near
        // the middle.
        if (animateScroll) {
            views.materialRecycler.scrollToPosition(position);
        } else {
            scrollMaterialListToCenter(position);
        }
    }

    /**
     * Three modes: centered after a delay (none when immediate), an immediate scroll to start that
     * needs animateScroll, or a delayed scroll that keeps one row before the target. It expects
     * materialAdapter to be set whenever materialRecycler is.
     */
    public void scrollToSelectedMaterial(boolean center, boolean immediate) {
        if (views.materialRecycler != null) {
            int position = selectedMaterialPosition + views.materialAdapter.getMaterialStart();
            long delay = 100L;
            if (center) {
                try {
                    if (immediate) {
                        // views.scrollRequested records that an immediate scroll was asked for.
                        views.scrollRequested = true;
                    }
                    View materialRecycler = views.materialRecycler;
                    // 0 ms for an immediate request, 100 ms otherwise.
                    materialRecycler.postDelayed(() -> scrollMaterialToCenter(position), immediate ? 0L : delay);
                } catch (Exception e) {
                    PugLog.recordLevel4("MTMaterialSelector",
                            "Catch exception when scroll material list recycler view.");
                }
            } else if (immediate) {
                if (animateScroll) {
                    views.scrollRequested = true;
                    views.materialRecycler.postDelayed(() -> scrollMaterialToTop(position), 0L);
                }
            } else if (position >= getVisibleItemCount() && animateScroll) {
                views.materialRecycler.postDelayed(() -> scrollMaterialAfterLayout(position), 100L);
            }
        }
    }

    /**
     * Replaces any listener set before; selection callbacks go to the latest one.
     */
    public void setListener3(@NonNull MaterialClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLoadingBlocked(boolean fetchingDone) {
        // The base never blocks loading, whatever fetchingDone says.
        return false;
    }

    /**
     * Load errors are ignored by the base.
     */
    @Override
    public void onLoadError(int reason) {

    }

    /**
     * @return The sub categories of the adapter containing the given sub category.
     */
    @Nullable
    public List<SubCategoryEntity> getSubCategoriesForCategory(long subCategoryId) {
        // Returns the whole item list of the first sub category adapter holding the id, not just
        // the one entry; ids of 0 or below give null.
        if (subCategoryId <= 0L) {
            return null;
        }
        for (int i = 0; i < views.adaptersByCategory.size(); i++) {
            SubCategoryAdapter adapter = views.adaptersByCategory.valueAt(i);

            if (adapter != null && adapter.isValidPosition(SubCategoryAdapter.indexOfSubCategory(adapter.getItems(),
                    subCategoryId, false))) {
                return adapter.getItems();
            }
        }
        return null;
    }

    public void scrollFilterToSubCategoryEntity(@NonNull SubCategoryEntity category) {
        // Works on the material list: it finds the sub category's range in the shared adapter and
        // scrolls its first row to the top.
        Range<Integer> range = views.materialAdapter.getRange(category);

        if (range != null) {
            int start = views.materialAdapter.getMaterialStart();
            int position = range.getLower() + start;

            // Always put it at the header position of the material list if it has a header
            int finalPosition = position == start && start != 0 ? 0 : position;
            views.materialRecycler.post(() -> scrollMaterialWithOffset(finalPosition));
        }
    }

    /**
     * @return A sub category id at position from the material adapter.
     */
    public long getSubCategoryIdAt(int position) {
        // Passes selectedSubCategoryId to the adapter along with the position; -1 comes back when
        // there is no material adapter.
        GroupedMaterialAdapter adapter = views.materialAdapter;
        if (adapter != null) {
            return adapter.getSubCategoryIdAt(position, selectedSubCategoryId);
        }
        return -1L;
    }

    public MaterialEntity getLatestDownloadMaterial() {
        return latestDownloadMaterial;
    }

    /**
     * Selects the default material of the selected sub category.
     */
    public boolean selectDefaultMaterial() {
        // Looks up the default material id of the selected sub category. It returns true at once
        // if that id is already held, otherwise selects the default silently and tells an active
        // listener.
        GroupedMaterialAdapter adapter = views.materialAdapter;
        boolean selected = false;
        if (adapter == null) {
            return false;
        }
        long defaultMaterialId = findSubCategoryIdFor(selectedSubCategoryId);
        MaterialEntity current = getSelectedMaterial();
        if (current != null && current.getMaterialId() == defaultMaterialId) {
            return true;
        }
        // The search tries the default id first; in dirty mode a miss falls back to
        // getMaterialPosition with the subclass's default position.
        int index = GroupedMaterialAdapter.indexOfMaterial(views.materialAdapter.getItems(), defaultMaterialId, true);
        if (index < 0 && views.dirty) {
            index = views.materialAdapter.getMaterialPosition(category.getCategoryId(), selectedSubCategoryId,
                    getDefaultPositionFor(selectedSubCategoryId));
        }
        GroupedMaterialAdapter materialAdapter = views.materialAdapter;
        if (materialAdapter.isValidPosition(materialAdapter.getMaterialStart() + index)) {
            MaterialEntity material = (MaterialEntity) views.materialAdapter.getItems().get(index);
            // Both the subclass check and extra field setup must succeed; otherwise nothing is
            // selected and false is returned.
            if (isMaterialSelectable(material) && MTMaterialProcessor.tryInitExtraFields(material)) {
                selectMaterialAt(index, true, false);
                if (listener != null && listener.isActive()) {
                    listener.onMaterialSelected(getSelectedMaterial());
                }
                selected = true;
            }
        }
        return selected;
    }

    /**
     * Re-syncs the selected material position against the given list, or against the adapter of the selected sub
     * category when the list is empty.
     */
    public boolean restoreMaterialSelection(@Nullable List<MaterialEntity> materials) {
        // Resets the held material, then finds the stored id in the list. If it is missing, the
        // default material of materialSubCategoryId is used. For a non-empty list it returns true
        // only when the stored id was found.
        previousMaterialPosition = selectedMaterialPosition;
        // Starts from -38 when an id is stored and -37 when not. The list path overwrites it right
        // away; the empty-list path replaces it once an adapter is found.
        selectedMaterialPosition = selectedMaterialId != -1L ? -38 : -37;
        selection.setSelected(null);
        boolean clear = false;

        if (materials != null && !materials.isEmpty()) {
            // clear is set only when indexOfMaterial returns -38; any other result, including
            // other negative values, keeps the stored id.
            if ((selectedMaterialPosition = GroupedMaterialAdapter.indexOfMaterial(materials, selectedMaterialId,
                    selectedMaterialId != -1L)) == -38) {
                clear = true;
            }

            if (clear) {
                selectedMaterialId = findSubCategoryIdFor(materialSubCategoryId);
                selectedMaterialPosition = GroupedMaterialAdapter.indexOfMaterial(materials, selectedMaterialId, true);

                // In shared mode the fallback asks the 9889100L adapter for the default position
                // within the material's sub category.
                if (views.dirty && selectedMaterialPosition < 0) {
                    selectedMaterialPosition = views.materialAdaptersByCategory.get(9889100L)
                            .getMaterialPosition(category.getCategoryId(), materialSubCategoryId,
                                    getDefaultPositionFor(materialSubCategoryId));
                }
            }

            // Only an index inside the list sets the held material; negative or too-large values
            // leave the selection empty.
            if (selectedMaterialPosition >= 0 && selectedMaterialPosition < materials.size()) {
                selection.setSelected(materials.get(selectedMaterialPosition));
            }

            return !clear;
        }

        // The empty-list path moves materialSubCategoryId to the selected sub category and loads
        // its default material id. It makes that sub category's adapter (or the shared one)
        // current, and always returns false.
        selectedMaterialId = findSubCategoryIdFor(this.materialSubCategoryId = selectedSubCategoryId);
        GroupedMaterialAdapter adapter = views.materialAdaptersByCategory.get(!views.dirty
                ? materialSubCategoryId : 9889100L);

        if (adapter != null && adapter.getItems() != null) {
            views.materialAdapter = adapter;
            selectedMaterialPosition = GroupedMaterialAdapter.indexOfMaterial(adapter.getItems(), selectedMaterialId,
                    true);

            if (views.dirty && selectedMaterialPosition < 0) {
                selectedMaterialPosition = views.materialAdapter.getMaterialPosition(
                        category.getCategoryId(), materialSubCategoryId, getDefaultPositionFor(materialSubCategoryId));
            }

            // The adapter mark is set on the header-inclusive position; the holder is filled only
            // for an in-range index.
            views.materialAdapter.selectPosition(selectedMaterialPosition + views.materialAdapter.getMaterialStart(),
                    false);

            if (selectedMaterialPosition >= 0
                    && selectedMaterialPosition < views.materialAdapter.getAllMaterials().size()) {
                selection.setSelected((MaterialEntity) views.materialAdapter.getAllMaterials()
                        .get(selectedMaterialPosition));
            }
        }
        return false;
    }

    /**
     * @param subCategoryId A sub category id
     * @return The id of the material selected by default in that sub category
     */
    public abstract long findSubCategoryIdFor(long subCategoryId);

    /**
     * Override this method to return different initial selected position for every sub category.
     */
    public int getDefaultPositionFor(long subCategoryId) {
        // Default position 0 is the first material of a sub category, used by the shared-adapter
        // fallbacks.
        return 0;
    }

    public boolean shouldLoadMaterials(long materialId) {
        // Consulted in dirty mode by onCategoryDataChanged before material selection is restored.
        return true;
    }

    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> categories) {
    }

    /**
     * Tries the stored id, then materialSubCategoryId, then getDefaultSubCategoryId(), and keeps
     * the first one found. Returns true only when the first id was found.
     */
    public boolean restoreSubCategorySelection(@NonNull List<SubCategoryEntity> categories) {
        previousSubCategoryPosition = selectedSubCategoryPosition;
        // This value is overwritten on the next line by the search result.
        selectedSubCategoryPosition = -38;
        selectedSubCategory = null;
        selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(categories, selectedSubCategoryId, true);
        boolean clear = selectedSubCategoryPosition == -38;
        if (clear && selectedSubCategoryId != materialSubCategoryId) {
            selectedSubCategoryId = materialSubCategoryId;
            selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(categories, selectedSubCategoryId, true);

            if (selectedSubCategoryPosition == -38) {
                selectedSubCategoryId = getDefaultSubCategoryId();
                selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(categories, selectedSubCategoryId,
                        true);
            }
        } else if (clear) {
            selectedSubCategoryId = getDefaultSubCategoryId();
            selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(categories, selectedSubCategoryId, true);
        }
        if (selectedSubCategoryPosition >= 0
                && selectedSubCategoryPosition < categories.size()) {
            selectedSubCategory = categories.get(selectedSubCategoryPosition);
            if (views.categoryRecycler != null) {
                long currentTime = System.currentTimeMillis();
                // Centering is throttled to once per 150 ms. With the last scroll at 1000 ms, a
                // call at 1100 ms only logs, while one at 1200 ms scrolls and becomes the new
                // reference.
                if (lastScrollTime == -1L || Math.abs(currentTime - lastScrollTime) >= 150L) {
                    lastScrollTime = currentTime;
                    if (animateScroll) {
                        views.categoryRecycler.post(() -> scrollFilterToSelectedSubCategory());
                    }
                } else {
                    PugLog.recordLevel4("MTMaterialSelector", "Subcategory scroll too frequently!");
                }
            }
        }
        return !clear;
    }

    /**
     * Selects a material by its position relative to {@code peekPosition}.
     *
     * @param backward Search towards the start of the list
     * @param loop     Continue in the neighbouring sub category, or wrap around, when nothing is found
     */
    public boolean findPreviousMaterial(int peekPosition,
                                        boolean backward,
                                        boolean loop,
                                        boolean silent) {
        // force is true so the first search runs even though peek and start positions are equal;
        // later recursive calls pass false.
        return findMaterialAround(true, peekPosition, peekPosition, backward, loop, silent);
    }

    private boolean isSelectableCandidate(MaterialEntity material) {
        // Null fails. Offline materials pass the first test, while online ones need download
        // status 2 and a passing version range check. The subclass check and extra field setup
        // must then also succeed.
        return material != null
                && (!material.isOnline() || (material.getDownloadStatus() == 2
                && UpdateVersionDialogManager.checkVersionRange(material)))
                && isMaterialSelectable(material)
                && MTMaterialProcessor.tryInitExtraFields(material);
    }

    /**
     * Scans from peekPosition in one direction for a selectable material. At the end of the list,
     * with loop set, it recurses into the neighbouring sub category or wraps within the same list.
     */
    private boolean findMaterialAround(
            boolean force,
            int peekPosition,
            int startPosition,
            boolean backward,
            boolean loop,
            boolean silent) {
        if (views.materialAdapter == null || selection.getSelected() == null
                || peekPosition < -1 || peekPosition > views.materialAdapter.getSize()
                || (peekPosition == startPosition && !force)) {
            return false;
        }

        if (backward) {
            // Backward search starts just before peek, so peek = size checks the last material
            // first.
            int index = peekPosition - 1;

            for (; index >= 0; index--) {
                MaterialEntity material = getMaterialAt(index);
                if (isSelectableCandidate(material)) {
                    return selectMaterialAt(index, silent, true);
                }
            }
            if (index < 0 && loop) {
                SelectableAdapter subCategoryAdapter = views.subCategoryAdapter;
                // With at most one sub category, the search wraps within the same list by
                // restarting from its end.
                if (subCategoryAdapter == null || subCategoryAdapter.getSize() <= 1) {
                    if (views.materialAdapter != null) {
                        // Loop on the same sub category again.
                        return findMaterialAround(false, views.materialAdapter.getSize(),
                                startPosition, true, true, true);
                    }
                }

                // Otherwise it moves to the previous sub category that shows materials and
                // searches it from its last material. In dirty mode that end is converted to a
                // position in the shared adapter.
                if (findSubCategoryAround(selectedSubCategoryPosition, true, true, silent)) {
                    SubCategoryEntity subCategory = getSelectedSubCategory();
                    if (subCategory != null && subCategory.getMaterials() != null) {
                        int size = subCategory.getMaterials().size();

                        if (views.dirty) {
                            return size > 0
                                    && findMaterialAround(false,
                                    views.materialAdapter.toAdapterPosition(subCategory, size),
                                    startPosition, true, true, true);
                        }
                        // Go to the last one of the previous sub category
                        return size > 0
                                && findMaterialAround(false, size, startPosition, true, true, true);
                    }
                    return false;
                }
            }
            return false;
        }

        // Forward search starts just after peek, so peek = -1 begins at the first material.
        int index = peekPosition + 1;

        for (; index < views.materialAdapter.getItems().size(); index++) {
            MaterialEntity material = getMaterialAt(index);
            if (isSelectableCandidate(material)) {
                return selectMaterialAt(index, silent, true);
            }
        }
        if (index >= views.materialAdapter.getItems().size() && loop) {
            SelectableAdapter subCategoryAdapter = views.subCategoryAdapter;
            // With more than one sub category, the search continues in the next sub category that
            // shows materials, from its start.
            if (subCategoryAdapter != null && subCategoryAdapter.getSize() > 1 || views.materialAdapter == null) {
                if (findSubCategoryAround(selectedMaterialPosition, false, true, silent)) {
                    SubCategoryEntity subCategory = getSelectedSubCategory();
                    if (subCategory != null && subCategory.getMaterials() != null) {
                        int size = subCategory.getMaterials().size();

                        if (views.dirty) {
                            return size > 0
                                    && findMaterialAround(false,
                                    views.materialAdapter.toAdapterPosition(subCategory, -1),
                                    startPosition, false, true, true);
                        }
                        return size > 0
                                && findMaterialAround(false, -1, startPosition, false, true, true);
                    }
                }
                return false;
            }
            // Loop on the same sub category again
            return findMaterialAround(false, -1, startPosition, false, true, true);
        }
        return false;
    }

    /**
     * Hook for subclasses to refuse materials; the base accepts all, including null.
     */
    public boolean isMaterialSelectable(@Nullable MaterialEntity entity) {
        return true;
    }

    /**
     * Selects the neighbouring sub category that has materials to show.
     */
    public boolean findSubCategoryAround(int peekPosition, boolean backward, boolean loop, boolean scroll) {
        // Needs a sub category adapter with items, a selected sub category and a material adapter;
        // otherwise it returns false. A sub category qualifies when the material adapter reports
        // it as showing materials.
        if (views.subCategoryAdapter != null && views.subCategoryAdapter.getItems() != null
                && selectedSubCategory != null
                && views.materialAdapter != null) {
            int size = views.subCategoryAdapter.getSize();
            SubCategoryEntity subCategory;

            if (backward) {
                int index = peekPosition - 1;

                for (; index >= 0; index--) {
                    subCategory = getSubCategoryAt(index);
                    if (subCategory != null && views.materialAdapter.isShowingMaterials(subCategory)) {
                        return selectSubCategoryAt(index, scroll, false);
                    }
                }
                if (index < 0 && loop) {
                    // Wrap around to the end of the list
                    for (int i = size - 1; i > peekPosition; i--) {
                        subCategory = getSubCategoryAt(i);
                        if (subCategory != null && views.materialAdapter.isShowingMaterials(subCategory)) {
                            return selectSubCategoryAt(i, scroll, false);
                        }
                    }
                }

                return false;
            }

            int index = peekPosition + 1;

            for (; index < views.subCategoryAdapter.getItems().size(); index++) {
                subCategory = getSubCategoryAt(index);
                if (subCategory != null && views.materialAdapter.isShowingMaterials(subCategory)) {
                    return selectSubCategoryAt(index, scroll, false);
                }
            }
            if (index >= views.subCategoryAdapter.getItems().size() && loop) {
                // Wrap around to the start of the list
                for (int i = 0; i < peekPosition; i++) {
                    subCategory = getSubCategoryAt(i);
                    if (subCategory != null && views.materialAdapter.isShowingMaterials(subCategory)) {
                        return selectSubCategoryAt(i, scroll, false);
                    }
                }
            }
            return false;
        }
        return false;
    }

    public void setAutoDownloadSelect(boolean autoDownloadSelect) {
        this.autoDownloadSelect = autoDownloadSelect;
    }

    public SubCategoryEntity getSelectedSubCategory() {
        return selectedSubCategory;
    }

    public long getSelectedMaterialId() {
        return selectedMaterialId;
    }

    public int getSelectedMaterialPosition() {
        return selectedMaterialPosition;
    }

    public long getMaterialSubCategoryId() {
        return materialSubCategoryId;
    }

    public void setMaterialSubCategoryId(long materialSubCategoryId) {
        this.materialSubCategoryId = materialSubCategoryId;
    }

    public void setSelectedMaterialId(long selectedMaterialId) {
        this.selectedMaterialId = selectedMaterialId;
    }

    public long getSelectedSubCategoryId() {
        return selectedSubCategoryId;
    }

    public void setSelectedSubCategoryId(long selectedSubCategoryId) {
        this.selectedSubCategoryId = selectedSubCategoryId;
    }

    public MaterialSelectorBase setTag(String tag) {
        this.tag = tag;
        return this;
    }

    /** The materials fully shown in the list now, by material index (headers left out). */
    protected int visibleFirst = 0;
    protected int visibleLast = 0;
    protected boolean visible = true;

    /**
     * Stores the range in protected fields only; the base does not react to it.
     */
    public void onVisibleRangeChanged(int first, int last) {
        visibleFirst = first;
        visibleLast = last;
    }

    /**
     * The panel was shown or hidden.
     *
     * @return true when the selector changed what it shows; the base only records the state
     */
    public boolean onVisibilityChanged(boolean isVisible) {
        // Records visibility in a protected field and reports that nothing changed.
        visible = isVisible;
        return false;
    }

    /**
     * Consulted after a selected material is removed, to decide whether listeners hear of the
     * replacement.
     */
    public boolean shouldReselect() {
        return true;
    }

    /**
     * Consulted by selectMaterialAt; returning false keeps the material list where it is after a
     * selection.
     */
    public boolean shouldScrollOnSelect() {
        return true;
    }

    /**
     * views.scrollOffset 1 selects the sub category at fromBeginning and 2 the one at fromEnding;
     * any other value selects nothing and returns false.
     */
    public boolean selectSubCategoryByMode(int fromBeginning, int fromEnding) {
        int scrollOffset = views.scrollOffset;
        if (scrollOffset != 0) {
            if (scrollOffset == 1) {
                return selectSubCategoryById(getSubCategoryIdAt(fromBeginning), false);
            }
            if (scrollOffset == 2) {
                return selectSubCategoryById(getSubCategoryIdAt(fromEnding), false);
            }
        }
        return false;
    }

    public int getVisibleItemCount() {
        // Used as a row-count threshold by the scroll code; its minimum with 1 decides how many
        // rows are kept before a target.
        return 2;
    }

    public int getHeaderCount() {
        // Sub category positions below this count are never scrolled to after a refresh.
        return 2;
    }

    public void setAnimateScroll(boolean animateScroll) {
        this.animateScroll = animateScroll;
    }

    public boolean isMaterialsLoaded() {
        return materialsLoaded;
    }

    @NonNull
    public Category getCategory() {
        return category;
    }

    public void setCategory(@NonNull Category category) {
        this.category = category;
    }

    @Nullable
    /** The category under the names the selectors' hosts call it by. */
    public Category getCurrentCategory() {
        // Same value as getCategory, under another name.
        return getCategory();
    }

    public Category getSelectedCategory() {
        return getCategory();
    }

    /** Rebinds both lists so that their selection marks show the current selection. */
    public void refreshSelection() {
        // Both notifications are posted, so the rebind happens on a later frame, not within this
        // call.
        notifyAdaptersChanged();
    }

    public MaterialEntity selectMaterialFromIds(long subCategoryId, long materialId) {
        // Delegates unchanged; it keeps the same conditions and return value.
        return selectSubCategoryAndMaterial(subCategoryId, materialId);
    }

    public MaterialEntity getMaterialById(long materialId) {
        return findMaterialById(materialId);
    }

    public SubCategoryEntity getSubCategoryById(long subCategoryId) {
        return findSubCategoryById(subCategoryId);
    }

    public MaterialEntity getSelectedMaterial() {
        // Re-checks acceptability on read, so a held item the validator would now refuse reads as
        // null.
        MaterialEntity material = selection.getSelected();
        return material != null && !isAcceptableSelection(material) ? null : material;
    }

    public boolean selectMaterial(MaterialEntity material) {
        // Selection without marking the material as used.
        return selectMaterialInternal(material, false);
    }

    /**
     * Selects a material in the adapter holding it.
     *
     * @param markUsed Mark a downloaded, unused material as used
     */
    public boolean selectMaterialInternal(MaterialEntity material, boolean markUsed) {
        // Does nothing and returns false for null or for the id already held. The material is
        // searched in the adapter of its own sub category (or the shared one), then in every
        // cached adapter.
        MaterialEntity lastSelectedMaterial = getSelectedMaterial();
        boolean newSelection = material != null && (lastSelectedMaterial == null
                || lastSelectedMaterial.getMaterialId() != material.getMaterialId());

        if (newSelection) {
            GroupedMaterialAdapter grouped = views.materialAdaptersByCategory
                    .get(views.dirty ? 9889100L : material.getSubCategoryId());
            long localMaterialId = material.getMaterialId();
            SelectableAdapter lastSelectedAdapter = views.materialAdaptersByCategory
                    .get(!views.dirty ? materialSubCategoryId : 9889100L);

            if (grouped != null) {
                int index = GroupedMaterialAdapter.indexOfMaterial(grouped.getItems(), localMaterialId, false);

                if (grouped.isValidPosition(grouped.getMaterialStart() + index)) {
                    // The adapter of the previous material sub category loses its mark only when
                    // it is a different adapter.
                    if (lastSelectedAdapter != null && !lastSelectedAdapter.equals(grouped)) {
                        lastSelectedAdapter.clearSelection(true);
                    }
                    previousMaterialPosition = selectedMaterialPosition;
                    int adapterPosition = grouped.getMaterialStart() + index;
                    boolean selected = grouped.selectPosition(adapterPosition, true);
                    selectedMaterialPosition = index;

                    if (index >= 0 && index < grouped.getAllMaterials().size()) {
                        MaterialEntity selectedMaterial = (MaterialEntity) grouped.getAllMaterials()
                                .get(selectedMaterialPosition);
                        selection.setSelected(selectedMaterial);

                        // The && chain stops early, so markMaterialUsed is called only for an
                        // online, status 2 material not yet used. The row is updated only when
                        // that call succeeds and the position is valid.
                        if (markUsed
                                && selectedMaterial.isOnline()
                                && selectedMaterial.getDownloadStatus() == 2
                                && !selectedMaterial.hasUsed()
                                && MaterialDataControl.markMaterialUsed(selectedMaterial.getMaterialId())
                                && grouped.isValidPosition(adapterPosition)) {
                            selectedMaterial.setHasUsed(true);
                            grouped.notifyItemChanged(adapterPosition);
                        }
                    }

                    // select is called after selectPosition; the returned value is still the one
                    // from selectPosition.
                    grouped.select(adapterPosition);
                    return selected;
                }
            }

            // The fallback scan reports true on the first adapter holding the id, whatever its
            // selectPosition returned.
            for (int i = 0; i < views.materialAdaptersByCategory.size(); i++) {
                GroupedMaterialAdapter adapter = views.materialAdaptersByCategory.valueAt(i);
                int index = GroupedMaterialAdapter.indexOfMaterial(adapter.getItems(), localMaterialId, false);

                if (adapter.isValidPosition(adapter.getMaterialStart() + index)) {
                    if (lastSelectedAdapter != null && !lastSelectedAdapter.equals(adapter)) {
                        lastSelectedAdapter.clearSelection(true);
                    }
                    previousMaterialPosition = selectedMaterialPosition;
                    adapter.selectPosition(adapter.getMaterialStart() + index, true);
                    selectedMaterialPosition = index;

                    if (index >= 0 && index < adapter.getAllMaterials().size()) {
                        selection.setSelected((MaterialEntity) adapter.getAllMaterials().get(selectedMaterialPosition));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    @MainThread
    public boolean selectSubCategoryById(long subCategoryId, boolean dismiss) {
        SelectableAdapter adapter = views.subCategoryAdapter;
        boolean found = false;
        if (adapter != null) {
            int index = -1;
            List items = adapter.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    try {
                        SubCategoryEntity subCategory = (SubCategoryEntity) items.get(i);
                        if (subCategory != null && subCategory.getSubCategoryId() == subCategoryId) {
                            index = i;
                            found = true;
                            break;
                        }
                    } catch (Exception e) {
                        PugLog.recordThrowable("MTMaterialSelector", e);
                    }
                }
                if (index >= 0) {
                    selectSubCategoryAtPosition(index, false, false, true);
                }
                return found;
            }
        }
        return found;
    }

    /**
     * Selects the neighbouring material of the current one.
     *
     * @param next {@code true} for the following material, {@code false} for the preceding one
     */
    public boolean selectAdjacentMaterial(boolean next) {
        // Materials are searched only when a material adapter with items is present.
        SelectableAdapter adapter = views.materialAdapter;
        boolean selected = false;
        if (adapter != null && adapter.getItems() != null) {
            // While the user views another sub category than the material's (outside dirty mode),
            // the search starts at the edge of the shown one: -1 going forward, its size going
            // backward.
            if (materialSubCategoryId != selectedSubCategoryId && !views.dirty) {
                int size = getSelectedSubCategory().getMaterials().size();
                selected = next ? findPreviousMaterial(-1, false, true, false)
                        : findPreviousMaterial(size, true, true, false);
            } else {
                // Otherwise the search starts from the current selection, with backward set for
                // the previous material.
                selected = findPreviousMaterial(selectedMaterialPosition, !next, true, false);
            }
        }
        return selected;
    }

    /**
     * Switches the sub category list to another category of the sub module.
     */
    public boolean switchCategory(@NonNull Category target, boolean animate) {
        // Only runs when the sub category adapters exist and the target differs from the current
        // category. The target must also be one of the sub module's types.
        if (views.adaptersByCategory != null && !target.equals(category)) {
            SubModule module = subModule;
            if (module != null) {
                for (Category candidate : module.getSubCategoryTypes()) {
                    if (candidate == null || !candidate.equals(target)) {
                        continue;
                    }
                    SelectableAdapter current = views.subCategoryAdapter;
                    if (current != null) {
                        current.clearSelection(views.categoryRecycler != null);
                    }
                    // With views.loaded, every category shares the adapter under key 9989.
                    views.subCategoryAdapter = views.adaptersByCategory.get(views.loaded
                            ? 9989L : candidate.getCategoryId());
                    RecyclerView categoryRecycler = views.categoryRecycler;
                    if (categoryRecycler != null && categoryRecycler.getLayoutManager() instanceof LinearLayoutManager) {
                        // The old category's scroll state is saved under its id before the adapter
                        // swap, and the new category's saved state is restored afterwards; without
                        // one the list starts at the top.
                        categoryScrollStates.put(category.getCategoryId(),
                                views.categoryRecycler.getLayoutManager().onSaveInstanceState());
                        views.categoryRecycler.swapAdapter(views.subCategoryAdapter, true);
                        if (categoryScrollStates.get(candidate.getCategoryId()) != null) {
                            views.categoryRecycler.getLayoutManager().onRestoreInstanceState(
                                    categoryScrollStates.get(candidate.getCategoryId()));
                        } else {
                            views.categoryRecycler.scrollToPosition(0);
                        }
                    }
                    View materialRecycler = views.materialRecycler;
                    if (materialRecycler != null) {
                        // The material list is hidden when the target category has no sub category
                        // adapter.
                        if (views.subCategoryAdapter == null) {
                            materialRecycler.setVisibility(View.INVISIBLE);
                        } else {
                            materialRecycler.setVisibility(View.VISIBLE);
                        }
                    }
                    category = candidate;
                    // category is updated before this call, so the first sub category is selected
                    // against the new category.
                    selectSubCategoryAtPosition(0, false, false, true);
                    break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the material at the given position of the current material adapter.
     *
     * @param silent   Do not center the material list on the selection
     * @param fromUser The selection was made by the user
     */
    public boolean selectMaterialAt(int position, boolean silent, boolean fromUser) {
        // When the user picks from another sub category than the previous material's, that
        // adapter's mark is cleared. materialSubCategoryId then follows the shown sub category.
        if (materialSubCategoryId != selectedSubCategoryId) {
            if (views.materialAdaptersByCategory.get(materialSubCategoryId) != null) {
                views.materialAdaptersByCategory.get(materialSubCategoryId).clearSelection(true);
            }
        } else {
            previousSubCategoryPosition = selectedSubCategoryPosition;
        }
        materialSubCategoryId = selectedSubCategoryId;
        SelectableAdapter adapter = views.materialAdapter;
        if (adapter != null && adapter.getItems() != null) {
            GroupedMaterialAdapter materialAdapter = views.materialAdapter;
            // The header-inclusive position is validated first; invalid positions log and return
            // false with no state change beyond the sub category ids.
            if (!materialAdapter.isValidPosition(materialAdapter.getMaterialStart() + position)) {
                PugLog.recordLevel4("MTMaterialSelector", "Position not valid for a material getSelector");
                return false;
            }
            try {
                // The material is passed to the SingleSelector with all flags false. A list
                // shorter than the valid adapter range is caught here and reported as false.
                selection.select((MaterialEntity) views.materialAdapter.getItems().get(position), false, false, false);
            } catch (IndexOutOfBoundsException e) {
                PugLog.recordThrowable("MTMaterialSelector", e);
                return false;
            }
            MaterialEntity material = selection.getSelected();
            // For user picks only: in dirty mode the sub category list follows the material, the
            // sub category's new flag is cleared, and an online status 2 material is marked used.
            if (fromUser && material != null) {
                long subCategoryId = material.getSubCategoryId();
                if (views.dirty) {
                    selectSubCategoryById(subCategoryId, true);
                }
                if (material.isNew() && MaterialDataControl.setSubCategoryNewFlag(subCategoryId, false)) {
                    SubCategoryEntity subCategory = views.materialAdapter.getSubCategoryOf(material);
                    if (subCategory != null) {
                        subCategory.setNew(false);
                    }
                    SelectableAdapter subCategoryAdapter = views.subCategoryAdapter;
                    if (subCategoryAdapter != null && subCategoryAdapter.isValidPosition(selectedSubCategoryPosition)) {
                        views.subCategoryAdapter.notifyItemChanged(selectedSubCategoryPosition);
                    }
                }
                if (material.isOnline() && material.getDownloadStatus() == 2 && !material.hasUsed()) {
                    int adapterPosition = views.materialAdapter.getMaterialStart() + position;
                    if (MaterialDataControl.markMaterialUsed(material.getMaterialId())
                            && views.materialAdapter.isValidPosition(adapterPosition)) {
                        material.setHasUsed(true);
                        views.materialAdapter.notifyItemChanged(adapterPosition);
                    }
                }
            }
            previousMaterialPosition = selectedMaterialPosition;
            GroupedMaterialAdapter current = views.materialAdapter;
            // The stored position is updated even when selectPosition returns false; scrolling and
            // the change notification only run when it returned true.
            boolean selected = current.selectPosition(current.getMaterialStart() + position, true);
            selectedMaterialPosition = position;
            if (selected) {
                RecyclerView materialRecycler = views.materialRecycler;
                if (materialRecycler != null) {
                    RecyclerView.LayoutManager layoutManager = materialRecycler.getLayoutManager();
                    int firstVisible;
                    int lastVisible;
                    if (layoutManager instanceof LinearLayoutManager) {
                        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                        firstVisible = manager.findFirstCompletelyVisibleItemPosition();
                        lastVisible = manager.findLastCompletelyVisibleItemPosition();
                        firstVisibleItemPosition = firstVisible;
                    } else {
                        lastVisible = 0;
                        firstVisible = 0;
                    }
                    int adapterPosition = selectedMaterialPosition + views.materialAdapter.getMaterialStart();
                    // A row counts as visible only when it is completely on screen. Example: rows
                    // 2 to 6 visible and target 4 gives true, so a non-silent pick centers it,
                    // while target 8 takes one of the other scroll modes.
                    boolean visible = adapterPosition >= firstVisible && adapterPosition <= lastVisible;
                    if (shouldScrollOnSelect()) {
                        scrollToSelectedMaterial(visible && !silent, fromUser);
                    }
                    // Dropping the pending download means a download finishing later is not
                    // auto-selected over this pick.
                    latestDownloadMaterial = null;
                }
            }
            if (selected) {
                // Listeners of the holder are notified only after the adapter, ids and scroll are
                // all updated.
                selection.notifySelectionChanged();
            }
            return selected;
        }
        PugLog.recordLevel4("MTMaterialSelector", "Material adapter is null or empty");
        return false;
    }

    public boolean selectSubCategoryAt(int position, boolean scroll, boolean dismiss) {
        // forDisplay is false here, so in dirty mode the material list also scrolls to the chosen
        // sub category.
        return selectSubCategoryAtPosition(position, scroll, dismiss, false);
    }

    /**
     * Selects the given sub category and material when they differ from the current selection.
     *
     * @return The material found, or the currently selected one when nothing changes
     */
    public MaterialEntity selectSubCategoryAndMaterial(long subCategoryId, long materialId) {
        // Acts only for positive ids that differ from the current pair; otherwise it returns the
        // held material unchanged. A non-positive id, for example, always returns the current
        // selection.
        if (subCategoryId > 0L && materialId > 0L
                && (selectedSubCategoryId != subCategoryId || selectedMaterialId != materialId)) {
            MaterialEntity material = null;
            List<SubCategoryEntity> subCategories = getSubCategoriesForCategory(subCategoryId);
            if (subCategories != null && views.subCategoryAdapter != null) {
                // The sub category list is restored first. The new ids are stored only when both
                // the sub category and the material are found, and the material selection is then
                // rebuilt from them.
                restoreSubCategorySelection(subCategories);
                views.subCategoryAdapter.selectPosition(selectedSubCategoryPosition, false);
                int index = SubCategoryAdapter.indexOfSubCategory(subCategories, subCategoryId, false);
                if (index >= 0) {
                    SubCategoryEntity subCategory = subCategories.get(index);
                    material = findMaterialById(materialId);
                    if (subCategory != null && material != null) {
                        selectedMaterialId = materialId;
                        selectedSubCategoryId = subCategoryId;
                        materialSubCategoryId = material.getSubCategoryId();
                        GroupedMaterialAdapter adapter = views.materialAdapter;
                        if (adapter != null) {
                            restoreMaterialSelection(adapter.getAllMaterials());
                            GroupedMaterialAdapter current = views.materialAdapter;
                            current.selectPosition(selectedMaterialPosition + current.getMaterialStart(), false);
                        }
                        // The scroll is posted so it runs after this call returns, against the
                        // rebound adapter.
                        uiDispatcher.runOnUiThread(() -> scrollToSelectedMaterialIfVisible());
                    }
                }
            }
            // May be null when the sub category or material was not found, even though the method
            // also restored the sub category list.
            return material;
        }
        return selection.getSelected();
    }

    /**
     * Selects the sub category at the given position.
     *
     * @param scroll     Scroll the sub category list to the selection
     * @param dismiss    Clear the "new" mark of the sub category
     * @param forDisplay Do not scroll the material list to the sub category
     */
    protected boolean selectSubCategoryAtPosition(
            int position,
            boolean scroll,
            boolean dismiss,
            boolean forDisplay
    ) {
        // Checks adapter, position and list bounds before anything is changed; every failure logs
        // where useful and returns false.
        SelectableAdapter adapter = views.subCategoryAdapter;
        if (adapter == null || adapter.getItems() == null) {
            PugLog.recordLevel4("MTMaterialSelector", "Category adapter is null or empty");
            return false;
        }

        if (!views.subCategoryAdapter.isValidPosition(position)) {
            PugLog.recordLevel4("MTMaterialSelector", "Position not valid for a category getSelector");
            return false;
        }

        List categories = views.subCategoryAdapter.getItems();

        if (!ListUtils.isValidIndex(categories, position)) {
            return false;
        }

        SubCategoryEntity subCategory;
        try {
            subCategory = (SubCategoryEntity) categories.get(position);
            selectedSubCategory = subCategory;
        } catch (Exception e) {
            PugLog.recordLevel4("MTMaterialSelector", "updateSelectedSubCategoryImpl Exception");
            return false;
        }

        if (subCategory == null) {
            return false;
        }

        // The new mark is cleared in storage first, and the entity and row are updated only when
        // that succeeds.
        if (dismiss && MaterialDataControl.setSubCategoryNewFlag(subCategory.getSubCategoryId(), false)
                && views.subCategoryAdapter.isValidPosition(position)) {
            selectedSubCategory.setNew(false);
            views.subCategoryAdapter.notifyItemChanged(position);
        }
        previousSubCategoryPosition = selectedSubCategoryPosition;
        boolean selected = views.subCategoryAdapter.selectPosition(position, true);
        // The position is read back from the adapter, so it matches the adapter even if
        // selectPosition adjusted or refused it.
        selectedSubCategoryPosition = views.subCategoryAdapter.getSelectedPosition();

        View categoryRecycler = views.categoryRecycler;
        if (categoryRecycler != null) {
            // A requested scroll centers the row, or smooth-scrolls it when animateScroll is
            // false; otherwise the row is only brought into view.
            if (scroll) {
                if (animateScroll) {
                    views.categoryRecycler.post(() -> scrollFilterCentered(position));
                } else {
                    views.categoryRecycler.post(() -> scrollFilterSmooth(position));
                }
            } else {
                try {
                    categoryRecycler.post(() -> scrollFilterListTo(position));
                } catch (Exception e) {
                    PugLog.recordLevel4("MTMaterialSelector", "Catch exception when scroll filter list recycler view.");
                }
            }
        }

        if (selectedSubCategory == null) {
            return false;
        }

        long subCategoryId = selectedSubCategory.getSubCategoryId();

        RecyclerView materialRecycler = views.materialRecycler;
        if (materialRecycler != null && materialRecycler.getLayoutManager() instanceof LinearLayoutManager) {
            // In dirty mode the shared material list scrolls to the sub category's range, unless
            // called for display only. Otherwise the per-sub-category adapter is swapped in, with
            // scroll state saved and restored by sub category id.
            if (views.dirty && views.materialAdapter != null) {
                if (!forDisplay) {
                    scrollFilterToSubCategoryEntity(selectedSubCategory);
                }
            } else {
                // The state is stored under the old selectedSubCategoryId, which is only replaced
                // at the end of this method; moving that update earlier would save state under the
                // new id.
                materialScrollStates.put(selectedSubCategoryId,
                        views.materialRecycler.getLayoutManager().onSaveInstanceState());

                views.materialAdapter = views.materialAdaptersByCategory.get(subCategoryId);
                views.materialRecycler.swapAdapter(views.materialAdapter, true);

                if (materialScrollStates.get(subCategoryId) != null) {
                    views.materialRecycler.getLayoutManager().onRestoreInstanceState(
                            materialScrollStates.get(subCategoryId));
                } else {
                    views.materialRecycler.post(() -> scrollMaterialsToTop());
                }
            }
        }
        // Stored last, after the scroll state of the previous sub category has been saved under
        // the old id.
        selectedSubCategoryId = subCategoryId;
        return selected;
    }

    @Override
    public void onNewCountChanged(Category category, int sum) {

    }

    /**
     * @return A sub category entity at position from categories adapter.
     */
    public SubCategoryEntity getSubCategoryAt(int position) {
        // Returns null, with a log, when the adapter is missing or the position is past its end.
        if (views.subCategoryAdapter == null || views.subCategoryAdapter.getItems() == null
                || views.subCategoryAdapter.getItems().size() <= position) {
            PugLog.recordLevel4("MTMaterialSelector", "Material adapter is empty or smaller than peek position");
            return null;
        }
        return (SubCategoryEntity) views.subCategoryAdapter.getItems().get(position);
    }

    /**
     * @return A material entity at position from materials adapter.
     */
    public MaterialEntity getMaterialAt(int position) {
        // The bound is checked against getItems(), while the entity is read from
        // getAllMaterials().
        if (views.materialAdapter == null || views.materialAdapter.getItems() == null
                || views.materialAdapter.getItems().size() <= position) {
            PugLog.recordLevel4("MTMaterialSelector", "Material adapter is empty or smaller than peek position");
            return null;
        }
        return (MaterialEntity) views.materialAdapter.getAllMaterials().get(position);
    }

    /**
     * Each list is notified on its own posted runnable, and only when that list and its adapter
     * exist.
     */
    public void notifyAdaptersChanged() {
        View categoryRecycler = views.categoryRecycler;
        if (categoryRecycler != null && views.subCategoryAdapter != null) {
            categoryRecycler.post(() -> notifyFilterAdapterChanged());
        }

        RecyclerView materialRecycler = views.materialRecycler;
        if (materialRecycler != null && materialRecycler.getAdapter() != null) {
            views.materialRecycler.post(() -> notifyMaterialAdapterChanged());
        }
    }

    private void notifyFilterAdapterChanged() {
        views.subCategoryAdapter.notifyDataSetChanged();
    }

    private void scrollMaterialListToCenter(int position) {
        // Example: rows 3 to 7 completely visible give visibleCount 4, so target 10 scrolls to 10
        // + 2 + 1 = 13 and the target lands near the middle.
        LinearLayoutManager layoutManager = (MTLinearLayoutManager) views.materialRecycler.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        int visibleCount = layoutManager.findLastCompletelyVisibleItemPosition() - firstVisible;

        views.materialRecycler.scrollToPosition(position + visibleCount / 2 + 1);
    }

    private void notifyMaterialAdapterChanged() {
        views.materialRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Selects the category and the sub category containing the given material, then the material itself.
     *
     * @param found Set to {@code true} when the material exists in its adapter
     */
    public boolean selectMaterialInCategory(long categoryId, long subCategoryId, long materialId,
                                            AtomicBoolean found) {
        // With views.loaded the shared key 9989 is used for the sub category adapter, otherwise
        // the category id.
        long key = views.loaded ? 9989L : categoryId;
        LongSparseArray<SubCategoryAdapter> adapters = views.adaptersByCategory;
        List subCategories = null;
        SubCategoryAdapter adapter;
        if (adapters != null) {
            adapter = adapters.get(key);
        } else {
            adapter = null;
        }
        if (adapter != null) {
            subCategories = adapter.getItems();
        }
        boolean selected = false;
        if (subCategories != null) {
            // The category is switched before the search, so selection runs against the target
            // category's adapters.
            switchCategory(Category.getCategory(categoryId), false);
            int index = -1;
            // Every sub category is searched; if the material occurs in several, the last one
            // found decides index and subCategoryId.
            for (int i = 0; i < subCategories.size(); i++) {
                SubCategoryEntity subCategory = (SubCategoryEntity) subCategories.get(i);
                if (subCategory != null) {
                    for (MaterialEntity material : subCategory.getMaterials()) {
                        if (material.getMaterialId() == materialId) {
                            subCategoryId = subCategory.getSubCategoryId();
                            index = i;
                            break;
                        }
                    }
                }
            }
            if (index >= 0) {
                if (subCategoryId != selectedSubCategoryId) {
                    selectSubCategoryAtPosition(index, true, false, true);
                }
                GroupedMaterialAdapter materialAdapter = views.materialAdaptersByCategory
                        .get(views.dirty ? 9889100L : subCategoryId);
                if (materialAdapter != null && materialAdapter.getItems() != null
                        && !materialAdapter.getItems().isEmpty() && materialId > 0L) {
                    int position = GroupedMaterialAdapter.indexOfMaterial(materialAdapter.getItems(), materialId, true);
                    if (materialAdapter.isValidPosition(materialAdapter.getMaterialStart() + position)) {
                        // found is set as soon as the material sits at a valid position, even when
                        // it then fails the selectable checks.
                        found.set(true);
                        MaterialEntity material = (MaterialEntity) materialAdapter.getItems().get(position);
                        if (isMaterialSelectable(material) && MTMaterialProcessor.tryInitExtraFields(material)) {
                            selectMaterialAt(position, true, false);
                            if (listener != null && listener.isActive()) {
                                listener.onMaterialSelected(getSelectedMaterial());
                            }
                            selected = true;
                        }
                    }
                }
            }
        }
        return selected;
    }

    @Override
    public boolean onCategoryDataChanged(boolean reload, long categoryId, List<SubCategoryEntity> entities) {
        // A null list only rebinds both lists and reports false.
        if (entities == null) {
            notifyAdaptersChanged();
            return false;
        }

        if (views.loaded) {
            int pendingId = (int) categoryId;
            if (views.selectedPositions.contains(pendingId)) {
                // The value is removed through indexOf(Integer), so pendingId is treated as an
                // element, not as an index into the list.
                views.selectedPositions.remove(views.selectedPositions.indexOf(Integer.valueOf(pendingId)));
            }
        }

        // Drop the shadow sub category
        SubCategoryEntity shadow = null;
        // The entity with id 2010999L is taken out of the caller's own list, so the caller sees
        // the removal.
        for (SubCategoryEntity entity : entities) {
            if (entity != null && entity.getSubCategoryId() == 2010999L) {
                shadow = entity;
            }
        }

        if (shadow != null) {
            PugLog.recordLevel1("MTMaterialSelector", "# \u79fb\u9664\u5f71\u5b50\u5206\u7c7b");
            entities.remove(shadow);
        }

        long adapterKey = views.loaded ? 9989L : categoryId;
        SubCategoryAdapter currentFilterAdapter = views.adaptersByCategory.get(adapterKey);

        // A missing adapter is created by the host, with SubCategoryListAdapter as the fallback;
        // the fallback is logged only when a recycler exists to show it.
        if (currentFilterAdapter == null) {
            currentFilterAdapter = host.createSubCategoryAdapter(entities, -37);

            if (currentFilterAdapter == null) {
                if (views.categoryRecycler != null) {
                    PugLog.recordLevel4("MTMaterialSelector",
                            "UI convention failed\uff1aInstantiate empty MTSubCategoryAdapter instance, while try to use its data for display in RecyclerView.");
                }
                currentFilterAdapter = new SubCategoryListAdapter(entities, -37);
            }

            views.adaptersByCategory.put(adapterKey, currentFilterAdapter);
        } else if (views.loaded) {
            currentFilterAdapter.replaceByCategoryId(categoryId, entities);
            selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(
                    currentFilterAdapter.getItems(), selectedSubCategoryId, true);
        } else {
            currentFilterAdapter.setItems(entities);
        }

        // With views.loaded and no pending categories left, the shared adapter becomes current, is
        // sorted when views.scrolled, and the position is found again.
        if (views.loaded) {
            views.subCategoryAdapter = currentFilterAdapter;

            if (views.selectedPositions.isEmpty()) {
                if (views.scrolled) {
                    currentFilterAdapter.sortByOnlineSort();
                }
                selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(
                        currentFilterAdapter.getItems(), selectedSubCategoryId, true);
            }
        }

        repickSubCategory(entities);

        boolean clear = false;
        // In dirty mode without reload, the sub category selection is restored for any category;
        // otherwise only for the category on screen.
        if (reload || !views.dirty) {
            if (categoryId == category.getCategoryId()) {
                clear = !restoreSubCategorySelection(currentFilterAdapter.getItems());
            }
        } else {
            clear = !restoreSubCategorySelection(currentFilterAdapter.getItems());
        }

        // A category that is not on screen has its mark cleared; the one on screen marks the
        // restored position.
        if (!views.loaded || views.selectedPositions.isEmpty()) {
            if (categoryId != category.getCategoryId() && !views.loaded) {
                currentFilterAdapter.clearSelection(false);
            } else {
                currentFilterAdapter.selectPosition(selectedSubCategoryPosition, false);
            }
        }

        boolean subCategoryCleared = clear;
        boolean result;
        boolean resetMaterials;
        boolean materialFound;

        // In dirty mode the shared adapter is created on first use or filled again with every
        // entity. An empty list removes the category's entries instead.
        if (views.dirty) {
            // All sub categories share one material adapter
            GroupedMaterialAdapter currentMAG = views.materialAdaptersByCategory.get(9889100L);

            if (currentMAG == null) {
                currentMAG = host.instantiateMaterialAdapter(entities, -37);

                if (currentMAG == null) {
                    if (views.materialRecycler != null) {
                        PugLog.recordLevel4("MTMaterialSelector",
                                "UI convention failed\uff1aInstantiate empty MTMaterialAdapter instance, while try to use its data for display in RecyclerView.");
                    }
                    currentMAG = new EmptyGroupedMaterialAdapter(entities, -37);
                }

                views.materialAdaptersByCategory.put(9889100L, currentMAG);
            } else {
                if (!views.loaded) {
                    currentMAG.clearAll();
                }

                if (entities.size() > 0) {
                    for (SubCategoryEntity entity : entities) {
                        currentMAG.addSubCategory(entity, !views.scrolled);
                    }
                } else {
                    currentMAG.removeByCategoryId(categoryId);
                }
            }

            // With views.loaded the adapter is refreshed once no categories are pending; otherwise
            // its ranges are recalculated.
            if (views.loaded) {
                if (views.selectedPositions.isEmpty()) {
                    if (views.scrolled) {
                        currentMAG.sortKeys();
                    }
                    currentMAG.refresh();
                }
            } else {
                currentMAG.updateRanges();
            }
            views.materialAdapter = currentMAG;

            // With views.loaded, material selection also waits until no categories are pending.
            materialsLoaded = views.loaded
                    ? shouldLoadMaterials(selectedMaterialId) && views.selectedPositions.isEmpty()
                    : shouldLoadMaterials(selectedMaterialId);

            if (materialsLoaded) {
                List materials = currentMAG.getAllMaterials();
                int position;

                if (materials != null && !materials.isEmpty()) {
                    result = restoreMaterialSelection(materials);
                    position = selectedMaterialPosition;
                } else {
                    position = -37;
                    result = true;
                }

                // In dirty mode the sub category list follows the restored material on the UI
                // thread.
                if (position != -37) {
                    currentMAG.selectPosition(position + currentMAG.getMaterialStart(), false);

                    MaterialEntity latestMaterial = selection.getSelected();
                    if (views.dirty && latestMaterial != null) {
                        uiDispatcher.runOnUiThread(() -> selectSubCategoryOf(latestMaterial));
                    }
                } else {
                    currentMAG.clearSelection(false);
                }
            } else {
                result = true;
            }
            resetMaterials = true;
            materialFound = true;
        } else {
            // Without dirty mode, each sub category gets its own cached adapter. Only the one
            // owning the selected material restores a selection; the others are cleared.
            materialFound = false;
            result = true;
            for (int i = 0; i < entities.size(); i++) {
                SubCategoryEntity entity = entities.get(i);

                if (entity == null) {
                    continue;
                }

                List<MaterialEntity> materials = entity.getMaterials();
                long realSubCategoryId = entity.getSubCategoryId();

                GroupedMaterialAdapter currentMAG = views.materialAdaptersByCategory.get(realSubCategoryId);
                if (currentMAG == null) {
                    currentMAG = host.createMaterialAdapter(entity, -37);

                    if (currentMAG == null) {
                        if (views.materialRecycler != null) {
                            PugLog.recordLevel4("MTMaterialSelector",
                                    "UI convention failed\uff1aInstantiate empty MTMaterialAdapter instance, while try to use its data for display in RecyclerView.");
                        }
                        currentMAG = new EmptyGroupedMaterialAdapter(entity, -37);
                    }

                    views.materialAdaptersByCategory.put(realSubCategoryId, currentMAG);
                }

                int position;

                if (realSubCategoryId == materialSubCategoryId) {
                    if (!materials.isEmpty()) {
                        result = restoreMaterialSelection(materials);
                        position = selectedMaterialPosition;
                    } else {
                        position = -37;
                    }
                    materialFound = true;
                } else {
                    position = -37;
                }

                // The adapter is reset with the entity before the selection mark is set, so the
                // mark lands on the new data.
                currentMAG.resetWith(entity);

                if (position != -37) {
                    currentMAG.selectPosition(position + currentMAG.getMaterialStart(), false);
                } else {
                    currentMAG.clearSelection(false);
                }
            }

            resetMaterials = true;
            materialsLoaded = true;
        }

        // Only reset when this category owns the material sub category but no adapter restored it
        if (categoryId != Category.getCategoryBySubCategory(materialSubCategoryId).getCategoryId() || materialFound) {
            resetMaterials = false;
        }

        if (resetMaterials || subCategoryCleared) {
            // A reset, or a sub category that had to fall back, rebuilds the material selection
            // from the selected sub category.
            result = restoreMaterialSelection(null);
        }

        // The current adapters are switched and rebound only for the category on screen (or in
        // dirty mode), and with views.loaded only once nothing is pending.
        if ((!views.loaded || views.selectedPositions.isEmpty())
                && (categoryId == category.getCategoryId() || views.dirty)) {
            views.subCategoryAdapter = views.adaptersByCategory.get(adapterKey);
            views.materialAdapter = views.materialAdaptersByCategory.get(views.dirty
                    ? 9889100L : selectedSubCategoryId);

            boolean valid = resetMaterials;
            // The flags are captured as finals; either one makes the rebind a full
            // updateAdapters(true).
            uiDispatcher.runOnUiThread(() -> refreshMaterialAdapter(valid, subCategoryCleared));
        }

        return result;
    }

    private void selectSubCategoryOf(final MaterialEntity selected) {
        // The sub category list follows the material without clearing its new mark.
        selectSubCategoryById(selected.getSubCategoryId(), false);
    }

    /**
     * Picks the default sub category again when the selected one has no downloaded material.
     */
    private void repickSubCategory(@NonNull List<SubCategoryEntity> categories) {
        // Only in dirty mode with a shared adapter, and only for a category type 0 sub category.
        // It falls back to the default sub category when none of its materials has download status
        // 2, including when the list is empty.
        if (views.dirty && (views.materialAdapter != null)) {
            SubCategoryEntity subCategory = views.materialAdapter.getSubCategory(selectedSubCategoryId);

            if (subCategory != null && subCategory.getCategoryType() == 0) {
                List<MaterialEntity> materials = subCategory.getMaterials();
                boolean invalid = true;

                if (materials != null && materials.size() != 0) {
                    for (MaterialEntity m : materials) {
                        if (m != null && m.getDownloadStatus() == 2) {
                            invalid = false;
                            break;
                        }
                    }
                }
                if (invalid) {
                    PugLog.recordLevel1("MTMaterialSelector", "## Should re-pick subcategory.");

                    // Both ids move to the default together, so the material selection restored
                    // next comes from that sub category.
                    selectedSubCategoryId = getDefaultSubCategoryId();
                    materialSubCategoryId = selectedSubCategoryId;
                    selectedSubCategoryPosition = SubCategoryAdapter.indexOfSubCategory(categories,
                            selectedSubCategoryId, true);

                    if (views.categoryRecycler != null && animateScroll) {
                        views.categoryRecycler.post(() -> scrollFilterToSelected());
                    }
                }
            }
        }
    }

    /**
     * Keeps the selected material id in sync with the selection holder.
     */
    private void onMaterialSelected(Object selected) {
        // SingleSelector calls this on each selection. selectedMaterialId is updated only when it
        // differs, and extra fields are set up for each material selected.
        if (selected instanceof MaterialEntity) {
            MaterialEntity material = (MaterialEntity) selected;

            if (selectedMaterialId != material.getMaterialId()) {
                selectedMaterialId = material.getMaterialId();
            }
            MTMaterialProcessor.initExtraFields(material);
        }
    }

    /**
     * Sub category changes need no work in the base.
     */
    @Override
    public void onSubCategoryChanged(@NonNull SubCategoryEntity subCategory) {
    }

    @Override
    public void onSubCategoryUpdated(long categoryId, long subCategoryId, int subPosition,
                                     SubCategoryEntity subCategory) {
    }

    /**
     * Collection changes need no work in the base.
     */
    @Override
    public void onMaterialCollectionChanged(@NonNull MaterialCollectionFacade facade) {
    }

    @Override
    public void onSubCategoryInserted(long categoryId, long subCategoryId, int subPosition,
                                      SubCategoryEntity subCategory) {
    }

    @Override
    public void onSubCategoryRemoved(long categoryId, long subCategoryId, int subPosition,
                                     SubCategoryEntity subCategory) {
    }
}
