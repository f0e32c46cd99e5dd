/*
 * Shows a full-screen, non-cancelable consent dialog for the cutout cloud service, and keeps the
 * consent state in BooleanSettings and in a stored preference. All three buttons end in dismiss(),
 * which then calls the DismissListener passed to showAgreementDialog. Only the OK button records
 * consent first. isAgreed and needsAgreement read the same two BooleanSettings flags that the OK
 * path writes, so after OK, flag 1L is set and isAgreed is true unless flag 2L is also set.
 */
package com.renvozo.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

import java.util.Objects;

import app.prefs.BooleanSettings;
import app.prefs.PreferenceUtils;

public class CutoutCloudAgreementDialog extends SafeDialogFragment {

    /**
     * Set only by showAgreementDialog, before show(); when it is null, dismiss() notifies no one.
     */
    private DismissListener dismissListener;


    public interface DismissListener {
        void onDismiss();
    }


    private void onCloseClick(View v) {
        dismiss();
    }

    /**
     * Reports the event, then writes the flags through setCloudServiceEnabled(false) before
     * dismissing, so the listener runs after the new state is stored.
     */
    private void onOkClick(View v) {
        EventReporter.onEvent("zaldemex_per_show_ok", "来源", "抠图");
        //弹窗同意,将标志置为false
        setCloudServiceEnabled(v.getContext(), false);
        dismiss();
    }

    private void onCancelClick(View v) {
        dismiss();
    }


    /**
     * 设置或者清除使用云端服务的标志<br>
     *
     * @param enabled 是否使用，true表示被设置，false表示被清除
     */
    public static void setCloudServiceEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // Trace for enabled = false, as the OK button passes it: flag 1L becomes true and the
        // preference key is stored as false.
        updateCloudServiceFlag(context, enabled);
        PreferenceUtils.putBoolean3(context,
                "SP_KEY_CUTOUT_SERIVECE_SWITCH_STATUS", enabled);
    }

    public static void updateCloudServiceFlag(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // The flag is stored inverted: enabled true clears flag 1L, and enabled false sets it.
        BooleanSettings.setFlag(1L, !enabled);
    }

    /**
     * 是否需要再弹窗
     */
    public static boolean needsAgreement(Context context) {
        // A null context yields false here and also false from isAgreed, so a caller with no
        // context neither shows the dialog nor treats the service as agreed.
        if (context == null) {
            return false;
        }

        return !isAgreed(context);
    }

    /**
     * dismiss calls the listener only when one is set.
     */
    public static void showAgreementDialog(FragmentManager manager, DismissListener listener) {
        CutoutCloudAgreementDialog dialog = new CutoutCloudAgreementDialog();
        dialog.dismissListener = listener;
        dialog.show(manager, "CutoutImgCloudAgreementManager");
    }

    public static boolean isAgreed(Context context) {
        if (context == null) {
            return false;
        }

        boolean agreed = BooleanSettings.isFlagSet(1L)
                && !BooleanSettings.isFlagSet(2L);
        return agreed;
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Runs after the fragment is dismissed, whichever button was pressed, since cancel, close
        // and OK all call this method.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去除默认ActionBar
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final CutoutCloudAgreementDialog dialog = this;
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            Objects.requireNonNull(window);
            // Dark translucent fill behind the dialog content, applied to the window before the
            // layout is inflated.
            window.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B2000000")));

            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//取消标题
        }


        View rootView = inflater.inflate(R.layout.meitu_app__cutout_cloud_dialog, container, false);

        rootView.findViewById(R.id.tv_cancel).setOnClickListener(dialog::onCancelClick);
        rootView.findViewById(R.id.iv_cancel).setOnClickListener(dialog::onCloseClick);
        rootView.findViewById(R.id.tv_ok).setOnClickListener(dialog::onOkClick);

        // Back presses and outside touches do not close it, so the three buttons are the user's
        // way out.
        this.setCancelable(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        return super.show(transaction, tag);
    }
}
