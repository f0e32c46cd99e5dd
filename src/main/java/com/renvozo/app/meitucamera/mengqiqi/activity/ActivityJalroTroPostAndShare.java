/*
 * Runs the screen shown after a capture, in one of three modes chosen by the integer "key_action"
 * extra: 0 for a photo, 1 for a video, and any other value for a sticker pack. Setting up the
 * result views and all saving, playback and sharing go through a JalroTroSaveController built in
 * onCreate; the activity supplies views, analytics and dialogs. Saving uses the volatile saving
 * and saved flags, and the shared PictureData preview bitmaps, across a background task and the UI
 * thread. Sharing stamps ShareIdGenerator.nextId with this instance's hash so that only its own
 * ShareText event unlocks a threshold-locked material. The text sticker's layout lives in the
 * static textEditBean, so it outlives the activity.
 */
package com.renvozo.app.meitucamera.mengqiqi.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.FileProvider;

import app.jalrotro.MengFaceApi;

import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.app.meitucamera.mengqiqi.controller.JalroTroSaveController;
import com.renvozo.common.BitmapCache;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.framework.pushagent.helper.CustomizedStickerHelper;
import com.renvozo.meitupic.framework.share.ShareHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMaterialEntity;
import com.renvozo.meitupic.meltenor.core.entities.CameraJalroTroMusicEntity;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditBean;
import com.renvozo.meitupic.meltenor.core.entities.JalroTroTextEditPiece;
import com.renvozo.meitupic.meltenor.core.sticker.StickerTextView;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtmvcore.backend.android.AndroidActivityLifecycleListener;
import com.renvozo.mtmvcore.backend.android.AndroidLifecycleListener;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.AppPaths;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.share.JalroTroMaterialAdapterNotifyEvent;
import com.renvozo.util.StoragePaths;

import app.material.MaterialDataControl;
import app.material.feedback.TipBar;
import app.share.ShareActionListener;
import app.share.ShareItem;
import app.share.ShareText;
import app.share.ShareTipPanel;
import app.share.ShareIdGenerator;
import app.jalrotro.fragment.ShareTipsDialog;
import app.async.BackgroundExecutor;
import app.xml.JalroTroTextHelper;
import app.camera.CameraModeCallback;
import app.camera.settings.CameraSettings;
import app.window.WindowInsetsUtils;
import app.bridge.ModuleBridge;
import app.bridge.ZaldeMexBridge;
import app.prefs.PreferenceUtils;
import app.utils.IntentResolver;
import app.effect.CoverFrameUtils;
import app.image2.ImageUtils;
import ui.BitmapUtils;
import app.bitmap.BitmapUtil;
import logging.Logger2;
import camera.effect.PictureData;
import notch.NotchUtil;
import toast.ToastUtil;
import share.model.ShareModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 拍后页
 */
public class ActivityJalroTroPostAndShare extends BaseActivity
        implements View.OnClickListener, CentralController, ApplicationLifecycleAdapter, ShareActionListener {
    /**
     * Created in onCreate before anything else uses it; every save, share and playback action goes
     * through it.
     */
    public JalroTroSaveController controller; // 控制器

    /**
     * 0 photo, 1 video, anything else sticker pack; read from "key_action" and defaults to 0, so a
     * missing extra gives photo mode.
     */
    private int shareAction;
    /**
     * May be null, because launch only adds the extra when the material is non-null;
     * isThresholdLocked checks for null first.
     */
    private CameraJalroTroMaterialEntity material;
    /**
     * Recorded by share() on each call.
     */
    private JalroTroConstant.JalroTroShareType shareType;
    /**
     * Set only by initVideoView; until then setupStickerView returns early, and the drag listener
     * uses its size to convert sticker coordinates.
     */
    private FrameLayout videoParent;
    /**
     * Set only by initPictureView, so setPicture must not run before it.
     */
    private ImageView pictureView;
    /**
     * Set by whichever init method inflated the result; showSoundOn and showSoundOff assume one of
     * them has run.
     */
    private ImageView muteView;
    /**
     * Exists only after initVideoView; onActivityResult returns early while it is null.
     */
    private StickerTextView stickerView;
    /**
     * key到sp中拿次数
     */
    public static String saveCountKey = "SP_KEY_MENG_QIQI_SAVE_COUNT";

    /**
     * Both are derived from shareAction in onCreate; featureName goes into analytics maps and
     * sourceType into the controller's share calls.
     */
    private String featureName;
    private int sourceType;

    /**
     * Static, so a later instance reuses the previous text layout; setupStickerView resets only
     * the text of the first piece, and onActivityResult replaces the whole bean.
     */
    public static JalroTroTextEditBean textEditBean;

    /**
     * Its enabled state doubles as "not yet saved": continueDocarate saves first only while it is
     * enabled.
     */
    private Button saveButton;
    /**
     * Read from preferences only in photo mode; in the other modes it stays false and is passed to
     * the controller as such.
     */
    private boolean saveCustomized = false;
    /**
     * Becomes true once the customized sticker has been added, so a second save or share does not
     * add it again.
     */
    private boolean saved = false;
    /**
     * Written on the background thread in saveCustomizedSticker and read on the UI thread, hence
     * volatile; it blocks re-entry into beginSaving and keeps onDestroy from recycling a bitmap
     * the task may still use.
     */
    private volatile boolean saving = false;

    /**
     * Backs showToast; hidden in onStop and destroyed in onDestroy.
     */
    private TipBar<ActivityJalroTroPostAndShare> statePrompt;
    /**
     * Only toggled in sticker-pack mode on the Google channel.
     */
    private Group shareLineGroup;

    /**
     * All share icon views below are looked up in setupShareButtons and may be null, which
     * setViewVisibility tolerates.
     */
    private View mtAlbumView;
    private View wxCircleView;
    private View wxFriendView;
    private View sinaView;
    private View qqFriendView;
    private View qzoneView;
    private View meipaiView;
    private View instagramView;
    private View facebookView;
    private View lineView;
    private View moreView;
    private View messengerView;
    private View whatsAppView;
    private View instagramStoryView;
    private View tiktokView;

    /**
     * Wraps the cl_share container; destroyed in onDestroy.
     */
    ShareTipPanel shareUi;

    /**
     * Kept as the activity subtype because onResume, onPause and onDestroy call it with this
     * activity.
     */
    private AndroidActivityLifecycleListener lifecycleListener;

    /**
     * Optional; buildTopicText uses at most the first three entries.
     */
    private ArrayList<String> topics;

    /**
     * Built lazily on the first locked save and reused after that.
     */
    private CommonAlertDialog alertDialog;

    /**
     * Order matters: the extras are read first, then the controller is built and given its mode,
     * and only then are views wired and EventBus registered; onDestroy undoes the registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_meng_post_and_share);

        Intent intent = getIntent();
        shareAction = intent.getIntExtra("key_action", 0);
        topics = intent.getStringArrayListExtra("key_topics");
        CameraJalroTroMusicEntity music = (CameraJalroTroMusicEntity) intent
                .getSerializableExtra("key_music_material");
        int orientation = intent.getIntExtra("key_device_orientation", 0);

        // The cast requires callers of launch to pass a CameraJalroTroMaterialEntity even though
        // the parameter is typed as the base entity.
        material = (CameraJalroTroMaterialEntity) intent
                .getSerializableExtra("key_selected_Suit_Material");

        // changeMode receives the action and the device orientation, so the controller knows the
        // mode before any view callback can reach it.
        controller = new JalroTroSaveController(this);
        controller.setMusicEntity(music);
        controller.changeMode(shareAction, orientation);

        statePrompt = new TipBar<>(this, R.id.state_prompt);

        //设置功能名称
        if (shareAction == 0) {
            // Mapping used by analytics and sharing: action 0 gives source type 6, action 1 gives
            // 7, and every other value gives 8.
            featureName = "动漫化身照片";
            sourceType = 6;
        } else if (shareAction == 1) {
            featureName = "动漫化身视频";
            sourceType = 7;
        } else {
            featureName = "动漫化身表情包";
            sourceType = 8;
        }

        // All four buttons route to onClick, which dispatches on the view id.
        findViewById(R.id.home).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        shareLineGroup = findViewById(R.id.group_share_line);
        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this);
        findViewById(R.id.continueDocarate).setOnClickListener(this);

        // Only photo mode offers saving as a customized sticker; the other modes hide the whole
        // row.
        if (shareAction == 0) {
            CheckBox cb = findViewById(R.id.cb_customized);
            // Defaults to true when the preference was never written.
            saveCustomized = PreferenceUtils.getBoolean(
                    BaseApplication.getApplication(),
                    "key_is_save_customized",
                    true);
            cb.setChecked(saveCustomized);
            // Each toggle is persisted, and may re-enable the save button, in onCustomizedChecked.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onCustomizedChecked(buttonView, isChecked);
            });
        } else {
            findViewById(R.id.save_to_customized_ll).setVisibility(View.GONE);
            saving = false;
        }

        // Runs after the mode is known, because the share icons shown depend on shareAction.
        setupShareButtons();
        // Needed for the two @Subscribe handlers (share results and account login); paired with
        // unregister in onDestroy.
        EventBus.getDefault().register(this);

        // Handles a Weibo sign-on result carried by the launching intent; onNewIntent does the
        // same for later intents.
        ShareHelper.onWeiboSsoResult(this, getIntent());
        adjustForStatusBar();
    }

    /**
     * On notched screens the prompt bar grows by the status bar height so its text sits below the
     * bar; for example, a 120 px bar with an 80 px status bar becomes 200 px. The cast assumes the
     * prompt's layout params are MarginLayoutParams.
     */
    private void adjustForStatusBar() {
        // 刘海屏处理statuebar
        if (NotchUtil.hasNotch()) {
            View statView = findViewById(R.id.state_prompt);
            if (statView != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) statView
                        .getLayoutParams();
                layoutParams.height += WindowInsetsUtils.getStatusBarHeight();
                statView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Builds the share panel over cl_share, gives it a list of items, then shows or hides each
     * platform icon by mode, with extra region rules for sticker packs.
     */
    private void setupShareButtons() {
        shareUi = new ShareTipPanel(this,
                new WrappedUi("ActivityJalroTroPostAndShare").wrapUi(findViewById(R.id.cl_share), true));

        ShareModel.getInstance().setSizes(R.dimen.meitu_share_size_70,
                R.dimen.meitu_share_size_50,
                R.dimen.meitu_share_size_11,
                R.color.c_c067acd5)
                .setEnabled(false)
                .getShareItems(true);
        // Video mode asks ShareModel for items with setEnabled(true) and the other modes with
        // false; the size and colour resources are the same.
        List<ShareItem> shareItems = shareAction == 1?
        (ShareModel.getInstance()
                .setSizes(R.dimen.meitu_share_size_70,
                    R.dimen.meitu_share_size_50,
                    R.dimen.meitu_share_size_11,
                    R.color.c_c067acd5)
                .setEnabled(true)
                .getShareItems(true))
        :
        ShareModel.getInstance()
                .setSizes(R.dimen.meitu_share_size_70,
                        R.dimen.meitu_share_size_50,
                        R.dimen.meitu_share_size_11,
                        R.color.c_c067acd5)
                .setEnabled(false)
                .getShareItems(true);
        shareUi.setItems(shareItems);

        // Lookups may return null when the layout lacks an icon; every later visibility change
        // goes through the null-safe setViewVisibility.
        mtAlbumView = findViewById(R.id.share_mt_album);
        wxCircleView = findViewById(R.id.share_wx_circle);
        wxFriendView = findViewById(R.id.share_wx_friend);
        sinaView = findViewById(R.id.share_sina);
        qqFriendView = findViewById(R.id.share_qq_friend);
        qzoneView = findViewById(R.id.share_qzone);
        meipaiView = findViewById(R.id.share_meipai);
        instagramView = findViewById(R.id.share_instagram);
        facebookView = findViewById(R.id.share_facebook);
        lineView = findViewById(R.id.share_line);
        moreView = findViewById(R.id.share_more);
        messengerView = findViewById(R.id.share_messenger);
        whatsAppView = findViewById(R.id.share_whats_app);
        instagramStoryView = findViewById(R.id.share_instagram_story);
        tiktokView = findViewById(R.id.share_tiktok);

        // Photo and video modes show all fifteen icons; sticker-pack mode shows four (WeChat
        // friend, Weibo, QQ friend, QZone) and hides the other eleven. Any other action value
        // leaves the layout defaults unchanged.
        if (shareAction == 0) {
            setViewVisibility(mtAlbumView, View.VISIBLE);
            setViewVisibility(wxCircleView, View.VISIBLE);
            setViewVisibility(wxFriendView, View.VISIBLE);
            setViewVisibility(sinaView, View.VISIBLE);
            setViewVisibility(qqFriendView, View.VISIBLE);
            setViewVisibility(qzoneView, View.VISIBLE);
            setViewVisibility(meipaiView, View.VISIBLE);
            setViewVisibility(instagramView, View.VISIBLE);
            setViewVisibility(facebookView, View.VISIBLE);
            setViewVisibility(lineView, View.VISIBLE);
            setViewVisibility(moreView, View.VISIBLE);
            setViewVisibility(messengerView, View.VISIBLE);
            setViewVisibility(whatsAppView, View.VISIBLE);
            setViewVisibility(instagramStoryView, View.VISIBLE);
            setViewVisibility(tiktokView, View.VISIBLE);
        } else if (shareAction == 1) {
            setViewVisibility(mtAlbumView, View.VISIBLE);
            setViewVisibility(qzoneView, View.VISIBLE);
            setViewVisibility(meipaiView, View.VISIBLE);
            setViewVisibility(instagramView, View.VISIBLE);
            setViewVisibility(facebookView, View.VISIBLE);
            setViewVisibility(moreView, View.VISIBLE);
            setViewVisibility(wxFriendView, View.VISIBLE);
            setViewVisibility(wxCircleView, View.VISIBLE);
            setViewVisibility(sinaView, View.VISIBLE);
            setViewVisibility(qqFriendView, View.VISIBLE);
            setViewVisibility(lineView, View.VISIBLE);
            setViewVisibility(messengerView, View.VISIBLE);
            setViewVisibility(whatsAppView, View.VISIBLE);
            setViewVisibility(instagramStoryView, View.VISIBLE);
            setViewVisibility(tiktokView, View.VISIBLE);
        } else if (shareAction == 2) {
            setViewVisibility(wxFriendView, View.VISIBLE);
            setViewVisibility(sinaView, View.VISIBLE);
            setViewVisibility(qqFriendView, View.VISIBLE);
            setViewVisibility(qzoneView, View.VISIBLE);
            setViewVisibility(mtAlbumView, View.GONE);
            setViewVisibility(wxCircleView, View.GONE);
            setViewVisibility(meipaiView, View.GONE);
            setViewVisibility(instagramView, View.GONE);
            setViewVisibility(facebookView, View.GONE);
            setViewVisibility(lineView, View.GONE);
            setViewVisibility(moreView, View.GONE);
            setViewVisibility(whatsAppView, View.GONE);
            setViewVisibility(instagramStoryView, View.GONE);
            setViewVisibility(messengerView, View.GONE);
            setViewVisibility(tiktokView, View.GONE);
            // Region rules apply only on the Google channel: four listed countries get the line
            // group made INVISIBLE, which keeps its space. Every other country shows it, re-shows
            // Messenger for the listed set including OTHER, hides WeChat friend for Malaysia, and
            // shows it for Hong Kong.
            if (AppConfig.isGoogleChannel()) {
                RegionUtils.COUNTRY country = RegionUtils.INSTANCE.countryCode();
                if (country != RegionUtils.COUNTRY.Thailand && country != RegionUtils.COUNTRY.India
                        && country != RegionUtils.COUNTRY.Indonesia && country != RegionUtils.COUNTRY.Brazil) {
                    shareLineGroup.setVisibility(View.VISIBLE);
                    if (country == RegionUtils.COUNTRY.UnitedStates || country == RegionUtils.COUNTRY.Malaysia
                            || country == RegionUtils.COUNTRY.Canada || country == RegionUtils.COUNTRY.Australia
                            || country == RegionUtils.COUNTRY.Singapore || country == RegionUtils.COUNTRY.TaiWan
                            || country == RegionUtils.COUNTRY.OTHER) {
                        setViewVisibility(messengerView, View.VISIBLE);
                    }
                    if (country == RegionUtils.COUNTRY.Malaysia) {
                        setViewVisibility(wxFriendView, View.GONE);
                    }
                    if (country == RegionUtils.COUNTRY.HongKong) {
                        setViewVisibility(wxFriendView, View.VISIBLE);
                    }
                } else {
                    shareLineGroup.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Needs both stickerView and videoParent from initVideoView. It prepares the text bean, fills
     * the sticker with a blank bitmap of the video size, hides its frame, places the rendered text
     * near the bottom and installs a listener that feeds drag results back to the controller.
     */
    private void setupStickerView() {
        if (stickerView == null) {
            return;
        }
        if (null == videoParent) {
            return;
        }
        ViewGroup.LayoutParams stickerViewLayoutParams = videoParent.getLayoutParams();
        // A fresh bean is sized from the video width, for example 540 wide gives 540 by 405; a
        // reused bean only gets the default text in its first piece, if it has one.
        if (null == textEditBean) {
            textEditBean = JalroTroTextHelper.createBean(stickerViewLayoutParams.width, stickerViewLayoutParams.width * 0.75f);
        } else if (textEditBean.getText_pieces().size() > 0) {
            ((JalroTroTextEditPiece) textEditBean.getText_pieces().get(0)).setText(JalroTroTextHelper.defaultText);
        }
        JalroTroTextHelper.updateEntity(textEditBean);

        // Bitmap.createBitmap throws for a zero or negative size, so the blank backing bitmap is
        // only made once the layout has a real size.
        if (stickerViewLayoutParams.width > 0 && stickerViewLayoutParams.height > 0) {
            Bitmap b = Bitmap.createBitmap(stickerViewLayoutParams.width, stickerViewLayoutParams.height, Bitmap.Config.ARGB_8888);
            stickerView.setImageBitmap(b);
        }

        // Both border colours are fully transparent and the border and edit hint are off, so only
        // the text shows.
        stickerView.setBorderColor(Color.parseColor("#00000000"), Color.parseColor("#00000000"));
        stickerView.setBorderVisible(false);
        stickerView.setShowEditableFrameHint(false);
        // The initial sticker centre is at 50% of the width and 85% of the height from the top.
        stickerView.setInitialCenterOffset(0.5f, 0.85f);
        // The controller's y counts from the bottom (see the drag release below), so 0.15 of the
        // height matches the 0.85 centre; a 720 px high video gives (int) (720 * 0.14999998) = 107
        // and a 540 px width gives x = 270.
        controller.setSubtitlePosition(stickerViewLayoutParams.width / 2, (int) (stickerViewLayoutParams.height * 0.14999998f));
        stickerView.setWidthScale(1);
        stickerView.setHeightScale(1);
        // May be null, in which case no drag image is set and the sticker stays blank.
        Bitmap image = JalroTroTextHelper.buildBitmap(textEditBean);

        if (null != image) {
            // One rectangle covering the whole rendered text, so the full bitmap is the draggable
            // area.
            RectF[] rectFS = new RectF[1];
            RectF rectF = new RectF(0, 0, image.getWidth(), image.getHeight());
            rectFS[0] = rectF;
            stickerView.setDragImage(false, image, null, rectFS, false);
        }

        // Only the release and edit-border callbacks do work; the rest are empty.
        stickerView.setOnDragViewTouchListener(new DragImageView.DragViewTouchListener() {
            @Override
            public void onControlTouched() {

            }

            @Override
            public void onLongPress() {

            }

            @Override
            public void onLongPressEnd() {

            }

            @Override
            public void onDragImageSelected(int position) {

            }

            // For each drag entity it reads angle, scale and centre relative to videoParent,
            // stores them in the bean and the controller, then renders the text again off the UI
            // thread. The save button is reset and the cached GIF cleared because the output no
            // longer matches what was saved.
            @Override
            public void onDragImageReleased(float[] matrixValues) {
                for (DragImageView.DragImageEntity de : stickerView.getDragImageEntities()) {
                    float rotate = stickerView.getDegree(de);
                    float scale = stickerView.getScale(de, videoParent.getWidth());
                    float x = stickerView.getCenterX(de, videoParent.getWidth());
                    float y = stickerView.getCenterY(de, videoParent.getHeight());
                    textEditBean.setCenter_x(x);
                    textEditBean.setCenter_y(y);
                    textEditBean.setRotate(rotate);
                    // Flips y for the controller, whose origin is at the bottom: with a 720 px
                    // high view, a centre at y = 600 becomes 120.
                    controller.setSubtitlePosition((int) x, (int) (videoParent.getHeight() - y));
                    controller.setSubtitleScale(scale);
                    controller.setSubtitleAngle(rotate);

                    // Each render overwrites the same temporary text picture path that
                    // showBitmapOnSticker writes.
                    BackgroundExecutor.execute(() -> {
                        Bitmap bitmap = JalroTroTextHelper.buildBitmap(textEditBean);
                        String path = StoragePaths.getTempTextPicPath();
                        if (BitmapUtils.isAvailableBitmap(bitmap)) {
                            BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
                        }
                    });
                }

                resetSaveButton();
                controller.clearGifSaved();
            }

            // Opens the text editor only if some activity resolves the action; request code 1 and
            // the result are handled in onActivityResult.
            @Override
            public void onEditBorderTouched(int position) {
                if (IntentResolver.canResolve("com.renvozo.intent.action.JalroTroTextEditActivity")) {
                    Intent intent = new Intent("com.renvozo.intent.action.JalroTroTextEditActivity");
                    intent.putExtra("edit_border_position", position);
                    intent.putExtra("material_bean", textEditBean);
                    startActivityForResult(intent, 1);
                    EventReporter.onEvent("zaldemex_animetextclick", "来源", "拍后");
                } else {
                    Logger2.debug("com.renvozo.intent.action.JalroTroTextEditActivity not exist");
                }
            }

            @Override
            public void onTouchBegan() {

            }

            @Override
            public void onTouchDown(float x, float y, float[] matrixValues) {

            }

            @Override
            public void onEraserPathFinished() {

            }

            @Override
            public void onDragImageMoved(float[] matrixValues) {

            }
        });
    }

    /**
     * Locked means a material is present, its threshold is 2 and it has not been passed. While
     * locked, saving shows a dialog and updateSaveState does nothing; a successful share from this
     * instance unlocks it.
     */
    private boolean isThresholdLocked() {
        return material != null && material.getThreshold() == 2 && !material.getThresholdPass();
    }

    /**
     * @param action  执行动作（照片 保存和分享 or 视频 or 表情包）
     * @param cameraJalroTroMaterialEntity 选中的套装
     * @param cameraJalroTroMusicEntity    选中的音乐
     * @param orientation               设备方向
     * @param topics                    话题
     */
    public static void launch(Activity context,
                              int action,
                              MaterialEntity cameraJalroTroMaterialEntity,
                              MaterialEntity cameraJalroTroMusicEntity,
                              int orientation,
                              ArrayList<String> topics) {
        // The material extra is added only when non-null, while the music extra, orientation and
        // topics are always added; onCreate casts the two entities back to their CameraJalroTro
        // types.
        Intent intent = new Intent(
                context,
                ActivityJalroTroPostAndShare.class);
        intent.putExtra("key_action", action);
        if (cameraJalroTroMaterialEntity != null) {
            intent.putExtra("key_selected_Suit_Material", cameraJalroTroMaterialEntity);
        }
        intent.putExtra("key_music_material", cameraJalroTroMusicEntity);
        intent.putExtra("key_device_orientation", orientation);
        intent.putStringArrayListExtra("key_topics",topics);
        context.startActivity(intent);
    }

    /**
     * Delegates to BaseActivity's loading indicator.
     */
    private void setProgressVisible(boolean visible) {
        setLoadingVisible(visible);
    }

    /**
     * Persists the choice; turning it on before the sticker was stored re-enables the save button
     * so the user can save again to include it.
     */
    private void onCustomizedChecked(CompoundButton buttonView, boolean isChecked) {
        saveCustomized = isChecked;
        PreferenceUtils.putBoolean(
                BaseApplication.getApplication(),
                "key_is_save_customized",
                isChecked);

        if (isChecked && !saved) {
            resetSaveButton();
        }
    }

    /**
     * Passes true so updateSaveState also shows the success prompt.
     */
    private void onDelayedSaved() {
        updateSaveState(true);
    }

    /**
     * Runs on a BackgroundExecutor thread started by beginSaving. When enabled and not yet done,
     * it copies the shared customized preview into an ARGB_4444 bitmap and adds that as a sticker;
     * on success it recycles the preview and marks saved. It always ends by hiding the progress
     * and clearing saving.
     */
    private void saveCustomizedSticker() {
        if (saveCustomized && !saved) {
            final Bitmap bitmap = PictureData.getInstance().previewCustomizedBitmap.value;
            if (bitmap != null) {
                // The helper gets this copy, because the shared preview is recycled and cleared
                // right after a successful add.
                Bitmap target = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(target);
                canvas.drawBitmap(bitmap, 0, 0, new Paint());

                if (CustomizedStickerHelper.createCutoutHelper().addSticker(target, false) != null) {
                    // The shared field is checked again before recycling, rather than relying on
                    // the local reference.
                    if (PictureData.getInstance().previewCustomizedBitmap.value != null) {
                        PictureData.getInstance().previewCustomizedBitmap.value.recycle();
                        PictureData.getInstance().previewCustomizedBitmap.value = null;
                    }
                    saved = true;
                    // The success update is posted to the UI thread only when the controller
                    // reports that its JPEG is already written.
                    if (controller.jpgSaved) {
                        securelyRunOnUiThread(this::onDelayedSaved);
                    }
                }
            }
        }

        // Reached whether or not anything was added, so the progress never stays on and the next
        // beginSaving is allowed.
        setUiEnabled(false);
        saving = false;
    }

    /**
     * Writes a PNG to the same temporary text picture path used by the drag listener; an unusable
     * bitmap is skipped.
     */
    private static void saveBitmapToFile(Bitmap bitmap) {
        String path = StoragePaths.getTempTextPicPath();
        if (BitmapUtils.isAvailableBitmap(bitmap)) {
            BitmapUtils.saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
        }
    }

    /**
     * saving is set on the UI thread before the task starts, so a second tap during the background
     * work returns here.
     */
    private void beginSaving() {
        if (saving) {
            return;
        }

        saving = true;
        setUiEnabled(true);
        BackgroundExecutor.execute(this::saveCustomizedSticker);
    }

    /**
     * A null bitmap is ignored; stickerView must exist, which onActivityResult checks before
     * calling.
     */
    private void showBitmapOnSticker(Bitmap bitmap) {
        if (null == bitmap) {
            return;
        }
        RectF[] rectFS = new RectF[1];
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rectFS[0] = rectF;
        stickerView.setDragImage(false, bitmap, null, rectFS, false);
        BackgroundExecutor.execute(() -> saveBitmapToFile(bitmap));
    }

    /**
     * 按屏幕比例调整view宽高
     */
    private void resizeView(View view, float portrait) {
        // Width is a share of the screen's short side, 0.5 when short/long is at least 0.6 and
        // 0.5925926 otherwise; height is width times portrait. For a 1080 by 1920 screen the ratio
        // 0.5625 gives width 640, and portrait 4/3 gives height 853.
        int shortSide = ScreenInfo.getInstance().getShortSide();
        int longSide = ScreenInfo.getInstance().getLongSide();
        float screenRatio = shortSide / (longSide * 1.0f);
        Logger2.debug(
                "sizeRatio",
                "" + screenRatio);
        float sizeRatio = screenRatio >= 0.6 ? 0.5f : 0.5925926f;

        //根据屏幕适配
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int) (shortSide * sizeRatio);
        layoutParams.height = (int) (layoutParams.width * portrait);

        view.setLayoutParams(layoutParams);
    }

    /**
     * Null-safe because some share icons may be missing from the layout.
     */
    private void setViewVisibility(View view, int visibility) {
        if (null != view) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Reached from the onModeReset path of share(). Weibo, WeChat Moments, QQ and WeChat friend
     * only get a tips dialog. Every other platform gets a cover taken from frame 0 of the video,
     * saved as a JPEG under a new name, and the controller's shareMt call; "MT" also reports the
     * save event.
     */
    private void shareToPlatform(String platform, String videoPath) {
        switch (platform) {
            case "WeiBo": {
                //弹出tips提示用户
                ShareTipsDialog.newInstance(getResources().getString(R.string.meitu_camera__jalrotro_share_video_tips),
                        String.format(getResources().getString(R.string.meitu_app_save_and_share_video_share_tips), getResources().getString(R.string.share_sina_weibo))).show(getSupportFragmentManager(), "FragmentShareTipsDialog");
                break;
            }
            case "WeChat_Moments": {
                //弹出tips提示用户
                ShareTipsDialog.newInstance(getResources().getString(R.string.meitu_camera__jalrotro_share_video_tips),
                        String.format(getResources().getString(R.string.meitu_app_save_and_share_video_share_tips_two),
                                getResources().getString(R.string.meitu_camera__weixin),
                                getResources().getString(R.string.share_timeline)
                        )

                ).show(getSupportFragmentManager(), "FragmentShareTipsDialog");
                break;
            }
            case "SHARE_ITEM_QQ": {
                ShareTipsDialog.newInstance(getResources().getString(R.string.meitu_camera__jalrotro_share_video_tips),
                        String.format(getResources().getString(R.string.meitu_app_save_and_share_video_share_tips_two),
                                getResources().getString(R.string.qq),
                                getResources().getString(R.string.qq)
                        )
                ).show(getSupportFragmentManager(), "FragmentShareTipsDialog");
                break;
            }
            case "WeChat_Friend": {
                //弹出tips提示用户
                ShareTipsDialog.newInstance(getResources().getString(R.string.meitu_camera__jalrotro_share_video_tips),
                        String.format(getResources().getString(R.string.meitu_app_save_and_share_video_share_tips_two),
                                getResources().getString(R.string.meitu_camera__weixin),
                                getResources().getString(R.string.meitu_camera__weixin)
                        )
                ).show(getSupportFragmentManager(), "FragmentShareTipsDialog");
                break;
            }
            default: {

                // 生成封面图
                Bitmap coverImage = CoverFrameUtils.getCoverFrame(videoPath, 0);
                String coverPath = AppPaths.getTemplateDirectory(this) + ImageUtils.makeJpgFileName();
                if (BitmapUtils.isAvailableBitmap(coverImage)) {
                    BitmapUtils.saveBitmap(coverImage, coverPath, Bitmap.CompressFormat.JPEG);
                } else {
                    // The cover path is still passed on to shareMt.
                    PugLog.d("ActivityJalroTroPostAndShare", "coverImage isAvailableBitmap false~");
                }
                controller.shareMt(
                        ActivityJalroTroPostAndShare.this,
                        platform,
                        buildTopicText(platform),
                        "#meitu",
                        videoPath,
                        coverPath,
                        null,
                        sourceType,
                        true,
                        true,
                        coverImage);

                if (platform.equals("MT")) {
                    reportSaveEvent(shareAction);
                }
            }
        }
    }

    /**
     * Reports after the system back handling; the type is the video label only in mode 1, so
     * sticker packs report the image label.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        HashMap<String, String> map = new HashMap<>(4);
        map.put("点击返回", featureName);
        if (shareAction == 1) {
            map.put("类型", "视频");
        } else {
            map.put("类型", "图片");
        }
        EventReporter.onEvent("shareback", map);
    }


    /**
     * 分享到美图的埋点
     */
    private void reportSaveEvent(int action) {

        // One event per known action, none for other values; while the material is locked it also
        // stamps BitmapCache with its id.
        if (action == 0) {
            //分享图片
            EventReporter.onEvent("zaldemex_sharetomeitu", "分类", "动漫化身照片");
        } else if (action == 1) {
            //分享视频
            EventReporter.onEvent("zaldemex_sharetomeitu", "分类", "动漫化身视频");
        } else if (action == 2) {
            //分享表情包
            EventReporter.onEvent("zaldemex_sharetomeitu", "分类", "动漫化身表情包");
        }

        if (isThresholdLocked()) {
            BitmapCache.setTimestamp(material.getMaterialId());
        }
    }

    /**
     * Does nothing unless locked. The pass flag must be set before updateSaveState, which returns
     * early while the material still counts as locked. Status 1 is stored through
     * MaterialDataControl, and the adapter is told to refresh through EventBus.
     */
    private void unlockThreshold() {
        if (!isThresholdLocked()) {
            return;
        }

        EventBus.getDefault().post(new JalroTroMaterialAdapterNotifyEvent());
        material.setThresholdPass(Boolean.TRUE);
        MaterialDataControl.updateThresholdStatus(material.getMaterialId(), 1);
        updateSaveState(false);

        HashMap<String, String> params = new HashMap<>(2);
        params.put("来源", "分享");
        params.put("素材ID", String.valueOf(material.getMaterialId()));
        EventReporter.onEvent("zaldemex_dmhs_unlock", params);
    }

    /**
     * With no topics it returns a fixed two-part text with '#' separators. Otherwise it takes up
     * to three topics, formats each for QZone, MeiPai or Weibo by channel (other channels use the
     * Weibo format) and adds a space after each; five topics for "WeiBo" give three formatted
     * topics and three spaces.
     */
    public String buildTopicText(String channel) {
        StringBuilder topicText = new StringBuilder();
        if (null == topics || topics.size() == 0) {
            topicText.append("美图秀秀");
            topicText.append("#");
            topicText.append("动漫化身");
            topicText.append("#");
            return topicText.toString();
        }
        int length = Math.min(topics.size(), 3);
        for (int i = 0; i < length; i++) {
            TopicEntity entity = new TopicEntity().processTopicScheme(topics.get(i));
            if (TextUtils.equals(channel, "QQ_Zone")) {
                topicText.append(entity.getTopicQzone());
            } else if (TextUtils.equals(channel, "WeiBo")) {
                topicText.append(entity.getTopicSina());
            } else if (TextUtils.equals(channel, "MeiPai")) {
                topicText.append(entity.getTopicMeipai());
            } else {
                topicText.append(entity.getTopicSina());
            }
            topicText.append(" ");
        }
        return topicText.toString();
    }

    @Override
    public void onClick(View v) {
        // Taps within 300 ms of the previous one are dropped to avoid double actions.
        if (isWithinClickInterval(300)) {
            return;
        }

        // Reports the same event as onBackPressed, then finishes directly.
        if (v.getId() == R.id.back) { // 返回
            HashMap<String, String> map = new HashMap<>(4);
            map.put("点击返回", featureName);
            if (shareAction == 1) {
                //分享视频
                map.put("类型", "视频");
            } else {
                //分享图片
                map.put("类型", "图片");
            }
            EventReporter.onEvent("shareback", map);
            finish();
        } else if (v.getId() == R.id.home) { // 回到首页
            // The resumeToHomePage setting chooses between the two bridges.
            if (CameraSettings.resumeToHomePage.getValue()) {
                ZaldeMexBridge.startCloudByClearTask(this);
            } else {
                ModuleBridge.startMainActivity(this);
            }
            HashMap<String, String> map = new HashMap<>(4);
            map.put("点击首页", featureName);
            if (shareAction == 1) {
                //分享视频
                map.put("类型", "视频");
            } else {
                //分享图片
                map.put("类型", "图片");
            }
            EventReporter.onEvent("sharehome", map);
        } else if (v.getId() == R.id.save) { // 保存到本地
            // A locked material shows the dialog and returns before the counter, the save and the
            // analytics.
            if (isThresholdLocked()) {
                showThresholdDialog();
                return;
            }
            // The counter starts at 1. Trace: the first save reads 1, saves and stores 2; a second
            // save with accounts disabled reads 2 and opens login without saving. The AccountEvent
            // handler then stores 3 and saves, and later saves go through normally.
            int cc = PreferenceUtils.getIntWithDefault(
                    this,
                    saveCountKey,
                    1);
            if (!AccountLoginHelper.isAccountEnabled() && cc == 2) {
                AccountLoginHelper.loginFrom(this, 18, "default_tag");
            } else {
                // Only photo mode runs the customized sticker step.
                if (shareAction == 0) {
                    beginSaving();
                }

                // Skips a second write when the controller already has the JPEG.
                if (!controller.jpgSaved) {
                    controller.save(saveCustomized, null);
                }

                MengFaceApi.fetchCloudEffectCounts();
                PreferenceUtils.putInt(this, saveCountKey, cc + 1);
            }

            // Analytics run on both branches above, including the one that opens login.
            switch (shareAction) {
                case 0:
                    EventReporter.onEvent("zaldemex_movesaveclick", "分类", "照片");

                    HashMap<String, String> params = new HashMap<>();
                    params.put("保存效果", "" + JalroTroConstant.invalidId);
                    params.put("子分类", "" + JalroTroConstant.maxCount);
                    params.put("分类", "" + JalroTroConstant.defaultModeId);
                    params.put("来源", JalroTroConstant.cameraCategoryName);
                    params.put("人脸数", "1");
                    EventReporter.onEvent("zaldemex_filterphoto", params);
                    break;
                case 1:
                    EventReporter.onEvent("zaldemex_movesaveclick", "分类", "视频");
                    break;
                case 2:
                    EventReporter.onEvent("zaldemex_movesaveclick", "分类", "表情包");
                    break;
                default:
                    break;
            }
        } else if (v.getId() == R.id.continueDocarate) {
            // When the save button is still enabled it saves first and finishes from onSaved; on
            // error it only hides the progress and stays. An already-saved result finishes at
            // once.
            EventReporter.onEvent("zaldemex_makenext", "分类", JalroTroConstant.defaultModeId + "");
            MengFaceApi.fetchCloudEffectCounts();
            if (saveButton.isEnabled()) {
                beginSaving();
                setProgressVisible(true);
                controller.save(saveCustomized, new SaveCallback() {
                    @Override
                    public void onSaved() {
                        finish();
                        setProgressVisible(false);
                    }

                    @Override
                    public void onError(String msg) {
                        setProgressVisible(false);
                    }

                });
            } else {
                finish();
            }
        } else if (v.getId() == R.id.mute) {
            // This listener is attached only by initMuteVideoView.
            controller.toggleSound();
        }
    }

    /**
     * Inflates the video stub, hides mute, sizes videoParent and stickerView with the same ratio
     * so sticker coordinates match the video, then sets up the sticker. The stub leaves the view
     * tree on inflation, so this runs once and not together with initMuteVideoView.
     */
    public void initVideoView(float portrait) {
        ViewStub stub = findViewById(R.id.viewStubVideo);
        stub.inflate();

        muteView = findViewById(R.id.mute);
        muteView.setVisibility(View.GONE);
        videoParent = findViewById(R.id.videoParent);
        resizeView(videoParent, portrait);
        stickerView = findViewById(R.id.stickerTextView);
        resizeView(stickerView, portrait);
        setupStickerView();
    }

    /**
     * Uses a fixed 4:3 portrait ratio, so height is width times 4/3.
     */
    public void initPictureView() {
        ViewStub stub = findViewById(R.id.viewStubPicture);
        stub.inflate();
        pictureView = findViewById(R.id.picture);
        muteView = findViewById(R.id.mute);
        muteView.setVisibility(View.GONE);

        resizeView(pictureView, 4.0f / 3.0f);
    }

    public void setPicture(Bitmap bitmap) {
        pictureView.setImageBitmap(bitmap);
    }

    /**
     * Shows the mute button and routes its taps to onClick. It sets neither videoParent nor
     * stickerView, so no text sticker exists in this layout.
     */
    public void initMuteVideoView(float portrait) {
        ViewStub stub = findViewById(R.id.viewStubVideo);
        stub.inflate();

        muteView = findViewById(R.id.mute);
        muteView.setVisibility(View.VISIBLE);
        muteView.setOnClickListener(this);

        resizeView(findViewById(R.id.videoParent), portrait);
    }

    /**
     * Requires muteView from one of the init methods.
     */
    public void showSoundOn() {
        muteView.setImageResource(R.drawable.meitu_camera__face_q_share_open_sound);
    }

    public void showSoundOff() {
        muteView.setImageResource(R.drawable.meitu_camera__face_q_share_close_sound);
    }

    @Override
    public void setUiDelay(long delayMillis) {

    }

    /**
     * True shows the loading indicator and false hides it; posting through securelyRunOnUiThread
     * lets the background save call it.
     */
    @Override
    public void setUiEnabled(boolean enabled) {
        securelyRunOnUiThread(() -> {
            setProgressVisible(enabled);
        });
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    /**
     * Does nothing while locked. Otherwise it optionally shows the success prompt and marks the
     * button saved and disabled, which makes continueDocarate finish without saving again.
     */
    public void updateSaveState(boolean isSourceTypeCamera) {
        if (isThresholdLocked()) {
            return;
        }

        if (isSourceTypeCamera) {
            showToast(getString(R.string.meitu_camera_jalrotro_save_success));
        }
        saveButton.setText(R.string.meitu_camera__jalrotro_saved);
        saveButton.setEnabled(false);
        saveButton.setClickable(false);
    }

    /**
     * Called whenever the output changes (checkbox, drag, edited text) so the user can save again.
     */
    public void resetSaveButton() {
        saveButton.setText(R.string.meitu_camera__jalrotro_unsaved);
        saveButton.setEnabled(true);
        saveButton.setClickable(true);
    }

    /**
     * Built once; shown only when not already visible, so repeated taps do not stack dialogs.
     */
    private void showThresholdDialog() {
        if (alertDialog == null) {
            alertDialog = new CommonAlertDialog.Builder(this)
                    .setMessage(R.string.jalrotro_share_threshold)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true)
                    .setPositiveButton(R.string.sure, null)
                    .create();
        }

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /**
     * Stamps this instance's hash into ShareIdGenerator.nextId so the later ShareText event is
     * matched, starts the customized save and asks the controller to save. The callback either
     * opens the system chooser for "share" or sends the file to the platform.
     */
    public void share(String platform, JalroTroConstant.JalroTroShareType type) {
        ShareIdGenerator.nextId = hashCode();
        beginSaving();
        setUiEnabled(true);
        shareType = type;
        controller.dispatchSave(true, saveCustomized, new CameraModeCallback() {
            @Override
            public void onModeSelected(String path) {
                // "share" goes to the system chooser as an image; every other platform key is
                // handled below.
                if (platform.equals("share")) {
                    sendShareIntent(path, false);
                    setUiEnabled(false);
                } else {
                    String shareFile = path;
                    // In photo mode these four platforms get a new JPEG made from the preview with
                    // a QR code added by the controller; if the preview is unusable it hides the
                    // progress and stops without sharing.
                    if (shareAction == 0) {
                        if (platform.equals("QQ_Zone")
                                || platform.equals("SHARE_ITEM_QQ")
                                || platform.equals("WeChat_Moments")
                                || platform.equals("WeChat_Friend")) {
                            Bitmap bitmap = PictureData.getInstance().previewBitmap.value;
                            if (!BitmapUtils.isAvailableBitmap(bitmap)) {
                                setUiEnabled(false);
                                return;
                            }
                            bitmap = Bitmap.createBitmap(bitmap);
                            shareFile = AppPaths.getTemplateDirectory(ActivityJalroTroPostAndShare.this) + ImageUtils.makeJpgFileName();
                            bitmap = controller.appendQrCode(bitmap);
                            if (BitmapUtil.isValid(bitmap)) {
                                BitmapUtils.saveBitmap(bitmap, shareFile, Bitmap.CompressFormat.JPEG);
                            }
                        }
                    }
                    setUiEnabled(false);
                    String extra;
                    // Weibo gets its own attribution text; other platforms use the general one.
                    if (platform.equals("WeiBo")) {
                        extra = getString(R.string.share_from_mtxx_android);
                    } else {
                        extra = getString(R.string.share_from_mtxx_android_general);
                    }

                    controller.shareContent(
                            ActivityJalroTroPostAndShare.this,
                            platform,
                            shareFile,
                            null,
                            buildTopicText(platform),
                            extra,
                            sourceType,
                            true);

                    // Only the "MT" key reports the save event, which can also stamp BitmapCache
                    // for a locked material.
                    if (platform.equals("MT")) {
                        reportSaveEvent(shareAction);
                    }
                }
            }

            @Override
            public void onModeReset(String path) {
                if (platform.equals("share")) {
                    sendShareIntent(path, true);
                    setUiEnabled(false);
                } else {
                    setUiEnabled(false);
                    shareToPlatform(platform, path);
                }
            }
        });
    }

    /**
     * Used by the continueDocarate flow: onSaved finishes the activity, onError only hides the
     * progress.
     */
    public interface SaveCallback {
        void onSaved();

        void onError(String msg);
    }

    /**
     * The cast requires an AndroidActivityLifecycleListener; any other implementation throws
     * ClassCastException.
     */
    @Override
    public void setLifecycleListener(AndroidLifecycleListener lifecycleListener) {
        this.lifecycleListener = (AndroidActivityLifecycleListener) lifecycleListener;
    }

    @Override
    public AndroidLifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    /**
     * The listener runs before the system resume; then BitmapCache is cleared and playback
     * restarts if the controller exists.
     */
    @Override
    protected void onResume() {
        if (lifecycleListener != null) {
            lifecycleListener.onResume(this);
        }
        super.onResume();
        BitmapCache.clear();
        if (controller != null) {
            controller.playVideo();
        }
    }

    /**
     * Mirrors onResume: the listener first, then playback is paused.
     */
    @Override
    protected void onPause() {
        if (lifecycleListener != null) {
            lifecycleListener.onPause(this);
        }
        super.onPause();
        if (controller != null) {
            controller.pauseVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (statePrompt != null) {
            statePrompt.hide();
        }
    }

    /**
     * Unregisters from EventBus before teardown so no handler runs on a destroyed activity, then
     * stops playback, releases the share panel, deletes the temporary text picture and destroys
     * the prompt.
     */
    @Override
    protected void onDestroy() {
        if (lifecycleListener != null) {
            lifecycleListener.onDestroy(this);
        }
        EventBus.getDefault().unregister(this);

        super.onDestroy();

        controller.pauseVideo();

        if (shareUi != null) {
            shareUi.destroy();
        }

        controller.clearTempTextPic();

        // While a background save runs it may still read this bitmap, so it is left alone; that
        // task recycles it itself on success.
        if (!saving && PictureData.getInstance().previewCustomizedBitmap.value != null) {
            PictureData.getInstance().previewCustomizedBitmap.value.recycle();
            PictureData.getInstance().previewCustomizedBitmap.value = null;
        }

        if (statePrompt != null) {
            statePrompt.destroy();
        }
    }

    /**
     * Share events from shares begun elsewhere carry a different nextId and are ignored, so only
     * this activity's share unlocks the material.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareText s) {
        Logger2.debug("ActivityJalroTroPostAndShare", "onEventMainThread MtxxShareEvent");
        if (ShareIdGenerator.nextId != hashCode()) {
            return;
        }
        unlockThreshold();
    }

    /**
     * Share SDK results are forwarded first. Request code 1 is the text editor: its bean replaces
     * the static one, the first piece's font id goes to the controller, and the new text is
     * rendered onto the sticker and saved to the temp path. The cached GIF is cleared so it is
     * rebuilt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareHelper.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && data != null) {
            textEditBean = (JalroTroTextEditBean) data.getSerializableExtra("result_face_q_text");
            if (null == textEditBean) {
                return;
            }
            if (null == stickerView) {
                return;
            }
            resetSaveButton();
            if (textEditBean.getText_pieces().size() > 0) {
                controller.setTextMaterialId(((JalroTroTextEditPiece) textEditBean.getText_pieces().get(0)).getFont_id());
            }
            Bitmap bitmap = JalroTroTextHelper.buildBitmap(textEditBean);
            showBitmapOnSticker(bitmap);
            controller.clearGifSaved();
        }
    }


    /**
     * 设置订阅方法
     *
     * @param accountEvent 订阅事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent accountEvent) {
        // Any non-null account event while registered counts as a finished login: it bumps the
        // counter past the login trigger and runs the save that was skipped.
        if (accountEvent == null) {
            return;
        }

        int cc = PreferenceUtils.getIntWithDefault(
                this,
                saveCountKey,
                1);

        PreferenceUtils.putInt(this, saveCountKey, cc + 1);
        beginSaving();

        controller.save(saveCustomized, null);
        MengFaceApi.fetchCloudEffectCounts();
    }

    /**
     * Requires statePrompt from onCreate.
     */
    public void showToast(String st) {
        statePrompt.showText(st);
    }

    /**
     * Passes Weibo sign-on results from a new intent to ShareHelper.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareHelper.onWeiboSsoResult(this, intent);
    }

    /**
     * Each platform handler reports "shareclic" with the mode's type label, the platform label and
     * featureName, then calls share with its platform key.
     */
    @Override
    public void onFacebookShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "Facebook");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("Facebook", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "Instagram" takes the default branches: the Weibo topic format and the general attribution
     * text.
     */
    @Override
    public void onInstagramShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "Instagram");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("Instagram", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "SHARE_ITEM_QQ" gets a QR-appended JPEG in photo mode and only a tips dialog on the reset
     * path.
     */
    @Override
    public void onQqFriendShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "QQ好友");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("SHARE_ITEM_QQ", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "QQ_Zone" uses the QZone topic format and gets the QR JPEG in photo mode, but on the reset
     * path it goes to shareMt rather than a tips dialog.
     */
    @Override
    public void onQzoneShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "QQ空间");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("QQ_Zone", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "WeiBo" selects the Weibo topic format, its own attribution text and the tips dialog on the
     * reset path.
     */
    @Override
    public void onSinaShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "新浪微博");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("WeiBo", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "MeiPai" selects the MeiPai topic format.
     */
    @Override
    public void onMeipaiShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "美拍");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("MeiPai", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "Line" takes the default topic format and attribution text.
     */
    @Override
    public void onLineShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "Line");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("Line", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "Ibone" takes the default branches like "Line".
     */
    @Override
    public void onIboneShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "ibon");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("Ibone", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * No analytics here; "share" routes straight to the system chooser.
     */
    @Override
    public void onMoreShare() {
        share("share", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "WeChat_Friend" gets the QR JPEG in photo mode and a tips dialog on the reset path.
     */
    @Override
    public void onWxFriendShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "微信好友");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("WeChat_Friend", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "WeChat_Moments" is handled like "WeChat_Friend", but with its own tips text.
     */
    @Override
    public void onWxCircleShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "朋友圈");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("WeChat_Moments", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "WhatsApp" takes the default branches.
     */
    @Override
    public void onWhatsappShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "WhatsApp");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("WhatsApp", JalroTroConstant.JalroTroShareType.NORMAL);
    }


    /**
     * "Messenger" takes the default branches.
     */
    @Override
    public void onMessengerShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "Messenger");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("Messenger", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * The analytics label comes from ShareHelper.getTikTokName() rather than a fixed string.
     */
    @Override
    public void onTiktokShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", ShareHelper.getTikTokName());
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("TikTok", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    /**
     * "InstagramStory" takes the default branches.
     */
    @Override
    public void onInstagramStoryShare() {
        HashMap<String, String> map = new HashMap<>(24);
        if (shareAction == 1) {
            //分享视频
            map.put("类型", "" + "视频");
        } else {
            //分享图片
            map.put("类型", "图片");
        }
        map.put("各分享平台icon点击", "Instagram Story");
        map.put("功能", featureName);
        EventReporter.onEvent("shareclic", map);
        share("InstagramStory", JalroTroConstant.JalroTroShareType.NORMAL);
    }

    public void cancelUiDelay() {

    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    /**
     * Sets publish type 4 before sharing with "MT", the only key that reports the save event after
     * sharing.
     */
    @Override
    public void onMtAlbumShare() {
        PublishStore.INSTANCE.setPublishType(4);
        share("MT", JalroTroConstant.JalroTroShareType.NORMAL);
    }


    @Override
    public Handler getUiHandler() {
        return null;
    }

    /**
     * 发送分享的 intent
     */
    public void sendShareIntent(String path, boolean isGif) {
        if (TextUtils.isEmpty(path)) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed));
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        if (isGif) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }

        startActivity(Intent.createChooser(intent, getString(R.string.share_more2)));
    }
}
