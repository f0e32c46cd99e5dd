/*
 * Hosts the crop, rotate and correct tools for one image, showing one fragment at a time in the
 * R.id.bottom_sub_men container and switching between them from the bottom RadioGroup. A tab
 * change stores its target in pendingMode. If the current tool has a change, switchDialog commits
 * it in runTask before the switch; either way, message 0 on uiHandler builds the fragment for
 * pendingMode and updates currentMode. editStatus tracks which tools were used and is reported
 * when confirmEdit finishes. Cancel, the back key and the low-storage check in onStart all end the
 * activity, the last through message 18.
 */
package com.renvozo.meitupic.modularembellish;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentTransaction;

import app.crop.ImageCorrectFragment;
import app.crop.ImageCropFragment;
import app.crop.RotateFragment;
import app.material.feedback.TipBar;
import app.prefs.PreferenceUtils;
import app.stats.FixedStatGroup;
import app.ui.handler.WeakActivityHandler;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity;
import com.renvozo.meitupic.monitor.ImageProcessMonitor;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.ButtonLayoutHelper;
import com.renvozo.view.MTCorrectGLSurfaceView;

import java.util.HashMap;

import constants.FileConstants;
import report2.EditDetailReporter;
import storage.StorageUtil;
import toast.ToastUtil;

public class IMGEditActivity extends MTImageProcessActivity implements RadioGroup.OnCheckedChangeListener, CentralController {
    private RadioGroup bottomMenu;
    /**
     * Id of the tab whose fragment is on screen. It is volatile because switchDialog's runTask
     * reads it after being started through runTaskInBackground, while message 0 and
     * onCheckedChanged write it.
     */
    private volatile int currentMode;
    /**
     * Target tab set in onCheckedChanged, which message 0 reads to decide which fragment to
     * create.
     */
    private int pendingMode;

    private ImageCropFragment cutFragment;
    private RotateFragment rotateFragment;
    private ImageCorrectFragment correctFragment;
    private ImageView tipImage;
    private TipBar statePrompt;
    /**
     * Defaults to 1210 in onCreate; 1210, 1211 and 1212 choose crop, rotate and correct as the
     * first tab when typeId is -1, and the same values select the camera cancel event.
     */
    private long directFunction;//裁剪编辑跳转功能

    /**
     * Defaults to -1. With -1 the activity sends mh_* events; with 15 it hides the bottom menu and
     * sends camera_* events; any other value skips the cancel and confirm events.
     */
    private long modularId;//二级模块统计

    /**
     * Maps the labels 裁剪, 旋转 and 矫正 to 使用 or 未使用; the whole map is sent as the parameters of
     * mh_edityes and is read by reportEditResult.
     */
    private final HashMap<String, String> editStatus = new HashMap<>(8);


    /**
     * Created during activity construction, so it handles messages on the main thread. Message 0
     * completes a tab switch, 18 closes the activity and calls StorageUtil.handleLowStorage, and
     * 19 shows a prompt.
     */
    private static class UiHandler extends WeakActivityHandler<IMGEditActivity> {
        public UiHandler(IMGEditActivity activity) {
            super(activity);
        }

        @Override
        protected void handleActivityMessage(IMGEditActivity activity, Message msg) {
            switch (msg.what) {
                case 0:
                    // 切换到待显示的子菜单
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    // A new fragment is created on every switch, so returning to a tool shows a
                    // fresh instance. commitAllowingStateLoss lets the transaction run even if the
                    // message arrives after the activity state was saved, where commit would
                    // throw.
                    if (activity.pendingMode == R.id.rbtn_edit_cut) {
                        activity.cutFragment = new ImageCropFragment();
                        transaction.replace(R.id.bottom_sub_men, activity.cutFragment).commitAllowingStateLoss();
                        activity.currentMode = R.id.rbtn_edit_cut;
                    } else if (activity.pendingMode == R.id.rbtn_edit_rotate
                            ) {
                        activity.rotateFragment = new RotateFragment();
                        transaction.replace(R.id.bottom_sub_men, activity.rotateFragment).commitAllowingStateLoss();
                        activity.currentMode = R.id.rbtn_edit_rotate;
                    } else if (activity.pendingMode == R.id.rbtn_edit_correct) {
                        activity.correctFragment = new ImageCorrectFragment();
                        transaction.replace(R.id.bottom_sub_men, activity.correctFragment).commitAllowingStateLoss();
                        activity.currentMode = R.id.rbtn_edit_correct;
                    }
                    break;
                case 18:
                    activity.finish();
                    StorageUtil.handleLowStorage();
                    break;
                case 19:
                    activity.statePrompt.show(R.string.meitu_app__velnedor_rotate_pic);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commits the outgoing tool's change before a tab switch. currentMode still names the old tool
     * here because message 0, which updates it, is sent only after the commit. uiHandler is read
     * only when runTask runs, after field initialization has assigned it.
     */
    private final MtprogressDialog switchDialog = new MtprogressDialog(this, false) {
        @Override
        public void runTask() {
            try {
                if (currentMode == R.id.rbtn_edit_cut) {
                    cutFragment.applyCropIfNeeded();
                    dismissDialog();
                    uiHandler.sendEmptyMessage(0);
                } else if (currentMode == R.id.rbtn_edit_rotate) {
                    rotateFragment.commitRotation();
                    dismissDialog();
                    uiHandler.sendEmptyMessage(0);
                } else if (currentMode == R.id.rbtn_edit_correct) {
                    // Correct mode finishes asynchronously: the dialog stays open until the
                    // surface view delivers a bitmap, and only then is message 0 sent.
                    final MtprogressDialog dialog = this;
                    correctFragment.setCorrectListener(new MTCorrectGLSurfaceView.BitmapCallback() {

                        private void applyBitmap(Bitmap bitmap, MtprogressDialog dialog) {
                            correctFragment.setPreviewBitmap(bitmap);
                            uiHandler.sendEmptyMessage(0);
                            dialog.dismissDialog();
                        }

                        @Override
                        public void onBitmapReady(Bitmap bitmap) {
                            // Moves to the UI thread before the fragment is updated and the dialog
                            // is dismissed.
                            runOnUiThread(()-> applyBitmap(bitmap,dialog));
                        }
                    });
                }
            } catch (Exception e) {
                // On failure the dialog is still dismissed and message 0 still sent, so the switch
                // to pendingMode happens even if the commit did not.
                dismissDialog();
                uiHandler.sendEmptyMessage(0);
                e.printStackTrace();
            }
        }
    };

    private final Handler uiHandler = new UiHandler(this);

    /**
     * Marks the tool for checkedId as unused. With reset true, all three labels become 未使用
     * whatever checkedId is, which is why onCreate can pass 0, a value matching none of the tab
     * ids.
     */
    private void updateEditStatus(int checkedId, boolean reset) {

        if (checkedId == R.id.rbtn_edit_cut) {
            editStatus.put("裁剪", "未使用");
        } else if (checkedId == R.id.rbtn_edit_rotate) {
            editStatus.put("旋转", "未使用");
        } else if (checkedId == R.id.rbtn_edit_correct) {
            editStatus.put("矫正", "未使用");
        }
        if (reset) {
            editStatus.put("裁剪", "未使用");
            editStatus.put("旋转", "未使用");
            editStatus.put("矫正", "未使用");
        }

    }

    /**
     * Fills the first, second and third items for crop, rotate and correct, but only for tools
     * marked 使用. The crop value is the fragment's applied ratio label and also needs a non-null
     * cutFragment. Nothing is added to EditDetailReporter when no tool was used.
     */
    private void reportEditResult() {
        FixedStatGroup reportEvent = new FixedStatGroup();
        boolean bReport = false;
        if (TextUtils.equals("使用", editStatus.get("裁剪"))
                && cutFragment != null) {
            reportEvent.getFirstItem().setValue(cutFragment.getAppliedRatioLabel());
            bReport = true;
        }
        if (TextUtils.equals("使用", editStatus.get("旋转"))) {
            reportEvent.getSecondItem().setValue("ok");
            bReport = true;
        }
        if (TextUtils.equals("使用", editStatus.get("矫正"))) {
            reportEvent.getThirdItem().setValue("ok");
            bReport = true;

        }
        if (bReport) {
            EditDetailReporter.getInstance().addEvent(reportEvent);
        }
    }

    /**
     * Codes 0, 1 and 2 mark crop, rotate and correct as used; other codes change nothing.
     */
    private void markEditUsed(int iMode) {
        switch (iMode) {
            case 0:
                editStatus.put("裁剪", "使用");
                break;

            case 1:
                editStatus.put("旋转", "使用");

                break;

            case 2:
                editStatus.put("矫正", "使用");
                break;

        }
    }


    @ExportedMethod
    public static void startIMGEditActivity(Activity from, Intent intent, int requestCode) {
        intent.setClass(from, IMGEditActivity.class);
        from.startActivityForResult(intent, requestCode);
    }


    @Override
    public ImageProcessProcedure createProcedure() {
        return new ImageProcessProcedure("编辑", FileConstants.EDIT, 1, 0, false);
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    public void setUiDelay(long intervalMillis) {

    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    /**
     * Chooses the cancel event from modularId and directFunction. With modularId 15, 1210 gives
     * camera_editcutrateno, 1211 gives camera_rotateno, and any other value gives
     * camera_correctno. onKeyDown sends the same events for the back key.
     */
    public void cancelEdit() {
        if (modularId == -1) {
            EventReporter.onEvent("mh_editno");
        } else if (modularId == 15) {
            if (directFunction == 1210) {
                EventReporter.onEvent("camera_editcutrateno");
            } else if (directFunction == 1211) {
                EventReporter.onEvent("camera_rotateno");
            } else {
                EventReporter.onEvent("camera_correctno");
            }
        }

        try {
            // An exception thrown by finish is recorded instead of propagating out of the click
            // handler.
            finish();
        } catch (Exception ex) {
            PugLog.recordThrowable("IMGEditActivity", ex);
        }
    }

    /**
     * @return 二级模块统计
     */
    public long getModularId() {
        return modularId;
    }

    /**
     * Commits the checked tool inside a progress dialog, then records the result and closes the
     * activity through finishEdit.
     */
    public void confirmEdit() {
        new MtprogressDialog(this, false) {
            @Override
            public void runTask() {
                ImageProcessMonitor.Companion.getInstance().recordProcessedSize("编辑",processProcedure);
                try {
                    if (rotateFragment != null) {
                        rotateFragment.isManualRotate();
                    }
                    // The checked radio button, not currentMode, decides which tool is committed.
                    // Crop is always marked used, rotate only when rotated, and correct only when
                    // an effect is applied.
                    if (bottomMenu.getCheckedRadioButtonId() == R.id.rbtn_edit_cut) {
                        editStatus.put("裁剪", "使用");

                        cutFragment.applyCrop(true);
                        // commitResult runs only when the procedure reports a valid process from
                        // the original; otherwise the activity closes without committing a result
                        // here.
                        if (processProcedure.hasValidProcessFromOriginal())
                            commitResult(null);
                        if (modularId == -1) {
                            EventReporter.onEvent("mh_edityes", editStatus);
                            reportEditResult();
                        }
                        finishEdit();
                    } else if (bottomMenu.getCheckedRadioButtonId() == R.id.rbtn_edit_rotate
                            ) {
                        if (rotateFragment.isRotateChanged()) {
                            editStatus.put("旋转", "使用");

                        }
                        rotateFragment.commitRotation();
                        if (processProcedure.hasValidProcessFromOriginal())
                            commitResult(null);
                        if (modularId == -1) {
                            EventReporter.onEvent("mh_edityes", editStatus);
                            reportEditResult();
                        } else if (modularId == 15) {
                            EventReporter.onEvent("camera_rotateyes");
                        }
                        finishEdit();
                    } else if (bottomMenu.getCheckedRadioButtonId() == R.id.rbtn_edit_correct) {
                        boolean correctApplied = correctFragment.isEffectApplied();
                        if (correctApplied) {
                            editStatus.put("矫正", "使用");
                        }
                        // For correct, reporting and finishEdit wait for onBitmapReady, so the
                        // dialog stays visible until the bitmap arrives.
                        correctFragment.setCorrectListener(new MTCorrectGLSurfaceView.BitmapCallback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                if (processProcedure.hasValidProcessFromOriginal())
                                    commitResult(null);
                                if (modularId == -1) {
                                    EventReporter.onEvent("mh_edityes", editStatus);
                                    reportEditResult();
                                }
                                finishEdit();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception still reaches finishEdit, so the dialog is dismissed and the
                    // activity closes.
                    PugLog.recordThrowable("IMGEditActivity", e);
                    finishEdit();
                }
            }

            // Records the action, dismisses the dialog and finishes the outer activity; every
            // successful path and the error path end here.
            private void finishEdit() {
                ImageProcessMonitor.Companion.getInstance().recordAction("编辑",null,null,processProcedure);
                dismissDialog();
                IMGEditActivity.this.finish();
            }
        }.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_edit__activity_cut);
        ButtonLayoutHelper.applyDeviceLayout(getWindow().getDecorView());
        System.gc();
        tipImage = (ImageView) findViewById(R.id.tip_img);
        findViewById(R.id.btn_cancel).setOnClickListener(new CancelClickListener());
        findViewById(R.id.btn_ok).setOnClickListener(new ConfirmClickListener());
        // typeId from the superclass takes priority when it is not -1, with 0, 1 and 2 meaning
        // crop, rotate and correct; otherwise directFunction decides.
        directFunction = getIntent().getLongExtra("extra_direct_function", 1210L);
        modularId = getIntent().getLongExtra("modular_id", -1);
        if (typeId != -1) {
            if (typeId == 0)
                currentMode = R.id.rbtn_edit_cut;
            else if (typeId == 1)
                currentMode = R.id.rbtn_edit_rotate;
            else if (typeId == 2) currentMode = R.id.rbtn_edit_correct;
        } else {
            if (directFunction == 1210)//裁剪
                currentMode = R.id.rbtn_edit_cut;
            else if (directFunction == 1211)//旋转
            {
                currentMode = R.id.rbtn_edit_rotate;
            } else if (directFunction == 1212)//校正
            {
                currentMode = R.id.rbtn_edit_correct;
            }
        }

        bottomMenu = (RadioGroup) findViewById(R.id.bottom_menu);
        // The listener is attached before check so that this call reaches onCheckedChanged. There
        // checkedId equals currentMode, so that method's last branch creates the first fragment.
        bottomMenu.setOnCheckedChangeListener(this);
        bottomMenu.check(currentMode);

        // With modularId 15 only the starting tool's status is set; otherwise all three start as
        // 未使用.
        if (modularId == 15) {
            bottomMenu.setVisibility(View.GONE);
            updateEditStatus(currentMode, false);
        } else {
            updateEditStatus(0, true);
        }
        // The tip stays visible until the correct tab is first selected, which stores false under
        // correct_tip.
        boolean show = PreferenceUtils.getBoolean(this, "correct_tip", true);
        if (show)
            tipImage.setVisibility(View.VISIBLE);
        else
            tipImage.setVisibility(View.GONE);

        statePrompt = new TipBar<>(this, R.id.state_prompt);
    }

    @Override
    public void onDestroy() {
        try {
            System.gc();
        } catch (Exception e) {
            PugLog.recordThrowable("IMGEditActivity", e);
        }
        // statePrompt is assigned last in onCreate, so the null check covers a destroy that
        // happens before that assignment.
        if (statePrompt != null) {
            statePrompt.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the same cancel events as cancelEdit and then falls through to the superclass
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (modularId == -1) {
                EventReporter.onEvent("mh_editno");
            } else if (modularId == 15) {
                if (directFunction == 1210) {
                    EventReporter.onEvent("camera_editcutrateno");
                } else if (directFunction == 1211) {
                    EventReporter.onEvent("camera_rotateno");
                } else {
                    EventReporter.onEvent("camera_correctno");
                }
            }
        }
        // The menu key is consumed, so the superclass never receives it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 计算对应目录内否有足够空间 <br>
     */
    @Override
    protected void onStart() {
        super.onStart();
        // A value below 0 means storage is unavailable, and one below 20 * 1024 = 20480 means too
        // little space. For example, 10000 shows the not-enough toast. Both cases post message 18,
        // which closes the activity after 2000 ms.
        long availableSpace = StorageUtil.getAvailableSpace();
        if (availableSpace < 0) {
            ToastUtil.showShortToast(getString(R.string.img_storage_unavailable));

            Message msg = Message.obtain();
            msg.what = 18;
            uiHandler.sendMessageDelayed(msg, 2000);
        } else if (availableSpace < 20 * 1024) {
            ToastUtil.showShortToast(getString(R.string.img_storage_notenough));

            Message msg = Message.obtain();
            msg.what = 18;
            uiHandler.sendMessageDelayed(msg, 2000);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbtn_edit_cut) {
            pendingMode = checkedId;
            // isPressed is true only while the user is pressing the button, so the programmatic
            // check in onCreate does not report mh_editbuttonclick.
            if (group.findViewById(checkedId).isPressed()) {
                EventReporter.onEvent("mh_editbuttonclick", "点击", "裁剪");
            }

            if (currentMode == R.id.rbtn_edit_rotate && rotateFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "裁剪");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "裁剪");
                }
                if (rotateFragment.isRotateChanged()) {
                    markEditUsed(1);
                    switchDialog.runTaskInBackground();
                } else {
                    uiHandler.sendEmptyMessage(0);
                }
            } else if (currentMode == R.id.rbtn_edit_correct && correctFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "裁剪");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "裁剪");
                }
                boolean correctApplied = correctFragment.isEffectApplied();
                if (correctApplied) {
                    markEditUsed(2);
                    switchDialog.runTaskInBackground();
                } else {
                    // An untouched correct view clears its preview bitmap, and the switch is
                    // delayed 50 ms instead of waiting for a bitmap callback.
                    correctFragment.setPreviewBitmap(null);
                    uiHandler.sendEmptyMessageDelayed(0, 50);
                }
            } else {
                // Reached when currentMode is already crop or the outgoing fragment is null; an
                // existing cutFragment is left in place.
                if (cutFragment == null) {
                    cutFragment = new ImageCropFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.bottom_sub_men, cutFragment).commitAllowingStateLoss();
                    currentMode = R.id.rbtn_edit_cut;
                }
            }
        } else if (checkedId == R.id.rbtn_edit_rotate ) {
            if (group.findViewById(checkedId).isPressed()) {
                EventReporter.onEvent("mh_editbuttonclick", "点击", "旋转");
            }
            pendingMode = checkedId;
            if (currentMode == R.id.rbtn_edit_cut && cutFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "旋转");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "旋转");
                }
                if (cutFragment.isCropApplied()) {
                    markEditUsed(0);
                    switchDialog.runTaskInBackground();
                } else {
                    uiHandler.sendEmptyMessage(0);
                }
            } else if (currentMode == R.id.rbtn_edit_correct && correctFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "旋转");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "旋转");
                }

                boolean correctApplied = correctFragment.isEffectApplied();
                if (correctApplied) {
                    markEditUsed(2);
                    switchDialog.runTaskInBackground();
                } else {
                    correctFragment.setPreviewBitmap(null);
                    uiHandler.sendEmptyMessageDelayed(0, 50);
                }
            } else
            {
                if (rotateFragment == null) {
                    rotateFragment = new RotateFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.bottom_sub_men, rotateFragment).commitAllowingStateLoss();
                    currentMode = R.id.rbtn_edit_rotate;
                }
            }
        } else if (checkedId == R.id.rbtn_edit_correct) {
            if (group.findViewById(checkedId).isPressed()) {
                EventReporter.onEvent("mh_editbuttonclick", "点击", "校正");
            }
            PreferenceUtils.putBoolean(this,"correct_tip",false);
            tipImage.setVisibility(View.GONE);

            pendingMode = checkedId;
            if (currentMode == R.id.rbtn_edit_cut && cutFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "矫正");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "矫正");
                }

                if (cutFragment.isCropApplied()) {
                    markEditUsed(0);
                    switchDialog.runTaskInBackground();
                } else {
                    uiHandler.sendEmptyMessage(0);
                }
            } else if (currentMode == R.id.rbtn_edit_rotate && rotateFragment != null) {
                if (modularId == -1) {
                    EventReporter.onEvent("mh_editsubbuttonclick", "点击", "矫正");
                } else if (modularId == 15) {
                    EventReporter.onEvent("camera_editsubclick", "点击", "矫正");
                }
                if (rotateFragment.isRotateChanged()) {
                    markEditUsed(1);
                    switchDialog.runTaskInBackground();
                } else {
                    uiHandler.sendEmptyMessage(0);
                }
            } else if (correctFragment == null) {
                correctFragment = new ImageCorrectFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.bottom_sub_men, correctFragment).commitAllowingStateLoss();
                currentMode = R.id.rbtn_edit_correct;
            }
        }
    }

    private class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            cancelEdit();
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            confirmEdit();
        }

    }

}
