/*
 * Drives the logo or watermark overlay on a picture preview. Once a preview bitmap is set, it
 * applies the stored selection as a drag image, may show a tip bubble, and opens or hides a logo
 * list fragment. Call bindViews and setIntentExtra before setPreviewBitmap, because the posted
 * onPreviewReady reads both logoPreview and intentExtra. The static lastSelectedLogo is shared by
 * the list callbacks and the drag listener, and drag release writes the dragged position back into
 * it. A preference counter limits the tip and the animation to three showings, and opening the
 * list sets it to 4 so neither comes back.
 */
package app.picture.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.LogoGalleryFragment;
import com.renvozo.meitupic.modularembellish.logo.persenter.LogoGalleryPresenter;
import com.renvozo.meitupic.modularembellish.logo.view.PictureProcessLogoPreviewView;
import com.renvozo.util.WatermarkDrawer;

import java.util.HashMap;
import java.util.List;

import camera.effect.PictureData;
import com.renvozo.app.meitucamera.event.CameraEvent;
import ui.BitmapUtils;
import display.DensityUtils;
import app.prefs.PreferenceUtils;
import logo2.LogoHelper;

/**
 * 水印(LOGO)预览逻辑
 */
public class LogoPreviewController extends AbsUIController implements View.OnClickListener {

    /**
     * Used to find or add the list fragment under the tag "logo", so only one list fragment is
     * ever attached.
     */
    public FragmentManager fragmentManager;
    /**
     * 最近一次应用的LOGO，未应用时为null
     */
    public static LogoEntity lastSelectedLogo;
    //预览控件
    public PictureProcessLogoPreviewView logoPreview;
    //LOGO列表
    private View logoListContainer;
    //隐藏LOGO列表按钮
    private View hideButton;
    /**
     * Must be set through setIntentExtra before showProcessTips runs, since its aspectRatio
     * decides whether the bubble appears.
     */
    private PostProcessIntentExtra intentExtra;
    /**
     * Cleared by shouldShowTips the first time the stored count is below 3, so later calls return
     * false until something sets it back to true.
     */
    public  static boolean autoShowTips = true;
    /**
     * 当前的拖拽实体副本
     */
    private DragImageView.DragImageEntity currentDragEntity;

    /**
     * Only stores the fragment manager; views are looked up later in bindViews.
     */
    public LogoPreviewController(@NonNull Activity activity, WrappedUi idUi, FragmentManager supportFragmentManager) {
        super(activity, idUi);
        this.fragmentManager = supportFragmentManager;
    }

    /**
     * 隐藏提示窗，显示LOGO列表
     */
    private void hideTipAndShowList(PopupWindow window, View view) {
        // Tapping the bubble closes it and opens the list, and setLogoListVisible then raises the
        // stored tip count to 4 so the bubble does not return.
        window.dismiss();
        setLogoListVisible(true);
    }

    private void dismissTipWindow(PopupWindow window) {
        // Runs 5000 ms after the bubble is shown, so the user may already have closed it, or
        // getSecureContextForUI may now return null; in either case nothing is dismissed.
        if (getSecureContextForUI() != null && window.isShowing()) {
            window.dismiss();
        }
    }

    /**
     * 应用指定的LOGO，使用与拖拽初始一样的方式，位置向下靠齐
     */
    private void applyLogo(LogoEntity selectedLogo) {
        // With no source rect there is nothing to align against, so return before lastSelectedLogo
        // is changed.
        if (logoPreview.srcImageRect == null) {
            return;
        }
        lastSelectedLogo = selectedLogo;
        // Ids above 1 are laid out from the entity's own data, posted so the work runs on the
        // view's queue.
        if (selectedLogo != null && selectedLogo.getId() > 1) {
            logoPreview.post(() -> applyLogoToPreview(selectedLogo));
        } else if (selectedLogo != null && selectedLogo.getId() == 1) {
            // Id 1 draws a watermark bitmap sized to the source rect and places it at once,
            // without posting.
            Bitmap bitmap = WatermarkDrawer.createWatermarkBitmap(logoPreview.getContext(), (int) logoPreview.srcImageRect.width(), (int) logoPreview.srcImageRect.height());
            if (bitmap == null) {
                return;
            }
            logoPreview.setDragImage(false, bitmap, null, null, true);
            if (logoPreview.dragImageEntities.size() > 0 && logoPreview.srcImageRect != null) {
                DragImageView.DragImageEntity entity = logoPreview.getDragImageEntities().get(0);
                entity.mDragImageScale = 1.0f;
                // The center is put at half the bitmap size from the left edge and from the rect
                // bottom; for example, a 200x60 bitmap with rect.bottom 1000 gives a center of
                // (100, 970).
                entity.mDragImageCenterPoint.x = bitmap.getWidth() / 2;
                entity.mDragImageCenterPoint.y = logoPreview.srcImageRect.bottom - bitmap.getHeight() / 2;
                logoPreview.updateMatrix(entity);
                // In this case the watermark stays fixed, unlike the id-above-1 case, which
                // enables dragging.
                logoPreview.setDragEnable(false);
                //记录当前的编辑对象，用于更新LOGO列表中的位置缩放信息
                currentDragEntity = entity.copy();
            }
        } else {
            // Null and any other id get the placeholder image.
            logoPreview.post(() -> applyNoneLogo());
        }
    }

    /**
     * 更新LOGO可见性
     */
    private void updateLogoVisibility() {
        // When logos are disabled, the preview is only hidden and no selection is applied.
        if (!isLogoEnabled()) {
            setPreviewVisibility(View.GONE);
            return;
        }
        //初始时已经选择了id，则需要应用到预览上
        LogoEntity selectedLogo = LogoHelper.getSelectedLogo();
        // Applies whatever selection LogoHelper already holds, so a choice made earlier shows up
        // at once.
        applyLogo(selectedLogo);
    }

    /**
     * 展示处理后预览气泡
     */
    private void showProcessTips() {
        // The bubble is anchored to the first drag entity, so both a visible preview and an entity
        // are required.
        if (logoPreview.getVisibility() != View.VISIBLE) {
            return;
        }
        List<DragImageView.DragImageEntity> entities = logoPreview.getDragImageEntities();
        DragImageView.DragImageEntity firstDragEntity = null;
        if (entities != null && entities.size() > 0) {
            firstDragEntity = entities.get(0);
        }
        if (firstDragEntity == null) {
            return;
        }
        LogoEntity selectedLogo = LogoHelper.getSelectedLogo();
        Context context = BaseApplication.getApplication();
        int tipCount = PreferenceUtils.getIntWithDefault(context, SHOW_PROCESS_TIP_COUNT_KEY, 0);
        // The animation plays only while fewer than three tips have been shown and the selection
        // is null, -1 or 1.
        if (tipCount < 3 && (selectedLogo == null || selectedLogo.getId() == -1 || selectedLogo.getId() == 1)) {
            this.logoPreview.startAnimation();
        }
        // 4:3 或 1:1
        boolean shouldShowTips = intentExtra.aspectRatio == 1.3333334f || intentExtra.aspectRatio == 1.0f;
        //未超过3次，并且高宽比满足
        if (shouldShowTips && logoPreview.getVisibility() == View.VISIBLE && shouldShowTips()) {
            View view = View.inflate(logoPreview.getContext(), R.layout.material_center_entrance_tips_layout_left_arrow, null);
            TextView textView = view.findViewById(R.id.tv_tips);
            textView.setText(com.renvozo.app.meitucamera.R.string.meitu_text_logo_click_change_logo);
            final PopupWindow tipWindow = new SecurePopupWindow(logoPreview.getContext(), null, R.style.meitu_alertdialog);
            tipWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The height is a fixed 36dp converted to pixels for the current display.
            tipWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, logoPreview.getResources().getDisplayMetrics()));
            tipWindow.setContentView(view);
            tipWindow.setAnimationStyle(R.style.animationShakeTwiceSlightHorizontal);
            tipWindow.setFocusable(false);
            // Giving the popup a background drawable together with outside touchability lets taps
            // outside close it.
            tipWindow.setBackgroundDrawable(new ColorDrawable());
            tipWindow.setOutsideTouchable(true);
            tipWindow.getContentView().setOnClickListener(v -> hideTipAndShowList(tipWindow, v));
            // Placed using element 4 (x) and element 1 (y) of the entity's mapped points, offset
            // by the preview's position, with 4dp extra on x; for example, 300 + 12 at density 3 +
            // 0 gives 312.
            int x = (int) (firstDragEntity.mDragImageDstPoint[4] + DensityUtils.dp2px(4) + logoPreview.getX());
            int y = (int) (firstDragEntity.mDragImageDstPoint[1] + logoPreview.getY());
            tipWindow.showAtLocation(logoPreview, Gravity.LEFT | Gravity.TOP, x, y);
            // The count goes up after each showing, so after three showings it reaches 3 and
            // shouldShowTips returns false.
            PreferenceUtils.putInt2(context, SHOW_PROCESS_TIP_COUNT_KEY, tipCount + 1);
            // Closes the bubble automatically after 5 seconds if the user has not tapped it.
            logoPreview.postDelayed(() -> dismissTipWindow(tipWindow), 5000);
        }
    }

    private void setLogoListVisible(boolean visible) {
        boolean isShowing = logoListContainer.getVisibility() == View.VISIBLE;
        // Returns early when the list is already in the requested state, so the preference write,
        // fragment creation and event happen only on a real change.
        if (isShowing && visible || !isShowing && !visible) {
            return;
        }
        Context context = BaseApplication.getApplication();
        // Setting the count to 4, above the limit of 3, stops both the tip and the animation for
        // good once the user has used the list.
        PreferenceUtils.putInt2(context, SHOW_PROCESS_TIP_COUNT_KEY, 4);
        LogoGalleryFragment logoFragment = (LogoGalleryFragment) fragmentManager.findFragmentByTag("logo");
        // The fragment is created and added only the first time; after that it is reused by its
        // tag and only the container's visibility changes.
        if (logoFragment == null) {
            logoFragment = LogoGalleryFragment.newInstance("相机", false, new LogoGalleryFragment.LogoSelectionListener() {
                @Override
                public void onLogoSelected(LogoEntity logo) {
                    // Choosing the logo that is already selected is ignored, so its current
                    // position and scale are not reset by applying it again.
                    boolean isSelect = lastSelectedLogo != null && logo != null && lastSelectedLogo.getId() == logo.getId();
                    if (!isSelect) {
                        applyLogo(logo);
                    }
                }

                @Override
                public void onLogoChecked(LogoEntity selectedLogo, boolean isCheckable, int currentSelectedIndex) {

                }

                @Override
                public void onLogosLoaded(List<LogoEntity> list) {

                }
            }, LogoGalleryPresenter.defaultMode, true, true);
            logoFragment.setSavedPosition(hideButton.getY());
            // commitAllowingStateLoss lets the add go through even after the host's state has been
            // saved, at the cost of the add possibly being lost on restore.
            fragmentManager.beginTransaction().add(com.renvozo.app.meitucamera.R.id.fl_container_logo_list, logoFragment, "logo").commitAllowingStateLoss();
        }
        logoListContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The event is reported only when the list goes from hidden to visible.
        if (visible && !isShowing) {
            EventReporter.onEvent("camera_logoclick", new HashMap<String, String>());
        }
    }

    /**
     * 获取当前预览LOGO，获取当前预览LOGO接口
     */
    public static LogoEntity getCurrentLogo() {
        // Falls back to LogoHelper's stored selection when nothing has been applied since
        // bindViews cleared the static field.
        if (lastSelectedLogo == null) {
            return LogoHelper.getSelectedLogo();
        } else {
            return lastSelectedLogo;
        }
    }

    /**
     * Sets the preview up for logo editing: no guide lines, no boundary limit, border shown,
     * rotation off, and the drag listener attached.
     */
    private void initPreview() {
        logoPreview = (PictureProcessLogoPreviewView) findViewById(com.renvozo.app.meitucamera.R.id.fl_logo_image);
        logoPreview.setGuideLineEnable(false);
        logoPreview.setLimitBoundary(false);
        logoPreview.setOnlyCenterGuideLine(false);
        logoPreview.setNeedBorder(true);
        logoPreview.setCanRotate(false);
        logoPreview.setOnDragViewTouchListener(dragListener);
        logoPreview.setSelectedMode(false);
    }

    /**
     * One counter is shared by showProcessTips, shouldShowTips and setLogoListVisible: values
     * below 3 allow the tip, and 4 marks the list as used.
     */
    private final static String SHOW_PROCESS_TIP_COUNT_KEY = "show_process_logo_count";
    private boolean shouldShowTips() {
        boolean notShowTipOtherGallery = autoShowTips;
        if(!notShowTipOtherGallery){
            return false;
        }
        Context context = BaseApplication.getApplication();
        int tipCount = PreferenceUtils.getIntWithDefault(context, SHOW_PROCESS_TIP_COUNT_KEY, 0);
        // Three or more stored showings end the tip; this returns before autoShowTips is touched.
        boolean isEditMode = tipCount >= 3;
        if (isEditMode) {
            return false;
        }
        // The flag is cleared even when the result below is false because a real logo is selected.
        autoShowTips = false;
        LogoEntity logo = LogoHelper.getSelectedLogo();
        // True only when no real logo is chosen (null, id 1 or id -1).
        boolean hasNoLogo = logo == null || logo.getId() == 1 || logo.getId() == -1;
        return hasNoLogo;
    }

    private void resetPreviewSelection() {
        logoPreview.setSelectedMode(false);
        // postInvalidate asks for a redraw so the cleared selection border disappears.
        logoPreview.postInvalidate();
    }

    /**
     * Handler posts run in order, so the posts queued by applyLogo run before the reset and the
     * tip, and the tip then finds a drag entity.
     */
    private void onPreviewReady() {
        updateLogoVisibility();
        logoPreview.post(() -> resetPreviewSelection());
        logoPreview.post(() -> showProcessTips());
        if (logoPreview.getVisibility() == View.VISIBLE) {
            EventReporter.onEvent("camera_logoshow", new HashMap<String, String>());
        }
    }

    /**
     * 应用LOGO预览
     */
    private void applyLogoToPreview(LogoEntity selectedLogo) {
        // The view positions the logo from the entity itself; dragging is enabled, and a copy is
        // kept as the editing snapshot.
        logoPreview.applyLogoEntity(selectedLogo);
        DragImageView.DragImageEntity dragEntity = logoPreview.getFirstDragImageEntity();
        if (dragEntity != null) {
            logoPreview.setDragEnable(true);
            currentDragEntity = dragEntity.copy();
        }
    }

    /**
     * 应用透明LOGO预览，需在UI线程处理
     */
    private void applyNoneLogo() {
        // The placeholder image marks the state where no logo is selected.
        Bitmap bitmap = BitmapFactory.decodeResource(logoPreview.getResources(), R.drawable.meitu_text__logo_none);
        logoPreview.setDragImage(false, bitmap, null, null, true);
        if (logoPreview.dragImageEntities.size() > 0 && logoPreview.srcImageRect != null) {
            float padding = DensityUtils.dp2px(16f);
            DragImageView.DragImageEntity entity = logoPreview.getDragImageEntities().get(0);
            float noneLogoEditSize = DensityUtils.dp2px(32f);
            // The placeholder is scaled to 32dp wide and set 16dp in from the left and bottom; for
            // example, at density 3 a 96px bitmap gets scale 1.0 and a center of (96, bottom -
            // 96).
            entity.mDragImageScale = noneLogoEditSize / bitmap.getWidth();
            entity.mDragImageCenterPoint.x = noneLogoEditSize / 2 + padding;
            entity.mDragImageCenterPoint.y = logoPreview.srcImageRect.bottom - noneLogoEditSize / 2 - padding;
            logoPreview.updateMatrix(entity);
            logoPreview.setDragEnable(false);
            //记录当前的编辑对象，用于更新LOGO列表中的位置缩放信息
            currentDragEntity = entity.copy();
        }
    }

    /**
     * 关闭logo预览的动画
     */
    public void releasePreview() {
        // The null check allows this to be called before bindViews has found the preview.
        if (logoPreview != null) {
            logoPreview.cancelAnimation();
        }
    }

    /**
     * 查找LOGO必须的视图
     */
    public void bindViews() {
        // initPreview must run first, because everything else in this class reaches the preview
        // through logoPreview.
        initPreview();
        //一点要初始化，这样就不会受到上次选择的影响了
        lastSelectedLogo = null;
        logoListContainer = findViewById(com.renvozo.app.meitucamera.R.id.ll_logo_list_container);
        hideButton = logoListContainer.findViewById(com.renvozo.app.meitucamera.R.id.image_logo_hide);
        // The hide button's clicks are routed to onClick, which closes the list.
        hideButton.setOnClickListener(this);
    }

    public void setIntentExtra(PostProcessIntentExtra intentExtra) {
        this.intentExtra = intentExtra;
    }

    public void setPreviewVisibility(int visibility) {
        // logoPreview must already be bound by bindViews.
        logoPreview.setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the hide button is handled; other views clicked with this listener do nothing.
        if (id == com.renvozo.app.meitucamera.R.id.image_logo_hide) {
            setLogoListVisible(false);
        }
    }

    //拖拽预览控件状态监听器
    private DragImageView.DragViewTouchListener dragListener = new DragImageView.DragViewTouchListener() {
        //是否发生拖动
        private boolean isDragMove    =   false;
        //是否被选中
        private boolean isDragSelected=   false;

        @Override
        public void onEraserPathFinished() {

        }

        @Override
        public void onEditBorderTouched(int index) {
            // Touching the edit border opens the list directly.
            setLogoListVisible(true);
        }

        /**
         * 在Layer被释放时
         */
        @Override
        public void onDragImageReleased(float[] rotateDegree) {
            // On release, the view writes the current position and scale into the selected logo
            // and marks it as adjusted by the user.
            if (lastSelectedLogo != null) {
                logoPreview.fillLogoEntity(lastSelectedLogo);
                lastSelectedLogo.markUserAdjust();
            }
            //选中且未拖动时显示LOGO列表
            if (isDragSelected && !isDragMove) {
                setLogoListVisible(true);
            }
        }

        @Override
        public void onTouchBegan() {

        }

        @Override
        public void onDragImageMoved(float[] rotateDegree) {
            // Any movement during the gesture stops the release from opening the list.
            isDragMove = true;
        }

        @Override
        public void onLongPressEnd() {

        }

        @Override
        public void onTouchDown(float mRotateDegree, float mRotateDegree1, float[] mRotateDegree2) {
            // Both flags are reset at the start of each gesture, so they describe only the current
            // touch.
            isDragMove = false;
            isDragSelected = false;
        }

        @Override
        public void onDragImageSelected(int areaCode) { //是否释放选中
            // Area code -1 means the selection was released: the list is hidden, the snapshot is
            // refreshed and the adjusted position is written back.
            if (areaCode == -1) {//释放选中
                setLogoListVisible(false);
                List<DragImageView.DragImageEntity> entities = logoPreview.getDragImageEntities();
                if (entities != null && entities.size() > 0) {
                    //初始状态的Entity作为编辑时复制操作的基础
                    currentDragEntity = entities.get(0).copy();
                }
                if (lastSelectedLogo != null) {
                    logoPreview.fillLogoEntity(lastSelectedLogo);
                    lastSelectedLogo.markUserAdjust();
                }
            } else {
                // Any other area code marks the logo as selected, so a release without movement
                // opens the list.
                isDragSelected = true;
            }
        }

        @Override
        public void onLongPress() {

        }

        @Override
        public void onControlTouched() {

        }
    };

    /**
     * 设置预览图
     */
    public void setPreviewBitmap(Bitmap bitmap) {
        // Bitmaps that fail the availability check are ignored, leaving the preview unchanged.
        if (!BitmapUtils.isAvailable(bitmap)) {
            return;
        }
        // A new transparent bitmap with the source's dimensions is what the preview displays.
        Bitmap bitmap1 =
                Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
        logoPreview.setImageBitmap(bitmap1);
        // The real preview bitmap is taken from PictureData and handed to LogoHelper rather than
        // to the view.
        LogoHelper.tempBitmap = PictureData.getInstance().previewBitmap.value;
        // Posted so the view has handled the new image before the logo and the tip are applied.
        logoPreview.post(() -> onPreviewReady());
    }

    /**
     * 相机事件回调
     */
    public void onCameraEvent(CameraEvent event) {

    }

    /**
     * Delegates to LogoHelper, so enabling is decided outside this class.
     */
    public boolean isLogoEnabled() {
        return LogoHelper.canUseLogo();
    }
}
