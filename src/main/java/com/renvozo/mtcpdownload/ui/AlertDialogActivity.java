/*
 * Shows a confirmation dialog as its own activity, with OK, Cancel and a selectable "always"
 * toggle. show() stores the caller's callback in a static field and starts the activity. Static
 * flags make a second show() return while one is open. OK calls DownloadConfig.setEnable4G(true)
 * and runs the callback; if the toggle is selected it also saves a preference that
 * isAlwaysEnable4G reads back. Every click reports the choice with the key/value pairs given to
 * show(), then clears the static state and finishes. dismissActive() does the same from outside,
 * without reporting.
 */
package com.renvozo.mtcpdownload.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.mtcpdownload.R;
import com.renvozo.mtcpdownload.statistics.StatisticsHelper;
import album.share.ActionCallback;
import com.renvozo.mtcpdownload.util.DownloadConfig;
import com.renvozo.album2.util.SpUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * DialogActivity
 */
public class AlertDialogActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Weak so this static field never keeps a finished activity in memory; onCreate sets it and
     * clearState empties it.
     */
    private static WeakReference<AlertDialogActivity> instanceRef;
    private TextView alwaysCheckBox;
    /**
     * Set true in show() before the activity exists, so a second show() during startup returns
     * early. Reset only by dismissActive or by an onDestroy that is not a configuration change.
     */
    private static volatile boolean showing = false;

    /**
     * Static because the system creates the activity, so the callback cannot be passed in through
     * the intent; each show() that is not ignored replaces it.
     */
    private static ActionCallback callback;

    /**
     * Closes the current dialog without running the callback or reporting a click. showing is
     * reset even when no instance is alive, so a show() that never reached onCreate stops blocking
     * later calls.
     */
    public static void dismissActive() {
        if (instanceRef != null && instanceRef.get() != null) {
            AlertDialogActivity activity = instanceRef.get();
            activity.clearState();
            activity.finish();
        }
        showing = false;
    }

    public static void show(Context context, HashMap<String, String> extra, ActionCallback actionCallback) {
        if (isShowing()) {
            return;
        }
        showing = true;
        callback = actionCallback;
        Intent intent = new Intent(context, AlertDialogActivity.class);
        // An Application context has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The map is flattened into two parallel lists so it fits in the intent. An entry with an
        // empty key or value is dropped from both lists at once, so keys[i] stays paired with
        // values[i]. If extra is null or empty, neither extra is written and onClick reads null
        // lists.
        if (extra != null && !extra.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())
                        && !TextUtils.isEmpty(entry.getValue())) {
                    keys.add(entry.getKey());
                    values.add(entry.getValue());
                }
            }
            intent.putStringArrayListExtra("extra_report_keys", keys);
            intent.putStringArrayListExtra("extra_report_values", values);
        }
        context.startActivity(intent);
    }

    public static boolean isAlwaysEnable4G(Context context) {
        return SpUtils.getBoolean2(context,
                "sp_selected_always_enable_4g", false);
    }

    public static boolean isShowing() {
        return showing;
    }

    private void bindViews() {
        findViewById(R.id.tvDlgCancel).setOnClickListener(this);
        findViewById(R.id.tvDlgOK).setOnClickListener(this);
        // A TextView used as a toggle: each click flips its selected state, and onClick reads that
        // state as the "always" choice.
        alwaysCheckBox = findViewById(R.id.tvRecoder);
        alwaysCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alwaysCheckBox.setSelected(!alwaysCheckBox.isSelected());
            }
        });
    }

    private void clearState() {
        if (instanceRef != null) {
            instanceRef.clear();
            instanceRef = null;
        }
        callback = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        boolean agreed = false;
        boolean isAlways = false;
        ArrayList<String> keys = getIntent().
                getStringArrayListExtra("extra_report_keys");
        ArrayList<String> values = getIntent().
                getStringArrayListExtra("extra_report_values");
        if (id == R.id.tvDlgOK) {
            agreed = true;
            DownloadConfig.setEnable4G(true);
            if (callback != null) {
                callback.onAction();
            }
            // The always preference is saved only on OK; a selected toggle followed by Cancel is
            // ignored.
            if (alwaysCheckBox.isSelected()) {
                isAlways = true;
                SpUtils.putBooleanValue(this,
                        "sp_selected_always_enable_4g", true);
            }
        }
        // Choices are sent as strings: OK with the toggle selected sends "1" and "1"; Cancel sends
        // "0" and "0".
        StatisticsHelper.trackPopupClick(this,
                keys, values, agreed ? "1" : "0", isAlways ? "1" : "0");
        // Clearing before finish drops the callback so it cannot fire again; showing is reset
        // later, in onDestroy.
        clearState();
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_activity_alert_dialog);
        // Also set here, so an instance created without going through show() still blocks new
        // show() calls.
        showing = true;
        instanceRef = new WeakReference<>(this);
        bindViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog recreated for a configuration change keeps the callback and stays showing.
        if (!isChangingConfigurations()) {
            clearState();
            showing = false;
        }
    }

}
