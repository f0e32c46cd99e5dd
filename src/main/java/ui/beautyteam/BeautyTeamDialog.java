/*
 * Shows a 270dp-wide centered agreement dialog with close, cancel and confirm buttons and an
 * underlined service-terms link, and reports the user's choice through AgreementCallback. Close
 * and the back key report onAgreementChanged(false), cancel reports onAgreementChanged(true), and
 * confirm calls onConfirmed. The three buttons then dismiss the dialog. The callback is optional:
 * with none set, the buttons only dismiss. Touching outside does not cancel, and the terms link
 * opens a web activity whose query depends on locale and app flags.
 */
package ui.beautyteam;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.global.config.LocaleUtils;

import display.DensityUtils;

public class BeautyTeamDialog extends SafeDialogFragment {

    private ImageView closeBtn;
    private TextView cancelBtn;
    private TextView confirmBtn;
    private TextView serviceTermsTv;

    /**
     * May stay null; every caller checks for null before use.
     */
    private AgreementCallback callback;
    public void setCallback(AgreementCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_beauty_team, container, false);
        // The key listener goes on the dialog itself, so back presses are seen before the default
        // handling.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> onDialogKey(dialog, keyCode, event));
        return view;
    }

    //设置弹窗宽度、居中及透明背景
    @Override
    public void onStart() {
        // Window attributes are changed after super.onStart, when the dialog's window exists; a
        // null window skips sizing entirely.
        super.onStart();
        WindowManager.LayoutParams lp;
        if (getDialog().getWindow() != null) {
            lp = getDialog().getWindow().getAttributes();
            lp.width = DensityUtils.dp2px(270);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setAttributes(lp);
            // Disabling outside cancellation means only the buttons or the back key can end the
            // dialog.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeBtn = view.findViewById(R.id.close_btn);
        cancelBtn = view.findViewById(R.id.cancel_btn);
        confirmBtn = view.findViewById(R.id.confirm_btn);
        serviceTermsTv = view.findViewById(R.id.service_terms_tv);
        // setFlags replaces all paint flags, which is why anti-aliasing is turned back on in the
        // next line.
        serviceTermsTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        serviceTermsTv.getPaint().setAntiAlias(true);   //抗锯齿
        closeBtn.setOnClickListener(this::onCloseClicked);
        cancelBtn.setOnClickListener(this::onCancelClicked);
        confirmBtn.setOnClickListener(this::onConfirmClicked);
        serviceTermsTv.setOnClickListener(this::openServiceTerms);
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN is checked, so one press reports once instead of again on key up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (callback != null) {
                callback.onAgreementChanged(false);
            }
        }
        // Returning false leaves the event unconsumed, so the dialog's default back handling still
        // runs after the callback.
        return false;
    }

    private void onCloseClicked(View view) {
        if (callback != null) {
            callback.onAgreementChanged(false);
        }
        dismiss();
    }

    /**
     * Cancel reports true here, unlike close and back, which report false.
     */
    private void onCancelClicked(View view) {
        if (callback != null) {
            callback.onAgreementChanged(true);
        }
        dismiss();
    }

    private void onConfirmClicked(View view) {
        if (callback != null) {
            callback.onConfirmed();
        }
        dismiss();
    }

    private void openServiceTerms(View view) {
        Intent intent = new Intent(getContext(), WebviewH5Activity.class);
        // The query starts with the locale's language code, then adds flags in order, and type
        // always gets exactly one of its two values.
        String url = "https://agreements.example/api/agreements/index.html?lang=" + LocaleUtils.getLocale().getLanguage();
        if (AppConfig.isGoogleChannel()) {
            url += "&global=true";
        }
        if (AppConfig.isTestingEnabled()) {
            url += "&type=community";
        } else {
            url += "&type=tool";
        }
        if (GdprUtils.isInGdprRegion()) {
            url += "&gdpr=true";
        }
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        // The link is opened through getHostActivity, with the built URL passed as an intent
        // extra.
        getHostActivity().startActivity(intent);
    }

    /**
     * Receives either an agreement-state change or a confirmation, depending on which control
     * ended the dialog.
     */
    public interface AgreementCallback {
        void onAgreementChanged(boolean confirm);
        void onConfirmed();
    }
}
