/*
 * A dialog fragment prompting the user to set up a beauty file. It is shown only when
 * shouldShowGuide passes its region, first-run, adjusted-flag, existing-file and throttle checks.
 * show records the time and raises the stored pop-up count before displaying, and each display and
 * button click is reported under a label chosen by source. The enter button either starts login
 * with tag 38, keeping the dialog open, or opens the beauty file screen or hands off to the
 * listener. While the fragment is created it listens on EventBus for AccountEvent, and a matching
 * event fetches the beauty file list, stores it, may navigate, then dismisses.
 */
package com.renvozo.mtcommunity.widget.dialogFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.material.observer.PrefOption;
import app.bridge.JalroTroLauncher;
import app.prefs.PreferenceUtils;
import app.util3.AppTools;

import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.bean.BeautyFileBean;
import com.renvozo.bean.BeautyFileWrapperBean;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.event.BeautyFileEvent;
import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.BeautyFileManager;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import display.DensityUtils;
import prefs.PrefsHelper;

public class BeautyFileGuideDialog extends SafeDialogFragment implements View.OnClickListener {

    /**
     * Shared preference option set to true each time the guide is actually shown; this class only
     * writes it.
     */
    public static final PrefOption<Boolean> beautyFileTipsKey = new PrefOption<>("key_beauty_file_tips_duration_app_lifecycle", false);
    private static final String TAG = "BeautyFileGuideDialogFragment";
    private BeautyFileGuideListener listener;
    private View dialogView;
    /**
     * Selects the analytics label. 0, 1 and 2 map to the three labels, and any other value reports
     * no show or click event.
     */
    private int source = 0;

    private boolean hasBeautyFile() {
        BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
        // A file counts as present only if the bean exists and its fr value is non-empty.
        return !(beautyFileBean == null || TextUtils.isEmpty(beautyFileBean.getFr()));
    }

    /**
     * Preference keys for the throttle: how many times the guide has been shown, when it was last
     * shown in epoch milliseconds, and whether the beauty file was adjusted. This class only reads
     * the adjusted flag.
     */
    private static final String SP_KEY_POP_UP_TIMES = "SP_KEY_POP_UP_TIMES";
    private static final String SP_KEY_BEAUTY_FILE_CURRENT_TIME = "SP_KEY_BEAUTY_FILE_CURRENT_TIME";
    private static final String SP_KEY_BEAUTY_FILE_ADJUSTED = "SP_KEY_BEAUTY_FILE_ADJUSTED";

    public static boolean isBeautyFileAdjusted() {
        return PreferenceUtils.getBoolean(BaseApplication.getApplication(), SP_KEY_BEAUTY_FILE_ADJUSTED, false);
    }

    private static long minutesBetween(long fromTimeInMillis, long toTimeInMillis) {
        // The difference is absolute, so a clock moved backwards still counts as elapsed time.
        // Integer division truncates, so 119,999 ms gives 1 minute.
        long durationTime = Math.abs(toTimeInMillis - fromTimeInMillis);
        return durationTime / 1000 / 60;
    }

    public static boolean shouldShowGuide(){
        boolean needDisPlayOversea = GdprUtils.isInGdprRegion();
        boolean needDisplayAccount = AccountLoginHelper.isAccountEnabled();
        // Stays true when accounts are disabled, so an existing file only blocks the guide when
        // accounts are enabled.
        boolean hasNoBeautyFile = true;

        if (needDisplayAccount) {
            BeautyFileBean beautyFileBean = BeautyFileManager.getInstance().getBeautyFileBean();
            if (beautyFileBean == null || TextUtils.isEmpty(beautyFileBean.getFr())) {
                hasNoBeautyFile = true;
            } else {
                hasNoBeautyFile = false;
            }
        }

        boolean isFirstInstall = AppTools.isFirstRun();
        boolean isBeautyFileAdjusted = isBeautyFileAdjusted();

        int popUpTimes = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), SP_KEY_POP_UP_TIMES, 0);
        long historyTimeInMillis = PreferenceUtils.getLong(BaseApplication.getApplication(), SP_KEY_BEAUTY_FILE_CURRENT_TIME);
        long currentTimeInMillis = System.currentTimeMillis();
        boolean isValid = true;
        // A stored time of -1 is treated as never shown, and then the pop-up count is not checked
        // at all.
        if (historyTimeInMillis != -1) {
            long duration = minutesBetween(historyTimeInMillis, currentTimeInMillis);

            // After the first showing the guide waits 7 days (10,080 minutes), after the second 14
            // days (20,160 minutes), and after a third it never returns. Example: shown once, then
            // checked 5 days later gives 7,200 minutes, under 10,080, so it stays hidden.
            if (popUpTimes == 0) {
                isValid = true;
            } else if (popUpTimes == 1) {
                //7 days
                if (duration < 60 * 24 * 7) {
                    isValid = false;
                }
            } else if (popUpTimes == 2) {
                //14 days
                if (duration < 60 * 24 * 14) {
                    isValid = false;
                }
            } else {
                isValid = false;
            }
        }

        // All five conditions must hold: outside the GDPR region, not a first run, not adjusted,
        // throttle passed and no beauty file.
        return !needDisPlayOversea && !isFirstInstall && !isBeautyFileAdjusted && isValid && hasNoBeautyFile;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Any Exception from the checks, the preference writes or super.show is logged through
        // PugLog instead of propagating to the caller.
        try {
            boolean isNeedShowDialog = shouldShowGuide();
            if (isNeedShowDialog) {
                // The time and count are written before super.show, so the next shouldShowGuide
                // call already counts this showing.
                beautyFileTipsKey.set(true);
                long currentTimeInMills = System.currentTimeMillis();
                PreferenceUtils.putLong(BaseApplication.getApplication(), SP_KEY_BEAUTY_FILE_CURRENT_TIME, currentTimeInMills);
                int popUpTimes = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), SP_KEY_POP_UP_TIMES, 0);
                PreferenceUtils.putInt(BaseApplication.getApplication(), SP_KEY_POP_UP_TIMES, popUpTimes + 1);
                super.show(manager, tag);
                if (source == 0) {
                    EventReporter.onEvent("beautyarchivesp_show","来源","美容", EventType.AUTO);
                } else if (source == 1) {
                    EventReporter.onEvent("beautyarchivesp_show","来源","美化", EventType.AUTO);
                } else if (source == 2) {
                    EventReporter.onEvent("beautyarchivesp_show","来源","相机", EventType.AUTO);
                }
            }
        } catch(Exception e) {
            PugLog.recordThrowable(TAG, e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, which is why it is called here
        // in onCreate.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Paired with unregister in onDestroy. EventBus throws if the same subscriber registers
        // twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature must run before the dialog's content view is set, which happens
        // after onCreateView returns.
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            //对话框无标题
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialogView = inflater.inflate(R.layout.meitu_beauty_file_guide, container, false);
        dialogView.findViewById(R.id.euphemistic_cancel).setOnClickListener(this);
        dialogView.findViewById(R.id.beauty_file_enter).setOnClickListener(this);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Consumes the release of the back key, so Back does not cancel the dialog; other keys
            // pass through.
            dialog.setOnKeyListener((di, keyCode, event) -> isBackKeyUp(di, keyCode, event));
        }
        return dialogView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountEvent accountEvent) {
        if (accountEvent == null) {
            return;
        }
        // Only actionType 0 triggers a fetch. The login origin is compared with the 38 that the
        // enter button passes to loginWithTag, so entered is true only when that value matches.
        if (accountEvent.getActionType() == 0) {
            requestBeautyFile(accountEvent.getLoginFrom("BeautyFileGuideDialogFragment") == 38);
            // The fetch callbacks dismiss the dialog once the result arrives. They check isAdded,
            // so a result that arrives after the dialog is removed is ignored.
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.euphemistic_cancel) {
            if (source == 0) {
                EventReporter.onEvent("beautyarchivesplate_click","来源","美容");
            } else if (source == 1) {
                EventReporter.onEvent("beautyarchivesplate_click","来源","美化");
            } else if (source == 2) {
                EventReporter.onEvent("beautyarchivesplate_click","来源","相机");
            }
            if (listener != null) {
                listener.onGuideCancelled();
            }
            dismiss();
        } else if (id == R.id.beauty_file_enter) {
            if (source == 0) {
                EventReporter.onEvent("beautyarchivespsetup_click","来源","美容");
            } else if (source == 1) {
                EventReporter.onEvent("beautyarchivespsetup_click","来源","美化");
            } else if (source == 2) {
                EventReporter.onEvent("beautyarchivespsetup_click","来源","相机");
            }

            // Login is needed when skipping is not allowed or accounts are disabled. In that case
            // the dialog stays open, so its AccountEvent subscription can finish the flow after
            // login.
            boolean needLogin = !AccountLoginHelper.isSkipAllowed() || !AccountLoginHelper.isAccountEnabled();
            if (needLogin) {
                AccountLoginHelper.loginWithTag(getHostActivity(), 38, TAG, 0);
            } else {
                // When no login is needed, an existing beauty file is opened through
                // JalroTroLauncher. Otherwise the listener decides, and nothing happens if it is
                // null.
                if (hasBeautyFile()) {
                    JalroTroLauncher.openBeautyFileFromEdit(getHostActivity());
                } else {
                    if (listener != null) {
                        listener.onBeautyFileEnter();
                    }
                }
            }
            // When isOverseas is true, the autoshow flag is set unless album_tips_move_guide is
            // already true.
            boolean autoChecked = PrefsHelper.getBoolean("guide_config", "album_tips_move_guide", false);
            if (AppTools.isOverseas() && !autoChecked) {
                PrefsHelper.putBoolean("guide_config", "album_tips_move_guide_autoshow", true);
            }
            if (!needLogin) {
                dismiss();
            }
        }
        // Runs after any click, including views that are neither button, and sets the same flag
        // for any source other than 2 when isOverseas is true.
        if (AppTools.isOverseas() && source != 2) {
            PrefsHelper.putBoolean("guide_config", "album_tips_move_guide_autoshow", true);
        }
    }

    private static boolean isBackKeyUp(DialogInterface di, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, when the dialog and its window exist, so getDialog must not be
        // null here. The window is fixed at 305 by 362 dp and centered, and outside taps do not
        // cancel it.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams windowParams;
        windowParams = getDialog().getWindow().getAttributes();
        windowParams.width = DensityUtils.dp2px(305.0f);
        windowParams.height = DensityUtils.dp2px(362.0f);
        windowParams.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(windowParams);
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void requestBeautyFile(boolean entered) {
        // Both result paths hop to the UI thread through runOnUiThread before touching the dialog.
        // runOnUiThread runs the work at once if already on that thread and posts it otherwise.
        BeautyFileManager.getInstance().fetchBeautyList(new BaseResponseCallback<BeautyFileWrapperBean>() {

            private void dismissDialog() {
                dismiss();
            }

            private void handleBeautyFileSuccess(BeautyFileWrapperBean beautyFileWrapperBean, boolean entered) {
                AppCompatActivity activity = getHostActivity();
                // Only a non-null info replaces the stored bean and posts BeautyFileEvent; a null
                // wrapper or info still leads to dismissal.
                if (beautyFileWrapperBean != null && beautyFileWrapperBean.getInfo() != null) {
                    BeautyFileManager.getInstance().setBeautyFileBean(beautyFileWrapperBean.getInfo());
                    EventBus.getDefault().post(new BeautyFileEvent());
                }
                // With accounts disabled nothing is opened. Otherwise hasBeautyFile reads the bean
                // just stored, so a freshly fetched file is opened when entered is true, and with
                // no file the listener is called instead.
                boolean needDisplay = AccountLoginHelper.isAccountEnabled();
                if (needDisplay) {
                    if (hasBeautyFile()) {
                        if (entered) {
                            JalroTroLauncher.openBeautyFileFromEdit(activity);
                        }
                    } else {
                        if (entered && listener != null) {
                            listener.onBeautyFileEnter();
                        }
                    }
                }
                // The dialog is dismissed in every success case, after any navigation has started.
                dismiss();
            }

            @Override
            public void handleResponseFailure(ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                if (!isAdded()) {
                    return;
                }
                Activity activity = getHostActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> dismissDialog());
                }
            }

            @Override
            public void handleResponseSuccess(BeautyFileWrapperBean beautyFileWrapperBean, boolean isResponseCache) {
                super.handleResponseSuccess(beautyFileWrapperBean, isResponseCache);
                if (!isAdded()) {
                    return;
                }
                Activity activity = getHostActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> handleBeautyFileSuccess(beautyFileWrapperBean, entered));
                }
            }
        });
    }

    public interface BeautyFileGuideListener {
        public
        void onBeautyFileEnter();

        public
        void onGuideCancelled();
    }
}
