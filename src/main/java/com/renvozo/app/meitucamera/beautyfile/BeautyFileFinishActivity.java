/*
 * Displays and edits the current beauty archive using the shared activity_beauty_file layout and
 * the BeautyFileManager singleton. onCreate binds the views, onResume reloads data through
 * initData, and onClick routes the six buttons. Network callbacks write status changes into the
 * shared bean and save it. moduleType defaults to 0, and here 0 is the management mode while any
 * other value shows only the finish button. The close and delete dialogs have button handlers but
 * no dismiss listeners.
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
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.util.BeautyFileManager;
import com.renvozo.util.ImageThumbnailUtils;

import frame.GlideRequestsFactory;
import app.async.CameraLauncher;
import utils.NetworkUtils;
import toast.ToastUtil;

public class BeautyFileFinishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts at 0 and is replaced only in initData when a bean is present. The back button and
     * back key also test for 0.
     */
    private int moduleType = 0;
    /**
     * The manager's bean, set in initData and left null when the manager has none. A successful
     * status update writes into it directly.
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

        // Registers page statistics under the same page name the management screen uses, supplying
        // this activity on demand.
        PageStatisticsObserver.observe(getLifecycle(),
                "beautyarchives_page",
                this::currentActivity);
        // Runs on every resume, so coming back from the retake flow shows whatever the manager
        // holds at that point.
        initData();
    }

    private Activity currentActivity() {
        return BeautyFileFinishActivity.this;
    }

    private void initView() {
        // The casts are explicit. Each id must exist in activity_beauty_file with the cast type,
        // or the cast throws ClassCastException.
        stateTextView = (TextView) findViewById(R.id.beauty_file_state_tv);
        finishGroup = (Group) findViewById(R.id.group_finish);
        finishButton = (TextView) findViewById(R.id.beauty_file_finish);
        deleteButton = (ImageView) findViewById(R.id.delete);
        editButton = (TextView) findViewById(R.id.beauty_file_edit);
        closeButton = (TextView) findViewById(R.id.beauty_file_close);
        faceStyleView = (TextView) findViewById(R.id.five_sense_style_one);
        featuresNumView = (TextView) findViewById(R.id.personal_features_num);
        beautyLevelView = (TextView) findViewById(R.id.beauty_level_one);
        avatarView = (ImageView) findViewById(R.id.avatar);
        accountNameView = (TextView) findViewById(R.id.account_name);
        maskAvatarView = (ImageView) findViewById(R.id.mask_avatar_img);
    }

    /**
     * Every bound view sends its clicks to onClick, which tells them apart by id.
     */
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
        int i = v.getId();
        //关闭美颜档案
        if (i == R.id.beauty_file_close) {
            // Status "1" asks for confirmation before closing. Any other value, null included,
            // opens the archive directly.
            if ("1".equals(beautyFileBean.getStatus())) {
                EventReporter.onEvent("me_beautyarchivesdclose_show", EventType.AUTO);
                //显示关闭dialog
                new CommonAlertDialog.Builder(BeautyFileFinishActivity.this)
                        .setMessage(R.string.meitu_beauty_file_close_tip)//设置message内容
                        .setNegativeButton(R.string.meitu_cancel, BeautyFileFinishActivity::onCloseCancel)
                        .setPositiveButton(R.string.meitu_camera__common_ok, this::onCloseYes)
                        .create().show();
            } else {
                //开启美颜档案
                EventReporter.onEvent("me_beautyarchivesdopen_click");
                // Opening requires a connection; when offline only a toast is shown and the status
                // stays as it was.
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
            // Opens the retake flow for result 10010. The refreshed data appears through initData
            // on resume, not through onActivityResult.
            startActivityForResult(CameraLauncher.buildBeautyPhotoIntent(null), 10010);

        }
        //删除美颜档案
        else if (i == R.id.delete) {
            EventReporter.onEvent("me_beautyarchivesddel_show", EventType.AUTO);
            //删除美颜档案
            new CommonAlertDialog.Builder(BeautyFileFinishActivity.this)
                    .setMessage(R.string.meitu_beauty_file_delete_tip)//设置message内容
                    .setNegativeButton(R.string.meitu_cancel, BeautyFileFinishActivity::onDeleteCancel)
                    .setPositiveButton(R.string.meitu_camera__common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tags the delete event with 开 or 关 depending on whether status is "1"
                            // at that moment.
                            EventReporter.onEvent("me_beautyarchivesddel_yes", "美颜档案",
                                    "1".equals(beautyFileBean.getStatus()) ? "开" : "关");
                            dialog.dismiss();
                            if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
                                ToastUtil.showResToast(R.string.community_net_error);
                                return;
                            }
                            // A successful response clears the manager, returns RESULT_OK and
                            // finishes. A failure only runs the base handler, so the screen stays
                            // open.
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
                    .create().show();
        }
        //返回按钮
        else if (i == R.id.beauty_file_back) {
            // Mode 0 logs the confirm-mode back event and other modes log the management one. The
            // screen then closes without setting a result.
            if (moduleType == 0) {
                EventReporter.onEvent("me_beautyarchivespre_click");
            } else {
                EventReporter.onEvent("me_beautyarchivesdret_click");
            }
            finish();
        }
        else if (i == R.id.mask_finish) {
            // Hides the overlay and clears ready and valid in the shared flag state that initData
            // checks through isComplete.
            finishGroup.setVisibility(View.GONE);
            BeautyFileManager.getInstance().getFlagState().ready = false;
            BeautyFileManager.getInstance().getFlagState().valid = false;
        }
        //完成按钮
        else if (i == R.id.beauty_file_finish) {
            // Returns RESULT_OK in any mode; the extra event is sent only for moduleType 0.
            if (moduleType == 0) {
                EventReporter.onEvent("me_beautyarchivespok_click");
            }
            setResult(RESULT_OK);
            finish();

        }
    }

    /**
     * Confirm handler of the close dialog. It dismisses first, then turns the archive off only if
     * a network is connected.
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
     * Cancel button of the close dialog. It logs the close-declined event and dismisses.
     */
    private static void onCloseCancel(DialogInterface dialog, int which) {
        EventReporter.onEvent("me_beautyarchivesdclose_no");
        dialog.dismiss();
    }

    /**
     * Cancel button of the delete dialog. It logs the delete-declined event and dismisses.
     */
    private static void onDeleteCancel(DialogInterface dialog, int which) {
        EventReporter.onEvent("me_beautyarchivesddel_no");
        dialog.dismiss();
    }

    /**
     * 请求接口
     */
    private void updateBeautyStatus(final int status) {
        // Sends the requested status, 1 for on and 0 for off. On success it stores the string form
        // in the bean, saves the manager and redraws on the main thread through runOnUiThread. On
        // failure nothing is changed.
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
                        // Status 1 gives "1": a toast, the on-state tip and a gray close button.
                        // Otherwise the off-state tip and a pink open button are shown.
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
        // Without a bean nothing is redrawn and moduleType keeps its starting value.
        beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        if (beautyFileBean == null) {
            return;
        }
        // 0 is the default when module_key is missing from the extras.
        moduleType = getIntent().getExtras().getInt("module_key", 0);
        // Mode 0, the default, shows close, edit and delete and hides finish. Any other value
        // shows finish and hides close, edit and delete.
        if (moduleType == 0) {
            finishButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // The overlay with the mask avatar and mask_finish is visible only while the flag state
        // reports complete.
        if (BeautyFileManager.getInstance().getFlagState().isComplete()) {
            finishGroup.setVisibility(View.VISIBLE);
        } else {
            finishGroup.setVisibility(View.GONE);
        }

        UserBean userBean = AccountLoginHelper.getCurrentUserBean();
        // One circle-crop option set is shared by both avatar loads. Each load fetches the size-80
        // thumbnail and falls back to the default header drawable.
        RequestOptions mOptions = RequestOptions.circleCropTransform();
        GlideRequestsFactory.with(BeautyFileFinishActivity.this).load(ImageThumbnailUtils.getThumbnailUrl(userBean.getAvatar_url(), 80)).
                apply(mOptions)
                .placeholder(R.drawable.icon_default_header)
                .error(R.drawable.icon_default_header)
                .into(avatarView);

        GlideRequestsFactory.with(BeautyFileFinishActivity.this).load(ImageThumbnailUtils.getThumbnailUrl(userBean.getAvatar_url(), 80)).
                apply(mOptions)
                .placeholder(R.drawable.icon_default_header)
                .error(R.drawable.icon_default_header)
                .into(maskAvatarView);

        accountNameView.setText(userBean.getScreen_name());
        featuresNumView.setText(beautyFileBean.getFeature_count());
        // The float is multiplied by 100 and truncated. For example, "0.5" gives 50 and "0.999"
        // gives 99.
        beautyLevelView.setText((int) (Float.parseFloat(beautyFileBean.getBeauty_value()) * 100) + "");
        // The parsed int is widened to long and compared against five codes, each mapped to one
        // style string. An unmatched code leaves the text unchanged.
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

        // Mirrors updateBeautyViews without the toast, so the state shown on resume matches the
        // bean's stored status.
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
        // For the back key, mode 0 clears ready and valid and logs the confirm-mode event, while
        // other modes log the management event. The call always falls through to super.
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
