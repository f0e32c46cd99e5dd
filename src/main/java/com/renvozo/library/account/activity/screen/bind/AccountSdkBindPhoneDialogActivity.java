/*
 * Shows the phone-binding screen by hosting BindPhoneFragment inside a dialog-styled activity.
 * Both start methods put a BindUIMode under the "ui_mode" extra and use CANCEL_AND_BIND when the
 * caller passes null. onCreate reads that extra back to build the fragment, and it sends taps on
 * the v_shadow view to onShadowClicked. onStop hides the soft keyboard.
 */
package com.renvozo.library.account.activity.screen.bind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import account.config.KeyboardUtils;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.common.enums.BindUIMode;

import login.BindPhoneFragment;

@PageTracking
public class AccountSdkBindPhoneDialogActivity extends BaseAccountSdkActivity {

    /**
     * This is the view that BindPhoneFragment is placed into in onCreate.
     */
    private int getContainerId() {
        return R.id.content;
    }

    /**
     * The mode is stored as a Serializable extra under "ui_mode", the key that onCreate reads
     * back.
     */
    public static void startFromActivity(Activity activity, @Nullable BindUIMode bindUIMode) {
        if (bindUIMode == null) {
            bindUIMode = BindUIMode.CANCEL_AND_BIND;
        }
        Intent intent = new Intent(activity, AccountSdkBindPhoneDialogActivity.class);
        intent.putExtra("ui_mode", bindUIMode);
        activity.startActivity(intent);
    }

    /**
     * This starts the screen through the fragment itself and applies the same CANCEL_AND_BIND
     * default as startFromActivity.
     */
    public static void startFromFragment(Fragment fragment,@Nullable BindUIMode bindUIMode) {
        final Intent intent = new Intent(fragment.getActivity(), AccountSdkBindPhoneDialogActivity.class);
        intent.putExtra("ui_mode", bindUIMode == null ? BindUIMode.CANCEL_AND_BIND : bindUIMode);
        fragment.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_bind_dialog_activity);
        findViewById(R.id.v_shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountSdkBindPhoneDialogActivity.this.onShadowClicked();
            }
        });
        // This runs on every onCreate, including recreation. Any fragment restored into the
        // container is replaced with a fresh one built from the intent's mode, and the commit runs
        // at once without failing on saved state.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(
                        getContainerId(),
                        BindPhoneFragment.newInstance((BindUIMode) getIntent().getSerializableExtra("ui_mode"))
                )
                .commitNowAllowingStateLoss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KeyboardUtils.hideKeyboard(this);
    }

}
