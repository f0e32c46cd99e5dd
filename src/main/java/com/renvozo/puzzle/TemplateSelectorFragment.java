/*
 * Shows a horizontal list of puzzle templates for the number of pictures chosen, plus a button
 * that cycles the frame style applied with them. The host activity provides the callback, preview
 * controller and guide controller in onViewCreated, so template clicks only take effect once the
 * view exists. A chosen template goes from the selector's material filter through
 * onTemplateSelected to callback.onPatchFrameApplied, together with the current frame. That frame
 * survives recreation through the saved-instance bundle. When the selection includes videos, the
 * material with id 3001901007 is kept out of the lists, and a copy is held back so
 * updateMaterialList can restore it later.
 */
package com.renvozo.puzzle;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import analytics.AnalyticsUtil;

import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.selector.data.SelectableViewHolder;

import bm.MaterialClickListener;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renvozo.album2.provider.ImageInfo;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.glide.MyAppGlideModule;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.NewPuzzleTemplateEntity;
import com.renvozo.meitupic.meltenor.core.entities.PatchedWorldEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.puzzle.core.PuzzleFragmentsController;
import com.renvozo.puzzle.core.PuzzleFrame;
import com.renvozo.puzzle.core.PuzzlePreviewController;
import com.renvozo.util.ActivityStateUtils;
import com.renvozo.util.ListUtils;

import frame.GlideRequestsFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TemplateSelectorFragment extends BaseMaterialFragment implements View.OnClickListener {
    /**
     * Bundle key under which the frame's enum name is saved and restored.
     */
    private static final String SAVE_INSTANCE_STATE_FRAME_TYPE_NAME = "save_instance_state_frame_type_name";
    private PuzzleFragmentsController.PuzzleFragmentCallback callback;
    private Drawable defaultThumb;
    /**
     * Starts as NONE and advances only through switchFrame or restoration in onCreate; it is sent
     * along with every applied template.
     */
    private PuzzleFrame frame = PuzzleFrame.NONE;
    /**
     * Holds only the adapter built for sub-category 3001901 in createMaterialAdapter, so
     * updateMaterialList affects that list alone.
     */
    TemplateAdapter adapter;
    /**
     * Read from arguments in onCreate, defaulting to 1; it picks the default sub-category and
     * template.
     */
    private int pictureCount;
    private PuzzlePreviewController previewController;
    private PuzzleFragmentsController puzzleController;
    private ArrayList<ImageInfo> imageInfos;
    /**
     * Lazily filled copy of the unfiltered template list, so updateMaterialList can add back the
     * material dropped for video selections.
     */
    private List<MaterialEntity> materials;

    /**
     * The selected variant uses a separate thumbnail path; disk caching is off and defaultThumb
     * shows until the image loads.
     */
    private void loadThumbnail(@NonNull ImageView thumb, @NonNull NewPuzzleTemplateEntity template,
                               boolean selected) {
        String thumbnailPath = selected ? template.getSelectedThumbNailPath() : template.getThumbnailPath();

        String url = MyAppGlideModule.withAssetPrefix(thumbnailPath);
        GlideRequestsFactory.with(getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(defaultThumb)
                .into(thumb);
    }

    /**
     * Adds only the thumbnail view, set in onCreateViewHolder right after construction.
     */
    private static class TemplateViewHolder extends SelectableViewHolder {

        private ImageView thumb;

        TemplateViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView, listener);
        }
    }

    private class TemplateAdapter extends GroupedMaterialAdapter<TemplateViewHolder> {

        /**
         * A tap on a template cell (view type 3) that is already selected re-applies the
         * selector's current material; first selection is handled by the material filter instead.
         */
        private View.OnClickListener clickListener = new BaseMaterialFragment.ClickListener() {
            @Override
            public void onItemSelected(View view, int position, GroupedMaterialAdapter adapter, boolean alreadySelected) {
                if (adapter == null)
                    return;
                if (adapter.getItemViewType(position) == 3) {
                    NewPuzzleTemplateEntity template = ((NewPuzzleTemplateEntity) getSelector()
                            .getSelectedMaterial());

                    if (alreadySelected && template != null) {
                        onTemplateSelected(template);
                    }
                }
            }

            @Override
            public boolean isClickEnabled(View view) {
                // Taps are ignored until onViewCreated has supplied the preview controller and
                // while it is processing.
                return previewController != null && !previewController.isProcessing();
            }
        };

        TemplateAdapter(SubCategoryEntity categoryEntity, int subCategoryIndex) {
            super(categoryEntity, subCategoryIndex);
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            // The tag stores the adapter position, presumably for the shared click listener to
            // read back.
            holder.itemView.setTag(position);

            // Adapter positions include leading non-material rows, so getMaterialStart is
            // subtracted to index into getItems().
            NewPuzzleTemplateEntity entity = (NewPuzzleTemplateEntity) this.getItems().
                    get(position - this.getMaterialStart());

            loadThumbnail(holder.thumb, entity, position == getSelectedPosition());
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent; the thumb view is looked up once here and cached on the
            // holder.
            View root = View.inflate(parent.getContext(), R.layout.meitu_puzzle__template_item, null);
            TemplateViewHolder holder = new TemplateViewHolder(root, clickListener);
            holder.thumb = (ImageView) root.findViewById(R.id.btn_template);
            return holder;
        }
    }

    /**
     * Returns null when the host activity is gone; otherwise it assumes the host is
     * ActivityPuzzle.
     */
    private ArrayList<ImageInfo> getSelectedImages() {
        if (ActivityStateUtils.isAlive(getActivitySafe())) {
            return ((ActivityPuzzle) getActivitySafe()).getImageInfos();
        }
        return null;
    }

    /**
     * Selects only the first id of materialIds inside the puzzle-template parent category; the
     * AtomicBoolean is a fresh flag that is created for each call.
     */
    private void loadTemplates(long categoryId, long[] materialIds) {
        AtomicBoolean shouldCheckCategory = new AtomicBoolean();
        Category parentCategory = Category.NEW_PUZZLE_TEMPLATE;
        getSelector().selectMaterialInCategory(parentCategory.getCategoryId(), categoryId,
                materialIds[0],
                shouldCheckCategory);
    }

    /**
     * Maps the frame's ordinal 0 to 3 onto text and a top drawable; any other ordinal leaves the
     * button unchanged.
     */
    private void updateFrameButton(@NonNull Button frameBtn, @NonNull PuzzleFrame frame) {
        switch (frame.ordinal()) {
            case 0:
                frameBtn.setText(R.string.meitu_puzzle__frame_none);
                frameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__frame_none),
                        null,
                        null);
                break;
            case 1:
                frameBtn.setText(R.string.meitu_puzzle__frame_small);
                frameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__frame_small),
                        null,
                        null);
                break;
            case 2:
                frameBtn.setText(R.string.meitu_puzzle__frame_medium);
                frameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__frame_medium),
                        null,
                        null);
                break;
            case 3:
                frameBtn.setText(R.string.meitu_puzzle__frame_large);
                frameBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                        ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_puzzle__frame_large),
                        null,
                        null);
                break;
        }
    }

    /**
     * Advances to the next frame, refreshes the button, and then tells the callback so the preview
     * matches the label.
     */
    private void switchFrame(@NonNull Button frameButton) {
        this.frame = this.frame.next();

        updateFrameButton(frameButton, this.frame);
        if (callback != null) {
            callback.onFrameSelected(frame);
        }
    }

    /**
     * Returns true only when both the callback and the entity are non-null; the entity is cast to
     * PatchedWorldEntity, then analytics are reported and the guide tip is checked.
     */
    public boolean onTemplateSelected(MaterialEntity materialEntity) {
        if (callback != null && materialEntity != null) {
            callback.onPatchFrameApplied(((PatchedWorldEntity) materialEntity), frame);
            AnalyticsUtil.reportMixedTryInfo("模板",
                    String.valueOf(materialEntity.getMaterialId()),
                    this.getSelectedImages());
            if (this.puzzleController != null) {
                this.puzzleController.checkGuideTip();
            }
            return true;
        }
        return false;
    }


    @Override
    public boolean onCategoryDataChanged(boolean showSubCategory, long subCategoryIdHint,
                                         List<SubCategoryEntity> list) {
        // A null list is rejected outright and returns false without calling super.
        if (list != null) {
            // Copies the outer list, but removals below go through each sub-category's own
            // material iterator.
            List<SubCategoryEntity> subCategoryEntities = new ArrayList<>(list);
            // With a single video selected, this template is left out
            if (imageInfos != null && imageInfos.size() == 1 && imageInfos.get(0).isVideo()) {
                for (SubCategoryEntity subCategoryEntity : subCategoryEntities) {
                    Iterator<MaterialEntity> iterator = subCategoryEntity.getMaterials().iterator();
                    while (iterator.hasNext()) {
                        MaterialEntity templateEntity = iterator.next();
                        // Before the first removal, the full list of that sub-category is saved
                        // into materials; later matches in other sub-categories do not overwrite
                        // it.
                        if (templateEntity.getMaterialId() == 3001901007L) {
                            if (materials == null) {
                                materials = new ArrayList<>(subCategoryEntity.getMaterials());
                            }
                            iterator.remove();
                        }
                    }
                }
            }
            return super.onCategoryDataChanged(showSubCategory, subCategoryIdHint, subCategoryEntities);
        }
        return false;
    }

    /**
     * Cast of the selector's current material; it is null when nothing is selected.
     */
    public NewPuzzleTemplateEntity getCurrentTemplate() {
        return ((NewPuzzleTemplateEntity) this.getSelector().getSelectedMaterial());
    }

    /**
     * Counts video entries in the activity's image list, giving 0 when the list is null or empty.
     */
    public int countVideos() {
        ArrayList<ImageInfo> imageInfos = this.getSelectedImages();

        int cntVideo = 0;
        if (ListUtils.isNotEmpty(imageInfos)) {
            for (ImageInfo imageInfo : imageInfos) {
                if (imageInfo.isVideo()) {
                    cntVideo++;
                }
            }
        }
        return cntVideo;
    }

    /**
     * imageInfo must be non-null. The full list is used only when no selected item is a video and
     * imageInfo itself is not; otherwise material 3001901007 is filtered out of a copy.
     */
    public void updateMaterialList(ImageInfo imageInfo) {
        if (adapter != null) {
            List<MaterialEntity> mats;
            if (materials == null) {
                // When onCategoryDataChanged saved nothing, the adapter's current list becomes the
                // baseline on first use.
                materials = adapter.getAllMaterials();
            }
            mats = new ArrayList<>(materials);
            if (countVideos() == 0 && !imageInfo.isVideo()) {
                Debug.debug("no video,use all data");
            } else {
                for (Iterator<MaterialEntity> iterator = mats.iterator(); iterator.hasNext(); ) {
                    MaterialEntity templateEntity = iterator.next();
                    if (templateEntity.getMaterialId() == 3001901007L) {
                        iterator.remove();
                    }
                }
            }
            // The list is replaced only while something is selected; otherwise the adapter is left
            // as is.
            MaterialEntity selectedMaterial = adapter.getSelectedItem();
            if (selectedMaterial != null) {
                int index = 0;
                // Finds the selected material's new index, keeping the last match. If it was
                // filtered out, index stays 0 and the first template gets selected.
                for (int i = 0; i < mats.size(); i++) {
                    if (selectedMaterial.getMaterialId() == mats.get(i).getMaterialId()) {
                        index = i;
                    }
                }
                adapter.setItems(mats);
                adapter.notifyDataSetChanged();
                adapter.selectPosition(index, true);
            }
        }
    }

    public void setImageInfos(ArrayList<ImageInfo> imageInfos) {
        this.imageInfos = imageInfos;
    }

    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity categoryEntity, int subCategoryIndex) {
        // Both branches build the same adapter type; only the one for sub-category 3001901 is
        // stored in the field.
        if (categoryEntity.getSubCategoryId() == 3001901L) {
            adapter = new TemplateAdapter(categoryEntity, subCategoryIndex);
            return adapter;
        }
        return new TemplateAdapter(categoryEntity, subCategoryIndex);
    }

    @Override
    public boolean canHandleMaterials(long subCategoryIdHint, long[] materialIdHintArray) {
        // With no material hint, any incoming subCategoryIdHint is overwritten, and both hints are
        // derived from pictureCount.
        if (materialIdHintArray == null) {
            // Pick the sub-category matching the number of selected pictures
            switch (pictureCount) {
                case 1:
                    subCategoryIdHint = 3001901L;
                    break;
                case 2:
                    subCategoryIdHint = 3001902L;
                    break;
                case 3:
                    subCategoryIdHint = 3001903L;
                    break;
                case 4:
                    subCategoryIdHint = 3001904L;
                    break;
                case 5:
                    subCategoryIdHint = 3001905L;
                    break;
                case 6:
                    subCategoryIdHint = 3001906L;
                    break;
                case 7:
                    subCategoryIdHint = 3001907L;
                    break;
                case 8:
                    subCategoryIdHint = 3001908L;
                    break;
                case 9:
                    subCategoryIdHint = 3001909L;
                    break;
                default:
                    // Counts outside 1 to 9 fall back to the one-picture sub-category.
                    subCategoryIdHint = 3001901L;
            }

            // The material id is the sub-category id, then "00", then the count as text. For
            // example, 3 pictures give 3001903, "00" and "3", parsed as 3001903003; 12 pictures
            // give 3001901, "00" and "12", which is 300190100012.
            materialIdHintArray = new long[]{Long.parseLong(subCategoryIdHint + "00" + pictureCount)};
        }

        boolean result = super.canHandleMaterials(subCategoryIdHint, materialIdHintArray);

        // Selection is attempted only once the panel's adapter has items to search.
        if (panelAnimator.materialAdapter != null &&
                panelAnimator.materialAdapter.getItems() != null
        ) {
            // The sub-category and first material id are selected right away; the scroll and
            // selection in loadTemplates follow only if the id is found in the list.
            getSelector().selectMaterialFromIds(subCategoryIdHint, materialIdHintArray[0]);

            final int position = GroupedMaterialAdapter.indexOfMaterial(
                    panelAnimator.materialAdapter.getItems(), materialIdHintArray[0], true);
            if (panelAnimator.materialAdapter.isValidPosition(position)) {
                final long id = subCategoryIdHint;
                final long[] ids = materialIdHintArray;

                // Waits 100 ms so the recycler can lay out the list before loadTemplates runs.
                panelAnimator.materialRecycler.postDelayed(
                        () -> loadTemplates(id, ids), 100);
            }
        }

        return result;
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean canApply() {
                // With no callback, materials always apply; otherwise the host decides for
                // category 3001.
                return callback == null
                        || callback.onCategoryChecked(TemplateSelectorFragment.this, 3001L);
            }

            @Override
            public boolean applyMaterial(MaterialEntity materialEntity) {
                return onTemplateSelected(materialEntity);
            }
        };
    }


    /**
     * The frame button is the only view this fragment registers itself on, in onCreateView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_frame) {
            this.switchFrame(((Button) v));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defaultThumb = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_makeup__frame_default_thumb);
        Bundle argument = getArguments();
        // getArguments is assumed non-null, as newInstance always sets it.
        pictureCount = argument.getInt("key_puzzle_selected_picture_number", 1);

        if (savedInstanceState != null) {
            // Restores the frame by enum name; the saved string comes from onSaveInstanceState.
            frame = PuzzleFrame.valueOf(savedInstanceState.getString(SAVE_INSTANCE_STATE_FRAME_TYPE_NAME));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVE_INSTANCE_STATE_FRAME_TYPE_NAME, frame.name());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout must contain material_listview and btn_frame; both are looked up without null
        // checks.
        View root = inflater.inflate(R.layout.meitu_puzzle__fragment_temlpate_selector, container, false);

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.material_listview);

        // Shares the recycler with the base class's panel animator, which canHandleMaterials later
        // posts to.
        panelAnimator.materialRecycler = recyclerView;

        recyclerView.setItemViewCacheSize(1);

        // Turning off change animations stops the cross-fade when a cell is rebound, for example
        // after a selection change or notifyDataSetChanged.
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getActivitySafe());
        layoutManager.setOrientation(MTLinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500.0f);
        recyclerView.setLayoutManager(layoutManager);

        Button frameBtn = (Button) root.findViewById(R.id.btn_frame);

        frameBtn.setOnClickListener(this);
        // Sets the label for the current frame, which may already be restored by onCreate.
        updateFrameButton(frameBtn, frame);

        return root;
    }

    @Override
    @NonNull
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {
            @Override
            public long getDefaultSubCategoryId() {
                // Same mapping as canHandleMaterials for counts 1 to 9: 3 pictures give 3001901 +
                // 3 - 1 = 3001903.
                return pictureCount + 3001901L - 1L;
            }

            @Override
            public long findSubCategoryIdFor(long materialId) {
                // Returns -1 for every material id, so no reverse lookup from a material to its
                // sub-category takes place.
                return -1;
            }
        };
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The host activity is read only while the fragment is attached, so callback and
        // controllers stay null otherwise.
        if (isAdded()) {
            Context context = getContext();

            if (context instanceof PuzzleFragmentsController.PuzzleFragmentCallback) {
                callback = (PuzzleFragmentsController.PuzzleFragmentCallback) context;
            }

            if (context instanceof ActivityPuzzle) {
                ActivityPuzzle activityPuzzle = (ActivityPuzzle) context;
                previewController = activityPuzzle.getPreviewController();
                puzzleController = activityPuzzle.getUiHelper();
            }
        }
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryList, int initialPagePosition) {
        // Builds the sub-category adapter from the given list and starting page.
        return new SubCategoryListAdapter(subCategoryList, initialPagePosition);
    }

    /**
     * Packs the bundle read by this fragment and its base class; only the picture count key is
     * read in this class, in onCreate.
     */
    public static TemplateSelectorFragment newInstance(int pictureNumber) {
        Bundle args = new Bundle();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.NEW_PUZZLE_TEMPLATE.getSubModuleId());
        SubModule[] puzzleTabs = new SubModule[]{
                SubModule.NEW_PUZZLE_FREE_BACKGROUND,
                SubModule.NEW_PUZZLE_POSTER,
                SubModule.NEW_PUZZLE_JOINT
        };

        // Converts the three excluded puzzle tabs into their sub-module ids for the argument
        // array.
        long[] exclusive = new long[puzzleTabs.length];

        for (int i = 0, size = puzzleTabs.length; i < size; i++) {
            exclusive[i] = puzzleTabs[i].getSubModuleId();
        }

        args.putLongArray("long_arg_key_exclusive_sub_modules", exclusive);

        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putInt("key_puzzle_selected_picture_number", pictureNumber);
        args.putBoolean("arg_key_select_nothing_on_init", true);
        TemplateSelectorFragment fragment = new TemplateSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
