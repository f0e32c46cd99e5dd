/*
 * Builds the settings screen: it attaches click handling to the update check, contact email, store
 * rating and privacy statement rows, fills the version label, and routes those clicks through one
 * switch in onClick. The email address chosen in initViews is kept in a field so the email Intent
 * built later in onClick can read it. Failures to launch the email or store activity are caught
 * and shown as toasts instead of crashing.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.mtxx.global.config.AppConfig;

import account.eventbus.AccountSdkFacade;
import app.update.UpgradeCheckTask;

public class SettingFragment extends BaseLayoutFragment implements View.OnClickListener {
    /**
     * Recipient for the email action; set in initViews and read in onClick, so it stays null until
     * initViews has run.
     */
    private String email;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void initViews(View mainView) {
        mainView.findViewById(R.id.tv_check_update).setOnClickListener(this);
        TextView actionEmail = mainView.findViewById(R.id.tv_action_email);
        actionEmail.setOnClickListener(this);

        if (AccountSdkFacade.isLoggedIn()) {
            email = "contact@app.example";
        } else {
            email = "contact@app.example";
        }

        // The contact label gets the formatted address only for signed-in users; otherwise it
        // keeps the text the layout gives it.
        if (AccountSdkFacade.isLoggedIn()) {
            actionEmail.setText(getString(R.string.contact_us, email));
        }
        mainView.findViewById(R.id.tv_action_comment).setOnClickListener(this);
        mainView.findViewById(R.id.tv_privacy_statement).setOnClickListener(this);

        TextView tvVersion = mainView.findViewById(R.id.tv_version_info);
        tvVersion.setText(getString(R.string.current_version, AppConfig.getInstance().getVersionName()));
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_check_update:
                // The first callback shows a start toast and runs the update check, the second
                // only reports the missing storage permission.
                requestStoragePermission(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.begin_update, Toast.LENGTH_SHORT).show();
                        new UpgradeCheckTask(getHostActivity(), true).run();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
            case R.id.tv_action_email:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    String[] receiver = new String[]{email};
                    String title = getString(R.string.email_subject);
                    intent.putExtra(Intent.EXTRA_EMAIL, receiver);
                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // A chooser lets the user pick the mail app; if nothing can handle the Intent,
                    // startActivity throws and the catch shows the not-supported toast.
                    intent = Intent.createChooser(intent, getString(R.string.choose_app_email));
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.not_support_email, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            case R.id.tv_privacy_statement:
                final Intent privacyState = new Intent(getContext(), WebViewActivity.class);
                startActivity(privacyState);
                break;

            case R.id.tv_action_comment:
                try {
                    // The market scheme opens the store page for this app's own package name; with
                    // no app for that scheme, startActivity throws and the catch below reports it.
                    Uri uri = Uri.parse("market://details?id=" + getHostActivity().getPackageName());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.not_support_comment, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
