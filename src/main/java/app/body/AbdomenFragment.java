/*
 * Runs a body-editing panel where line-shaped materials are picked from a horizontal list and
 * placed as drag images on a drag view that the host supplies. Each image can be faded with an
 * intensity slider or partly erased with a brush slider. The host must call bindDragView before
 * the fragment's view is created, because initViews only wires the prompt bar and the undo/redo
 * buttons when the drag view and toolbar container are already set. Per-image slider values are
 * kept in entityParams and reloaded whenever an image is added, selected or copied. After edits,
 * the undo/redo buttons and the host activity's effect controls are refreshed.
 */
package app.body;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager;
import com.renvozo.library.uxkit.widget.BodyDragImageView;
import com.renvozo.library.uxkit.widget.BodyDragImageView.DragImageEntity;
import com.renvozo.library.uxkit.widget.BodyDragImageView.DragImageListener;
import com.renvozo.library.uxkit.widget.MTSeekBar;
import com.renvozo.library.uxkit.widget.SizeConfig;
import com.renvozo.meitupic.framework.pushagent.helper.SlipperyTipsPopup;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.BodyLineStickEntity;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.meitupic.modularbeautify.R;
import com.renvozo.modularbeautify.BodyMainActivity;
import com.renvozo.modularbeautify.abdomen.AbdomenDragView;
import com.renvozo.modularbeautify.abdomen.PenSizeView;
import com.renvozo.util.ListUtils;

import app.material.defaults.DefaultMaterialFilter;
import app.material.feedback.TipBar;
import app.material.unlock.MaterialAdsDialogFragment;
import app.launch.TipsLauncher;
import app.utils.VipChecker;
import bm.MaterialClickListener;
import dorroria.ItemSpacingDecoration;
import display.DensityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class AbdomenFragment extends BaseMaterialFragment implements View.OnClickListener {
    RecyclerView recyclerView;
    MaterialAdapter materialAdapter;
    
    /**
     * Value 0 means erase mode, and any other value is treated as normal placement; 2 is the
     * default that setEraserMode and applyTextMaterial fall back to.
     */
    private int eraserMode = 2;
    private PenSizeView penSizeView;
    private AbdomenDragView dragView;
    private MTSeekBar intensitySeekBar;
    private MTSeekBar eraserSeekBar;
    private View eraserButton;
    private TextView eraserLabel;
    private ImageView eraserIcon;
    private TextView alphaText;
    private ViewGroup toolbarContainer;
    private ImageView undoButton;
    private ImageView redoButton;
    private TipBar promptController;
    /**
     * Tracks whether the material list is slid into view; toggleListExpand flips it each time it
     * starts its animations.
     */
    private boolean listExpanded = true;
    /**
     * Lets the rubber-use event fire once per erase session; it is reset when the brush slider is
     * released and when erase mode is left.
     */
    private boolean firstEraserTouch = true;
    
    /**
     * Maps each drag image to its SizeConfig, where innerSize drives transparency and outerSize
     * drives eraser size, both on the 0..100 slider scale; applyTextMaterial prunes entries for
     * images no longer on the drag view.
     */
    private HashMap<DragImageEntity, SizeConfig> entityParams = new HashMap<>(5);
    
    /**
     * Only user drags take effect here, so code calls to setProgress on this slider change nothing
     * on the drag view; callers apply transparency themselves.
     */
    private final SeekBar.OnSeekBarChangeListener intensityListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Transparency is applied before checking for a current image, so the drag view is
                // updated even when nothing is selected.
                setDragImageTransparency(progress);
                if (dragView != null) {
                    DragImageEntity dragImage = dragView.getCurrentDragImage();
                    if (dragImage == null) return;
                    // Passing -1 for outer stores the new innerSize and keeps the image's stored
                    // brush size.
                    updateEntityParams(dragImage, seekBar.getProgress(), -1);
                }
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (dragView != null) {
                dragView.clickNoDragView();
            }
            
            EventReporter.onEvent("mr_mouldcurve_sidebar");
        }
    };
    
    private final SeekBar.OnSeekBarChangeListener eraserProgressListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release the real eraser size is applied and the preview is hidden; during the
            // drag only the preview changes.
            setEraserSize(toEraserSize(seekBar.getProgress() / 100F));
            hidePenSizeDelayed();
            firstEraserTouch = true;
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // When the user drags an attached slider, only the pen preview circle is shown. A
                // detached slider or a programmatic setProgress, such as from onDelete or
                // clearEraserState, applies the eraser size straight away.
                if (seekBar.getWindowToken() != null) {
                    showPenSize(toEraserSize(progress / 100F));
                } else {
                    setEraserSize(toEraserSize(progress / 100F));
                }
            } else {
                setEraserSize(toEraserSize(progress / 100F));
            }
            if (fromUser && dragView != null) {
                DragImageEntity dragImage = dragView.getCurrentDragImage();
                // dragImage may be null here; updateEntityParams ignores a null image.
                updateEntityParams(dragImage, -1, seekBar.getProgress());
            }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        
    };
    
    /**
     * Only onDelete does work; it treats id as an index into the drag view's image list, with -1
     * meaning no image.
     */
    private final DragImageListener dragTouchListener = new DragImageListener() {
        @Override
        public void onDelete(int id) {
            // A valid index makes hidden drag images visible again and redraws; -1 with hidden
            // images changes nothing.
            if (id == -1 && dragView.isDragEntitiesVisible() == false) {
            } else {
                if (id > -1 && dragView.isDragEntitiesVisible() == false) {
                    dragView.setDragEntitiesVisible(true);
                    dragView.postInvalidate();
                }
            }
            
            // The bounds check skips stale indices. For a valid one, the list highlights the
            // image's material, and both sliders jump to its stored values, which getEntityParams
            // creates and stores as defaults if missing.
            if (id >= 0 && id < dragView.getDragImageEntities().size()) {
                DragImageEntity dragImageEntity = (DragImageEntity) dragView.getDragImageEntities().get(id);
                if (dragImageEntity != null) {
                    MaterialEntity textEntity = dragImageEntity.mTextEntity;
                    if (textEntity != null) {
                        materialAdapter.selectMaterial(textEntity.getMaterialId());
                    }
                }
                if (dragImageEntity != null) {
                    SizeConfig sizeConfig = getEntityParams(dragImageEntity);
                    intensitySeekBar.setProgress(sizeConfig.innerSize);
                    eraserSeekBar.setProgress(sizeConfig.outerSize);
                }
            } else if (id == -1) {
                // With no current image, the list selection is moved to material id 0L instead of
                // staying on the last material.
                materialAdapter.selectMaterial(0L);
            }
            refreshToolbarState();
        }
        
        @Override
        public void onDragBegan(float[] matrixValues) {
        }
        
        @Override
        public void onDragMove(float[] matrixValues) {
        }
        
        @Override
        public void onDragMoved(float[] matrixValues) {
        }
        
        @Override
        public void onDragStart() {
        }
        
        @Override
        public void onDragEnd() {
        }
        
        @Override
        public void onEditBorderTouched(int id) {
        }
        
        @Override
        public void onTouchBegan() {
        }
        
        @Override
        public void onCopy() {
        }
        
        @Override
        public void onScaleEnd() {
            
        }
    };
    
    /**
     * onEraseEnd2 hides the undo/redo bar and logs the first use, while onEraseMove and onEraseEnd
     * ask for it to be shown again.
     */
    private BodyDragImageView.EraserDrawListener eraserDrawListener = new BodyDragImageView.EraserDrawListener() {
        
        @Override
        public void onEraseEnd() {
            setToolbarVisible(true);
        }
        
        @Override
        public void onEraseMove() {
            // Undo/redo state is refreshed first because setToolbarVisible only shows the bar when
            // undo or redo is enabled.
            updateUndoRedo();
            setToolbarVisible(true);
        }
        
        @Override
        public void onEraseEnd2() {
            setToolbarVisible(false);
            if (firstEraserTouch) {
                EventReporter.onEvent("mr_mouldcurve_rubberuse");
                firstEraserTouch = false;
            }
            
        }
    };
    
    /**
     * The tip is posted on alphaText with a 2000 ms delay, so it runs on the UI thread after
     * layout; showSlipperyTips skips it if the fragment is hidden by then.
     */
    private void scheduleSlipperyTips() {
        if (SlipperyTipsPopup.shouldShow() && alphaText != null) {
            alphaText.postDelayed(this::showSlipperyTips, 2000);
        }
    }
    
    
    /**
     * Maps a 0..1 fraction linearly to 10..20 density units in pixels; for example, progress 50
     * gives p 0.5, so 15 × density, which is 45 px at density 3.
     */
    private float toEraserSize(float p) {
        return (10F + p * 10F) * DensityUtils.getDensity();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle onSaveInstanceState) {
        super.onViewCreated(view, onSaveInstanceState);
        initViews(view);
        scheduleSlipperyTips();
    }
    
    private void initViews(View v) {
        intensitySeekBar = v.findViewById(R.id.alpha_seekbar_intensity);
        // A max of 100 makes progress/100 a 0..1 fraction for both transparency and eraser size.
        intensitySeekBar.setMax(100);
        intensitySeekBar.setOnSeekBarChangeListener(intensityListener);
        
        eraserSeekBar = v.findViewById(R.id.eraser_seekbar);
        eraserSeekBar.setOnSeekBarChangeListener(eraserProgressListener);
        
        eraserButton = v.findViewById(R.id.btn_eraser);
        eraserButton.setOnClickListener(this);
        
        eraserLabel = v.findViewById(R.id.tv_eraser);
        
        eraserIcon = v.findViewById(R.id.iv_eraser);
        
        alphaText = v.findViewById(R.id.alpha_text);
        
        // The prompt bar is created only for a CentralController host and handed to the drag view
        // only if it is already bound.
        if (getHostActivity() instanceof CentralController) {
            promptController = new TipBar(getHostActivity(), R.id.state_prompt);
            if (dragView != null) {
                dragView.setPromptController(promptController);
            }
            
        }
        
        v.findViewById(R.id.btn_help).setOnClickListener(this);
        
        if (getHostActivity() != null) {
            // Puts the UI into default mode, with the intensity slider shown and the brush slider
            // hidden; setEraserMode returns early if there is no drag view or nothing to edit.
            setEraserMode(2);
        }
        
        refreshToolbarState();
        
        // The root view is the one slid, and the clicked arrow is the one rotated.
        v.findViewById(R.id.icon_down).setOnClickListener(v1 -> toggleListExpand(v, v1));
        
        // The undo/redo buttons come from the container given to bindDragView; without it they
        // stay null, and updateUndoRedo and setToolbarVisible skip them.
        if (toolbarContainer != null) {
            undoButton = toolbarContainer.findViewById(R.id.body_btn_undo);
            redoButton = toolbarContainer.findViewById(R.id.body_btn_redo);
            undoButton.setOnClickListener(v1 -> onUndoClicked(v1));
            redoButton.setOnClickListener(v1 -> onRedoClicked(v1));
        }
        
        updateUndoRedo();
    }
    
    private void hidePenSize() {
        penSizeView.hidePenPreview();
    }
    
    /**
     * Slides the whole fragment root down by the list's height and rotates the arrow 180°, or
     * reverses both, each over 200 ms. The flag flips at once, not when the animation ends.
     */
    private void toggleListExpand(View v, View v1) {
        if (listExpanded) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", 0, recyclerView.getHeight());
            animator.setDuration(200);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
            
            ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(v1, "rotation", 0, 180);
            rotateAnim.setInterpolator(new AccelerateInterpolator());
            rotateAnim.setDuration(200);
            rotateAnim.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(v, "translationY", recyclerView.getHeight(), 0);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(200);
            animator.start();
            
            ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(v1, "rotation", 180, 0);
            rotateAnim.setInterpolator(new AccelerateInterpolator());
            rotateAnim.setDuration(200);
            rotateAnim.start();
        }
        
        listExpanded = !listExpanded;
    }
    
    private void onUndoClicked(View v) {
        // Undo/redo availability is re-read after each step so the buttons match the drag view's
        // history.
        dragView.undo();
        updateUndoRedo();
    }
    
    private void onRedoClicked(View v) {
        dragView.redo();
        updateUndoRedo();
    }
    
    /**
     * Packs the arguments: the subcategory-list flag is false, the involved sub-module is
     * SHAPE_LINE's id, and the materials-prepared animation flag is false.
     */
    public static AbdomenFragment newInstance() {
        
        Bundle args = new Bundle();
        AbdomenFragment fragment = new AbdomenFragment();
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putLong("long_arg_key_involved_sub_module", SubModule.SHAPE_LINE.getSubModuleId());
        args.putBoolean("arg_key_animate_materials_prepared", false);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * @param visible 功能栏是否可见
     */
    private void setToolbarVisible(boolean visible) {
        // Showing needs undo or redo to be enabled, otherwise the request leaves the bar as it
        // was; hiding always works. Both cases are mirrored to the host's effect controls.
        if (toolbarContainer == null) return;
        if (visible) {
            if (undoButton.isEnabled() || redoButton.isEnabled()) {
                toolbarContainer.setVisibility(View.VISIBLE);
                setHostToolbarVisible(true);
            }
        } else {
            toolbarContainer.setVisibility(View.INVISIBLE);
            setHostToolbarVisible(false);
        }
    }
    
    @Nullable
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> categoryEntity, int defaultMaterialId) {
        // Both adapter factories overwrite materialAdapter, so the field always points at the
        // newest adapter.
        materialAdapter = new MaterialAdapter(this, categoryEntity, defaultMaterialId);
        return materialAdapter;
    }
    
    @Nullable
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int defaultMaterialId) {
        materialAdapter = new MaterialAdapter(this, subCategoryEntity, defaultMaterialId);
        return materialAdapter;
    }
    
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> categoryEntities, int defaultMaterialId) {
        // No subcategory adapter is made, which matches the false subcategory-list flag set in
        // newInstance.
        return null;
    }
    
    @Override
    public boolean onCategoryDataChanged(boolean getCacheOK, long categoryId,
            List<SubCategoryEntity> subCategoryEntities) {
        List<SubCategoryEntity> data = new ArrayList<SubCategoryEntity>(subCategoryEntities);
        // 所有的子列表都按照 materialSort 从大到小排序，即 materialSort 大的，显示在前面
        for (SubCategoryEntity entity : data) {
            // Sorting happens before the base class receives the data, so each subcategory reaches
            // the adapter in descending materialSort order.
            Collections.sort(entity.getMaterials(), (o1, o2) -> compareByMaterialSort(o1, o2));
        }
        
        return super.onCategoryDataChanged(getCacheOK, categoryId, data);
    }
    
    /**
     * Reversed arguments give descending order; for example, sorts 1, 3, 2 become 3, 2, 1.
     */
    private static int compareByMaterialSort(MaterialEntity o1, MaterialEntity o2) {
        //  materialSort 大的在前面
        return o2.getMaterialSort().compareTo(o1.getMaterialSort());
    }
    
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        // No material maps to a subcategory (-1), a category switch runs the base logic but
        // reports false, and the default subcategory is SHAPE_LINE's.
        return new MaterialSelectorBase(this) {
            @Override
            public long findSubCategoryIdFor(long materialId) {
                return -1;
            }
            
            @Override
            public boolean switchCategory(@NonNull Category category, boolean fromKey) {
                super.switchCategory(category, fromKey);
                return false;
            }
            
            @Override
            public long getDefaultSubCategoryId() {
                return Category.SHAPE_LINE.getDefaultSubCategoryId();
            }
        };
    }
    
    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public void onMaterialSelected(MaterialEntity entity) {
            }
            
            @Override
            public boolean applyMaterial(MaterialEntity entity) {
                getMaterialSelector();
                SubCategoryEntity subCategoryEntity = getMaterialSelector().getSelectedSubCategory();
                // Without a selected subcategory or its material list, the material is not applied
                // and false is returned.
                if (subCategoryEntity == null
                        || getMaterialSelector().getSelectedSubCategory().getMaterials() == null) {
                    return false;
                }
                // A null entity keeps position 0; otherwise it is the material's index in the
                // selected subcategory.
                int position = 0;
                if (entity != null) {
                    position = GroupedMaterialAdapter
                            .indexOfMaterial(getMaterialSelector().getSelectedSubCategory().getMaterials(), entity.getMaterialId(), false);
                }
                applyTextMaterial((TextEntity) entity, position);
                return true;
            }
            
        };
    }
    
    /**
     * 应用素材
     */
    public void applyTextMaterial(TextEntity entity, int position) {
        // Edit buttons are refreshed before the image is added, and refreshToolbarState refreshes
        // them again afterwards.
        updateEditButtons();
        
        if (entity != null && dragView != null) {
            // In erase mode, or when the drag view is in selected mode, the fragment returns to
            // default mode and shows all images before adding through addTextWhenReady; otherwise
            // addTextIfAllowed is used.
            if (dragView.isSelectedMode || eraserMode == 0) {
                setEraserMode(2);
                dragView.setDragEntitiesVisible(true);
                dragView.addTextWhenReady(true, entity, false, false, false);
            } else {
                dragView.addTextIfAllowed(entity, false, true);
            }
            
            // Undo/redo is refreshed right after the add, since the add may have changed the
            // history.
            updateUndoRedo();
            
            DragImageEntity dragImage = dragView.getCurrentDragImage();
            // The lookup uses get, not getEntityParams, so a newly added image shows SizeConfig
            // defaults without storing them yet.
            SizeConfig sizeConfig = entityParams.get(dragImage);
            
            if (sizeConfig == null) {
                //缓存中没有，则初始化
                sizeConfig = new SizeConfig();
                intensitySeekBar.setProgress(sizeConfig.innerSize);
                eraserSeekBar.setProgress(sizeConfig.outerSize);
            } else if (entityParams != null && entityParams.get(dragImage) != null) {
                //查询之前缓存的数据
                intensitySeekBar.setProgress(entityParams.get(dragImage).innerSize);
                eraserSeekBar.setProgress(entityParams.get(dragImage).outerSize);
            }
            
            // Both values are pushed to the drag view directly, because intensityListener ignores
            // programmatic progress changes.
            setDragImageTransparency(sizeConfig.innerSize);
            setEraserSize(toEraserSize(sizeConfig.outerSize / 100F));
            
            // Keeps only entries whose image is still on the drag view, so removed images don't
            // build up in the map.
            entityParams.keySet().retainAll(dragView.getDragImageEntities());
        }
        if (materialAdapter != null && entity != null) {
            materialAdapter.selectMaterial(entity.getMaterialId());
        }
        
        refreshToolbarState();
        
        // The material is cast to BodyLineStickEntity for its analytics key; with a null entity
        // the event is sent with an empty map.
        BodyLineStickEntity item = (BodyLineStickEntity) entity;
        HashMap<String, String> eventMap = new HashMap<>(1);
        if (entity != null) {
            eventMap.put(item.getAnaKey(), "" + entity.getMaterialId());
        }
        
        EventReporter.onEvent("mr_mouldcurve_try", eventMap);
    }
    
    /**
     * Removes the current image and resets the brush slider to 50 and intensity to 45. The brush
     * change applies 15 × density at once through eraserProgressListener, while the intensity
     * change only moves the slider.
     */
    public void clearEraserState() {
        updateEditButtons();
        if (dragView != null) {
            dragView.removeCurrentText();
            dragView.invalidate();
        }
        if (eraserSeekBar != null && intensitySeekBar != null) {
            eraserSeekBar.setProgress(50);
            intensitySeekBar.setProgress(45);
        }
    }
    
    public SizeConfig getEntityParams(DragImageEntity entity) {
        // Always stores the config, so calling this for an unseen image registers default values
        // for it.
        SizeConfig sizeConfig = entityParams.get(entity);
        if (sizeConfig == null) {
            sizeConfig = new SizeConfig();
        }
        
        entityParams.put(entity, sizeConfig);
        return sizeConfig;
    }
    
    /**
     * Runs for duplicated images: the copy gets its own SizeConfig holding the source's inner and
     * outer values, so later edits to one don't affect the other.
     */
    private void copyDragParams(DragImageEntity copySource, DragImageEntity dstDragImage) {
        SizeConfig sizeConfig = getEntityParams(copySource);
        updateEntityParams(dstDragImage, sizeConfig.innerSize, sizeConfig.outerSize);
    }
    
    private void showSlipperyTips() {
        if (!isHidden()) {
            SlipperyTipsPopup slipperyTips = new SlipperyTipsPopup(getHostActivity(), R.string.meitu_body__slippery_tips);
            // The popup is anchored at the horizontal centre of the alpha label.
            slipperyTips.showAboveView(alphaText, alphaText.getWidth() / 2);
        }
    }
    
    public void setHostToolbarVisible(boolean visible) {
        Activity a = getHostActivity();
        // Forwards only while this fragment is visible and the host is BodyMainActivity.
        if (a instanceof BodyMainActivity && isVisible()) {
            ((BodyMainActivity) a).setEffectEnabled(visible);
        }
    }
    
    public void downloadMaterial(MaterialEntity materialEntity) {
        // After a successful unlock, the list is redrawn and lock badges are refreshed.
        MaterialAdsDialogFragment.Launcher.showDialog(getHostActivity(), materialEntity, 0L, new MaterialAdsDialogFragment.OnSuccessListener() {
            @Override
            public void onSuccess() {
                if (materialAdapter != null) {
                    materialAdapter.notifyDataSetChanged();
                }
                if (materialAdapter != null) {
                    materialAdapter.refreshLockState();
                }
            }
        });
    }
    
    /**
     * Size is in pixels, as produced by toEraserSize.
     */
    public void showPenSize(float size) {
        penSizeView.setVisibility(View.VISIBLE);
        penSizeView.setPenSize(size);
        penSizeView.showPenPreview();
    }
    
    /**
     * Either argument set to -1 leaves that field unchanged; for example, (img, 70, -1) sets
     * innerSize to 70 and keeps outerSize.
     */
    private void updateEntityParams(DragImageEntity dragImage, int inner, int outer) {
        if (dragImage != null) {
            SizeConfig sizeConfig = getEntityParams(dragImage);
            if (inner != -1) {
                sizeConfig.innerSize = inner;
            }
            if (outer != -1) {
                sizeConfig.outerSize = outer;
            }
            entityParams.put(dragImage, sizeConfig);
        }
    }
    
    private void setDragImageTransparency(int progress) {
        if (dragView != null) {
            // Scales 0..100 to a 0..255 alpha; for example, 45 gives 0.45 × 255 = 114.75, which is
            // cast down to 114.
            dragView.setDragImageTranparentcy((int) ((progress / 100F) * 255));
        }
    }
    
    public void setEraserSize(float size) {
        if (dragView != null) {
            dragView.setStickerEraserSize(size);
        }
    }
    
    public void setEraserMode(int mode) {
        // The mode is stored before the early returns, so later checks see the requested mode even
        // when the UI was not switched.
        eraserMode = mode;
        if (dragView == null) return;
        // Nothing is switched when the drag view reports a position below 0.
        if (dragView.initCurrentTypeLastPosition() < 0) return;
        if (eraserMode == 0) {
            if (dragView != null) {
                dragView.setStickerEraserPage(true);
            }
            if (eraserButton != null) {
                eraserButton.setBackgroundResource(R.drawable.meitu_body_brush__eraser_bg_shape_selected);
            }
            if (eraserLabel != null) {
                eraserLabel.setTextColor(getResources().getColor(R.color.color_fd4965));
            }
            eraserIcon.setImageResource(R.drawable.meitu_body_brush__ic_eraser_selected);
            eraserSeekBar.setVisibility(View.VISIBLE);
            intensitySeekBar.setVisibility(View.INVISIBLE);
            setToolbarVisible(true);
            alphaText.setText(R.string.meitu_cutout__brush);
            dragView.setStickerEraserMode(0);
            DragImageEntity dragImage = dragView.getCurrentDragImage();
            if (dragImage != null) {
                // Restores the current image's stored brush size so the brush matches that image's
                // slider value.
                setEraserSize(toEraserSize(getEntityParams(dragImage).outerSize / 100F));
            }
            
        } else {
            // When leaving erase mode, the list selection is cleared unless the drag view is in
            // selected mode.
            firstEraserTouch = true;
            if (!dragView.isSelectedMode) {
                refreshMaterialAdapter();
            }
            if (dragView != null) {
                dragView.setStickerEraserPage(false);
            }
            if (eraserButton != null) eraserButton.setBackgroundResource(R.drawable.meitu_body_brush__eraser_bg_shape);
            if (eraserLabel != null) {
                eraserLabel.setTextColor(getResources().getColor(R.color.color_2c2e30));
            }
            eraserIcon.setImageResource(R.drawable.meitu_body_brush__ic_eraser);
            eraserSeekBar.setVisibility(View.INVISIBLE);
            intensitySeekBar.setVisibility(View.VISIBLE);
            alphaText.setText(R.string.meitu__beauty_body_alpha);
            dragView.setStickerEraserMode(1);
            
            
        }
        if (dragView != null) {
            // The drag view gets the raw mode value, such as 0 or 2.
            dragView.setMode(mode);
        }
    }
    
    @Override
    public void onClick(View v) {
        // The eraser button toggles between mode 0 and mode 2.
        if (v.getId() == R.id.btn_eraser) {
            if (eraserMode == 0) {
                setEraserMode(2);
            } else {
                setEraserMode(0);
            }
            
            EventReporter.onEvent("mr_mouldcurve_rubberclick");
        } else if (v.getId() == R.id.btn_help) {
            Activity activity = getHostActivity();
            if (activity != null) {
                TipsLauncher.showTips(activity, 1709);
            }
        }
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.meitu_body__fragment_abdomen, container, false);

        
        recyclerView = v.findViewById(R.id.body_list_view);
        panelAnimator.materialRecycler = recyclerView;
        // Change animations are turned off so selection and lock refreshes redraw items without
        // cross-fading.
        recyclerView.setItemViewCacheSize(1);
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        MTLinearLayoutManager layoutManager = new MTLinearLayoutManager(getHostActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        layoutManager.setSmoothScrollSpeed(500);
        recyclerView.setLayoutManager(layoutManager);
        // Adds 6 dp of spacing between list items.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(DensityUtils.dp2px(6)));
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The list is redrawn on every resume, and lock state is refreshed only for VIP users.
        if (materialAdapter != null) materialAdapter.notifyDataSetChanged();
        if (VipChecker.isVip() && materialAdapter != null) {
            materialAdapter.refreshLockState();
        }
    }
    
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent msg) {
        if (msg == null) {
            return;
        }
        if (materialAdapter != null) materialAdapter.notifyDataSetChanged();
        // Every account event redraws the list, but lock state is refreshed only for types 0 and
        // 4.
        if (msg.getType() == 0 || msg.getType() == 4) {
            if (materialAdapter != null) {
                materialAdapter.refreshLockState();
            }
        }
    }
    
    public void clearAll() {
        if (dragView != null) {
            // The image list is emptied first so that clearEraserState's updateEditButtons sees no
            // images and disables the controls.
            dragView.dragImageEntities.clear();
        }
        clearEraserState();
        refreshMaterialAdapter();
    }
    
    public void refreshMaterialAdapter() {
        updateEditButtons();
        if (materialAdapter != null) {
            materialAdapter.clearSelection(true);
        }
    }
    
    /**
     * Controls are enabled at full opacity only when at least one drag image exists; otherwise
     * they are disabled at half opacity. It needs the views and a bound drag view.
     */
    public void updateEditButtons() {
        if (eraserButton == null) return;
        if (intensitySeekBar == null || eraserSeekBar == null) return;
        if (dragView == null) return;
        
        boolean dragItemsExists = ListUtils
                .isNotEmpty(dragView.getDragImageEntities())
                && dragView.getDragImageEntities().size() > 0;
        
        if (dragItemsExists) {
            eraserButton.setAlpha(1f);
            intensitySeekBar.setAlpha(1);
            eraserSeekBar.setAlpha(1);
        } else {
            intensitySeekBar.setAlpha(1);
            eraserButton.setAlpha(0.5f);
            intensitySeekBar.setAlpha(0.5f);
            eraserSeekBar.setAlpha(0.5f);
        }
        eraserSeekBar.setEnabled(dragItemsExists);
        intensitySeekBar.setEnabled(dragItemsExists);
        eraserButton.setEnabled(dragItemsExists);
    }
    
    public void refreshToolbarState() {
        if (dragView == null) return;
        
        Activity activity = getHostActivity();
        
        // The host activity is cast to BodyMainActivity. Its effect controls stay shown if it has
        // adjustments, even when no drag image exists.
        boolean dragImagesExist = (activity != null && ((BodyMainActivity) activity).hasAdjustments())
                || ListUtils.isNotEmpty(dragView.getDragImageEntities());
        
        updateEditButtons();
        setHostToolbarVisible(dragImagesExist);
    }
    
    public void updateUndoRedo() {
        // Only redoButton is null-checked, since both buttons are set together in initViews.
        if (redoButton != null && dragView != null) {
            redoButton.setEnabled(dragView.isRedoEnabled());
            undoButton.setEnabled(dragView.isUndoEnabled());
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * Configures the drag view for this panel and takes the toolbar container. It must run before
     * the view is created for the prompt bar and undo/redo wiring to happen.
     */
    public void bindDragView(AbdomenDragView dragView, PenSizeView penSizeView, ViewGroup container) {
        this.dragView = dragView;
        this.penSizeView = penSizeView;
        dragView.setOnDragViewTouchListener(dragTouchListener);
        dragView.setStickerEraserMode(1);
        dragView.setEraserDrawListener(eraserDrawListener);
        dragView.setBottomHie((int) dragView.getContext().getResources().getDimension(R.dimen.meitu_beauty__abdom_fragment_hei));
        dragView.setStickerMaskSize(1F);
        dragView.setUseHardLayer(false);
        dragView.setLimitBoundary(false);
        toolbarContainer = container;
        
        // Copied images inherit the source's slider values through copyDragParams.
        dragView.setCopyListener((copySource, dstDragImage) -> {
            copyDragParams(copySource, dstDragImage);
        });
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        // Detaches the drag view's listeners and drops the reference, after which the null-guarded
        // methods do nothing.
        if (dragView != null) {
            dragView.clearListeners();
            dragView = null;
        }
        super.onDestroy();
    }
    
    public void hidePenSizeDelayed() {
        // Hides the preview view at once, then calls hidePenPreview 100 ms later.
        penSizeView.setVisibility(View.INVISIBLE);
        penSizeView.postDelayed(this::hidePenSize, 100);
    }
}
