/*
 * Shows the signed-in user's beauty archive and lets the user turn it on or off, delete it, retake
 * it or confirm it. The data comes from the BeautyFileManager singleton. onCreate binds the views
 * and sends every click to onClick. onResume reruns initData, so the screen is refreshed from the
 * manager each time it comes back to the front. moduleType comes from the "module_key" extra and
 * chooses between a management layout (1) and a confirm layout with a finish button (0). Status
 * changes and deletion go through network callbacks, which update the shared bean, save it, and
 * then redraw the screen or close it with RESULT_OK.
 */
package com.renvozo.app.meitucamera.beautyfile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.bumptech.glide.request.RequestOptions;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.analyticswrapper.PageStatisticsObserver;
import com.renvozo.app.meitucamera.BaseActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ImageThumbnailUtils;

import frame.GlideRequestsFactory;
import app.async.CameraLauncher;
import utils.NetworkUtils;
import notch.ActivityCallbacks;
import toast.ToastUtil;

public class BeautyFileActivity extends BaseActivity implements View.OnClickListener, ActivityCallbacks {

    /**
     * Starts at 1 and is replaced only in initData, after a bean is found. If there is no bean,
     * the back handlers still take the non-zero branch.
     */
    private int moduleType = 1;
    /**
     * Holds the manager's own bean as returned in initData. updateBeautyStatus writes the new
     * status into it before saveToPreferences runs. It stays null when the manager has no bean.
     */
    private BeautyFileBean beautyFileBean;

    private ImageView avatarView;
    private TextView accountNameView;
    private ImageView deleteButton;
    private TextView closeButton;
    private TextView editButton;

    private TextView featuresNumView;
    private TextView beautyLevelView;
    private TextView faceStyleView;
    private TextView stateTextView;

    private TextView finishButton;
    private Group finishGroup;
    private ImageView maskAvatarView;

    /**
     * Route entry that always opens the management mode (module_key 1). It uses request code
     * 10010, the same code as start, so the caller gets one result code from either entry.
     */
    @ExportedMethod
    public static void startActivityFromEdit(Activity activity) {
        Intent intent = new Intent(activity, BeautyFileActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("module_key", 1);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 10010);
    }


    /**
     * fromType becomes module_key: 1 for management, 0 for the confirm mode, and initData changes
     * no visibility for any other value. CLEAR_TOP with SINGLE_TOP brings an instance already in
     * the task to the front and removes the activities above it, instead of stacking a second
     * copy.
     */
    public static void start(int fromType, Activity activity) {
        Intent intent = new Intent(activity, BeautyFileActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("module_key", fromType);
        intent.putExtras(bundle);

        int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        intent.addFlags(flag);
        activity.startActivityForResult(intent, 10010);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beauty_file);
        initView();
        bindClickListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers page statistics against this screen's lifecycle. The method reference hands
        // back this activity whenever the observer asks for it.
        PageStatisticsObserver.observe(getLifecycle(),
                "beautyarchives_page",
                this::currentActivity);
        // Data is loaded here, not in onCreate, so that returning from the retake flow or from any
        // other screen redraws the values the manager holds now.
        initData();
    }

    private Activity currentActivity() {
        return BeautyFileActivity.this;
    }

    /**
     * Must run after setContentView, because every lookup resolves against activity_beauty_file.
     * bindClickListeners relies on these fields being set.
     */
    private void initView() {
        stateTextView = findViewById(R.id.beauty_file_state_tv);
        finishGroup = findViewById(R.id.group_finish);
        finishButton = findViewById(R.id.beauty_file_finish);
        deleteButton = findViewById(R.id.delete);
        editButton = findViewById(R.id.beauty_file_edit);
        closeButton = findViewById(R.id.beauty_file_close);
        faceStyleView = findViewById(R.id.five_sense_style_one);
        featuresNumView = findViewById(R.id.personal_features_num);
        beautyLevelView = findViewById(R.id.beauty_level_one);
        avatarView = findViewById(R.id.avatar);
        accountNameView = findViewById(R.id.account_name);
        maskAvatarView = findViewById(R.id.mask_avatar_img);
    }

    private void bindClickListeners() {
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        findViewById(R.id.beauty_file_back).setOnClickListener(this);
        findViewById(R.id.mask_finish).setOnClickListener(this);
        findViewById(R.id.beauty_file_finish).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All six views bound in bindClickListeners arrive here and are told apart only by their
        // id.
        int i = v.getId();
        //关闭美颜档案
        if (i == R.id.beauty_file_close) {
            // Status "1" means the archive is on, so this button closes it after a confirm dialog.
            // Any other status, including null, opens it at once without a dialog.
            if ("1".equals(beautyFileBean.getStatus())) {
                EventReporter.onEvent("me_beautyarchivesdclose_show", EventType.AUTO);
                //显示关闭dialog
                new CommonAlertDialog.Builder(BeautyFileActivity.this)
                        .setMessage(R.string.meitu_beauty_file_close_tip)//设置message内容
                        .setNegativeButton(R.string.meitu_cancel, BeautyFileActivity::onCloseCancel)
                        .setPositiveButton(R.string.meitu_camera__common_ok, this::onCloseYes)
                        .setDismissListener(BeautyFileActivity::onCloseNo)//取消事件
                        .create().show();
            } else {
                //开启美颜档案
                EventReporter.onEvent("me_beautyarchivesdopen_click");
                // Both the open path and the close path check connectivity before calling
                // updateBeautyStatus. An offline tap shows a toast and changes nothing.
                if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.community_net_error);
                    return;
                }

                updateBeautyStatus(1);
            }


        }
        //编辑美颜档案
        else if (i == R.id.beauty_file_edit) {
            EventReporter.onEvent("me_beautyarchivesdchange_click");
            // Starts the retake flow with request code 10010. onActivityResult only passes the
            // result to super; the refresh comes from initData in onResume.
            startActivityForResult(CameraLauncher.buildBeautyPhotoIntent(null), 10010);

        }
        //删除美颜档案
        else if (i == R.id.delete) {
            EventReporter.onEvent("me_beautyarchivesddel_show", EventType.AUTO);
            //删除美颜档案
            new CommonAlertDialog.Builder(BeautyFileActivity.this)
                    .setMessage(R.string.meitu_beauty_file_delete_tip)//设置message内容
                    .setNegativeButton(R.string.meitu_cancel, BeautyFileActivity::onDeleteNo)
                    .setPositiveButton(R.string.meitu_camera__common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The event records the state at the moment of deletion: 开 when status
                            // is "1", otherwise 关.
                            EventReporter.onEvent("me_beautyarchivesddel_yes", "美颜档案",
                                    "1".equals(beautyFileBean.getStatus()) ? "开" : "关");
                            dialog.dismiss();
                            if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
                                ToastUtil.showResToast(R.string.community_net_error);
                                return;
                            }
                            // Only a successful response clears the manager, reports RESULT_OK and
                            // closes the screen. On failure the dialog is already dismissed and
                            // the screen stays as it was.
                            BeautyFileManager.getInstance().fetchBeauty(new BaseResponseCallback<ResponseBean>() {
                                @Override
                                public void handleResponseSuccess(ResponseBean responseBean, boolean isFromCache) {
                                    super.handleResponseSuccess(responseBean, isFromCache);
                                    BeautyFileManager.getInstance().clear();
                                    setResult(RESULT_OK);
                                    finish();
                                }

                                @Override
                                public void handleResponseFailure(ResponseBean responseBean) {
                                    super.handleResponseFailure(responseBean);
                                }
                            });

                        }
                    })
                    .setDismissListener(BeautyFileActivity::onDeleteCancel)
                    .create().show();
        }
        //返回按钮
        else if (i == R.id.beauty_file_back) {
            // moduleType 0 logs the confirm-mode back event; any other value logs the management
            // one. finish here sets no explicit result.
            if (moduleType == 0) {
                EventReporter.onEvent("me_beautyarchivespre_click");
            } else {
                EventReporter.onEvent("me_beautyarchivesdret_click");
            }
            finish();
        }
        else if (i == R.id.mask_finish) {
            // Hides the finish overlay and clears ready and valid on the manager's shared flag
            // state. initData reads that flag state through isComplete on the next resume.
            finishGroup.setVisibility(View.GONE);
            BeautyFileManager.getInstance().getFlagState().ready = false;
            BeautyFileManager.getInstance().getFlagState().valid = false;
        }
        //完成按钮
        else if (i == R.id.beauty_file_finish) {
            // Only the confirm mode logs its own event here, but every mode returns RESULT_OK.
            if (moduleType == 0) {
                EventReporter.onEvent("me_beautyarchivespok_click");
            }
            setResult(RESULT_OK);
            finish();

        }
    }

    /**
     * Positive button of the close dialog. It logs, dismisses the dialog, and sends status 0 only
     * when a network is connected.
     */
    private void onCloseYes(DialogInterface dialog, int which) {
        EventReporter.onEvent("me_beautyarchivesdclose_yes");
        //关闭美颜档案
        dialog.dismiss();
        if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.community_net_error);
            return;
        }

        updateBeautyStatus(0);
    }

    /**
     * Dismiss listener of the close dialog. It logs the same event as the cancel button in
     * onCloseCancel.
     */
    private static void onCloseNo() {
        EventReporter.onEvent("me_beautyarchivesdclose_no");
    }

    private static void onCloseCancel(DialogInterface dialog, int which) {
        EventReporter.onEvent("me_beautyarchivesdclose_no");
        dialog.dismiss();
    }

    /**
     * Negative button of the delete dialog. onDeleteCancel, its dismiss listener, logs the same
     * event.
     */
    private static void onDeleteNo(DialogInterface dialog, int which) {
        EventReporter.onEvent("me_beautyarchivesddel_no");
        dialog.dismiss();
    }

    private static void onDeleteCancel() {
        EventReporter.onEvent("me_beautyarchivesddel_no");
    }

    /**
     * 请求接口
     */
    private void updateBeautyStatus(final int status) {
        // status is passed to fetchById as given: 1 turns the archive on and 0 turns it off. On
        // success, status + "" is written into the shared bean (1 becomes "1"), the manager is
        // saved, and the redraw goes through runOnUiThread so the views change on the main thread.
        // Failure leaves the bean, storage and views unchanged.
        BeautyFileManager.getInstance().fetchById(status
                , new BaseResponseCallback<ResponseBean>() {
                    @Override
                    public void handleResponseSuccess(ResponseBean responseBean, boolean isFromCache) {
                        super.handleResponseSuccess(responseBean, isFromCache);
                        beautyFileBean.setStatus(status + "");
                        BeautyFileManager.getInstance().saveToPreferences();
                        runOnUiThread(() -> updateBeautyViews(status));

                    }

                    @Override
                    public void handleResponseFailure(ResponseBean responseBean) {
                        super.handleResponseFailure(responseBean);
                    }

                    private void updateBeautyViews(int status) {
                        // For status 1 the string is "1", which shows a toast, the on-state text
                        // and a gray close button. Status 0 shows the off-state text and a pink
                        // open button, matching the last branch of initData.
                        if ("1".equals(status + "")) {
                            ToastUtil.showResToast(R.string.meitu_beauty_file_open_tip);
                            stateTextView.setText(R.string.meitu_beauty_file_tips);
                            closeButton.setBackgroundResource(R.drawable.meitu_beauty_file_tv_gray_shape);
                            closeButton.setText(R.string.meitu_beauty_file_edit_close);
                        } else {
                            stateTextView.setText(R.string.meitu_beauty_file_tips_third);
                            closeButton.setText(R.string.meitu_beauty_file_open);
                            closeButton.setBackgroundResource(R.drawable.meitu_beauty_file_tv_pink_shape);
                        }
                    }
                });

    }

    private void initData() {
        // With no bean this returns early and leaves moduleType and every view as they were.
        beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        if (beautyFileBean == null) {
            return;
        }
        // The default of 1 applies when module_key is missing. Values other than 0 and 1 keep the
        // layout's own visibility.
        moduleType = getIntent().getExtras().getInt("module_key", 1);
        if (moduleType == 1) {
            finishButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else if (moduleType == 0) {
            finishButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // The overlay group, which holds its own avatar and the mask_finish button, is shown only
        // while the manager's flag state reports complete.
        if (BeautyFileManager.getInstance().getFlagState().isComplete()) {
            finishGroup.setVisibility(View.VISIBLE);
        } else {
            finishGroup.setVisibility(View.GONE);
        }

        UserBean userBean = AccountLoginHelper.getCurrentUserBean();
        // Both avatars share one circle-crop option set and the same size-80 thumbnail URL. The
        // default header drawable serves as placeholder and as error image.
        RequestOptions mOptions = RequestOptions.circleCropTransform();
        GlideRequestsFactory.with(BeautyFileActivity.this).load(ImageThumbnailUtils.getThumbnailUrl(userBean.getAvatar_url(), 80)).
                apply(mOptions)
                .placeholder(R.drawable.icon_default_header)
                .error(R.drawable.icon_default_header)
                .into(avatarView);

        GlideRequestsFactory.with(BeautyFileActivity.this).load(ImageThumbnailUtils.getThumbnailUrl(userBean.getAvatar_url(), 80)).
                apply(mOptions)
                .placeholder(R.drawable.icon_default_header)
                .error(R.drawable.icon_default_header)
                .into(maskAvatarView);

        accountNameView.setText(userBean.getScreen_name());
        featuresNumView.setText(beautyFileBean.getFeature_count());
        // beauty_value is parsed as a float and scaled to a whole number. For example, "0.856"
        // gives 85.6, and the int cast truncates it to 85.
        beautyLevelView.setText((int) (Float.parseFloat(beautyFileBean.getBeauty_value()) * 100) + "");
        // Each of the five face_object codes picks one style string. Any other code leaves the
        // view's existing text in place.
        long res = Integer.parseInt(beautyFileBean.getFace_object());
        if (res == 50001001L) {
            faceStyleView.setText(R.string.meitu_camera_face_born);
        } else if (res == 50001004L) {
            faceStyleView.setText(R.string.meitu_camera_face_normal);
        } else if (res == 50001002L) {
            faceStyleView.setText(R.string.meitu_camera_face_exquisite);
        } else if (res == 50001003L) {
            faceStyleView.setText(R.string.meitu_camera_face_goddess);
        } else if (res == 50001005L) {
            faceStyleView.setText(R.string.meitu_camera_face_boy_friend);
        }

        // Same on/off mapping as updateBeautyViews but without the toast, so just showing the
        // screen never shows the open tip.
        if ("1".equals(beautyFileBean.getStatus())) {
            closeButton.setText(R.string.meitu_beauty_file_edit_close);
            closeButton.setBackgroundResource(R.drawable.meitu_beauty_file_tv_gray_shape);
            stateTextView.setText(R.string.meitu_beauty_file_tips);
        } else {
            closeButton.setText(R.string.meitu_beauty_file_open);
            closeButton.setBackgroundResource(R.drawable.meitu_beauty_file_tv_pink_shape);
            stateTextView.setText(R.string.meitu_beauty_file_tips_third);
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here. In mode 0 it also clears ready and valid, as
        // mask_finish does, before logging. Every key still goes to super, so normal back handling
        // still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (moduleType == 0) {
                BeautyFileManager.getInstance().getFlagState().ready = false;
                BeautyFileManager.getInstance().getFlagState().valid = false;
                EventReporter.onEvent("me_beautyarchivespre_click");
            } else {
                EventReporter.onEvent("me_beautyarchivesdret_click");
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
