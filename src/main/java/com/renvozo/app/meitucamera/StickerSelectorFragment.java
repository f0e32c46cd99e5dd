/*
 * Shows one tab of camera AR stickers as a five-column grid and turns taps, redirects and bus
 * events into sticker changes on the host camera activity. Incoming sub-category data is first
 * reshaped by preprocessData, which merges, sorts, caps and filters materials by tab type. The
 * base fragment then builds its adapter from that result, not from the raw data. Selection flows
 * through selectSticker to the activity and its CompositeController. applyStickerProgress and the
 * seek-bar listener keep a shared progress cache, keyed per material and inner AR index, in step
 * with face-lift and skeleton adjustment. Redirect requests that arrive before the adapter has
 * items are stored and replayed once data loads, and the setting listeners are added in onCreate
 * and removed in onDestroy.
 */
package com.renvozo.app.meitucamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.event.MaterialSelectEvent;
import com.renvozo.app.meitucamera.widget.CameraActionButton;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTGridLayoutManager;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.CategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubModuleEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;
import com.renvozo.pug.core.PugLog;

import app.material.observer.PrefOption;
import app.camera.settings.CameraSettings;
import app.camera.ui.CompositeController;
import app.material.exposure.MaterialListOnScrollListener;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.NoOpMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import app.bridge.MelteNorLauncher;
import app.prefs.PreferenceUtils;
import app.async.BackgroundExecutor;
import app.selector.data.SelectableAdapter;
import app.selector.data.SelectableViewHolder;
import galtaren.StickerTabBar;
import bm.MaterialClickListener;
import camera.effect.PictureData;
import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import toast.ToastUtil;
import view.anim.SiblingViewAnimator;
import com.renvozo.debug.Logger;
import display.DensityUtils;
import app.material.unlock.MaterialAdsDialogFragment;
import util.MaterialItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

public class StickerSelectorFragment extends BaseMaterialFragment implements PrefOption.OptionListener {

    /**
     * Host activity, cast from the context in onViewCreated; most camera-facing methods here do
     * nothing while it is still null.
     */
    private ActivityCamera camera;
    private View recyclerBackground;
    /**
     * Placeholder thumbnail and 60dp corner transform, both created in onCreate through
     * initResources and dropped in onDestroy.
     */
    private Drawable defaultDrawable;
    private RoundedCorners roundedCorners;
    /**
     * Tab type read from the arguments in onCreate. preprocessData and StickerAdapter branch on
     * it: -3, -2 and -1 each get their own sort and cap rules, and any other value is matched
     * against each material's region type.
     */
    private long stickerSelectedType;
    /**
     * Set by canHandleMaterials when a redirect came in before the adapter had items;
     * replayPendingRedirect retries it later, and it is cleared once a redirect runs against a
     * ready adapter.
     */
    private boolean hasPendingRedirect = false;
    private long[] pendingRedirectIds;
    private long pendingRedirectCategoryId;
    /**
     * One seek bar shared by face-lift and skeleton adjustment; the most recent bindAdjustControls
     * call decides which of the two channels it drives.
     */
    private NodeSeekBar seekBar;
    /**
     * Host callback set in onAttach; it is told of each sticker applied through this fragment, and
     * receives null when the sticker is cleared.
     */
    private OnStickerFragmentListener listener;
    private ImageView faceIndicator;
    private ImageView skeletonIndicator;
    /**
     * Passed in through newInstance; the indicators and seek bar are looked up inside it.
     */
    private View adjustPanel; //调整面板
    /**
     * Receives the tab index, item offset and material list from this fragment and reports
     * exposure when the fragment is destroyed.
     */
    private final MaterialListOnScrollListener scrollPreloader = new MaterialListOnScrollListener();
    /**
     * Starts from the saved AR tab; onCreate replaces it with the argument value, defaulting to 0,
     * whenever arguments exist.
     */
    private int fragmentIndex = CameraSettings.arTab.getInt();
    /**
     * Output of preprocessData: either empty or a single sub-category built from the first
     * incoming one. This list, not the raw data, is what the base fragment receives.
     */
    private List<SubCategoryEntity> subCategories = new ArrayList<>();

    /**
     * Boolean preference, false by default, stored under the key shown.
     */
    public static final PrefOption<Boolean> FACE_SHOW_TIPS_DURATION =
            new PrefOption<>("key_face_show_tips_duration_app_lifecycle", Boolean.FALSE);


    @Override
    protected void restoreSelection(final Bundle saveBundle, final Bundle outBundle) {
        super.restoreSelection(saveBundle, outBundle);
    }


    /**
     * Every comparator here swaps its arguments so sorts run from highest to lowest; for AR sort
     * values 5 and 9, the entity with 9 comes first.
     */
    private static int compareByArSortDescending(final MaterialEntity entity, final MaterialEntity entity1) {
        return entity1.getArSort().compareTo(entity.getArSort());
    }

    /**
     * Switches the scroll preloader into its visible-cache mode for this tab.
     */
    public void pausePreloading() {
        if (scrollPreloader != null) {
            scrollPreloader.setVisibleCacheMode(true);
        }
    }


    //创建时间降序
    private static int compareByCreateTimeDescending(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getCreateAt().compareTo(entity.getCreateAt());
    }

    private static int compareByMaterialSortDescendingLatest(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getMaterialSort().compareTo(entity.getMaterialSort());
    }

    //热度降序
    private static int compareByHotnessDescending(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getHotNess().compareTo(entity.getHotNess());
    }

    private static int compareByMaterialSortDescending(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getMaterialSort().compareTo(entity.getMaterialSort());
    }

    private static int compareByMaterialSortDescendingPriority(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getMaterialSort().compareTo(entity.getMaterialSort());
    }

    private static int compareByMaterialSortDescendingAlt(MaterialEntity entity, MaterialEntity entity1) {
        return entity1.getMaterialSort().compareTo(entity.getMaterialSort());
    }

    // 数据预处理
    private void preprocessData(final List<SubCategoryEntity> originData) {

        // Merges every sub-category's materials into one flat list and builds the tab's visible
        // list according to the tab type. It then replaces subCategories with one entity built
        // from the first sub-category, holding that list. Null or empty input returns before
        // subCategories is touched, so the previous result stays. If the first sub-category is not
        // the default sticker one, subCategories is left empty.
        Logger.debug("FragmentGaltaRenSelector", "preprocessedData");
        final List<MaterialEntity> materialList = new ArrayList<>();
        materialList.clear();
        // Null material lists inside a sub-category are skipped; later steps filter the merged
        // list by sub-category id or region type.
        if (originData != null && originData.size() != 0) {
            for (SubCategoryEntity subCategoryEntity : originData) {
                List<MaterialEntity> sourceMaterials = subCategoryEntity.getMaterials();
                if (sourceMaterials != null) {
                    materialList.addAll(sourceMaterials);
                }
            }
        }
        List<MaterialEntity> processedMaterials = null;
        if (materialList != null && materialList.size() != 0) {
            // Type -3 sorts by material sort, highest first. Only default-sub-category items are
            // kept. Items whose status is not 1 are capped at 251 before the remaining items are
            // appended.
            if (stickerSelectedType == -3) {
                Collections.sort(materialList, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByMaterialSortDescending(entity, entity1);
                });
                List<MaterialEntity> unDownLoadList = new ArrayList<>();
                List<MaterialEntity> downLoadList = new ArrayList<>();
                for (MaterialEntity materialEntity : materialList) {
                    // Items in other sub-categories are dropped. Status 1 items go to the second
                    // list, and everything else goes to the first list, which is shown first.
                    if (materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
                        if (materialEntity.getStatus() != 1) {
                            // The blank material always moves to the head. ID 200199999 goes to
                            // index 0 on an empty list and to index 1 otherwise, so a blank seen
                            // earlier ends up followed directly by it.
                            if (materialEntity.getMaterialId() == 200199998L) {//空白素材标记
                                unDownLoadList.add(0, materialEntity);
                            } else if (materialEntity.getMaterialId() == 200199999L) {
                                if (unDownLoadList.size() == 0) {
                                    unDownLoadList.add(0, materialEntity);
                                } else {
                                    unDownLoadList.add(1, materialEntity);
                                }
                            } else {
                                unDownLoadList.add(materialEntity);
                            }
                        } else {
                            downLoadList.add(materialEntity);
                        }
                    }
                }
                int unDownLoadListSize = unDownLoadList.size();

                // Example: 260 items whose status is not 1 keep their first 251 here; the 9 left
                // over join the status 1 items below.
                if (unDownLoadListSize > 251) {
                    processedMaterials = unDownLoadList.subList(0, 251);
                } else {
                    processedMaterials = unDownLoadList;
                }

                // Overflow and status 1 items are re-sorted together by material sort. Only those
                // with download status 2 are appended after the capped head.
                List<MaterialEntity> sortedListByDownload = new ArrayList<>(downLoadList);
                // 超出 251 个的部分只保留已下载的素材
                if (unDownLoadListSize > 251) {
                    sortedListByDownload.addAll(unDownLoadList.subList(251, unDownLoadList.size()));
                }

                Collections.sort(sortedListByDownload, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByMaterialSortDescendingPriority(entity, entity1);
                });
                for (MaterialEntity model : sortedListByDownload) {
                    if (model.getDownloadStatus() == 2) {
                        processedMaterials.add(model);
                    }
                }
            } else if (stickerSelectedType == -2) {
                Collections.sort(materialList, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByHotnessDescending(entity, entity1);
                });
                List<MaterialEntity> unDownLoadList = new ArrayList<>();
                List<MaterialEntity> downLoadList = new ArrayList<>();
                for (MaterialEntity materialEntity : materialList) {
                    if (materialEntity.getMaterialId() == 200199999L) {
                        continue;
                    }
                    if (materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
                        if (materialEntity.getStatus() != 1) {
                            if (materialEntity.getMaterialId() == 200199998L) {//空白素材标记
                                unDownLoadList.add(0, materialEntity);
                            } else {
                                unDownLoadList.add(materialEntity);
                            }
                        } else {
                            downLoadList.add(materialEntity);
                        }
                    }
                }
                int unDownLoadListSize = unDownLoadList.size();
                // 超出 90 个的部分只保留已下载的素材
                if (unDownLoadList.size() > 90) {
                    processedMaterials = unDownLoadList.subList(0, 90);
                } else {
                    processedMaterials = unDownLoadList;
                }

                List<MaterialEntity> sortedListByDownload = new ArrayList<>(downLoadList);
                if (unDownLoadListSize > 90) {
                    sortedListByDownload.addAll(unDownLoadList.subList(90, unDownLoadList.size()));
                }
                Collections.sort(sortedListByDownload, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByMaterialSortDescendingAlt(entity, entity1);
                });
                for (MaterialEntity model : sortedListByDownload) {
                    if (model.getDownloadStatus() == 2) {
                        processedMaterials.add(model);
                    }
                }
            } else if (stickerSelectedType == -1) {
                Collections.sort(materialList, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByCreateTimeDescending(entity, entity1);
                });
                List<MaterialEntity> unDownLoadList = new ArrayList<>();
                List<MaterialEntity> downLoadList = new ArrayList<>();
                for (MaterialEntity materialEntity : materialList) {
                    if (materialEntity.getMaterialId() == 200199999L) {
                        continue;
                    }
                    if (materialEntity.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {

                        if (materialEntity.getStatus() != 1) {
                            if (materialEntity.getMaterialId() == 200199998L) {//空白素材标记
                                unDownLoadList.add(0, materialEntity);
                            } else {
                                unDownLoadList.add(materialEntity);
                            }
                        } else {
                            downLoadList.add(materialEntity);
                        }
                    }
                }
                int unDownLoadListSize = unDownLoadList.size();

                if (unDownLoadList.size() > 90) {
                    processedMaterials = unDownLoadList.subList(0, 90);
                } else {
                    processedMaterials = unDownLoadList;
                }

                List<MaterialEntity> sortedListByDownload = new ArrayList<>(downLoadList);

                if (unDownLoadListSize > 90) {
                    sortedListByDownload.addAll(unDownLoadList.subList(90, unDownLoadList.size()));
                }
                Collections.sort(sortedListByDownload, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByMaterialSortDescendingLatest(entity, entity1);
                });
                for (MaterialEntity model : sortedListByDownload) {

                    if (model.getDownloadStatus() == 2) {
                        processedMaterials.add(model);
                    }
                }
            } else {
                Collections.sort(materialList, (MaterialEntity entity, MaterialEntity entity1) -> {
                    return StickerSelectorFragment.compareByArSortDescending(entity, entity1);
                });
                List<MaterialEntity> sourceMaterials = new ArrayList<>();
                for (MaterialEntity model : materialList) {
                    if (model.getSubCategoryId() == Category.CAMERA_STICKER.getDefaultSubCategoryId() && model.getStatus() != 1 && model.getMaterialId() == 200199998L) {
                        sourceMaterials.add(0, model);
                    } else if (model.getRegionType() == stickerSelectedType) {
                        sourceMaterials.add(model);
                    }
                }

                // Beyond 90 matches, only items with download status 2 survive; e.g. 95 matches
                // where 2 of the last 5 have status 2 give a list of 92.
                if (sourceMaterials.size() > 90) {
                    processedMaterials = new ArrayList<>(sourceMaterials.subList(0, 90));
                    List<MaterialEntity> downLoadList = sourceMaterials.subList(90, sourceMaterials.size());
                    for (MaterialEntity model : downLoadList) {
                        if (model.getDownloadStatus() == 2) {
                            processedMaterials.add(model);
                        }
                    }
                } else {
                    processedMaterials = new ArrayList<>(sourceMaterials);
                }
            }
        }

        if (originData == null || originData.size() == 0) {
            return;
        }
        subCategories.clear();
        // Builds a new entity from the first sub-category; the processed materials are added to it
        // one by one and reprocessMaterialData runs once after all adds.
        SubCategoryEntity subCategoryEntity = new SubCategoryEntity(originData.get(0));

        if (subCategoryEntity.getSubCategoryId() != Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
            return;
        }

        if (processedMaterials != null) {
            for (MaterialEntity model : processedMaterials) {
                subCategoryEntity.addSourceMaterial(model);
            }
        }
        subCategoryEntity.reprocessMaterialData();
        subCategories.add(subCategoryEntity);
    }

    /**
     * Creates a tab fragment with fixed base-fragment flags, the sticker sub-module and the tab
     * entity's category id as its type. The adjust bar is bound straight away through
     * setAdjustPanel, which looks up views inside it, so the bar must not be null.
     */
    public static StickerSelectorFragment newInstance(final StickerTabBar.TabEntity entity, final int fragmentIndex, final View bar) {
        final StickerSelectorFragment fragment = new StickerSelectorFragment();
        final Bundle args = new Bundle();
        args.putInt("integer_arg_key_fragment_index", fragmentIndex);
        args.putBoolean("boolean_arg_key_auto_apply", false);
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putBoolean("arg_key_animate_materials_prepared", false);
        args.putBoolean("arg_key_initial_visibility_independent", true);
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_STICKER.getSubModuleId());
        args.putString("string_arg_key_material_store_case_id", GaltaRenPagerSelectorFragment.CAMERA_STICKER_MODULE_ID);
        args.putLong("long_arg_key_sticker_selected_type", entity.getCategoryId());
        fragment.setArguments(args);
        fragment.setAdjustPanel(bar);
        return fragment;
    }


    /**
     * Looks up the face progress saved for the sticker and also points the shared currentKey at
     * it. The key is the numeric sum of material id and inner AR index, turned into text, e.g.
     * 1000 and 2 give "1002". A missing entry or a stored -1 yields the default of 50.
     */
    @NonNull
    private Integer getSavedProgress(CameraSticker cameraSticker) {
        SubFilterSelectorFragment.currentKey = "" + (cameraSticker.getMaterialId() + cameraSticker.getInnerARIndex());
        Integer progressForMaterialId = SubFilterSelectorFragment.progressCache.get(SubFilterSelectorFragment.currentKey);

        int selectedProgress = getDefaultProgress();
        if (progressForMaterialId != null) {
            //不为空取保存进度值
            selectedProgress = progressForMaterialId;
        }
        // -1 视为默认值
        if (selectedProgress == -1) {
            selectedProgress = getDefaultProgress();
        }
        return selectedProgress;
    }

    /**
     * Drops the drawable and corner transform made in initResources; called from onDestroy.
     */
    private void releaseResources() {
        defaultDrawable = null;
        roundedCorners = null;
    }

    /**
     * Loads the gray placeholder and a 60dp corner transform. It reads getResources, so the
     * fragment must already be attached, as it is in onCreate.
     */
    private void initResources() {
        defaultDrawable = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_gray);
        final int dp = 60;
        final int roundCornerSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
        roundedCorners = new RoundedCorners(roundCornerSizePx);
    }


    /**
     * Restores the saved adjustment for a sticker onto the seek bar and camera; a null sticker
     * does nothing.
     */
    private void applyStickerProgress(CameraSticker cameraSticker, boolean clickAction) {
        if (null == cameraSticker) {
            return;
        }
        // Skeleton-adjustable stickers read their own key: the id-plus-index sum followed by
        // "skeleton", e.g. "1002skeleton", defaulting to 20. The camera then also gets the saved
        // face value.
        if (cameraSticker.isSkeletonLengthAdjustable()) {
            String key = cameraSticker.getMaterialId() + cameraSticker.getInnerARIndex() + "skeleton";
            Integer progress = SubFilterSelectorFragment.progressCache.get(key);
            int selectedProgress = getDefaultSkeletonProgress();
            if (progress != null) {
                //不为空取保存进度值
                selectedProgress = progress;
            }
            applySkeletonProgress(selectedProgress, getDefaultSkeletonProgress(), true);
            if (camera != null) {
                int savedProgress = getSavedProgress(cameraSticker);
                // Mode 1 is the same value the seek bar listener sends when a drag stops.
                camera.onFilterAlphaChanged(seekBar, savedProgress, 1, clickAction);
            }
        } else {
            // Face path: the sum-based key becomes currentKey, so later drags and faceLift changes
            // are saved under this sticker.
            SubFilterSelectorFragment.currentKey = "" + (cameraSticker.getMaterialId() + cameraSticker.getInnerARIndex());
            Integer progressForMaterialId = SubFilterSelectorFragment.progressCache.get(SubFilterSelectorFragment.currentKey);

            int selectedProgress = 50;
            if (progressForMaterialId != null) {
                //不为空取保存进度值
                selectedProgress = progressForMaterialId;
            }
            // -1 视为默认值
            if (selectedProgress == -1) {
                selectedProgress = 50;
            }
            if (seekBar != null) {
                seekBar.setStandardValue(getDefaultProgress());
                seekBar.setProgress(selectedProgress);
            }
            // The cache write, face progress and faceLift setting only happen once a camera is
            // present; before onViewCreated only the seek bar moves.
            if (camera != null) {
                SubFilterSelectorFragment.progressCache.put(SubFilterSelectorFragment.currentKey, selectedProgress);
                applyFaceProgress(selectedProgress, clickAction);
                CameraSettings.faceLift.setValue(selectedProgress, true);

            }
        }
    }

    /**
     * Clears the sticker's new flag in stored material data; callers run it on BackgroundExecutor,
     * off the UI thread.
     */
    private static void markStickerRead(CameraSticker freshSticker) {
        MaterialDataControl.markMaterialsNotNew(freshSticker.getMaterialId());
    }

    /**
     * Posted to the UI thread by onNewCountChanged.
     */
    private void refreshCameraUi() {
        if (camera != null) {
            camera.showStickerNewBadge();
        }
    }

    /**
     * Applies a sticker through the camera and its CompositeController, or clears it with null,
     * returning false only when either is missing. The blank material is treated like null for the
     * camera but is still handed to the controller. Either way, the operate fragment's list scroll
     * and indicators are reset afterwards.
     */
    public boolean selectSticker(MaterialEntity entity) {
        if (camera == null) {
            return false;
        }
        CompositeController controller = (CompositeController) camera.getController(CompositeController.class.getName());
        if (null == controller) {
            return false;
        }
        // The guide dialog is offered before the sticker is applied, and only when the host is the
        // camera activity.
        if (entity != null && getHostActivity() != null && getHostActivity() instanceof ActivityCamera) {
            ((ActivityCamera) getHostActivity()).showArGuideDialog(entity);
        }
        controller.setFaceSticker((CameraSticker) entity);
        if (entity != null && entity.getMaterialId() != 200199998L) {
            CameraSticker sticker = (CameraSticker) entity;

            // When the panel animator is both enabled and animating, the full apply is used and is
            // told whether the last AR use had an implicit filter.
            if (panelAnimator.enabled && panelAnimator.animateEnabled) {
                camera.applyStickerFully(sticker, Category.CAMERA_STICKER, CameraSettings.lastArUseImplicitFilter.getBoolean());
            } else {
                camera.applyStickerWithCategory(sticker, Category.CAMERA_STICKER);
            }
            resetCameraSticker();
        } else {
            camera.applyStickerWithCategory(null, Category.CAMERA_STICKER);
            resetCameraSticker();
        }
        return true;
    }

    /**
     * Works on the camera's AR operate fragment, which may be this instance or another tab. It
     * hides the adjust panel through setIndicatorVisibility(false, false) and clears the pending
     * selection.
     */
    public void resetCameraSticker() {
        if (camera != null) {
            StickerSelectorFragment operateSelectorFragment = camera.getArOperateFragment();
            if (operateSelectorFragment != null) {
                operateSelectorFragment.getMaterialSelector().resetMaterialScroll();
                operateSelectorFragment.setIndicatorVisibility(false, false);
            }
            camera.setPendingSelection(null);
        }
    }

    // 查找选中子分类中的空白素材
    @Nullable
    public MaterialEntity findEmptyMaterial() {
        // A linear scan returns the first blank-ID material, or null when no sub-category is
        // selected or none matches.
        SubCategoryEntity subCategoryEntity = getMaterialSelector().getSelectedSubCategory();
        if (subCategoryEntity != null) {
            List<MaterialEntity> materials = subCategoryEntity.getMaterials();
            if (materials != null) {
                for (MaterialEntity material : materials) {
                    if (material.getMaterialId() == 200199998L) {
                        return material;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the type straight from the arguments: -1 when the key is missing and 0 when there are
     * no arguments, so it can differ from the stickerSelectedType field.
     */
    public long getStickerSelectedType() {
        final Bundle args = getArguments();
        if (args != null) {
            return args.getLong("long_arg_key_sticker_selected_type", -1);
        } else {
            return 0;
        }
    }

    /**
     * Uses the default list adapter; newInstance turns the sub-category list UI off for this
     * fragment.
     */
    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(final List<SubCategoryEntity> data, final int materialSelectedCount) {
        return new SubCategoryListAdapter(data, materialSelectedCount);
    }

    /**
     * The footer click opens the material manager only when at least one online sticker in a
     * camera-sticker category has download status 2. Otherwise it shows a toast and returns false.
     */
    @NonNull
    @Override
    public BaseMaterialFragment.CategoryActionListener createCategoryActions() {
        return new NoOpMaterialFilter() {
            @Override
            public boolean onFooterClick(Category defaultCategory, long categoryId) {
                final SubModuleEntity subModuleEntity = getMaterialDataManager().getSubModuleEntity();
                List<MaterialEntity> allExistingStickerList = new ArrayList<>();
                if (null != subModuleEntity) {
                    List<CategoryEntity> materialCategoryList = subModuleEntity.getCategories();
                    // Only categories of the camera sticker kind contribute; null and empty
                    // material lists are skipped.
                    for (CategoryEntity model : materialCategoryList) {
                        //应用于贴纸模块
                        if (model.getCategory() == Category.CAMERA_STICKER) {
                            List<SubCategoryEntity> allSubCategoryEntities = model.getShowCategoryMaterials();
                            for (SubCategoryEntity subCategoryEntity : allSubCategoryEntities) {
                                List<MaterialEntity> materialEntityList = subCategoryEntity.getMaterials();
                                if (materialEntityList != null && materialEntityList.size() != 0) {
                                    allExistingStickerList.addAll(materialEntityList);
                                }
                            }
                        }
                    }
                }
                //是否有任何已下载的贴纸
                boolean anyDownloadedExists = false;
                for (MaterialEntity entity : allExistingStickerList) {
                    // The cast assumes every material in these categories is a CameraSticker.
                    final CameraSticker sticker = (CameraSticker) entity;
                    if (sticker.isOnline() && sticker.getDownloadStatus() == 2) {
                        anyDownloadedExists = true;
                        break;
                    }
                }
                //无已下载贴纸时提示并返回
                if (!anyDownloadedExists) {
                    ToastUtil.showToastWithContext(
                            BaseApplication.getApplication(),
                            BaseApplication.getApplication().getString(R.string.material_manager_no_material_toast));
                    return false;
                }
                Intent intent = new Intent();
                long typeId = Category.CAMERA_STICKER.getCategoryId();
                intent.putExtra("fromMelteNor", false);
                intent.putExtra("typeId", typeId);
                intent.putExtra("key_enter_from_value_for_statistics", 65537);
                // Uses request code 238. When the launcher reports failure, a short toast is
                // shown, and the click still counts as handled.
                if (!MelteNorLauncher.startMaterialManagerForResultFromFragment(StickerSelectorFragment.this, intent, 238)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                }
                return true;
            }
        };
    }

    /**
     * applyMaterial applies a tapped or restored sticker; onMaterialSelected reports each
     * selection to analytics.
     */
    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        return new DefaultMaterialFilter() {
            @Override
            public boolean applyMaterial(final MaterialEntity material) {
                // Copies the saved AR address's dataSize into the sticker's current AR index
                // before anything else sees the sticker.
                if (material != null) {
                    material.initExtraFieldsIfNeed();
                    final AddressableMaterial address = CameraSettings.lastArId.getLoadedValue();
                    if (address != null) {
                        ((CameraSticker) material).setCurrentARIndex(address.dataSize);
                    }
                }
                // The order is listener, then progress restore, then camera apply. A null material
                // still reaches the listener and clears the camera sticker, while
                // applyStickerProgress ignores it.
                if (listener != null) {
                    listener.onStickerSelected2((CameraSticker) material);
                }
                applyStickerProgress((CameraSticker) material, false);
                return selectSticker(material);
            }

            @Override
            public void onMaterialSelected(final MaterialEntity material) {
                // Tab positions map to report values: 0, 1 and 2 give -3, -2 and -1; 3, 4 and 5
                // give 1, 2 and 3; any other index gives 1; -1 leaves ARtab out. E.g.
                // fragmentIndex 4 is sent as "2".
                HashMap<String, String> params = new HashMap<>();
                int tabIndex = fragmentIndex;
                // 页签索引转换为统计参数
                if (tabIndex != -1) {
                    if (tabIndex == 0) {
                        tabIndex = -3;
                    } else if (tabIndex == 1) {
                        tabIndex = -2;
                    } else if (tabIndex == 2) {
                        tabIndex = -1;
                    } else if (tabIndex == 3) {
                        tabIndex = 1;
                    } else if (tabIndex == 4) {
                        tabIndex = 2;
                    } else if (tabIndex == 5) {
                        tabIndex = 3;
                    } else {
                        tabIndex = 1;
                    }
                    params.put("ARtab", tabIndex + "");
                }
                //素材id
                params.put("动态贴纸", String.valueOf(material.getMaterialId()));
                params.put("策略号", material.getMaterialStrategy());
                EventReporter.onEvent("camera_Arshow", params);
            }
        };
    }

    /**
     * The host must implement OnStickerFragmentListener; otherwise a ClassCastException naming the
     * host class ends the attach.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // 判断宿主是否实现接口，没实现，就抛出异常
        try {
            listener = (OnStickerFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.getClass().getName() + "should implement interface OnStickerFragmentListener");
        }
    }

    /**
     * Ratio changes go to onFloatValueChanged, which is empty here. faceLift changes move the seek
     * bar and store the value under the current key.
     */
    @Override
    public void onOptionChanged(PrefOption option) {
        if (option == CameraSettings.ratioConfig) {
            onFloatValueChanged(option.getFloat());
            return;
        }
        if (option == CameraSettings.faceLift) {
            if (seekBar != null) {
                // Runs only once the seek bar is bound, so the cache is not written before then.
                seekBar.setProgress(CameraSettings.faceLift.getInt().intValue());
                SubFilterSelectorFragment.progressCache.put(SubFilterSelectorFragment.currentKey, CameraSettings.faceLift.getInt());
            }
        }
    }


    /**
     * Resources load before the arguments are read; the type defaults to -1 and the index to 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initResources();
        Bundle bundle = getArguments();
        if(bundle != null){
            stickerSelectedType = bundle.getLong("long_arg_key_sticker_selected_type", -1);
            fragmentIndex = bundle.getInt("integer_arg_key_fragment_index", 0);
        }

        scrollPreloader.setTabIndex(fragmentIndex);

        // Each listener added here is removed in onDestroy; their changes arrive in
        // onOptionChanged.
        CameraSettings.ratioConfig.addListener(this);
        //监听美型值
        CameraSettings.faceLift.addListener(this);
        CameraSettings.lastArId.addListener(this);
    }

    /**
     * Builds the grid with one cached off-screen view and five columns. Change animations are off,
     * so notifyItemChanged for badges and progress rebinds without a cross-fade. It adds a 10dp
     * bottom decoration and 12dp top and 46dp bottom padding.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.meitu_camera__fragment_sticker_selector, container, false);

        onFloatValueChanged(CameraSettings.ratioConfig.getFloat());
        recyclerBackground = v.findViewById(R.id.sticker_recyclerview_bg);
        //贴纸列表
        panelAnimator.materialRecycler = (RecyclerView) v.findViewById(R.id.sticker_recyclerview);
        panelAnimator.materialRecycler.setItemViewCacheSize(1);
        if (panelAnimator.materialRecycler.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) panelAnimator.materialRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        Activity activity = getHostActivity();
        final MTGridLayoutManager lm = new MTGridLayoutManager(
                activity,
                5,
                1, false);

        final int topDecoration = DensityUtils.dpToPx(Objects.requireNonNull(getHostActivity()), 0);
        final int bottomDecoration = dpToPx(10);

        panelAnimator.materialRecycler.addItemDecoration(
                new MaterialItemDecoration(topDecoration, 5, bottomDecoration, false));
        panelAnimator.materialRecycler.setLayoutManager(lm);


        // The exposure preloader is added first; the second listener pauses Glide requests while
        // the list flings and resumes them on drag or idle.
        panelAnimator.materialRecycler.addOnScrollListener(this.scrollPreloader);
        panelAnimator.materialRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (getActivitySafe() == null) {
                    return;
                }
                // 惯性滚动时暂停图片加载
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        GlideRequestsFactory.with(getContext()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        GlideRequestsFactory.with(getContext()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        GlideRequestsFactory.with(getContext()).pauseRequests();
                        break;
                }
            }
        });
        panelAnimator.materialRecycler.setPadding(0, dpToPx(12), 0, dpToPx(46));


        return v;
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, truncated to 28.
     */
    protected int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Exposure is reported and resources are released before the base teardown; the setting
     * listeners added in onCreate are removed afterwards.
     */
    @Override
    public void onDestroy() {
        Logger.debug("ArTabDebug", "wo de tian ya");
        scrollPreloader.reportExposure();
        releaseResources();
        super.onDestroy();
        CameraSettings.ratioConfig.removeListener(this);
        CameraSettings.faceLift.removeListener(this);
        CameraSettings.lastArId.removeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * EventBus delivers this on the main thread; a null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MaterialSelectEvent event) {
        if (event != null) {
            selectMaterialId(event.index, event.materialId);
        }

    }

    /**
     * 素材存在于当前列表时记录页签索引
     *
     * @param materialId
     */
    public void selectMaterialIfPresent(int index, long materialId) {
        // Uses the same indexOfMaterial lookup as selectMaterialId, but neither selects nor
        // scrolls.
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null &&
                GroupedMaterialAdapter.indexOfMaterial(panelAnimator.materialAdapter.getItems(), materialId, true) >= 0) {
            CameraSettings.arTab.set(index);
        }
    }

    /**
     * When the tab is shown again, the seek bar is resynced with faceLift, which may have changed
     * while the tab was hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (seekBar != null) {
                seekBar.setProgress(CameraSettings.faceLift.getInt().intValue());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * camera is cast from the context, so the host must be ActivityCamera. It is set before
     * loadMaterials so that data callbacks can already reach it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        camera = (ActivityCamera) getContext();
        loadMaterials();

    }

    /**
     * If the selected sticker has threshold 3, the saved AR choice moves to the blank material,
     * the selection is cleared on the UI thread, and the stored threshold status is set to 0.
     */
    public void checkThresholdSticker() {
        MaterialEntity material = getMaterialSelector().getSelectedMaterial();
        if (material != null && material instanceof CameraSticker && material.getThreshold() == 3) {
            final CameraSticker freshSticker = (CameraSticker) material;
            getMaterialSelector().resetMaterialScroll();
            CameraSettings.lastArId.setValue(new AddressableMaterial(
                    Category.CAMERA_STICKER.getCategoryId(),
                    Category.CAMERA_STICKER.getDefaultSubCategoryId(),
                    200199998L,
                    0), true);
            runOnUiThread(this::clearStickerSelection);
            freshSticker.setThresholdPass(false);

            //设置数据库更新阈值状态
            MaterialDataControl.updateThresholdStatus(freshSticker.getMaterialId(), 0);
            PugLog.recordLevel1("FragmentGaltaRenSelector", "id =  " + freshSticker.getMaterialId() + " isPass=" + freshSticker.getThresholdPass());
        }

    }

    /**
     * Clearing goes through selectSticker(null), which also resets the operate fragment.
     */
    private void clearStickerSelection() {
        selectSticker(null);
    }

    //美型进度条
    private int getDefaultProgress() {
        // 50 is both the default and the standard mark for face-lift.
        return 50;
    }

    /**
     * Needs both the seek bar and the camera; the camera gets mode 1, the same value as a finished
     * drag.
     */
    public void applyFaceProgress(int progress, boolean clickAction) {
        if (seekBar != null && camera != null) {
            seekBar.setProgress(progress);
            camera.onFilterAlphaChanged(seekBar, progress, 1, clickAction);
        }
    }


    //骨骼进度条
    private int getDefaultSkeletonProgress() {
        // 20 is both the default and the standard mark for skeleton length.
        return 20;
    }

    // 骨骼设置进度
    public void applySkeletonProgress(int progress, int defaultProgress, boolean clickAction) {
        // Needs both the seek bar and the camera; only the beauty-level channel is notified, never
        // the face-lift one.
        if (seekBar != null && camera != null) {
            // 设置标准进度位置
            seekBar.setStandardValue(defaultProgress);
            // 设置进度
            seekBar.setProgress(progress);

            camera.onBeautyLevelChanged(seekBar, progress, 1, clickAction);
        }
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Shows the right indicators first. With skeleton adjustment, it starts in skeleton mode with
     * the face indicator dimmed to 0.4, and taps on either indicator switch the seek bar's role.
     * Without it, click listeners are removed, both indicators go to full alpha, and the seek bar
     * drives face-lift.
     */
    public void setAdjustMode(boolean show, boolean hasSkeletonLengthAdjustable) {
        setIndicatorVisibility(show, hasSkeletonLengthAdjustable);
        // Returns after the visibility update if the panel or either indicator was never found.
        if (null == adjustPanel || faceIndicator == null || skeletonIndicator == null) {
            return;
        }
        //当前素材是否开启骨骼调节
        if (hasSkeletonLengthAdjustable) {
            //骨骼指示器高亮
            faceIndicator.setAlpha(0.4f);
            skeletonIndicator.setAlpha(1f);
            bindAdjustControls(adjustPanel, true);

            skeletonIndicator.setOnClickListener((v) -> {
                showSkeletonAdjust(v);
            });
            faceIndicator.setOnClickListener((v) -> {
                showFaceAdjust(v);
            });
        } else {
            //不开启骨骼
            skeletonIndicator.setOnClickListener(null);
            faceIndicator.setOnClickListener(null);
            faceIndicator.setAlpha(1f);
            skeletonIndicator.setAlpha(1f);
            bindAdjustControls(adjustPanel, false);
        }
    }

    /**
     * Each switch rebinds the seek bar, which replaces its listener and reloads progress from the
     * matching setting.
     */
    private void showSkeletonAdjust(View v) {
        faceIndicator.setAlpha(0.4f);
        skeletonIndicator.setAlpha(1f);
        bindAdjustControls(adjustPanel, true);
    }

    private void showFaceAdjust(View v) {
        faceIndicator.setAlpha(1f);
        skeletonIndicator.setAlpha(0.4f);
        bindAdjustControls(adjustPanel, false);
    }

    /**
     * Looks up the indicators on first use, then shows each one as requested. With neither
     * requested, the panel becomes INVISIBLE, keeping its layout space, and the face indicator is
     * set visible.
     */
    public void setIndicatorVisibility(boolean showFaceLift, boolean hasSkeletLengthAdjustable) {
        if (null == adjustPanel) {
            return;
        }
        adjustPanel.setVisibility(View.VISIBLE);
        if (faceIndicator == null) {
            faceIndicator = adjustPanel.findViewById(R.id.face_adjust_indicator);
        }
        if (skeletonIndicator == null) {
            skeletonIndicator = adjustPanel.findViewById(R.id.skeleton_adjust_indicator);
        }
        if (!showFaceLift && !hasSkeletLengthAdjustable) {
            faceIndicator.setVisibility(View.VISIBLE);
            skeletonIndicator.setVisibility(View.GONE);
            adjustPanel.setVisibility(View.INVISIBLE);
            return;
        }

        if (showFaceLift) {
            faceIndicator.setVisibility(View.VISIBLE);
        } else {
            faceIndicator.setVisibility(View.GONE);
        }
        if (hasSkeletLengthAdjustable) {
            skeletonIndicator.setVisibility(View.VISIBLE);
        } else {
            skeletonIndicator.setVisibility(View.GONE);
        }
    }


    /**
     * Binds the panel in face-lift mode.
     */
    public void setAdjustPanel(View adjustLayout) {
        bindAdjustControls(adjustLayout, false);
    }

    /**
     * Stores the layout as the panel and looks up the indicators and seek bar only the first time,
     * so later calls with another layout keep the views already found. The seek bar is reset to a
     * 0 to 100 range and loaded from skeletonLength or faceLift. Its listener is replaced, so
     * every touch goes to the channel chosen here.
     */
    public void bindAdjustControls(View adjustLayout, boolean showSkeletonAdjust) {
        adjustPanel = adjustLayout;
        if (faceIndicator == null) {
            faceIndicator = adjustPanel.findViewById(R.id.face_adjust_indicator);
        }
        if (skeletonIndicator == null) {
            skeletonIndicator = adjustPanel.findViewById(R.id.skeleton_adjust_indicator);
        }
        if (seekBar == null) {
            seekBar = (NodeSeekBar) adjustPanel.findViewById(R.id.seekbar);
        }
        seekBar.setMax(100);
        seekBar.setShowStandard(true);
        if (showSkeletonAdjust) {
            seekBar.setProgress(CameraSettings.skeletonLength.getInt().intValue());
            seekBar.setStandardValue(getDefaultSkeletonProgress());
        } else {
            seekBar.setStandardValue(getDefaultProgress());
            seekBar.setProgress(CameraSettings.faceLift.getInt().intValue());
        }

        // Captured so the listener keeps the mode that was in force when it was bound.
        final boolean finalShowSkeletonAdjust = showSkeletonAdjust;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, with mode 0; programmatic setProgress calls don't
                // echo back to the camera.
                if (fromUser) {
                    if (camera != null) {

                        if (finalShowSkeletonAdjust) {
                            camera.onBeautyLevelChanged(seekBar, progress, 0, true);
                        } else {
                            camera.onFilterAlphaChanged(seekBar, progress, 0, true);
                        }
                    }
                }
            }

            // Touch start sends mode 2 with the current progress.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (camera != null) {
                    if (finalShowSkeletonAdjust) {
                        camera.onBeautyLevelChanged(seekBar, seekBar.getProgress(), 2, true);
                    } else {
                        camera.onFilterAlphaChanged(seekBar, seekBar.getProgress(), 2, true);
                    }
                }
            }

            // Touch stop sends mode 1 and saves the value. Skeleton values go under the current
            // sticker's id-plus-index key with "skeleton" appended; face values go under
            // currentKey.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (camera != null) {
                    if (finalShowSkeletonAdjust) {
                        camera.onBeautyLevelChanged(seekBar, seekBar.getProgress(), 1, true);
                        CompositeController controller = (CompositeController) camera.getController(CompositeController.class.getName());
                        if (controller != null) {
                            CameraSticker currentSticker = controller.getCurrentSticker();
                            if (currentSticker != null) {
                                String key = currentSticker.getMaterialId() + currentSticker.getInnerARIndex() + "skeleton";
                                SubFilterSelectorFragment.progressCache.put(key, seekBar.getProgress());
                            }
                        }
                    } else {
                        camera.onFilterAlphaChanged(seekBar, seekBar.getProgress(), 1, true);
                        SubFilterSelectorFragment.progressCache.put(SubFilterSelectorFragment.currentKey, seekBar.getProgress());
                    }
                }
            }
        });

    }

    /**
     * Called on ratio changes and from onCreateView; it is empty here.
     */
    public void onFloatValueChanged(float value) {
    }

    /**
     * Host callback; it receives null when the sticker is cleared.
     */
    public interface OnStickerFragmentListener {
        void onStickerSelected2(CameraSticker entity);
    }

    /**
     * Only sticker-category counts trigger the badge refresh, which is posted to the camera's UI
     * thread.
     */
    @Override
    public void onNewCountChanged(Category category, final int newCount) {
        super.onNewCountChanged(category, newCount);
        if (category.getCategoryId() == Category.CAMERA_STICKER.getCategoryId()) {
            if (camera != null) {
                camera.runOnUiThread(this::refreshCameraUi);
            }
        }
    }


    /**
     * Selects a material by id in the current list and records the tab index on success; the blank
     * material is selected without smooth scrolling. If the id is absent, the list scroll is
     * reset; if the adapter has no items, nothing happens.
     */
    public void selectMaterialId(int index, final long materialId) {
        PugLog.recordLevel1("FragmentGaltaRenSelector", "mCurrentTabType = " + stickerSelectedType + ",materialId = " + materialId);
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter == null || adapter.getItems() == null) {
            Logger.debug("MaterialRedirectPager", "null");
            return;
        }
        List<MaterialEntity> items = panelAnimator.materialAdapter.getItems();
        int position = GroupedMaterialAdapter.indexOfMaterial(items, materialId, true);
        if (position >= 0) {
            boolean smoothScroll = (materialId != 200199998L);
            CameraSettings.arTab.set(index);
            getMaterialSelector().selectMaterialAt(position, smoothScroll, false);
        } else {
            getMaterialSelector().resetMaterialScroll();
        }
    }


    /**
     * preprocessData runs first, so the base fragment builds from the reshaped subCategories. A
     * pending redirect is then retried on the UI thread. The preloader is given the materials of
     * any camera-sticker sub-category, iterating a copy so changes to subCategories during the
     * loop don't affect it.
     */
    @Override
    public boolean onCategoryDataChanged(boolean bySwitchSelector, long categoryId, List<SubCategoryEntity> data) {
        preprocessData(data);
        boolean onCategoryDataChanged = super.onCategoryDataChanged(bySwitchSelector, categoryId, subCategories);
        runOnUiThread(this::replayPendingRedirect);
        if (data != null) {
            List<SubCategoryEntity> clonedList = new LinkedList<>(subCategories);
            for (SubCategoryEntity subCategoryEntity : clonedList) {
                if (subCategoryEntity != null && subCategoryEntity.getCategoryId() == Category.CAMERA_STICKER.getCategoryId()) {
                    List<MaterialEntity> materialEntities = subCategoryEntity.getMaterials();
                    scrollPreloader.setMaterials(materialEntities);
                }
            }
        }
        return onCategoryDataChanged;
    }

    /**
     * Applies the same reshaping as onCategoryDataChanged, so both data paths hand the base
     * fragment the filtered list.
     */
    @Override
    public void onSubCategoriesPrepared(List<SubCategoryEntity> subCategoryEntities) {
        preprocessData(subCategoryEntities);
        super.onSubCategoriesPrepared(subCategories);
    }

    /**
     * Another chance to replay a redirect that arrived before the items existed.
     */
    @Override
    public void onDataLoaded(boolean hasMaterial) {
        super.onDataLoaded(hasMaterial);
        runOnUiThread(this::replayPendingRedirect);
    }

    /**
     * Runs only when a redirect is pending and the adapter now has items; canHandleMaterials then
     * clears the flag.
     */
    private void replayPendingRedirect() {
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (hasPendingRedirect && pendingRedirectIds != null && adapter != null && adapter.getItems() != null) {
            canHandleMaterials(pendingRedirectCategoryId, pendingRedirectIds);
        }
    }

    /**
     * Extra fields are initialised as soon as a download finishes with status 2.
     */
    @Override
    public void onMaterialDownloaded(long categoryId, MaterialEntity material) {
        super.onMaterialDownloaded(categoryId, material);
        if (material != null && material.getDownloadStatus() == 2) {
            material.initExtraFieldsIfNeed();
        }
    }

    /**
     * Drops the saved AR choice when it points to an online sticker not at status 2, and answers
     * the sub-category lookup from the saved AR address.
     */
    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {
        return new MaterialSelectorBase(this) {
            @Override
            public void onSingleMaterialRefreshed(long categoryId, int selectedCount, int totalCount, @NonNull MaterialEntity material) {
                if (material.isOnline() && material.getDownloadStatus() != 2) {
                    // Resetting lastArId means the saved choice no longer points at this sticker.
                    if (material.getMaterialId() == CameraSettings.lastArId.getLoadedValue().dataAddress) {
                        CameraSettings.lastArId.resetToDefault();
                    }
                }
                super.onSingleMaterialRefreshed(categoryId, selectedCount, totalCount, material);
            }

            @Override
            public long getDefaultSubCategoryId() {
                return Category.CAMERA_STICKER.getDefaultSubCategoryId();
            }

            // Returns the saved dataAddress when the saved indexAddress is the default sticker
            // sub-category, and the blank ID otherwise.
            @Override
            public long findSubCategoryIdFor(long categoryId) {
                AddressableMaterial material = CameraSettings.lastArId.getLoadedValue();
                if (material != null && material.indexAddress == Category.CAMERA_STICKER.getDefaultSubCategoryId()) {
                    return material.dataAddress;
                } else {
                    return 200199998L;
                }
            }

            @Override
            public boolean selectMaterialInCategory(long categoryId, long expectedSubCategoryId, long expectedMaterialId, AtomicBoolean finalSelectedSubCategory) {
                return super.selectMaterialInCategory(categoryId, expectedSubCategoryId, expectedMaterialId, finalSelectedSubCategory);
            }
        };
    }

    /**
     * Handles a redirect to materials; only the first id is used, so the array needs at least one.
     * With items loaded, it selects through the selector. For an item at a valid position, a
     * locked sticker without status 2 gets the ads dialog; any other is applied, its new badge is
     * cleared, and it is reselected by id. Without items, the request is stored for replay. The
     * base result is returned, except false when the found item is null.
     */
    @Override
    public boolean canHandleMaterials(
            long categoryId,
            long[] materialIds) {
        boolean avoidPeriodCheck = super.canHandleMaterials(categoryId, materialIds);
        SelectableAdapter adapter = panelAnimator.materialAdapter;
        if (adapter != null && adapter.getItems() != null && materialIds != null) {
            hasPendingRedirect = false;
            getMaterialSelector().selectMaterialFromIds(categoryId, materialIds[0]);
            CameraSticker currSticker;
            Logger.debug("MaterialRedirectPager", " doMaterialRedirect null");
            List<MaterialEntity> items = panelAnimator.materialAdapter.getItems();
            int position = GroupedMaterialAdapter.indexOfMaterial(items, materialIds[0], true);
            if (panelAnimator.materialAdapter.isValidPosition(position)) {
                Logger.debug("MaterialRedirectPager", " doMaterialRedirect2 null");
                currSticker = (CameraSticker) panelAnimator.materialAdapter.getItems().get(position);
                if (currSticker == null) {
                    return false;
                }
                boolean unlockStatus = currSticker.getDownloadStatus() != 2 && currSticker.isUnlockStatus();
                if (unlockStatus) {
                    MaterialAdsDialogFragment.Launcher.showDialog(getHostActivity(), currSticker, 0L, null);
                    return avoidPeriodCheck;
                }
                currSticker.initExtraFieldsIfNeed();
                selectSticker(currSticker);
                boolean newMaterial = currSticker.isMelteNorNew();
                if (newMaterial) {
                    BackgroundExecutor.execute(() -> markStickerRead(currSticker));
                    currSticker.setMelteNorNew(false);
                    panelAnimator.materialAdapter.notifyItemChanged(position);
                }
                // Reselecting through selectMaterialId also records the current tab index and
                // scrolls to the sticker.
                selectMaterialId(CameraSettings.arTab.getLoadedValue(), currSticker.getMaterialId());
            }
        } else {
            hasPendingRedirect = true;
            this.pendingRedirectIds = materialIds;
            this.pendingRedirectCategoryId = categoryId;
        }
        return avoidPeriodCheck;
    }

    @Override
    @NonNull
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int materialSelectedCount) {
        return new StickerAdapter(subCategoryEntity, materialSelectedCount);
    }

    /**
     * Grid adapter for one tab. Type -3 adds a leading entry row, and all material rows are offset
     * by getMaterialStart.
     */
    public class StickerAdapter extends GroupedMaterialAdapter {

        StickerAdapter(final SubCategoryEntity subCategoryEntity, int materialSelectedCount) {
            super(subCategoryEntity, materialSelectedCount);
            //设置新的偏移位置
            scrollPreloader.setPositionOffset(getMaterialStart());
        }

        /**
         * Adds one extra row for type -3, e.g. 40 materials give 41 rows.
         */
        @Override
        public int getItemCount() {
            if (stickerSelectedType == -3) {//首位额外展示一个入口
                return 1 + super.getItemCount();
            } else {
                return super.getItemCount();
            }
        }

        /**
         * View type 2 is the entry row at position 0 on type -3; every other row is type 3, which
         * the click listener treats as a material.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0 && stickerSelectedType == -3) {
                return 2;
            } else {
                return 3;
            }
        }

        /**
         * Binds type 3 rows only. Positions are shifted by getMaterialStart, e.g. with a start of
         * 1, row 5 shows item 4; rows before the start return early.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (null != holder.itemView) {
                holder.itemView.setTag(position);
            }
            if (!(holder instanceof StickerItemViewHolder)) {
                return;
            }
            StickerItemViewHolder sticker = (StickerItemViewHolder) holder;
            Logger.debug("onBindViewHolderPos", "getDataSet：" + getItems().size() + "；pos：" + position + "；startPosition:" + getMaterialStart());
            position -= getMaterialStart();
            if (position < 0) {
                return;
            }
            CameraSticker cameraSticker = (CameraSticker) getItems().get(position);

            if (sticker.itemView != null) {
                sticker.itemView.setTag(R.id.tag_material_show_materialid, cameraSticker.getMaterialId());
            }

            // Selection is compared in adapter positions, so the start is added back.
            if (position + getMaterialStart() == getSelectedPosition()) {
                sticker.strokeView.setVisibility(View.VISIBLE);
            } else {
                sticker.strokeView.setVisibility(View.INVISIBLE);
            }
            // Online stickers without status 2 show their download state. Status 1 shows the ring
            // with progress, while -1, 0 and 3 show the download icon. uiWrapper.showOnly keeps
            // just one of the icon and ring visible.
            if (cameraSticker.isOnline() && cameraSticker.getDownloadStatus() != 2) {
                int downloadStatus = cameraSticker.getDownloadStatus();
                switch (downloadStatus) {
                    case 1:
                        sticker.downloadProgressView.setProgress(cameraSticker.getDownloadProgress());
                        Logger.debug("DownloarProgress", cameraSticker.getDownloadProgress() + "");
                        sticker.uiWrapper.showOnly(sticker.downloadProgressView);
                        sticker.randomIcon.setVisibility(View.INVISIBLE);
                        break;

                    case -1:
                    case 0:
                        sticker.downloadIcon.setBackgroundResource(R.drawable.meitu_camera__sticker_download);
                        sticker.uiWrapper.showOnly(sticker.downloadIcon);
                        sticker.randomIcon.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        sticker.downloadIcon.setBackgroundResource(R.drawable.meitu_camera__sticker_download);
                        sticker.uiWrapper.showOnly(sticker.downloadIcon);
                        sticker.randomIcon.setVisibility(View.INVISIBLE);
                        break;

                }
            } else {

                // Ready stickers: couple packages show the switch icon, multi-AR packages without
                // sub thumbnails show the random icon, and others hide both.
                if (cameraSticker.isCouplePackage()) {
                    sticker.downloadIcon.setVisibility(View.INVISIBLE);
                    sticker.randomIcon.setVisibility(View.VISIBLE);
                    sticker.randomIcon.setBackgroundResource(R.drawable.meitu_camera__sticker_switch);
                    sticker.uiWrapper.showOnly(null);
                } else if (cameraSticker.isMultipleARPackage() && cameraSticker.getSubStickerThumbnail().size() == 0) {
                    sticker.downloadIcon.setVisibility(View.INVISIBLE);
                    sticker.randomIcon.setVisibility(View.VISIBLE);
                    sticker.randomIcon.setBackgroundResource(R.drawable.meitu_camera__sticker_random);
                    sticker.uiWrapper.showOnly(null);
                } else {
                    sticker.uiWrapper.showOnly(null);
                    sticker.randomIcon.setVisibility(View.INVISIBLE);
                }

            }

            // Corner badge priority is the unlock flag first, then gesture (feature 4096), then
            // the feature the code calls hasCatDog (256), then music; 0 clears the background.
            boolean hasCatDog = cameraSticker.hasFeature(256);
            boolean hasGesture = cameraSticker.hasFeature(4096);
            //特型角标显示
            if (cameraSticker.isUnlockStatus()) {
                sticker.extraFeatureIcon.setBackgroundResource(R.drawable.meitu_stickers__item_ads_flag_bg);
            } else if (cameraSticker.hasMusic() || hasCatDog || hasGesture) {
                int drawableResId = hasGesture ? R.drawable.meitu_camera__sticker_gesture : hasCatDog ? R.drawable.meitu_camera__sticker_cat_or_dog : R.drawable.meitu_camera__sticker_has_music;
                sticker.extraFeatureIcon.setBackgroundResource(drawableResId);
            } else {
                sticker.extraFeatureIcon.setBackgroundResource(0);
            }
            //设置素材是否为new
            if (cameraSticker.isOnline() && cameraSticker.isMelteNorNew()) {
                sticker.newIcon.setVisibility(View.VISIBLE);
            } else {
                sticker.newIcon.setVisibility(View.INVISIBLE);
            }

            // 加载item里的图片
            displayThumbnailWithRadius(sticker.thumbnailView, cameraSticker, defaultDrawable, 60);
        }


        /**
         * Type 2 inflates the entry layout into a base holder whose view fields stay null. Every
         * other type gets a sticker holder with its views looked up once.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          final int viewType) {
            if (viewType == 2) {
                View view = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_delete_manage, null);
                return new StickerBaseViewHolder(view, itemClickListener);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.meitu_camera__recyclerview_item_sticker, parent, false);

            StickerItemViewHolder itemViewHolder = new StickerItemViewHolder(view, itemClickListener);
            itemViewHolder.picContainer = view.findViewById(R.id.pic_view);
            itemViewHolder.strokeView = (ImageView) view.findViewById(R.id.stroke_iv);
            itemViewHolder.thumbnailView = (ImageView) view.findViewById(R.id.pic_iv);
            itemViewHolder.downloadProgressView = view.findViewById(R.id.download_progress_view);
            // The ring uses the camera button's path color and path type 2.
            itemViewHolder.downloadProgressView.setSurroundingPathColor(CameraActionButton.PROGRESS_PATH_COLOR);
            itemViewHolder.downloadProgressView.setSurroundingPathType(2);
            itemViewHolder.downloadIcon = (ImageView) view.findViewById(R.id.download_iv);
            itemViewHolder.newIcon = (ImageView) view.findViewById(R.id.is_new);
            itemViewHolder.randomIcon = (ImageView) view.findViewById(R.id.random_iv);
            itemViewHolder.extraFeatureIcon = (ImageView) view.findViewById(R.id.has_extra_feature);
            // Wraps the download icon and ring so that showOnly toggles between them.
            itemViewHolder.uiWrapper = new SiblingViewAnimator(itemViewHolder.toString());
            itemViewHolder.uiWrapper.wrapUi(R.id.download_iv, itemViewHolder.downloadIcon).wrapUi(R.id.download_progress_view, itemViewHolder.downloadProgressView);
            return itemViewHolder;
        }

        /**
         * Shared click handler for all rows: isClickEnabled filters taps and clears new badges,
         * and onItemSelected applies the tapped sticker.
         */
        View.OnClickListener itemClickListener = new ClickListener() {
            // Rejects taps the guard reports within 50 of the last one and taps while the camera
            // is not ready, which also shows a toast.
            @Override
            public boolean isClickEnabled(View v) {
                //快速点击
                if (RapidActionGuard.isRapidTapWithin(50)) {
                    return false;
                }
                //判断相机是否准备好
                if (camera != null && !camera.isCameraReady()) {
                    ToastUtil.showResToast(R.string.meitu_camera__camera_not_ready);
                    return false;
                }

                // A view no longer bound to the adapter gives a negative position and is ignored.
                int adapterPos = panelAnimator.materialRecycler.getChildAdapterPosition(v);

                if (adapterPos < 0) {
                    return false;
                }
                SelectableAdapter adapter = panelAnimator.materialAdapter;
                if (adapter != null && adapter.getItems() != null) {
                    // Non-material rows, such as the entry row, pass without further checks.
                    if (panelAnimator.materialAdapter.getItemViewType(adapterPos) != 3) {
                        return true;
                    }
                } else {
                    Logger.error("FragmentGaltaRenSelector", "Material adapter is null or empty");
                    return false;
                }
                // Errors while clearing the badge are only logged; the click still goes through.
                try {
                    CameraSticker currSticker = (CameraSticker) panelAnimator.materialAdapter.getItems().get(adapterPos - getMaterialStart());
                    //MaterialEntity不为空且在线
                    if (currSticker != null && currSticker.isOnline()) {
                        boolean newMaterial = currSticker.isMelteNorNew();
                        if (newMaterial) {
                            BackgroundExecutor.execute(() -> markStickerRead(currSticker));
                            currSticker.setMelteNorNew(false);
                            panelAnimator.materialAdapter.notifyItemChanged(adapterPos);
                        }
                    }
                } catch (Exception e) {
                    Logger.exception("FragmentGaltaRenSelector", e);
                }

                return true;
            }

            // Only material rows act. The first material slot, where preprocessData puts the blank
            // material when present, clears the sticker. Any other row uses the selector's current
            // selection and applies it only if it is offline or has status 2.
            @Override
            public void onItemSelected(View v, int pos, GroupedMaterialAdapter adapter, boolean isDefault) {
                if (adapter == null) {
                    return;
                }

                int itemViewType = adapter.getItemViewType(pos);
                if (itemViewType == 3) {
                    if (pos == getMaterialStart()) {
                        selectSticker(null);
                        if (listener != null) {
                            listener.onStickerSelected2(null);
                        }
                    } else {

                        CameraSticker material = (CameraSticker) getMaterialSelector().getSelectedMaterial();

                        if (material == null) {
                            return;
                        }

                        // 未下载完成的在线素材不应用
                        if (!material.isOnline() || material.getDownloadStatus() == 2) {
                            if (listener != null) {
                                PictureData.getInstance().galtaRenApplied.value = material;
                                // ID 200199999 restores its inner index from the camera_face_index
                                // preference unless that value is -1.
                                boolean autoRecoverFromPreferences = 200199999L == material.getMaterialId();
                                if (autoRecoverFromPreferences) {
                                    int innerIndex = PreferenceUtils.getInt(getContext(), "camera_face_index");
                                    if (innerIndex != -1) {
                                        material.setCurrentARIndex(innerIndex);
                                    }
                                }


                                applyStickerProgress((CameraSticker) material, false);
                                listener.onStickerSelected2((CameraSticker) material);

                            }
                            // Multi-AR packages without sub thumbnails call
                            // updateInnerARIndex(true) on each tap before reporting and applying.
                            if (material.isMultipleARPackage()) {
                                if(material.getSubStickerThumbnail().size() == 0) {
                                    material.updateInnerARIndex(true);
                                }
                                // Reports with the same tab mapping as onMaterialSelected.
                                HashMap<String, String> params = new HashMap<>();
                                int tabIndex = fragmentIndex;
                                if (tabIndex != -1) {
                                    if (tabIndex == 0) {
                                        tabIndex = -3;
                                    } else if (tabIndex == 1) {
                                        tabIndex = -2;
                                    } else if (tabIndex == 2) {
                                        tabIndex = -1;
                                    } else if (tabIndex == 3) {
                                        tabIndex = 1;
                                    } else if (tabIndex == 4) {
                                        tabIndex = 2;
                                    } else if (tabIndex == 5) {
                                        tabIndex = 3;
                                    } else {
                                        tabIndex = 1;
                                    }
                                    params.put("ARtab", tabIndex + "");
                                }
                                //素材id
                                params.put("动态贴纸", String.valueOf(material.getMaterialId()));
                                params.put("策略号", material.getMaterialStrategy());
                                EventReporter.onEvent("camera_Arshow", params);

                                selectSticker(material);
                            } else if (material.isCouplePackage()) {
                                HashMap<String, String> params = new HashMap<>();
                                int tabIndex = fragmentIndex;
                                if (tabIndex != -1) {
                                    if (tabIndex == 0) {
                                        tabIndex = -3;
                                    } else if (tabIndex == 1) {
                                        tabIndex = -2;
                                    } else if (tabIndex == 2) {
                                        tabIndex = -1;
                                    } else if (tabIndex == 3) {
                                        tabIndex = 1;
                                    } else if (tabIndex == 4) {
                                        tabIndex = 2;
                                    } else if (tabIndex == 5) {
                                        tabIndex = 3;
                                    } else {
                                        tabIndex = 1;
                                    }
                                    params.put("ARtab", tabIndex + "");
                                }
                                //素材id
                                params.put("动态贴纸", String.valueOf(material.getMaterialId()));
                                params.put("策略号", material.getMaterialStrategy());
                                EventReporter.onEvent("camera_Arshow", params);

                                selectSticker(material);
                            } else if (isDefault) {

                                // Plain stickers are reported and applied only when isDefault is
                                // set; otherwise the listener call above is all that happens.
                                HashMap<String, String> params = new HashMap<>();
                                int tabIndex = fragmentIndex;
                                if (tabIndex != -1) {
                                    if (tabIndex == 0) {
                                        tabIndex = -3;
                                    } else if (tabIndex == 1) {
                                        tabIndex = -2;
                                    } else if (tabIndex == 2) {
                                        tabIndex = -1;
                                    } else if (tabIndex == 3) {
                                        tabIndex = 1;
                                    } else if (tabIndex == 4) {
                                        tabIndex = 2;
                                    } else if (tabIndex == 5) {
                                        tabIndex = 3;
                                    } else {
                                        tabIndex = 1;
                                    }
                                    params.put("ARtab", tabIndex + "");
                                }
                                //素材id
                                params.put("动态贴纸", String.valueOf(material.getMaterialId()));
                                params.put("策略号", material.getMaterialStrategy());
                                EventReporter.onEvent("camera_Arshow", params);

                                selectSticker(material);
                            }
                        }
                    }
                    // Runs for every material row unless no material is selected, and sets
                    // beautyFaceAdjust to true.
                    CameraSettings.beautyFaceAdjust.applyValue(Boolean.TRUE, true, true, false);
                }

            }
        };

    }

    /**
     * Holder for material rows; all view fields come from StickerBaseViewHolder and are filled
     * once in onCreateViewHolder.
     */
    public static class StickerItemViewHolder
            extends StickerBaseViewHolder {
        StickerItemViewHolder(final View itemView, final View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /**
     * Shared holder: the entry row leaves every field null, while material rows fill them when
     * created.
     */
    public static class StickerBaseViewHolder
            extends SelectableViewHolder {

        public View picContainer;
        public ImageView strokeView;
        public ImageView thumbnailView;
        public CircleProgressBar downloadProgressView;
        public ImageView downloadIcon;
        public ImageView randomIcon;
        public ImageView extraFeatureIcon;
        public ImageView newIcon;
        public SiblingViewAnimator uiWrapper;


        public StickerBaseViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }
}
