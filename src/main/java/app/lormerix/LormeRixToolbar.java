/*
 * Builds the bottom toolbar of the short-video save screen. It inflates the toolbar stub, themes
 * the discard, return, music, edit, share and save controls for a light or dark look, and lays
 * them out in one of three modes chosen from the community-publish feature and the camera trigger
 * option. Clicks pass a rapid-tap guard and become onSaveRequested, onShareRequested or
 * onEditRequested calls on the ToolbarListener, with the save button sending share requests in
 * share mode. A counter kept in preferences under show_video_save_tip decides whether the edit-tip
 * popup appears and whether the edit animation loops, and refreshSaveTip updates the save label
 * from an ExportSession's unsaved-change check.
 */
package app.lormerix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import videoeditor2.ExportSession;

import com.airbnb.lottie.LottieAnimationView;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureSaveTextController;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.community.album.widget.SecurePopupWindow;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.meitupic.camera.configurable.CameraConfiguration;
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature;
import com.renvozo.video.editor.player.MTMVPlayerModel;
import app.prefs.PreferenceUtils;
import app.camera.settings.CameraSettings;
import camera.options.CameraOptions;
import clickutil.RapidActionGuard;
import display.DensityUtils;

/**
 * 小视频后处理工具栏
 *
 */

public class LormeRixToolbar extends WrappedUi implements View.OnClickListener {

    /**
     * In the dark theme the save label uses the accent colour and the other labels use gray; the
     * light theme uses white for all labels.
     */
    private static final int accentColor = Color.parseColor("#FF4965");
    private static final int grayColor = Color.parseColor("#7f868e");
    @NonNull
    private CameraConfiguration cameraConfig;
    private boolean lightTheme;
    protected MTMVPlayerModel playerModel;
    private ToolbarListener listener;
    /**
     * True only when the community feature is on and the trigger option is 1 or 2; then the save
     * button sends share requests.
     */
    private boolean shareMode = false; // 是否为分享到社区模式
    /**
     * May be null, in which case refreshSaveTip returns without touching the label.
     */
    private ExportSession saveTipSettings;
    private PictureSaveTextController saveTipPresenter;
    /**
     * Stored number of toolbar constructions, capped at 5.
     */
    private int tipShowCount;

    public LormeRixToolbar(Activity activity,
                               @NonNull CameraConfiguration config,
                               View root,
                               boolean lightTheme,
                               MTMVPlayerModel playerModel,
                               ExportSession saveTipSettings,
                               ToolbarListener listener) {
        super();
        cameraConfig = config;
        this.lightTheme = lightTheme;
        this.playerModel = playerModel;
        this.saveTipSettings = saveTipSettings;
        this.listener = listener;
        // Loaded before initButtons because that method reads it to decide whether the edit
        // animation loops.
        this.tipShowCount = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "show_video_save_tip", 0);
        this.wrapUi(0, root, true);
        initButtons();

        saveTipPresenter = new PictureSaveTextController(activity,
                new WrappedUi("LormeRixActivity").wrapUi(findViewById(R.id.rl_save), true), false);
        // The tip popup appears only on the first construction, while the stored count is still 0.
        if (tipShowCount == 0) {
            showEditTips(activity);
        }
        // Trace: stored values 0, 1 and 2 give a looping edit animation, since initButtons checks
        // before this increment; 3 and 4 do not loop, and once 5 is stored the value is no longer
        // written.
        if (tipShowCount < 5) {
            tipShowCount += 1;
            PreferenceUtils.putInt2(BaseApplication.getApplication(), "show_video_save_tip", tipShowCount);
        }
    }

    private void initButtons() {
        // Read once here; values 1 and 2 select share mode below when the community feature is on.
        int type = cameraConfig.getNonNullControl(CameraOptions.trigger);

        // 底栏
        View bottomLayout = findViewById(R.id.white_bg_defender);
        if (lightTheme) {
            // In the dark theme the bottom layout keeps whatever visibility its layout sets.
            bottomLayout.setVisibility(View.VISIBLE);
        }
        ViewStub subViews = (ViewStub) findViewById(R.id.stub_layout_tool_bottom);
        // A ViewStub can be inflated only once, so this method must not run a second time for the
        // same root.
        subViews.inflate();
        // 丢弃按钮
        View discardButton = findViewById(R.id.btn_discard);
        if (discardButton != null) {
            discardButton.setBackgroundResource(lightTheme ?
                    R.drawable.meitu_camera_video_dscard_white
                    : R.drawable.meitu_camera_video_dscard_black);
        }
        // 返回按钮旁边文案
        TextView returnTextView = (TextView) findViewById(R.id.tv_return);
        if (returnTextView != null) {
            returnTextView.setTextColor(lightTheme ? Color.WHITE : grayColor);
        }
        // 文字 音乐按钮
        View musicButton = findViewById(R.id.btn_music);
        if (musicButton != null) {
            musicButton.setBackgroundResource(lightTheme ?
                    R.drawable.meitu_camera_video_music_white
                    : R.drawable.meitu_camera_video_music_black);
            musicButton.setOnClickListener(this);
        }
        // 文字 音乐按钮旁边文案
        TextView musicTextView = (TextView) findViewById(R.id.tv_music);
        if (musicTextView != null) {
            musicTextView.setTextColor(lightTheme ? Color.WHITE : grayColor);
            musicTextView.setText(R.string.meitu_camera__video_save_music);
        }
        // 编辑按钮
        LottieAnimationView editButton = (LottieAnimationView) findViewById(R.id.lottie_vieo_edit);
        if (editButton != null) {
            editButton.setAnimation(lightTheme ? "lottie/video_edit_white.json" : "lottie/video_edit_black.json");
            // The animation loops and plays only while the stored count is below 3; otherwise it
            // stays loaded but idle.
            if (tipShowCount < 3) {
                editButton.loop(true);
                editButton.playAnimation();
            }
            editButton.setOnClickListener(this);
        }
        // 编辑按钮 旁边的文案
        TextView editTextView = (TextView) findViewById(R.id.tv_video_edit);
        if (editTextView != null) {
            editTextView.setTextColor(lightTheme ? Color.WHITE : grayColor);
            editTextView.setText(R.string.meitu_camera__video_save_edit);
        }
        // 分享按钮
        View share = findViewById(R.id.btn_share);
        if (share != null) {
            // The share button uses one drawable for both themes.
            share.setBackgroundResource(R.drawable.meitu_camera_video_share);
            share.setOnClickListener(this);
        }
        // 分享按钮文案
        TextView shareTextView = (TextView) findViewById(R.id.tv_share);
        if (shareTextView != null) {
            shareTextView.setTextColor(lightTheme ? Color.WHITE : grayColor);
            shareTextView.setText(R.string.meitu_camera__video_save_share);
        }
        // Three layouts result: feature on with trigger 1 or 2 hides music and share and lets save
        // send share; feature on otherwise keeps save, share and music; feature off hides share
        // only.
        if (cameraConfig.isFeatureOn(CameraFeature.PUBLISH_VIDEO_TO_COMMUNITY)) {
            if (type == 1 ||
                    type == 2) { // 分享
                shareMode = true;
                // 保存按钮
                View saveView = findViewById(R.id.btn_save);
                if (saveView != null) {
                    saveView.setBackgroundResource(lightTheme ?
                            R.drawable.meitu_camera_video_share_white
                            : R.drawable.meitu_camera_video_share_black);
                    saveView.setOnClickListener(this);
                }
                // share文案
                TextView saveTextView = (TextView) findViewById(R.id.tv_save);
                if (saveTextView != null) {
                    saveTextView.setText(R.string.meitu_camera__video_save_share);
                    saveTextView.setTextColor(lightTheme ? Color.WHITE : accentColor);
                }
                // 重新布局，把文字 音乐按钮和 分享按钮去掉
                findViewById(R.id.rl_music).setVisibility(View.GONE);
                findViewById(R.id.rl_share).setVisibility(View.GONE);
                // 返回按钮布局
                RelativeLayout backButton = (RelativeLayout) findViewById(R.id.rl_return);
                RelativeLayout.LayoutParams returnParam = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
                // 48dp is converted to pixels before it is used as a margin, e.g. 144 px at
                // density 3.0; return gets a right margin and edit a left margin.
                returnParam.rightMargin = DensityUtils.dip2px(48.0F);
                backButton.setLayoutParams(returnParam);
                // 编辑按钮布局
                RelativeLayout editLayout = (RelativeLayout) findViewById(R.id.rl_video_edit);
                RelativeLayout.LayoutParams editParam = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
                editParam.leftMargin = DensityUtils.dip2px(48.0F);
                editLayout.setLayoutParams(editParam);
            } else { // 保存和分享
                View saveView = findViewById(R.id.btn_save);
                if (saveView != null) {
                    saveView.setBackgroundResource(lightTheme ?
                            R.drawable.meitu_camera_video_save_white
                            : R.drawable.meitu_camera_video_save_black);
                    saveView.setOnClickListener(this);
                }
                TextView saveTextView = (TextView) findViewById(R.id.tv_save);
                if (saveTextView != null) {
                    saveTextView.setText(R.string.meitu_camera__save);
                    saveTextView.setTextColor(lightTheme ? Color.WHITE : accentColor);
                }
            }
        } else {
            // 保存按钮
            View saveView = findViewById(R.id.btn_save);
            if (saveView != null) {
                saveView.setBackgroundResource(lightTheme ?
                        R.drawable.meitu_camera_video_save_white
                        : R.drawable.meitu_camera_video_save_black);
                saveView.setOnClickListener(this);
            }
            TextView saveTextView = (TextView) findViewById(R.id.tv_save);
            if (saveTextView != null) {
                saveTextView.setText(R.string.meitu_camera__save);
                saveTextView.setTextColor(lightTheme ? Color.WHITE : accentColor);
            }
            // 分享按钮去掉
            findViewById(R.id.rl_share).setVisibility(View.GONE);
            // 调整编辑按钮布局
            RelativeLayout editLayout = (RelativeLayout) findViewById(R.id.rl_video_edit);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) editLayout.getLayoutParams();
            param.leftMargin = DensityUtils.dip2px(64.0F);
            editLayout.setLayoutParams(param);
        }
    }

    private void onSaveClicked() {
        // Both AR id settings are reset before the listener is told, the same as in
        // onShareClicked.
        CameraSettings.lastArId.reset();
        CameraSettings.lastTabArId.reset();
        if (listener != null) {
            listener.onSaveRequested();
        }
        // The analytics event is sent after the listener returns, and also when there is no
        // listener.
        EventReporter.onEvent("camera_confirmsaveclick", "分类", "视频");
    }

    private void onShareClicked() {
        CameraSettings.lastArId.reset();
        CameraSettings.lastTabArId.reset();
        // Unlike save, share sends no analytics event.
        if (listener != null) {
            listener.onShareRequested();
        }
    }

    private void showEditTips(Context context) {
        final View anchor = findViewById(R.id.lottie_vieo_edit);

        View content = View.inflate(context, R.layout.meitu_camera_center_vido_tips_layout, null);
        TextView textView = content.findViewById(R.id.tv_tips);
        textView.setText(R.string.meitu_camera__video_save_edit_tips);

        final PopupWindow tipsPopup = new SecurePopupWindow(context, null);
        tipsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 40 is in dp and is converted to pixels with the display density, e.g. 120 px at density
        // 3.0.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        tipsPopup.setHeight(height);
        tipsPopup.setContentView(content);
        tipsPopup.setAnimationStyle(com.renvozo.meitupic.modularembellish.R.style.animationShakeTwiceSlight);
        // Not focusable, so the popup does not take key focus; outside touch together with a set
        // background drawable lets a touch outside close it.
        tipsPopup.setFocusable(false);
        tipsPopup.setBackgroundDrawable(new ColorDrawable());
        tipsPopup.setOutsideTouchable(true);
        // Posted to the anchor so its screen location and measured sizes are read later than the
        // constructor, after layout has had a chance to run.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                anchor.getLocationOnScreen(location);
                // Centres on the anchor and then shifts left by 48dp: anchor at screen x 300 with
                // width 120 at density 3.0 gives 300 + 60 - 144 = 216.
                int x = location[0] + anchor.getMeasuredWidth() / 2 - DensityUtils.dip2px(48.0F);
                // getY is relative to the anchor's parent, and with Gravity.BOTTOM this y is an
                // offset up from the bottom edge, e.g. getY 10 plus a 200 px edit layout gives
                // 210.
                int y = (int) anchor.getY() + findViewById(R.id.rl_video_edit).getMeasuredHeight();
                tipsPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.START, x, y);
            }
        });
    }

    public void showMusicSelected() {
        View musicButton = findViewById(R.id.btn_music);
        if (musicButton != null) {
            // Switches to the selected drawable; nothing here restores the unselected one.
            musicButton.setBackgroundResource(lightTheme ?
                    R.drawable.meitu_camera_video_music_select_white
                    : R.drawable.meitu_camera_video_music_select_black);
        }
    }

    public interface ToolbarListener {
        void onSaveRequested();

        void onShareRequested();

        void onEditRequested();
    }

    public void refreshSaveTip(String mIntentJson) {
        if (saveTipSettings == null) {
            return;
        }
        // No unsaved changes against the given intent JSON marks the label as saved, and
        // refreshSaveText then redraws it.
        boolean noChanege = !saveTipSettings.hasUnsavedChanges(mIntentJson);
        saveTipPresenter.setSaved(noChanege);
        saveTipPresenter.refreshSaveText();
    }

    @Override
    public void onClick(View v) {
        // Taps that come too fast are dropped before any id is checked.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.btn_share) {
            onShareClicked();
        } else if (id == R.id.btn_save) {
            // In share mode the save button sends a share request, not a save.
            if (shareMode) {
                onShareClicked();
            } else {
                onSaveClicked();
            }
        } else if (id == R.id.lottie_vieo_edit) {
            // Edit requests are forwarded with no reset of AR settings and no analytics.
            if (listener != null) {
                listener.onEditRequested();
            }
        }
    }

}
