package com.renvozo.pay.ui;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.pay.PayLauncher;

import java.lang.ref.WeakReference;

/**
 * Opens the payment sheet for a pay link (its "params" query parameter); it stays behind the sheet
 * and closes with it, or at once when the link carries no order.
 */
public class ProcessUriActivity extends FragmentActivity {

    private static WeakReference<ProcessUriActivity> current;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        Uri uri = getIntent().getData();
        if (uri == null || uri.getQueryParameter("params") == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            PayLauncher.handleUri(this, uri);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (current != null && current.get() == this) {
            current = null;
        }
    }

    /** Closes the open instance, if any. */
    public static void finishActivity() {
        ProcessUriActivity activity = current == null ? null : current.get();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Closes the open instance, if any, when its payment sheet closes. */
    public static void closeActivity() {
        finishActivity();
    }
}
