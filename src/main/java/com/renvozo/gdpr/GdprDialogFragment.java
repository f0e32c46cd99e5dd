package com.renvozo.gdpr;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.renvozo.common.SafeDialogFragment;
import com.renvozo.framework.R;

import webview.fragment.WebViewFragment;

import java.util.Objects;

public class GdprDialogFragment extends SafeDialogFragment {
    private GdprAgreeListener listener;

    /**
     * Declining ends the whole process, and no listener is called.
     */
    private static void exitApp(View view) {
        System.exit(0);
    }

    /**
     * The listener is optional. It runs before the guide is marked shown and the dialog is
     * dismissed.
     */
    private void onAgreeClick(View view) {
        GdprAgreeListener gdprAgreeListener = this.listener;
        if (gdprAgreeListener != null) {
            gdprAgreeListener.onAgree();
        }
        GdprUtils.markGuideShown();
        dismiss();
    }

    /**
     * The URL travels in the arguments so it survives fragment recreation. The listener does not,
     * and is null in a recreated instance.
     */
    public static GdprDialogFragment newInstance(String url) {
        GdprDialogFragment gdprDialogFragment = new GdprDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        gdprDialogFragment.setArguments(bundle);
        return gdprDialogFragment;
    }

    public void setListener(GdprAgreeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame, shown over a fullscreen theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (!(getDialog() == null || getDialog().getWindow() == null)) {
            Window window = getDialog().getWindow();
            Objects.requireNonNull(window);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The feature has to be requested before content is added.
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        View view = layoutInflater.inflate(R.layout.meitu_app__dialog_gdpragreement_guide, viewGroup, false);
        view.findViewById(R.id.button_gdprdialogfragment_disaagree).setOnClickListener(clicked -> exitApp(clicked));
        view.findViewById(R.id.button_gdprdialogfragment_agree).setOnClickListener(clicked -> onAgreeClick(clicked));
        WebViewFragment webViewFragment = WebViewFragment.newInstance(getArguments() != null ? getArguments().getString("url") : null);
        getChildFragmentManager().beginTransaction().add(R.id.gdpr_guide_dialog_framelayout, webViewFragment).commit();
        // Back presses and outside touches cannot dismiss the dialog, so only the two buttons end
        // it.
        setCancelable(false);
        return view;
    }
}
