/*
 * Runs the camera panel for face shape and skin beauty. The panel is a horizontal list whose rows
 * either pick a stored face-shape material or choose one facial adjustment, and a shared seek bar
 * sets the strength of the chosen adjustment. A click goes through itemClickListener into
 * trackItemClick and onItemSelected, which rewrite the adapter's rows and set currentEffectType,
 * and then into applyFaceEntity or the CompositeController found on the camera activity. The
 * applied entity lives in PictureData's currentFaceEntity, which the controller, the reset button
 * and saveFaceParams all read. setBeautyHost must be called before onCreateView, because initViews
 * takes the seek bar from that host.
 */
package com.renvozo.app.meitucamera;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvozo.app.meitucamera.widget.MaterialRedirectPager;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.widget.NodeSeekBar;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.meitupic.meltenor.selector.GroupedMaterialAdapter;
import com.renvozo.meitupic.meltenor.selector.MaterialSelectorBase;
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment;
import com.renvozo.meitupic.meltenor.selector.SubCategoryAdapter;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautySeekBarUtils;

import app.async.BackgroundExecutor;
import bm.MaterialClickListener;
import app.camera.ui.CompositeController;
import app.meltenor.db.MelteNorDbHelper;
import app.material.defaults.DefaultMaterialFilter;
import app.material.defaults.SubCategoryListAdapter;
import camera.effect.PictureData;
import frame.GlideRequestsFactory;
import app.material.AddressableMaterial;
import app.material.MaterialDataControl;
import app.material.observer.PrefOption;
import prefs.PrefsHelper;
import recycler.RecyclerViewUtils;
import app.camera.settings.CameraSettings;
import app.player.util.MainThreadUtil;
import app.selector.data.SelectableViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 拍摄界面的美颜美型选择面板
 */
public class BeautyFaceFragment extends BaseMaterialFragment implements PrefOption.OptionListener, View.OnClickListener, CameraStateListener {

    private TextView resetView;
    private ImageView dropdownView;
    public View filterSelectorView;
    /**
     * Seek bar taken from the host fragment in initViews. It stays null when no host was set, and
     * setSeekBarVisibility and updateSeekBarVisibility then do nothing.
     */
    private NodeSeekBar seekBar;
    private TextView tipText;
    private View tipLayout;
    /**
     * Popup that shows the current value above the seek bar thumb while dragging.
     * onStopTrackingTouch dismisses it.
     */
    private PopupWindow tipPopup;
    private CameraEffectFragment beautyHost;
    /**
     * Set from the context in initViews and again in onViewCreated. Most controller lookups call
     * it without a null check, so it must be set before any click, seek or option event arrives.
     */
    private ActivityCamera cameraActivity = null;
    private View rootView = null;
    private int listMode = 1;
    /**
     * Cached CompositeController. applyFaceEntity, onOptionChanged, resetToDefaultFace and
     * onProgressChanged refresh it by lookup. applyFaceValue and onStartTrackingTouch use whatever
     * value was stored last.
     */
    private CompositeController stickerHelper = null;
    /**
     * Rows built by FaceAdapter from the first subcategory's materials. findSelectedFaceItem
     * searches this list to resolve selectedItem.
     */
    private List<FaceItem> faceItems = new ArrayList<>();
    /**
     * The skin row plus nine adjustment rows, which onItemSelected moves in and out of the adapter
     * as one block. FaceItem does not override equals, so removeAll and containsAll only match
     * these exact instances.
     */
    private List<FaceItem> defaultFaceItems = new ArrayList<>();
    /**
     * defaultItem is the custom-face row that buildFaceItems finds. selectedItem is the row whose
     * entity was applied last; trackItemClick compares it by reference.
     */
    private FaceItem defaultItem, selectedItem;
    private RoundedCorners roundedCorners;
    private Drawable customFacePlaceholder;
    private Drawable grayPlaceholder;
    private Drawable darkPlaceholder;
    private Drawable currentPlaceholder;
    /**
     * true means a light panel background, drawn with dark icons, black text and darkPlaceholder.
     * Starts true and is recomputed by updateResetStyle.
     */
    private boolean lightBackground = true;
    private boolean fromPreviewPage;
    private BeautyLevelFragment beautyLevelFragment;
    private int pendingIndex = 1;
    /**
     * Cleared at the start of each row click. onItemSelected sets it when the clicked row is
     * already selected, and itemClickListener reads it afterwards.
     */
    private boolean reselected;
    private boolean ratio43;

    /**
     * currentEffectType is the adjustment the seek bar controls, and it is passed to the
     * controllers. pendingEffectType is the adjustment used when the custom-face row next takes
     * effect. Both start at 4098, the code that defaultFaceItems pairs with the small-face row.
     */
    private int currentEffectType = 4098, pendingEffectType = 4098;
    private void initDrawables() {

        customFacePlaceholder = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__custom_face);
        grayPlaceholder = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_gray);
        darkPlaceholder = ContextCompat.getDrawable(BaseApplication.getApplication(), R.drawable.meitu_camera__sticker_default_dark);
        // initially, the background of resource panel is white
        currentPlaceholder = grayPlaceholder;
        // Converts 60 dp to pixels for the Glide corner radius. For example, at a display density
        // of 3 this gives 180 px.
        roundedCorners = new RoundedCorners((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
    }

    /**
     * Wires the popup, the borrowed seek bar, the reset controller and the reset and dropdown
     * buttons. It must run before updateResetStyle, which styles the two buttons found here.
     */
    private void initViews(View rootView) {

        if (isAdded()) {
            Context context = getContext();
            if (context instanceof ActivityCamera) {
                cameraActivity = (ActivityCamera)context;
            }
        }

        Bundle args = getArguments();
        // Flag from newInstance. updateResetStyle reads it so that a 16:9 camera ratio does not
        // force the dark style.
        ratio43 = args != null && args.getBoolean("key_should_be_treated_as_ratio_43", false);
        View seekBarLayout = View.inflate(getContext(), R.layout.seekbar_tip_content, null);
        tipText = seekBarLayout.findViewById(R.id.pop_text);
        tipLayout = seekBarLayout.findViewById(R.id.rl_tip);
        // The popup is sized to the thumb width and offset vertically by the fixed values in
        // BeautySeekBarUtils, so it sits above the thumb.
        tipPopup = new SecurePopupWindow(seekBarLayout, BeautySeekBarUtils.thumbWidth, BeautySeekBarUtils.popupOffsetY);
        if (beautyHost != null) {
            // The seek bar belongs to the host, and this fragment only attaches its listener and
            // turns on the standard-value marker. Without an earlier setBeautyHost call, seekBar
            // stays null.
            seekBar = (NodeSeekBar) beautyHost.getSeekBar();
            seekBar.setShowStandard(true);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        if (cameraActivity != null) {
            // Controller that saves, resets and reloads per-effect seek bar values. It is only
            // created when the context is an ActivityCamera; onStopTrackingTouch and the reset
            // click call it without a null check.
            seekBarController = new FaceResetController(cameraActivity);
            seekBarController.setSeekBar(seekBar);
        }

        resetView = rootView.findViewById(R.id.reset_tv);
        dropdownView = rootView.findViewById(R.id.dropdown_tv);

        resetView.setOnClickListener(this);
        dropdownView.setOnClickListener(this);
        filterSelectorView = rootView.findViewById(R.id.filter_selector);
    }

    /**
     * Click handler shared by every row, passed to all three view-holder kinds in
     * onCreateViewHolder. The order matters: trackItemClick compares against the old
     * currentEffectType and selectedItem, onItemSelected then rewrites the rows and state, and
     * only after that are the entity and effect type pushed to the controller.
     */
    private final View.OnClickListener itemClickListener = v -> {
        /**
         * 点击美型项
         */
        int position = panelAnimator.materialRecycler.getChildAdapterPosition(v);

        // A row that is being removed, or has not been laid out yet, reports NO_POSITION and is
        // ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        CompositeController controller = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());
        FaceAdapter faceAdapter = (FaceAdapter) panelAnimator.materialAdapter;

        // The position comes from the RecyclerView, so it indexes items2 exactly as the adapter
        // holds it at the moment of the click.
        FaceItem item = (FaceItem) faceAdapter.getItems2().get(position);
        if (item == null || controller == null) {
            return;
        }

        CameraSticker sticker = controller.getFaceSticker();

        reselected = false;

        // 贴纸生效时只记录美型项，不显示调节条
        if (item.getType() != FaceItem.TYPE_SKIN && !isNoSticker()) {
            // Skin rows skip this branch even while a sticker is active, so they still reach
            // showBeautyLevelPanel through onItemSelected.
            setSeekBarVisibility(View.INVISIBLE);
            if (item.getIconRes() != null) {
                currentEffectType = item.getIconRes().effectType;
            }
            // Reapplies the current entity under the newly recorded effect type. It bypasses
            // trackItemClick and onItemSelected, so the row layout does not change.
            controller.applyFaceEntity(PictureData.getInstance().currentFaceEntity.value, currentEffectType);
            faceAdapter.selectPosition(position, true);
            beautyHost.showFaceliftTip(true);
            return;
        }

        // The return value is not used here; only the reporting side effect matters.
        trackItemClick(item);
        onItemSelected(position);
        // Only rows that carry a FaceEntity apply one. Adjustment and skin rows go straight to the
        // controller call below, using the effect type that onItemSelected chose.
        if (item.getType() == FaceItem.TYPE_DEFAULT || item.getType() == FaceItem.TYPE_CUSTOM_FACE) {
            FaceEntity entity = item.getEntity();
            // A repeated click on the selected face row does not apply the entity again. For the
            // custom-face row, onItemSelected has already expanded the adjustment block at this
            // point.
            if (reselected) {
                return;
            }
            //如果不存在美型取消处理
            if (entity == null) {
                return;
            }
            if (cameraActivity == null) {
                return;
            }

            BaseMaterialFragment arFragment = cameraActivity.getGaltaRenFragment();

            // While the sticker with this id is active, the AR panel is pointed back at that
            // sticker, and the chosen face decides whether the sticker stays applied.
            if (sticker != null && sticker.getMaterialId() == 200199999L) {
                if (arFragment != null) {
                    arFragment.getMaterialSelector().selectMaterialFromIds(Category.CAMERA_STICKER.getDefaultSubCategoryId(), 200199999L);
                }
                // These three face ids select AR index 0, 1 or 2 of the sticker before it is set
                // on the activity again. Any other face removes the sticker from the activity.
                if (entity.getMaterialId() == 50001001L || entity.getMaterialId() == 50001005L || entity.getMaterialId() == 50001003L) {
                    if (entity.getMaterialId() == 50001001L) {
                        sticker.setCurrentARIndex(0);
                    } else if (entity.getMaterialId() == 50001003L) {
                        sticker.setCurrentARIndex(1);
                    } else {
                        sticker.setCurrentARIndex(2);
                    }
                    cameraActivity.setGaltaRen(sticker);
                } else {
                    cameraActivity.setGaltaRen(null);
                    // For this face id, the AR panel also selects sticker 200199998 in the default
                    // sticker subcategory.
                    if (entity.getMaterialId() == 5001505000L) {
                        if (arFragment != null) {
                            arFragment.getMaterialSelector()
                                    .selectMaterialInCategory(Category.CAMERA_STICKER.getCategoryId(),
                                            Category.CAMERA_STICKER.getDefaultSubCategoryId(),
                                            200199998L,
                                            new AtomicBoolean(false));
                        }
                    }
                }

            }
            // Publishes the entity to PictureData, updates selectedItem, shows the seek bar,
            // reloads its value and re-evaluates the reset button.
            applyFaceEntity(entity);

            // For these two face ids, the activity's filter panels are cleared after the face is
            // applied.
            if (entity.getMaterialId() == 50001000L ||
                    entity.getMaterialId() == 5001505000L) {
                cameraActivity.clearFilterPanels();
            }
        }
        // Runs for every row that passed the early returns, so adjustment rows also send the new
        // currentEffectType to the renderer.
        controller.applyFaceEntity(PictureData.getInstance().currentFaceEntity.value, currentEffectType);

        faceAdapter.selectPosition(position, true);
        //选中滚动到居中位置
        scrollToPosition(position);
    };

    /**
     * Switches the effect pager back to the camera-effect fragment, but only while that panel is
     * showing. onClick calls it through MainThreadUtil.post.
     */
    private static void closeCameraEffect(ActivityCamera activity) {
        //收起美颜美型过度面板
        final MaterialRedirectPager materialRedirectPager = activity.getMenuController();
        if (materialRedirectPager != null && materialRedirectPager.isCameraEffectShowing()) {
            materialRedirectPager.switchMaterialsFragment("FragmentCameraEffect");
        }

    }

    private void fadeOutView(final View view) {
        // Animates the view to half scale, then hides it with GONE in onAnimationEnd.
        // showBeautyTip uses it to dismiss the tip.
        view.animate().scaleX(0.5f).scaleY(0.5f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }


    /**
     * Writes the nine shape values of the current face entity to the CAMERA_FACE row with the same
     * material id, as one UPDATE statement built by string concatenation. When there is no current
     * entity it does nothing. saveFaceDataAsync runs it on the background executor.
     */
    private static void saveFaceParams() {
        List<String> updateSqls = new ArrayList<>();
        FaceEntity currentFaceEntity = PictureData.getInstance().currentFaceEntity.value;
        if (currentFaceEntity != null) {
            final String sqlHead = "UPDATE CAMERA_FACE SET ";
            StringBuilder sql = new StringBuilder(sqlHead);
            // Every column except the last one is followed by a comma, so the SET list closes
            // directly before the WHERE clause.
            sql.append("CN_SMALL_FACE_VALUE=" + currentFaceEntity.getSmallFaceValue() + ',');
            sql.append("CN_CHIN_VALUE=" + currentFaceEntity.getChinValue() + ',');
            sql.append("CN_NARROW_FACE_VALUE=" + currentFaceEntity.getNarrowFaceValue() + ',');
            sql.append("CN_SHORT_FACE_VALUE=" + currentFaceEntity.getShortFaceValue() + ',');
            sql.append("CN_ENLARGE_EYE_VALUE=" + currentFaceEntity.getEnlargeEyeValue() + ',');
            sql.append("CN_SLIM_NOSE_VALUE=" + currentFaceEntity.getSlimNoseValue() + ',');
            sql.append("CN_MOUTH_TYPE_VALUE=" + currentFaceEntity.getMouthTypeValue() + ',');
            sql.append("CN_HUMERUS_VALUE=" + currentFaceEntity.getHumerusValue() + ',');
            sql.append("CN_FOREHEAD_VALUE=" + currentFaceEntity.getForeheadValue());
            sql.append(" WHERE MATERIAL_ID=" + currentFaceEntity.getMaterialId());
            updateSqls.add(sql.toString());
            int size = updateSqls.size();
            // The array always holds exactly one statement here.
            MelteNorDbHelper.getInstance().executeStatements(updateSqls.toArray(new String[size]));
        }
    }

    /**
     * Builds ten fixed rows: index 0 is the skin row and indexes 1 to 9 are adjustment rows, each
     * with its effect code. Other code depends on this order: onItemSelected inserts the whole
     * block at adapter index 1, and indexOfEffectType returns indexes into it.
     */
    private List<FaceItem> defaultFaceItems() {
        List<FaceItem> itemList = new ArrayList<>();
        // The first argument 4 equals TYPE_SKIN, so this row binds as a BackViewHolder and opens
        // the beauty level panel instead of the seek bar. Its effect code 0 is one of the centred
        // seek bar types.
        itemList.add(new FaceItem(4, new FaceIconRes(R.drawable.meitu_camera_face_buffing_black, R.drawable.meitu_camera_face_buffing_white, R.string.meitu_beauty__main_buffing, 0)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_small_black, R.drawable.meitu_camera_face_small_white, R.string.meitu_camera__face_adjust_small_face, 4098)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_big_eyes_black, R.drawable.meitu_camera_face_big_eyes_white, R.string.meitu_camera__face_adjust_big_eyes, 4097)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_narrow_black, R.drawable.meitu_camera_face_narrow_white, R.string.meitu_video_beauty_other_narrow_face, 4111)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_short_black, R.drawable.meitu_camera_face_short_white, R.string.meitu_video_beauty_other_short_face, 4113)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_thin_nose_black, R.drawable.meitu_camera_face_thin_nose_white, R.string.meitu_camera__face_adjust_thin_nose, 4100)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_chin_black, R.drawable.meitu_camera_face_chin_white, R.string.meitu_camera__face_adjust_chin, 4099)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_mouth_shape_black, R.drawable.meitu_camera_face_mouth_shape_white, R.string.meitu_camera__face_adjust_mouth_type, 4101)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_forehead_black, R.drawable.meitu_camera_face_forehead_white, R.string.meitu_camera__face_adjust_forehead, 4114)));
        itemList.add(new FaceItem(FaceItem.TYPE_ACTIVATE_CHOOSE, new FaceIconRes(R.drawable.meitu_camera_face_humerus_black, R.drawable.meitu_camera_face_humerus_white, R.string.meitu_camera__face_adjust_humerus, 4112)));

        return itemList;
    }


    /**
     * 封装了按钮的图片信息
     */
    private class FaceIconRes {
        /**
         * darkIconRes is shown on the light background and lightIconRes on the dark one (see
         * onBindViewHolder); nameRes is the label string.
         */
        public int darkIconRes, nameRes, lightIconRes;
        /**
         * Becomes currentEffectType when the row is chosen. It is the key for the controllers, for
         * the seek bar value, and for the labels reported by trackItemClick.
         */
        int effectType;

        private FaceIconRes(int darkIconRes, int lightIconRes, int nameRes, int effectType) {
            this.darkIconRes = darkIconRes;
            this.nameRes = nameRes;
            this.lightIconRes = lightIconRes;
            this.effectType = effectType;
        }
    }

    /**
     * 封装了每一条的类型信息
     */

    public class FaceItem {
        /**
         * getItemViewType returns these type values as RecyclerView view types. onCreateViewHolder
         * gives TYPE_ACTIVATE_CHOOSE and TYPE_DEFAULT their own layouts, and every other type gets
         * the back layout.
         */
        private static final int TYPE_ACTIVATE_CHOOSE = 1;
        private static final int TYPE_DEFAULT = 0;
        private static final int TYPE_NO_CHOOSE = 2;
        private static final int TYPE_CUSTOM_FACE = 3;
        private static final int TYPE_SKIN = 4;
        private int type;
        /**
         * Set only by the entity constructor, so it is null for adjustment and skin rows.
         */
        private FaceEntity entity;
        /**
         * Set only by the icon constructor, so it is null for face rows. Callers that read
         * effectType first check the row type or whether this is null.
         */
        private FaceIconRes iconRes;

        FaceItem(int type, FaceEntity entity) {
            this.entity = entity;
            this.type = type;
        }

        FaceItem(int type, FaceIconRes iconRes) {
            this.iconRes = iconRes;
            this.type = type;
        }

        public FaceEntity getEntity() {
            return entity;
        }

        FaceIconRes getIconRes() {
            return iconRes;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Adapter whose visible contents are items2, not the base class's grouped data. getItemCount,
     * getItemViewType and binding all read items2, while the selected position is tracked by
     * GroupedMaterialAdapter.
     */
    private class FaceAdapter extends GroupedMaterialAdapter<SelectableViewHolder> {
        /**
         * onItemSelected changes this list directly through insertItem, addItems, removeItems and
         * removeItem.
         */
        private List<FaceItem> items2 = new ArrayList<>();

        /**
         * Builds faceItems and defaultItem from the first subcategory's materials, but fills
         * items2 with only the skin and adjustment rows. data must hold at least one element. A
         * null first element returns early and leaves items2 empty.
         */
        FaceAdapter(List<SubCategoryEntity> data, int listMode) {
            super(data, listMode);
            SubCategoryEntity entity = data.get(0);
            if (entity == null) {
                return;
            }
            // Assigns the fragment's fields, not fields of the adapter, so each new adapter
            // replaces the lists the fragment reads.
            faceItems = buildFaceItems(data.get(0).getMaterials());
            //添加美肤和五官调节项
            defaultFaceItems = defaultFaceItems();
            items2.addAll(defaultFaceItems);

        }

        /**
         * Leaves items2 empty, so an adapter built this way shows no rows until rows are added.
         */
        FaceAdapter(SubCategoryEntity data, int listMode) {
            super(data, listMode);

        }

        @Override
        public int getMaterialPosition(long categoryId, long subCategoryId, int materialId) {
            // Always returns 0, so any base-class lookup by material id lands on the first row.
            return 0;
        }

        private List<FaceItem> getItems2() {
            return items2;
        }

        @Override
        public void clearAll() {
            super.clearAll();
        }

        @Override
        public void resetWith(@NonNull SubCategoryEntity data) {
            super.resetWith(data);
        }

        /**
         * Does not notify the RecyclerView. In onItemSelected, the selectPosition call that
         * follows is the next adapter update.
         */
        public void insertItem(int position, FaceItem item) {
            if (items2 != null) {
                items2.add(position, item);
            }
        }

        @Override
        public int getItemCount() {
            return items2 == null ? 0 : items2.size();
        }

        @Override
        public int getItemViewType(int position) {

            if (items2 != null) {
                // position must lie within items2; the base view type is used only for a null row.
                FaceItem faceitem = items2.get(position);
                if (faceitem != null) {
                    return faceitem.getType();
                }
            }

            return super.getItemViewType(position);
        }

        void addItems(int ordering, List<FaceItem> items) {
            if (items != null) {
                items2.addAll(ordering, items);
                notifyDataSetChanged();
            }
        }


        /**
         * FaceItem keeps Object identity, so only the instances from defaultFaceItems are removed.
         * That includes the skin row at index 0 of the block.
         */
        void removeItems(List<FaceItem> items) {
            if (items != null) {
                items2.removeAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Unlike addItems and removeItems, this reports the change through the base class's
         * onItemRemoved instead of a full refresh.
         */
        public void removeItem(int position) {
            if (items2 != null) {
                items2.remove(position);
                onItemRemoved(position);
            }
        }

        @Override
        @NonNull
        public SelectableViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            SelectableViewHolder holder;


            if (viewType == FaceItem.TYPE_ACTIVATE_CHOOSE) {
                // Inflating with a null parent drops the root layout's layout_ attributes, so the
                // RecyclerView's default layout params apply to each row.
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__face_adjust_selector, null);
                AdjustViewHolder viewHolder = new AdjustViewHolder(itemView, itemClickListener);
                viewHolder.icon = itemView.findViewById(R.id.face_icon);
                viewHolder.nameText = itemView.findViewById(R.id.name_tv);
                viewHolder.background = itemView.findViewById(R.id.face_background);
                holder = viewHolder;

            } else if (viewType == FaceItem.TYPE_DEFAULT) {
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_advanced_face, null);
                FaceViewHolder viewHolder = new FaceViewHolder(itemView, itemClickListener);
                viewHolder.strokeView = itemView.findViewById(R.id.stroke_iv);
                viewHolder.picView = itemView.findViewById(R.id.pic_iv);
                viewHolder.backView = itemView.findViewById(R.id.back_iv);
                viewHolder.nameText = itemView.findViewById(R.id.name_tv);
                holder = viewHolder;

            } else {
                View itemView = View.inflate(parent.getContext(), R.layout.meitu_camera__recyclerview_item_back, null);
                BackViewHolder viewHolder = new BackViewHolder(itemView, itemClickListener);
                viewHolder.nameText = itemView.findViewById(R.id.name_tv);
                viewHolder.icon = itemView.findViewById(R.id.face_icon);
                viewHolder.strokeView = itemView.findViewById(R.id.stroke_iv);
                viewHolder.adjustText = itemView.findViewById(R.id.face_adjust_tv);
                viewHolder.adjustIcon = itemView.findViewById(R.id.face_adjust_icon);
                holder = viewHolder;

            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final SelectableViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (holder.itemView != null) {
                // Stores the bind-time adapter position as the row's plain tag.
                holder.itemView.setTag(position);
            }

            FaceItem item = items2.get(position);
            if (item == null) {
                return;
            }

            if (holder instanceof FaceViewHolder) {
                FaceViewHolder viewHolder = (FaceViewHolder) holder;
                // Face-material rows never show the back arrow.
                viewHolder.backView.setVisibility(View.GONE);
                MaterialEntity entity = item.getEntity();
                if (entity == null) {
                    return;
                }

                if (viewHolder.itemView != null) {
                    // Tags the row with its material id under a dedicated key, separate from the
                    // position tag.
                    viewHolder.itemView.setTag(R.id.tag_material_show_materialid, entity.getMaterialId());
                }

                // The text colour depends only on the background; selection only adds or removes
                // the click-shape stroke.
                if (position == getSelectedPosition()) {
                    viewHolder.strokeView.setVisibility(View.VISIBLE);
                    GradientDrawable drawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_click_shape);
                    viewHolder.strokeView.setBackground(drawable);
                    if (lightBackground) {
                        viewHolder.nameText.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.nameText.setTextColor(Color.WHITE);
                    }
                } else {
                    viewHolder.strokeView.setBackground(null);
                    if (lightBackground) {
                        viewHolder.nameText.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.nameText.setTextColor(Color.WHITE);
                    }
                }
                viewHolder.nameText.setText(entity.getMaterialName());
                // this drawable should display material
                int pos = position;
                // Position 0 shows a fixed "none" image instead of a material thumbnail, using the
                // opaque or plain variant to suit the background.
                if (0 == pos) {
                    if (lightBackground) {
                        viewHolder.picView.setImageResource(R.drawable.meitu_filter__none_opacity);
                    } else {
                        viewHolder.picView.setImageResource(R.drawable.meitu_filter__none);
                    }
                } else {
                    // Every other face row loads its material thumbnail with a 60 radius and the
                    // background-specific placeholder.
                    displayThumbnailWithRadius(viewHolder.picView, entity, currentPlaceholder, 60);
                }

            } else if (holder instanceof AdjustViewHolder) {

                AdjustViewHolder viewHolder = (AdjustViewHolder) holder;
                FaceIconRes iconRes = item.getIconRes();

                if (iconRes == null) {
                    return;
                }
                viewHolder.nameText.setText(iconRes.nameRes);
                if (lightBackground) {
                    // The light background gets the dark icon for contrast, and the dark
                    // background gets the light one.
                    viewHolder.icon.setImageResource(iconRes.darkIconRes);
                    viewHolder.nameText.setTextColor(Color.BLACK);
                } else {
                    viewHolder.icon.setImageResource(iconRes.lightIconRes);
                    viewHolder.nameText.setTextColor(Color.WHITE);
                }

                if (position == getSelectedPosition()) {
                    GradientDrawable drawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_click_shape);
                    viewHolder.background.setBackground(drawable);
                } else {
                    viewHolder.background.setBackground(null);
                }

                // While a sticker is active, adjustment rows lose their selection background and
                // are dimmed to half alpha, and the reset button is disabled. Binding these rows
                // therefore also changes resetView.
                if (!isNoSticker()) {
                    viewHolder.background.setBackground(null);
                    viewHolder.background.setAlpha(0.5f);
                    viewHolder.icon.setAlpha(0.5f);
                    viewHolder.nameText.setAlpha(0.5f);
                    resetView.setEnabled(false);
                } else {
                    viewHolder.background.setAlpha(1f);
                    viewHolder.icon.setAlpha(1f);
                    viewHolder.nameText.setAlpha(1f);
                    // With no sticker, the reset button follows the current entity's values.
                    updateResetEnabled();
                }

            } else if (holder instanceof BackViewHolder) {
                BackViewHolder viewHolder = (BackViewHolder) holder;
                // Back row: shows the back icon and the back label, without the adjust marker.
                if (item.type == FaceItem.TYPE_NO_CHOOSE) {
                    viewHolder.adjustIcon.setVisibility(View.GONE);
                    if (lightBackground) {
                        viewHolder.icon.setImageResource(R.drawable.meitu_camera__recyclerview_back_icon);
                        viewHolder.nameText.setTextColor(Color.BLACK);

                    } else {
                        viewHolder.icon.setImageResource(R.drawable.meitu_camera__recyclerview_white_icon);
                        viewHolder.nameText.setTextColor(Color.WHITE);
                    }
                    String name = getResources().getString(R.string.meitu_camera__face_back);
                    viewHolder.nameText.setText(name);

                } else if (item.type == FaceItem.TYPE_CUSTOM_FACE) {

                    // The custom-face row loads the local custom-face drawable through Glide with
                    // the rounded-corner transform, falling back to the current placeholder.
                    GlideRequestsFactory.with(BeautyFaceFragment.this).load(customFacePlaceholder).transform(roundedCorners).placeholder(currentPlaceholder).error(currentPlaceholder).into(viewHolder.icon);
                    if (lightBackground) {
                        viewHolder.nameText.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.nameText.setTextColor(Color.WHITE);
                    }
                    // A custom-face row always has an entity, because buildFaceItems creates it
                    // from one.
                    String name = item.entity.getMaterialName();
                    viewHolder.nameText.setText(name);
                    GradientDrawable drawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_adjust_shape);

                    // When selected, the custom-face row shows the adjust label and stroke;
                    // otherwise it shows the adjust icon instead.
                    if (position == getSelectedPosition()) {

                        viewHolder.adjustIcon.setVisibility(View.GONE);
                        viewHolder.strokeView.setBackground(drawable);
                        viewHolder.adjustText.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.adjustIcon.setVisibility(View.VISIBLE);
                        viewHolder.strokeView.setBackground(null);
                        viewHolder.adjustText.setVisibility(View.INVISIBLE);

                    }

                } else if (item.type == FaceItem.TYPE_SKIN) {
                    // Skin row: the buffing icon matches the background, and a stroke marks it
                    // when selected.
                    if (lightBackground) {
                        viewHolder.icon.setImageResource(R.drawable.meitu_camera_face_buffing_black);
                        viewHolder.nameText.setTextColor(Color.BLACK);
                    } else {
                        viewHolder.icon.setImageResource(R.drawable.meitu_camera_face_buffing_white);
                        viewHolder.nameText.setTextColor(Color.WHITE);
                    }
                    viewHolder.adjustIcon.setVisibility(View.GONE);
                    GradientDrawable drawable = (GradientDrawable) BaseApplication.getApplication().getResources().getDrawable(R.drawable.meitu_camera_face_click_shape);
                    if (position == getSelectedPosition()) {
                        viewHolder.strokeView.setBackground(drawable);
                    } else {
                        viewHolder.strokeView.setBackground(null);
                    }
                    viewHolder.nameText.setText(R.string.meitu_beauty__main_buffing);

                }
            }

        }


        /**
         * 素材实体类转化成封装信息
         */
        private List<FaceItem> buildFaceItems(List<MaterialEntity> entities) {
            // Skips null materials and casts every other one to FaceEntity, keeping source order.
            // The custom-face id becomes a TYPE_CUSTOM_FACE row and is stored as defaultItem, so a
            // repeated id leaves the last one there. Every other material becomes a TYPE_DEFAULT
            // row.
            List<FaceItem> faceItems = new ArrayList<>();

            for (MaterialEntity entity : entities) {
                if (entity == null) {
                    continue;
                }
                FaceItem item;
                if (entity.getMaterialId() == 50001000L) {
                    item = new FaceItem(FaceItem.TYPE_CUSTOM_FACE, (FaceEntity) entity);
                    faceItems.add(item);
                    defaultItem = item;
                } else {
                    item = new FaceItem(FaceItem.TYPE_DEFAULT, (FaceEntity) entity);
                    faceItems.add(item);
                }
            }

            return faceItems;

        }
    }

    /*美型素材项的图片和字体*/
    private static class FaceViewHolder extends SelectableViewHolder {
        /**
         * Views of a face-material row: thumbnail, back arrow, selection stroke and name label.
         */
        ImageView picView, backView;
        ImageView strokeView;
        TextView nameText;

        FaceViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }

    /*五官调节项的图片和字体 */
    private static class AdjustViewHolder extends SelectableViewHolder {
        /**
         * Views of an adjustment row; background carries the selection shape and is dimmed while a
         * sticker is active.
         */
        ImageView icon;
        TextView nameText;
        ImageView background;

        AdjustViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);
        }
    }


    /**
     * 返回、自定义和美肤项的图片和字体
     */
    private static class BackViewHolder extends SelectableViewHolder {
        /**
         * Views shared by the back, custom-face and skin rows; adjustIcon and adjustText only
         * matter for the custom-face row.
         */
        ImageView icon;
        ImageView strokeView;
        ImageView adjustIcon;
        TextView nameText, adjustText;

        BackViewHolder(View itemView, View.OnClickListener clickListener) {
            super(itemView, clickListener);

        }


    }

    /**
     * Scans all of faceItems without stopping, so with duplicate ids the last match becomes
     * selectedItem. If nothing matches, selectedItem keeps its old value. Each match also logs the
     * entity's id2.
     */
    private void findSelectedFaceItem(FaceEntity entity) {
        if (entity == null) {
            return;
        }


        for (FaceItem item : faceItems) {
            if (item.entity.getMaterialId() == entity.getMaterialId()) {
                selectedItem = item;
                PugLog.recordLevel1("faceEntityId", "" + selectedItem.entity.id2);
            }
        }
    }

    /**
     * Sets the seek bar's visibility directly, without the sticker and skin checks that
     * updateSeekBarVisibility applies. It does nothing when there is no seek bar.
     */
    private void setSeekBarVisibility(int visibility) {
        if (seekBar == null) {
            return;
        }
        if (visibility != View.VISIBLE) {
            seekBar.setVisibility(visibility);
        } else {
            seekBar.setVisibility(visibility);
        }
    }

    /**
     * For the custom-face entity, the slider value is sent for currentEffectType. Other entities
     * reapply their stored values and ignore value. Nothing happens until an earlier lookup has
     * set stickerHelper and selectedItem holds an entity.
     */
    private void applyFaceValue(float value) {
        if (stickerHelper != null) {
            if (selectedItem != null && selectedItem.entity != null) {
                if (selectedItem.entity.getMaterialId() == 50001000L) {
                    stickerHelper.applyFaceParam(currentEffectType, value);
                } else {
                    stickerHelper.applyFaceValues();
                }
            }
        }
    }


    /**
     * Picks light or dark styling. A 16:9 ratio with a non-horizontal picture and no 4:3 flag
     * gives dark; otherwise the result is light only when the panel came from the preview page.
     * Effect mode 1 forces dark. Example: 4:3, from the preview page, effect mode 0 gives light
     * with darkPlaceholder. Callers rebind rows afterwards to pick up the change.
     */
    @SuppressLint("deprecated")
    private void updateResetStyle(View rootView) {
        if (rootView == null) {
            return;
        }

        Bundle args = getArguments();
        boolean isHorizontalPicture = args != null && args.getBoolean("key_is_horizontal_picture", false);

        boolean isEffectMode = effectMode == 1;
        if (CameraSettings.ratioConfig.getFloat().floatValue() == (16f / 9) && !isHorizontalPicture && !ratio43) {
            lightBackground = false;
            currentPlaceholder = grayPlaceholder;
        } else {
            if (!fromPreviewPage) {
                lightBackground = false;
                currentPlaceholder = grayPlaceholder;
            } else {
                lightBackground = true;
                currentPlaceholder = darkPlaceholder;
            }
        }

        if (isEffectMode) {
            lightBackground = false;
            currentPlaceholder = grayPlaceholder;
        }

        if (lightBackground) {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_camera__face_reset_sel);
            // setCompoundDrawables draws nothing useful without bounds, so the bounds are set to
            // the drawable's minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            resetView.setCompoundDrawables(drawable, null, null, null);
            resetView.setTextColor(getResources().getColorStateList(R.color.meitu_camera__beauty_face_reset_text_sel));
            dropdownView.setImageResource(R.drawable.meitu_camera__face_dropdown_sel_white);
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.meitu_camera__face_reset_dark_sel);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            resetView.setCompoundDrawables(drawable, null, null, null);
            resetView.setTextColor(getResources().getColorStateList(R.color.meitu_camera__beauty_face_reset_text_dark_sel));
            dropdownView.setImageResource(R.drawable.meitu_camera__face_dropdown_sel_black);
        }
    }

    /**
     * Returns true, without reporting, only for an adjustment row whose effect already equals
     * currentEffectType; every other path returns false. Adjustment and skin clicks report a
     * label. A face row reports its id, or a fixed label for 5001505000, only when it differs from
     * selectedItem.
     */
    private boolean trackItemClick(FaceItem item) {
        if (item.type != FaceItem.TYPE_DEFAULT && item.type != FaceItem.TYPE_CUSTOM_FACE) {
            if (item.type == FaceItem.TYPE_ACTIVATE_CHOOSE) {
                int effectType = item.getIconRes().effectType;
                // This must run before onItemSelected changes currentEffectType; otherwise every
                // adjustment click would look like a repeat.
                if (currentEffectType == effectType) {
                    return true;
                }
                if (effectType == 4098) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "小脸");
                } else if (effectType == 4099) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "下巴");
                } else if (effectType == 4111) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "窄脸");
                } else if (effectType == 4113) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "短脸");
                } else if (effectType == 4097) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "大眼");
                } else if (effectType == 4100) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "瘦鼻");
                } else if (effectType == 4101) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "嘴型");
                } else if (effectType == 4114) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "额头");
                } else if (effectType == 4112) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "颧骨");
                } else if (effectType == 0) {
                    EventReporter.onEvent("camera_facebuttonclick", "点击", "肤色");
                }

            } else if (item.type == FaceItem.TYPE_SKIN) {
                EventReporter.onEvent("camera_facebuttonclick", "点击", "磨皮");
            }
        } else if (item != selectedItem) {
            FaceEntity entity = item.getEntity();
            if (entity != null) {
                PugLog.recordLevel1("switchClick1", (entity.getMaterialId() == 5001505000L) ? "原图" : "" + entity.getMaterialId());
                EventReporter.onEvent("camera_faceswitchclic", "点击", (entity.getMaterialId() != 5001505000L) ? "" + entity.getMaterialId() : "原图");

            }
        }
        return false;
    }

    /**
     * Reshapes the rows for the clicked item and sets the effect state. A repeated click on the
     * custom-face row expands the adjustment block. The back row and face rows collapse it and put
     * defaultItem back at index 1. The skin row opens the level panel, and adjustment rows show
     * the seek bar and load its value. It ends by selecting the position after those shifts.
     */
    private void onItemSelected(int position) {

        FaceAdapter faceAdapter = (FaceAdapter) panelAnimator.materialAdapter;

        if (faceAdapter == null) {
            return;
        }

        List<FaceItem> items = faceAdapter.getItems2();
        // The adapter's selected position must index items2, or this call throws.
        FaceItem originalItem = items.get(faceAdapter.getSelectedPosition());

        FaceItem item = items.get(position);
        if (item == null) {
            return;
        }

        // itemClickListener reads this after the method returns, to skip applying the entity
        // again.
        if (item == originalItem) {
            reselected = true;
        }

        if (item.iconRes != null && item.type == FaceItem.TYPE_ACTIVATE_CHOOSE) {
            // Called for its effect on pendingEffectType; the returned slot is discarded here.
            mapEffectToIndex(item.iconRes.effectType);
        }

        if (item.type == FaceItem.TYPE_CUSTOM_FACE) {
            if (reselected) {
                EventReporter.onEvent("camera_fivesensessetclick");
                pendingEffectType = 4098;
                faceAdapter.removeItem(1);
                faceAdapter.addItems(1, defaultFaceItems);
                // Example: with the custom-face row at 1, removing index 1 and inserting the ten
                // rows at 1 puts the small-face adjustment at index 2. mapEffectToIndex(4098)
                // returns 0 because 4098 is not one of its codes, so position becomes 1 + 0 + 1 =
                // 2.
                position = position + mapEffectToIndex(pendingEffectType) + 1;
                setSeekBarVisibility(View.VISIBLE);
            }
            // On a first click, this takes whatever pendingEffectType an earlier mapping left
            // behind.
            currentEffectType = pendingEffectType;
        } else if (item.type == FaceItem.TYPE_NO_CHOOSE) {
            EventReporter.onEvent("camera_fivesensescloseclick");
            faceAdapter.removeItems(defaultFaceItems);
            // removeItems also removes the skin row, and defaultItem then returns at index 1.
            faceAdapter.insertItem(1, defaultItem);
            setSeekBarVisibility(View.INVISIBLE);
        } else if (item.type == FaceItem.TYPE_SKIN) {
            EventReporter.onEvent("camera_fivesensescloseclick");
            showBeautyLevelPanel();

        } else if (item.type == FaceItem.TYPE_DEFAULT) {

            // Collapses only when every block instance is present, which means the block is
            // expanded.
            if (items.containsAll(defaultFaceItems)) {
                EventReporter.onEvent("camera_fivesensescloseclick");
                faceAdapter.removeItems(defaultFaceItems);
                faceAdapter.insertItem(1, defaultItem);
                // The face with id 5001505000 is selected at position 0 after the collapse.
                if (item.entity != null && item.entity.getMaterialId() == 5001505000L) {
                    position = 0;
                } else {
                    // Example: a face row at position 12 becomes 12 − 10 + 1 = 3, because the ten
                    // block rows before it are removed and defaultItem is inserted at 1.
                    position = position - defaultFaceItems.size() + 1;
                }
                setSeekBarVisibility(View.INVISIBLE);
            }
            // Any face-row click resets the adjustment to the small-face code.
            currentEffectType = 4098;

        } else if (item.type == FaceItem.TYPE_ACTIVATE_CHOOSE) {
            setSeekBarVisibility(View.VISIBLE);
            currentEffectType = item.getIconRes().effectType;
            // Reloads the stored value only after currentEffectType changes, so the seek bar shows
            // the new adjustment.
            refreshSeekBarValue();
        }
        faceAdapter.selectPosition(position, true);
    }

    //查找当前的effectType对应defaultFaceItem中的位置，默认是小脸 return 0 。

    private int indexOfEffectType(int effectType) {
        // Stores effectType as pendingEffectType, but searches defaultFaceItems for
        // currentEffectType and returns the first matching index, or 0. Example: with
        // currentEffectType 4098 the result is 1, because index 0 holds the skin row with effect
        // 0.
        int index = 0;
        pendingEffectType = effectType;
        if (defaultFaceItems != null) {
            for (int i = 0; i < defaultFaceItems.size(); i++) {
                if (defaultFaceItems.get(i).getIconRes().effectType == currentEffectType) {
                    index = i;
                    break;
                }
            }
        }
        return index;

    }

    private int mapEffectToIndex(int effectType) {
        // Maps a second set of effect codes to a slot and to the effect type stored in
        // pendingEffectType. For example, code 0 yields slot 1 and pendingEffectType 4097. Any
        // code not listed returns 0 and leaves pendingEffectType unchanged.
        int position = 0;
        if (effectType == 12) {
            position = 2;
            pendingEffectType = 4113;
        } else if (effectType == 0) {
            position = 1;
            pendingEffectType = 4097;
        } else if (effectType == 1) {
            position = 0;
            pendingEffectType = 4098;
        } else if (effectType == 2) {
            position = 5;
            pendingEffectType = 4099;
        } else if (effectType == -1) {
            position = 4;
            pendingEffectType = 0;
        } else if (effectType == 3) {
            position = 3;
            pendingEffectType = 4100;
        } else if (effectType == 4) {
            position = 6;
            pendingEffectType = 4101;
        } else if (effectType == 13) {
            position = 7;
            pendingEffectType = 4114;
        } else if (effectType == 11) {
            position = 8;
            pendingEffectType = 4112;
        }
        return position;
    }

    public BeautyFaceFragment() {
    }

    public static BeautyFaceFragment newInstance(boolean isFromPreviewPage, boolean transBg, boolean isHorizontalPicture, boolean ratio43, boolean lockHueEffect, int effectMode) {
        // Packs the panel's setup into the arguments: one list without subcategory UI, downloads
        // allowed off Wi-Fi, the default face subcategory first, and auto-apply. onCreate reads
        // the preview-page flag and effect mode, initViews reads the 4:3 flag, and
        // updateResetStyle reads the horizontal-picture flag.
        BeautyFaceFragment fragment = new BeautyFaceFragment();

        Bundle args = new Bundle();
        //仅使用单列模式
        args.putLong("long_arg_key_involved_sub_module", SubModule.CAMERA_ADVANCED_FACE.getSubModuleId());
        args.putBoolean("boolean_arg_key_has_subcategory_list_ui", false);
        args.putBoolean("arg_key_category_materials_use_single_list", true);
        args.putBoolean("arg_key_download_on_non_wifi", true);
        args.putLong("arg_key_initial_selected_subcategory_id", Category.CAMERA_FACE.getDefaultSubCategoryId());
        args.putBoolean("boolean_arg_key_auto_apply", true);
        args.putBoolean("key_from_preview_page", isFromPreviewPage);
        args.putBoolean("trans_bg", transBg);
        args.putBoolean("key_is_horizontal_picture", isHorizontalPicture);
        args.putBoolean("key_should_be_treated_as_ratio_43", ratio43);
        args.putBoolean("key_hue_effect_locked", lockHueEffect);
        args.putInt("key_temp_effect_mode", effectMode);
        fragment.setArguments(args);

        return fragment;

    }

    public void refreshSeekBarValue() {
        // Asks the controller to load the stored progress for currentEffectType into the seek bar.
        // Does nothing before initViews has created the controller.
        if (seekBarController != null) {
            seekBarController.updateSeekBarProgress(currentEffectType);
        }
    }

    @NonNull
    @Override
    public GroupedMaterialAdapter instantiateMaterialAdapter(List<SubCategoryEntity> subCategoryInfos, int currentSubCategoryId) {
        // The list constructor fills items2 with the default rows and builds faceItems.
        return new FaceAdapter(subCategoryInfos, listMode);
    }

    @Override
    public void onStateChanged(boolean cameraOpened) {
        // Rebinds first so dimming and reset state follow the new sticker state. With a sticker
        // active, the level panel takes over. With no sticker and the camera not opened on a
        // visible panel, a selected skin row also opens the level panel; otherwise the list, the
        // seek bar and the one-time tip appear. In every other case the seek bar is hidden.
        notifyAdapterChanged();
        if (!isNoSticker()) {
            showBeautyLevelPanel();
        } else if (!cameraOpened && !isHidden()) {
            FaceAdapter faceAdapter = (FaceAdapter) panelAnimator.materialAdapter;
            if (faceAdapter != null && faceAdapter.getItems2() != null) {
                // The selected position must index items2.
                FaceItem seletedItem = (FaceItem) faceAdapter.getItems2().get(faceAdapter.getSelectedPosition());
                if (seletedItem.getType() == FaceItem.TYPE_SKIN) {
                    showBeautyLevelPanel();
                    return;
                }
            }
            setPanelVisibility(View.VISIBLE);
            updateSeekBarVisibility(View.VISIBLE);
            showBeautyTip();
        } else {
            updateSeekBarVisibility(View.INVISIBLE);
        }
    }

    public void notifyAdapterChanged() {
        RecyclerView.Adapter adapter = panelAnimator.materialAdapter;
        if (adapter == null) {
            return;
        }
        needsRefresh = true;
        // A full rebind, so every row reapplies its alpha, colours and selection stroke.
        adapter.notifyDataSetChanged();
    }

    public void scrollToPosition(int position) {
        // Centres the row with a smooth scroll through the shared recycler utility.
        RecyclerViewUtils.smoothScrollToCenter(panelAnimator.materialRecycler.getLayoutManager(), panelAnimator.materialRecycler, position);
    }

    public void setPanelVisibility(int visibility) {
        if (filterSelectorView != null) {
            filterSelectorView.setVisibility(visibility);
        }
    }

    public void setBeautyHost(CameraEffectFragment host) {
        beautyHost = host;
    }

    public void showBeautyTip() {
        // Shows the tip only until the preference flag is written, so at most once per stored
        // preferences.
        if (PrefsHelper.getBoolean("BeautyLevel", "beautylevel_pop_show", false)) {
            return;
        }
        // rootView must already be inflated, so this only works after onCreateView.
        final View tipLayout = rootView.findViewById(R.id.meitu_camera_beauty_level_tip_layout);
        tipLayout.setVisibility(View.VISIBLE);
        final RecyclerView recyclerView = panelAnimator.materialRecycler;
        recyclerView.scrollToPosition(0);
        // After 3000 ms the tip shrinks and is hidden by fadeOutView.
        rootView.postDelayed(() -> fadeOutView(tipLayout), 3000L);
        // The flag is written at once, so a second call within those 3 seconds returns early.
        PrefsHelper.putBoolean("BeautyLevel", "beautylevel_pop_show", true);
    }

    public void showBeautyLevelPanel() {
        // Hides this panel's list and seek bar before showing the level fragment in
        // frame_beauty_level.
        setPanelVisibility(View.GONE);
        setSeekBarVisibility(View.INVISIBLE);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Reuses the child fragment found by tag, so repeated calls never add a second copy.
        this.beautyLevelFragment = (BeautyLevelFragment) fragmentManager.findFragmentByTag("FragmentBeautyLevel");
        if (beautyLevelFragment == null) {
            beautyLevelFragment = BeautyLevelFragment.newInstance(true, true, false, false, 0);
            fragmentTransaction.add(R.id.frame_beauty_level, beautyLevelFragment, "FragmentBeautyLevel");
        }

        fragmentTransaction.show(beautyLevelFragment);
        // refresh and setListener run before the commit. commitNowAllowingStateLoss executes the
        // transaction synchronously, even after state has been saved.
        beautyLevelFragment.refresh();
        beautyLevelFragment.setListener(this);
        fragmentTransaction.commitNowAllowingStateLoss();
    }

    public void refreshPanel() {
        // Same decision as onStateChanged but without the camera and visibility checks, and
        // without touching the seek bar.
        notifyAdapterChanged();
        if (isNoSticker()) {
            FaceAdapter faceAdapter = (FaceAdapter) panelAnimator.materialAdapter;
            if (faceAdapter != null && faceAdapter.getItems2() != null) {
                FaceItem seletedItem = (FaceItem) faceAdapter.getItems2().get(faceAdapter.getSelectedPosition());
                if (seletedItem.getType() == FaceItem.TYPE_SKIN) {
                    showBeautyLevelPanel();
                    return;
                }
            }
            setPanelVisibility(View.VISIBLE);
            showBeautyTip();
        } else {
            showBeautyLevelPanel();
        }
    }

    @Override
    public boolean onCategoryDataChanged(boolean hasSubCategoryListUI, long categoryId, List<SubCategoryEntity> subCategoryInfos) {
        return super.onCategoryDataChanged(hasSubCategoryListUI, categoryId, subCategoryInfos);
    }

    public void saveFaceDataAsync() {

        // Reads currentFaceEntity when the task runs on the executor, not at the moment this is
        // called.
        BackgroundExecutor.execute(() -> saveFaceParams());


    }


    @Override
    public void onDataLoaded(boolean hasSubCategoryListUI) {

        super.onDataLoaded(hasSubCategoryListUI);


    }

    @NonNull
    @Override
    public GroupedMaterialAdapter createMaterialAdapter(SubCategoryEntity subCategoryEntity, int currentSubCategoryId) {
        // The single-subcategory constructor leaves items2 empty.
        return new FaceAdapter(subCategoryEntity, listMode);
    }

    @NonNull
    @Override
    public MaterialClickListener instantiateMaterialCustomer() {
        // canApply resets to the default face before the base class decides. applyMaterial applies
        // the face but always returns false.
        return new DefaultMaterialFilter() {
            @Override
            public boolean canApply() {
                resetToDefaultFace();
                return super.canApply();
            }

            @Override
            public boolean applyMaterial(MaterialEntity item) {
                FaceEntity entity = (FaceEntity) item;
                if (entity != null) {
                    applyFaceEntity(entity);
                }
                return false;
            }
        };
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Reset needs a current entity and the seek bar controller, which shows a dialog anchored
        // on the reset button.
        if (id == R.id.reset_tv) {
            EventReporter.onEvent("camera_fivesensesreset");
            MaterialEntity entity = PictureData.getInstance().currentFaceEntity.value;
            if (entity != null) {
                seekBarController.showResetDialog(resetView, entity.getMaterialId());
            }
        } else if (id == R.id.dropdown_tv) {
            // The dropdown requires the context to be an ActivityCamera. The collapse is posted,
            // so it runs after the click finishes, and only if the activity allows it.
            ActivityCamera activity = (ActivityCamera) getContext();
            if (activity.canCollapsePanel()) {
                MainThreadUtil.post(() -> closeCameraEffect(activity));
            }
        }
    }

    @Override
    public void onOptionChanged(PrefOption option) {
        // Face-adjust option: with no sticker, the current entity is reapplied. With a sticker
        // other than 200199998, 200199999 clears its AR path and any other sticker resets face
        // values; then the slider takes faceLift as a percentage and the effect restarts. Example:
        // faceLift 70 gives 0.7.
        if (option == CameraSettings.beautyFaceAdjust) {
            stickerHelper = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());
            if (stickerHelper != null) {

                if (isNoSticker()) {
                    FaceEntity faceEntity = PictureData.getInstance().currentFaceEntity.value;
                    stickerHelper.setFaceEntity(faceEntity, true, null);
                } else {
                    MaterialEntity sticker = stickerHelper.getFaceSticker();
                    if (sticker != null) {
                        if (sticker.getMaterialId() != 200199998L) {
                            if (sticker.getMaterialId() == 200199999L) {
                                stickerHelper.clearArEffectPath();
                            } else {
                                stickerHelper.resetFaceValues();
                            }
                            Integer faceLift = CameraSettings.faceLift.getInt();
                            stickerHelper.setFaceSliderValue((float) faceLift / 100.0f);
                            stickerHelper.restartArEffect();
                        }
                    }
                }
            }

        } else if (option == CameraSettings.beautyShape) {
            stickerHelper = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());
            if (stickerHelper != null) {
                CameraSticker sticker = (CameraSticker) (PictureData.getInstance().galtaRenApplied.value);
                // The shape toggle is ignored while an applied AR sticker other than 200199998
                // exists.
                if (sticker != null && sticker.getMaterialId() != 200199998L) {
                    return;
                }
                if (option.getBoolean()) {
                    // When the toggle is on, face 50001001 is reset, all its alphas are set to
                    // "0.5", and it is applied. When off, face 5001505000 is applied. Either
                    // choice is remembered in lastFaceShapeId, which instantiateMaterialSelector
                    // reads.
                    FaceEntity entity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, 50001001L);
                    if (entity != null) {

                        entity.initExtraFieldsIfNeed();
                        entity.reset();
                        entity.setAllAlpha("0.5");
                        stickerHelper.setFaceEntityAndSticker(entity, false, null);
                    }
                    CameraSettings.lastFaceShapeId.set(new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(), Category.CAMERA_FACE.getDefaultSubCategoryId(), 50001001L, 0));

                } else {
                    FaceEntity entity = (FaceEntity) MaterialDataControl.queryMaterialEntity(Category.CAMERA_FACE, 5001505000L);
                    if (entity != null) {
                        entity.initExtraFieldsIfNeed();
                        stickerHelper.setFaceEntityAndSticker(entity, false, null);
                    }
                    CameraSettings.lastFaceShapeId.set(new AddressableMaterial(Category.CAMERA_FACE.getCategoryId(), Category.CAMERA_FACE.getDefaultSubCategoryId(), 5001505000L, 0));
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // Queues the save of the current face values before detaching. The database write itself
        // happens later on the background executor.
        saveFaceDataAsync();
        super.onDetach();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Repeats initViews' lookup of the activity.
        if (isAdded()) {
            Context context = getContext();
            if (context instanceof ActivityCamera) {
                cameraActivity = (ActivityCamera)context;
            }
        }
    }

    /**
     * Order: fill extra fields, publish the entity to PictureData, update selectedItem, push it to
     * the controller with the small-face effect, then show the seek bar, reload its value and
     * re-evaluate reset. A null entity does nothing. cameraActivity must be set.
     */
    public void applyFaceEntity(FaceEntity entity) {

        if (entity != null) {
            entity.initExtraFieldsIfNeed();
            PictureData.getInstance().currentFaceEntity.value = entity;
            findSelectedFaceItem(entity);
            stickerHelper = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());
            if (stickerHelper != null) {
                stickerHelper.applyFaceEntity(entity, 4098);
                stickerHelper.setFaceEntityAndSticker(entity, true, null);
            }

            setSeekBarVisibility(View.VISIBLE);
            refreshSeekBarValue();
            updateResetEnabled();
        }


    }

    public boolean isNoSticker() {
        // Reports true when there is no controller, no face sticker, or a sticker with one of the
        // two listed ids. cameraActivity must be set.
        CompositeController helper = ((CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName()));
        if (helper == null) {
            return true;
        }
        MaterialEntity entity = helper.getFaceSticker();

        return entity == null || entity.getMaterialId() == 200199998L || entity.getMaterialId() == 200590000L;
    }

    @NonNull
    @Override
    public MaterialSelectorBase instantiateMaterialSelector() {

        // The face subcategory comes from the remembered lastFaceShapeId, as dataAddress and
        // indexAddress. switchCategory performs the switch but always returns false.
        return new MaterialSelectorBase(this) {

            @Override
            public long findSubCategoryIdFor(long categoryId) {
                return CameraSettings.lastFaceShapeId.getLoadedValue().dataAddress;
            }

            @Override
            public long getDefaultSubCategoryId() {
                return CameraSettings.lastFaceShapeId.getLoadedValue().indexAddress;
            }

            @Override
            public boolean switchCategory(@NonNull Category category, boolean refreshImmediately) {
                super.switchCategory(category, refreshImmediately);
                return false;
            }
        };
    }

    @Nullable
    @Override
    public SubCategoryAdapter createSubCategoryAdapter(List<SubCategoryEntity> subCategoryInfos, int currentSubCategoryId) {
        // Subcategory list adapter for the base class; newInstance turns the subcategory UI off.
        return new SubCategoryListAdapter(subCategoryInfos, currentSubCategoryId);
    }

    /**
     * Shows the seek bar only with no sticker, a non-skin row selected and a requested visibility
     * other than INVISIBLE, so GONE also counts as a request to show. Example: VISIBLE with the
     * skin row selected still yields INVISIBLE. A null adapter leaves the seek bar as it is.
     */
    public void updateSeekBarVisibility(int visibility) {
        if (seekBar == null) {
            return;
        }

        FaceAdapter facceAdapter = (FaceAdapter) panelAnimator.materialAdapter;
        if (facceAdapter != null) {
            List<FaceItem> items = facceAdapter.getItems2();
            if (items != null && defaultFaceItems != null) {
                if (isNoSticker() && items.get(facceAdapter.getSelectedPosition()).type != FaceItem.TYPE_SKIN && visibility != View.INVISIBLE) {
                    seekBar.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setVisibility(View.INVISIBLE);
                }
            }
        }

    }


    public void updateResetEnabled() {
        // Enables reset when the current entity is not 5001505000 and any of the nine values
        // differs from its part default; otherwise reset is disabled. With no current entity the
        // button keeps its state.
        FaceEntity entity = PictureData.getInstance().currentFaceEntity.value;
        if (entity != null) {
            if (entity.getMaterialId() != 5001505000L && (entity.getShortFaceValue() != entity.getPartDefaultValue("ShortFace") ||
                    entity.getNarrowFaceValue() != entity.getPartDefaultValue("NarrowFace") ||
                    entity.getEnlargeEyeValue() != entity.getPartDefaultValue("BigEyes") ||
                    entity.getSmallFaceValue() != entity.getPartDefaultValue("SmallFace") ||
                    entity.getChinValue() != entity.getPartDefaultValue("Chin") || entity.getSlimNoseValue() != (entity.getPartDefaultValue("ThinNose")) ||
                    entity.getMouthTypeValue() != entity.getPartDefaultValue("MouthShape") ||
                    entity.getForeheadValue() != entity.getPartDefaultValue("Forehead") ||
                    entity.getHumerusValue() != entity.getPartDefaultValue("Cheekbone"))) {
                resetView.setEnabled(true);
            } else {
                resetView.setEnabled(false);
            }

        }

    }

    public void resetToDefaultFace() {
        // Applies defaultItem's entity with the old currentEffectType before switching to the
        // small-face code. indexOfEffectType(4098) then selects index 1. defaultItem must exist,
        // which requires the custom-face id among the loaded materials.
        stickerHelper = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());
        if (stickerHelper != null) {
            stickerHelper.applyFaceEntity(defaultItem.getEntity(), currentEffectType);
            PictureData.getInstance().currentFaceEntity.value = defaultItem.getEntity();
            selectedItem = defaultItem;
            currentEffectType = 4098;
            FaceAdapter faceAdapter = (FaceAdapter) panelAnimator.materialAdapter;
            faceAdapter.selectPosition(indexOfEffectType(4098), true);
            if (isNoSticker()) {
                refreshSeekBarValue();
                setSeekBarVisibility(View.VISIBLE);
            }
        }
    }

    public void refreshAdapters() {
        // Does nothing without a view. updateResetStyle runs first, so the rebinds below use the
        // new background and placeholder, and then both adapters and the level fragment refresh.
        View root = getView();
        if (root == null) {
            return;
        }
        updateResetStyle(root);
        if (panelAnimator.materialRecycler != null) {
            RecyclerView.Adapter materialAdapter = panelAnimator.materialAdapter;
            if (materialAdapter != null) {
                materialAdapter.notifyDataSetChanged();
            }
        }

        if (panelAnimator.categoryRecycler != null) {
            RecyclerView.Adapter subCategoryAdapter = panelAnimator.subCategoryAdapter;
            if (subCategoryAdapter != null) {
                subCategoryAdapter.notifyDataSetChanged();
            }
        }

        BeautyLevelFragment levelFragment = beautyLevelFragment;
        if (levelFragment != null) {
            levelFragment.refresh();
        }
    }

    /**
     * SeekBar变化
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Runs for both user drags and programmatic progress changes, and looks up the controller
        // afresh each time, which also updates stickerHelper for applyFaceValue.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            stickerHelper = (CompositeController) cameraActivity.findControllerByTag(CompositeController.class.getName());

            // 更新数值和输入框
            if (progress == (BeautyFaceFragment.this.seekBar.getStandardValue())) {
                // At the standard value the tip shows white text on red; otherwise it shows dark
                // text on white.
                tipText.setTextColor(getResources().getColor(R.color.white));
                tipLayout.setBackgroundResource(R.drawable.meitu_framework_seekbar_tip_red_bg);
            } else {
                tipText.setTextColor(getResources().getColor(R.color.color_2c2e30));
                tipLayout.setBackgroundResource(R.drawable.meitu_framework_seekbar_tip_white_bg);
            }
            FaceEntity faceEntity = (FaceEntity) PictureData.getInstance().currentFaceEntity.value;


            float displayProgress;
            if (stickerHelper != null) {
                if (faceEntity != null) {
                    float value;

                    // 这些调节项以中间为零点
                    if (currentEffectType == 4101 || currentEffectType == 4114
                            || currentEffectType == 4112
                            || currentEffectType == 4099
                            || currentEffectType == 0) {

                        // Centred adjustments show the offset from the middle. Example: progress
                        // 20 shows "-30" with value 0.2. In both branches value equals progress
                        // divided by 100; only the displayed number differs.
                        displayProgress = progress - 50;
                        value = displayProgress / 100f + 0.5f;
                        tipText.setText(String.valueOf((int) (displayProgress)));
                    } else {
                        value = progress / 100.0f;
                        tipText.setText(String.valueOf((int) (progress)));
                    }

                    applyFaceValue(value);

                    // The AR effect restarts after each value, so the preview reflects it.
                    stickerHelper.restartArEffect();
                }
                // The popup appears only for user drags; programmatic updates still apply the
                // value.
                if (fromUser) {
                    BeautySeekBarUtils.showPopupConditionalText(tipPopup, tipText, seekBar, true);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // Same mapping as onProgressChanged, but it uses the cached stickerHelper instead of a
            // new lookup, and always shows the popup.
            int progress = seekBar.getProgress();
            float displayProgress;
            float value;
            if (currentEffectType == 4101 || currentEffectType == 4114
                    || currentEffectType == 4112
                    || currentEffectType == 4099
                    || currentEffectType == 0) {
                displayProgress = progress - 50f;
                value = displayProgress / 100f + 0.5f;
                tipText.setText(String.valueOf((int) (displayProgress)));
            } else {
                value = progress / 100.0f;
                tipText.setText(String.valueOf((int) (progress)));
            }
            applyFaceValue(value);

            if (stickerHelper != null) {
                stickerHelper.restartArEffect();
            }
            BeautySeekBarUtils.showPopupConditionalText(tipPopup, tipText, seekBar, true);


        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Dismisses the popup, stores the raw 0–100 progress for currentEffectType through the
            // controller, re-evaluates reset and marks the face as changed.
            tipPopup.dismiss();
            seekBarController.saveFaceValue(currentEffectType, seekBar.getProgress());
            updateResetEnabled();
            CameraSettings.faceChanged.set(Boolean.TRUE);
        }


    };

    /**
     * One-shot scroll request that the listener installed in onCreateView reads and clears.
     */
    private boolean pendingScroll;
    private int scrollTargetPosition;
    private LinearLayoutManager layoutManager;
    private boolean needsRefresh;
    /**
     * Read from the arguments in onCreate; value 1 forces dark styling in updateResetStyle.
     */
    private int effectMode = 0;
    /**
     * Created in initViews only when the fragment is hosted by an ActivityCamera.
     */
    private FaceResetController seekBarController = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // The arguments are read before super.onCreate and initDrawables, so updateResetStyle
        // later sees them.
        Bundle bundle = getArguments();
        if (bundle != null) {
            effectMode = bundle.getInt("key_temp_effect_mode");
            fromPreviewPage = bundle.getBoolean("key_from_preview_page");
        }
        super.onCreate(savedInstanceState);
        // getResources needs an attached fragment, which onCreate guarantees.
        initDrawables();

        //监听美型参数变化
        addOption(CameraSettings.beautyFaceAdjust);
        addOption(CameraSettings.faceLift);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.meitu_camera__fragment_advanced_face_selector, container, false);
        RecyclerView faceRecyclerView = rootView.findViewById(R.id.face_recycler_view);
        // Shares the recycler with panelAnimator, which the base class and the methods here use to
        // reach the list.
        panelAnimator.materialRecycler = faceRecyclerView;
        // Keeps just one detached row cached, so rows come back through onBindViewHolder with
        // current styling.
        faceRecyclerView.setItemViewCacheSize(1);

        final RecyclerView.ItemAnimator animator = faceRecyclerView.getItemAnimator();
        // Without change animations, rebinding a row swaps its look in place instead of
        // cross-fading.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        faceRecyclerView.setLayoutManager(layoutManager);
        // When pendingScroll is set, the next scroll event clears it, turns scrollTargetPosition
        // into a child index by subtracting the first visible position, and scrolls by that
        // child's left offset so it lines up with the start. Example: target 7 with first visible
        // 4 gives child 3. A target outside the visible children does nothing.
        faceRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!pendingScroll) {
                    return;
                }
                pendingScroll = false;
                int pos = scrollTargetPosition;
                pos -= layoutManager.findFirstVisibleItemPosition();

                if (pos < 0 || pos >= recyclerView.getChildCount()) {
                    return;
                }

                int left = recyclerView.getChildAt(pos).getLeft();
                recyclerView.smoothScrollBy(left, 0);
            }
        });


        // initViews must run before updateResetStyle, because it finds the reset and dropdown
        // views that updateResetStyle styles.
        initViews(rootView);
        updateResetStyle(rootView);

        return rootView;
    }

}
