/*
 * Lets the user position a logo bitmap held in LogoHelper.logoBitmap over a preview background,
 * set its opacity, and save the result as a new logo. onCreate reads the category, edited flag and
 * color from the intent, then initView configures the preview and initData seeds the seek bar and
 * tips. Work that needs measured sizes is posted to previewView so it runs after layout: the
 * background, the watermark sizing and the initial drag-image placement. On confirm, saveLogo
 * renders the image with its alpha into a PNG on a background thread. It records the image centre
 * relative to the displayed image, stores the logo through LogoHelper, marks it selected and
 * finishes with RESULT_OK.
 */
package com.renvozo.meitupic.modularembellish.logo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.album2.util.ClickThrottle;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.modularembellish.R;
import com.renvozo.meitupic.modularembellish.logo.view.LogoPreviewView;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.util.BeautySeekBarUtils;

import app.async.BackgroundExecutor;
import app.material.feedback.TipBar;
import app.material.observer.PrefOption;
import app.media.DirUtils;
import app.prefs.PreferenceUtils;

import logo2.LogoHelper;
import toast.ToastUtil;
import display.DensityUtils;
import utils.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 水印编辑器界面
 */
public class LogoPreviewActivity extends AppCompatActivity implements View.OnClickListener, CentralController {

    /**
     * The flag is read in initData to decide whether the edit tip toast may still be shown.
     */
    public static final PrefOption<Boolean> EDIT_TIP_FLAG = new PrefOption<>("logo_edit_preview_tip", false);
    private TextView tipText;
    private PopupWindow tipPopup;
    private TipBar<LogoPreviewActivity> statePrompt;
    private View watermarkView;
    LogoPreviewView previewView;
    private WaitingDialog waitingDialog;
    private SeekBar alphaSeekBar;
    /**
     * writeColor, category and editedFlag come from the launching intent and are only used in the
     * save analytics event.
     */
    private int writeColor;
    private String category;
    private String editedFlag;

    /**
     * Shows a percentage bubble while dragging and applies every progress value to the drag
     * image's transparency.
     */
    private final SeekBar.OnSeekBarChangeListener
            alphaListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser) {
                BeautySeekBarUtils.showPopupConverted(tipPopup, tipText, seekBar,
                        progress, false);
                // Integer math truncates: progress 50 with a max of 255 shows 19.
                tipText.setText(String.valueOf(progress * 100 / seekBar.getMax()));
            }
            // This also runs for programmatic changes, so the setProgress(204) call in initData
            // reaches the preview too.
            previewView.setDragImageTranparentcy(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The bubble is hidden when the finger lifts.
            if (tipPopup.isShowing()) {
                tipPopup.dismiss();
            }
        }
    };

    private void dismissWaitingDialog() {
        if (waitingDialog != null && waitingDialog.isShowing()) {
            waitingDialog.dismiss();
        }
    }

    private void saveLogo() {
        // Nothing happens until a drag image exists and the displayed image rect is known.
        if (previewView.getDragImageEntities().size() == 0 || previewView.srcImageRect == null) {
            return;
        }
        showWaitingDialog();
        // Rendering and file writing run off the main thread with the waiting dialog shown.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>(5);
                params.put("分类", category);
                params.put("编辑", editedFlag);
                // The color is added only for category "99999", written as hex, so white gives
                // "#ffffffff".
                if (category.equals("99999")) {
                    params.put("手写字体导入图片颜色", "#" + Integer.toHexString(writeColor));
                }
                params.put("透明度",
                        String.valueOf(alphaSeekBar.getProgress() * 100 / alphaSeekBar.getMax()));
                params.put("位置和大小", previewView.changed ? "1" : "0");
                EventReporter.onEvent("logomake_save", params);

                // When offline the method returns before any bitmap is rendered or written.
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())
                ) {
                    if (statePrompt != null) {
                        dismissWaitingDialog();
                        showMessage(R.string.material_center_feedback_error_network);
                    }
                    return;
                }
                DragImageView.DragImageEntity entity =
                        previewView.getDragImageEntities().get(0);
                // The centre is stored as a fraction of the displayed image. For example, x 300
                // with rect left 50 and width 500 gives 0.5.
                float centerX = (entity.mDragImageCenterPoint.x - previewView.srcImageRect.left) /
                        previewView.srcImageRect.width();
                float centerY = (entity.mDragImageCenterPoint.y - previewView.srcImageRect.top) /
                        previewView.srcImageRect.height();
                Bitmap bitmap = entity.mDragImage;
                // Drawing through the preview's paint with the entity alpha bakes the chosen
                // opacity into a new ARGB bitmap of the source size.
                Bitmap result = Bitmap
                        .createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = previewView.getDragImagePaint();
                paint.setAlpha(entity.mAlpha);
                canvas.drawBitmap(bitmap, 0, 0, paint);
                // Width and height are the on-screen pixel size: bitmap size times the drag scale,
                // truncated.
                int width = (int) (result.getWidth() * entity.mDragImageScale);
                int height = (int) (result.getHeight() * entity.mDragImageScale);
                // widthRatio is normally the scaled width over the rect width. For a rect more
                // than 1.5 times wider than tall, such as 900 by 500, it uses the height ratio
                // instead.
                float widthRatio = width / previewView.srcImageRect.width();
                if (previewView.srcImageRect.width() > previewView.srcImageRect.height() * 1.5) {
                    widthRatio = height / previewView.srcImageRect.height();
                }
                String temp = LogoHelper.logoCachePath;
                DirUtils.ensureDir(temp);

                // The same file name is reused on every save, so each save overwrites this one
                // cache path before LogoHelper.addLogo receives it.
                String filePath = temp + File.separator + "temp_logo_pic.png";
                boolean saveFlag = CustomizedStickerHelper.saveBitmap(result, new File(filePath));
                // Only a successful write creates the entity, using the current time for both id
                // and creation time. It is then stored, selected, and the screen finishes with
                // RESULT_OK.
                if (saveFlag) {
                    LogoEntity logoEntity = new LogoEntity();
                    logoEntity.setId(System.currentTimeMillis());
                    logoEntity.setCenterX(centerX);
                    logoEntity.setCenterY(centerY);
                    logoEntity.setWidth(width);
                    logoEntity.setHeight(height);
                    logoEntity.setSave_path(filePath);
                    logoEntity.setWidthRatio(widthRatio);
                    logoEntity.setCreateTime(System.currentTimeMillis());
                    LogoHelper.addLogo(logoEntity, filePath, true);
                    LogoHelper.saveSelectedLogo(logoEntity);
                    result.recycle();
                    dismissWaitingDialog();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void showPromptText(int messageId) {
        statePrompt.show(messageId);
    }

    private void setupDragImage() {
        // Dashes of 10 px on and 10 px off with a phase of 5 draw the white border.
        previewView.setBorderPathEffect(new DashPathEffect(new float[]{10, 10},
                5));
        previewView.setBorderColor(Color.WHITE, Color.WHITE);
        previewView.setDragImage(false, LogoHelper.logoBitmap, null, null, true);
        previewView.setSelectedMode(false);
        previewView.postInvalidate();
        // Placement needs the displayed rect, which exists only after layout, hence the post from
        // initData.
        if (previewView.dragImageEntities.size() > 0 && previewView.srcImageRect != null) {
            DragImageView.DragImageEntity entity =
                    previewView.getDragImageEntities().get(0);
            int dragImageWidth = DensityUtils.dipToPx(72);
            // The scale fits the larger side to 72 dp. For a 144 by 72 px bitmap with 72 dp equal
            // to 216 px, min(1.5, 3) gives 1.5.
            entity.mDragImageScale = Math.min(
                    (float) dragImageWidth / entity.mDragImage
                            .getWidth(),
                    (float) dragImageWidth
                            / entity.mDragImage.getHeight());
            float scaleWidth = entity.mDragImage.getWidth() *
                    entity.mDragImageScale;
            float scaleHeight = entity.mDragImage.getHeight() *
                    entity.mDragImageScale;
            // The centre is set so the scaled image's bottom-right corner sits 5 dp inside the
            // displayed image's corner.
            entity.mDragImageCenterPoint.x =
                    previewView.srcImageRect.right - DensityUtils
                            .dipToPx(5) - scaleWidth / 2;
            entity.mDragImageCenterPoint.y =
                    previewView.srcImageRect.bottom - DensityUtils
                            .dipToPx(5) - scaleHeight / 2;
            // The starting alpha matches the seek bar so the preview and the saved output agree.
            entity.mAlpha = alphaSeekBar.getProgress();
            previewView.updateMatrix(entity);
            previewView.post(previewView::startAnimation);
        }
    }

    private void loadBackground() {
        Resources resource = BaseApplication.getApplication().getResources();
        // The bundled background is center-cropped to the preview's measured size, which is why
        // this runs posted.
        Bitmap bitmap = BitmapFactory.decodeResource(resource, R.drawable.meitu_text__logo_preivew_bg);
        bitmap = centerCropBitmap(bitmap, previewView.getWidth(), previewView.getHeight());
        previewView.setImageBitmap(bitmap);
    }

    private void layoutWatermark() {
        ImageView waterMarkImageView = findViewById(R.id.image_watermark);
        LinearLayout.LayoutParams linearLayoutParams =
                (LinearLayout.LayoutParams) waterMarkImageView.getLayoutParams();
        RectF displayRect = previewView.
                srcImageRect;
        if (displayRect != null) {
            // The watermark image is sized from the displayed rect. A 1000 by 800 rect gives 100
            // by 37 px with a 10 px end margin.
            linearLayoutParams.width = (int) (displayRect.width() * 0.1f);
            linearLayoutParams.height = (int) (displayRect.height() * 0.0465f);
            linearLayoutParams.setMarginEnd((int) (displayRect.width() * 0.01f));
        }
        waterMarkImageView.setLayoutParams(linearLayoutParams);
        waterMarkImageView.postInvalidate();
        previewView.setWaterMarkView(watermarkView);
    }

    private boolean onWaitingDialogKey(DialogInterface dialog, int keyCode,
                                       KeyEvent event) {
        // Back cancels a showing dialog. Returning false still lets the default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (waitingDialog.isShowing()) {
                try {
                    waitingDialog.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private static void onWaitingDialogCancel(DialogInterface dialog) {

    }

    private void exitEditor() {
        finish();
    }

    private void showWaitingDialog() {
        // The dialog is built once and reused. It can be cancelled but not by touching outside.
        if (waitingDialog == null) {
            waitingDialog = new WaitingDialog(this);
            waitingDialog.setCanceledOnTouchOutside(false);
            waitingDialog.setCancelable(true);
            waitingDialog
                    .setOnCancelListener(LogoPreviewActivity::onWaitingDialogCancel);
            waitingDialog
                    .setOnKeyListener(this::onWaitingDialogKey);
        }
        waitingDialog.show();
    }

    /**
     * 将位图居中裁剪并缩放到目标尺寸，源位图会被回收
     *
     * @param bitmap     源位图
     * @param fitWidth   需要的宽度
     * @param fitHeight  需要的高度
     * @return 目标bitmap，失败时为null
     */
    public static Bitmap centerCropBitmap(Bitmap bitmap, int fitWidth, int fitHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float startW = 0;
        float startH = 0;
        // Aspect ratios are compared by cross-multiplying. For 1000x500 into 400x400 the source is
        // wider, so the ratio is 1.25 and startW is 250, keeping the middle 500x500 region.
        if (width * fitHeight > height * fitWidth) {
            float ratio = (float) height / fitHeight;
            startW = (width - fitWidth * ratio) / 2;  //make apect radio still equal after gain size
        } else if (width * fitHeight < height * fitWidth) {
            float ratio = (float) width / fitWidth;
            startH = (height - fitHeight * ratio) / 2;
        }
        // Equal aspect ratios leave both offsets at zero, so the whole source is scaled.
        Rect srcRect = new Rect((int) startW, (int) startH, (int) (width - startW), (int) (height - startH));
        Rect destRect = new Rect(0, 0, fitWidth, fitHeight);

        try {
            Bitmap croppedBitmap = Bitmap.createBitmap(fitWidth, fitHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(croppedBitmap);

            canvas.drawBitmap(bitmap, srcRect, destRect, null);
            // The source is recycled only after a successful draw. If an exception occurs earlier,
            // it is left as is and null is returned.
            bitmap.recycle();

            return croppedBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 初始化水印界面所有数据
     */
    private void initData() {
        // Placement is skipped when there is no logo bitmap, for example after onDestroy has
        // cleared it.
        if (LogoHelper.logoBitmap != null) {
            previewView.post(this::setupDragImage);
        }
        if (tipPopup == null) {
            View view = View.inflate(this, R.layout.seekbar_tip_content, null);
            tipText = view.findViewById(R.id.pop_text);
            tipPopup = new SecurePopupWindow(view, BeautySeekBarUtils.thumbWidth,
                    BeautySeekBarUtils.popupOffsetY);
        }
        // Setting the progress here fires alphaListener with fromUser false, which updates the
        // preview but shows no bubble.
        alphaSeekBar.setProgress(204);
        statePrompt = new TipBar<>(this, R.id.state_prompt, false);
        // The toast appears only while the flag is false and the counter is below 3. Showing it
        // sets the flag, so later opens skip the counter check.
        boolean edit_tip_flag = EDIT_TIP_FLAG.getBoolean();
        if (!edit_tip_flag) {
            int tipCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(),
                    "sp_key_tip_count", 0);
            if (tipCount < 3) {
                EDIT_TIP_FLAG.set(true);
                PreferenceUtils.putInt2(BaseApplication.getApplication(),
                        "sp_key_tip_count", tipCount + 1);
                ToastUtil.showToastWithContext(BaseApplication.getApplication(),getString(R.string.meitu_text__logo_edit_toast));
            }
        }
    }

    /**
     * 初始化水印界面所有View
     */
    private void initView() {
        previewView = findViewById(R.id.img_photo);
        // The preview keeps the image inside bounds, shows only the centre guide line, draws a
        // border and disables rotation.
        previewView.setLimitBoundary(true);
        previewView.setGuideLineEnable(true);
        previewView.setOnlyCenterGuideLine(true);
        previewView.setNeedBorder(true);
        previewView.setCanRotate(false);
        watermarkView = findViewById(R.id.water_mark_ll);
        // Falls back to an empty name when no user is logged in.
        String currentUserName = AccountLoginHelper.getCurrentUserBean() != null ? AccountLoginHelper.getCurrentUserBean().getScreen_name() : "";
        ((TextView) findViewById(R.id.user_name)).setText(currentUserName);
        Bitmap tempBitmap = LogoHelper.tempBitmap;
        // A cached LogoHelper.tempBitmap is used directly. Otherwise the bundled background is
        // loaded once layout sizes exist.
        if (tempBitmap == null) {
            previewView.post(this::loadBackground);
        } else {
            previewView.setImageBitmap(tempBitmap);
        }
        previewView.post(this::layoutWatermark);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        alphaSeekBar = findViewById(R.id.seekbar_text_alpha);
        alphaSeekBar.setOnSeekBarChangeListener(alphaListener);
    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    public void setUiDelay(long delay) {

    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    public void showMessage(int redId) {
        // Messages are dropped when the tip bar has not been created yet, and are marshalled onto
        // the UI thread since saveLogo calls this from a background thread.
        if (statePrompt != null) {
            securelyRunOnUiThread(() -> showPromptText(redId));
        }
    }

    public void securelyRunOnUiThread(Runnable runnable) {
        Activity activity = getSecureContextForUI();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public Activity getSecureContextForUI() {
        // Returns null for a finishing or destroyed activity, so securelyRunOnUiThread posts
        // nothing to it.
        if (this.isFinishing()) {
            return null;
        } else if (this.isDestroyed()) {
            return null;
        } else {
            return this;
        }
    }

    @Override
    public Handler getUiHandler() {
        return null;
    }

    @Override
    public void onClick(View view) {
        // Rapid repeated taps are ignored, so confirm does not start two saves at once.
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        int clickId = view.getId();
        if (clickId == R.id.btn_ok) {
            saveLogo();
        } else if (clickId == R.id.btn_cancel) {
            exitEditor();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_text__activity_logo_preview);
        category = getIntent().getStringExtra("key_type");
        editedFlag = getIntent().getStringExtra("key_is_edited");
        // The write color defaults to white when the extra is absent.
        writeColor = getIntent().getIntExtra("key_write_color", Color.WHITE);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        if (previewView != null) {
            // The animation is cancelled and the static logo bitmap cleared, so the next open only
            // places a drag image if a new bitmap was set.
            previewView.cancelAnimation();
        }
        if (LogoHelper.logoBitmap != null) {
            LogoHelper.logoBitmap = null;
        }
        super.onDestroy();
    }
}
