/*
 * Shows the current save directory and lets the user choose a new one through
 * ChooseFolderActivity. onCreate wires the views, reads the directory from AppConfig, and shows a
 * hint dialog on the first visit only. When the chooser returns with request code 281 and result
 * code 4096, the path is read again from AppConfig; the returned intent's contents are not used.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.prefs.PreferenceUtils;
import app.util3.AppTools;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.mtxx.global.config.AppConfig;
import notch.ActivityCallbacks;

/**
 * 存储路径设置
 */
public class SavePathSettingActivity extends PermissionCompatActivity implements View.OnClickListener, ActivityCallbacks {

    private String savePath;
    private TextView pathText;


    private void initData() {
        // pathText is looked up in initView, so initView has to run before this method.
        savePath = AppConfig.getInstance().getSaveDirectory(getApplicationContext());
        pathText.setText(savePath);
    }

    private void openFolderChooser() {
        Intent intent = new Intent(SavePathSettingActivity.this, ChooseFolderActivity.class);
        // Passes the current path under "curPath" to the chooser.
        intent.putExtra("curPath", savePath);
        startActivityForResult(intent, 281);
    }

    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_toolbar_title))
                .setText(R.string.meitu_app__save_path);
        findViewById(R.id.btn_set_save_path).setOnClickListener(this);
        pathText = findViewById(R.id.tv_save_path);
    }

    private void showSavePathHint() {
        // The flag is written before the dialog is shown, so the hint appears only once, however
        // the dialog is closed.
        if (!PreferenceUtils.getBooleanDefault(this, "save_path_hint_380")) {
            PreferenceUtils.putBoolean(this, "save_path_hint_380", true);
            AppTools.showTwoButtonDialog(this,
                    getString(R.string.meitu_app__warm_prompt),
                    getString(R.string.meitu_app__save_path_hint),
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    },
                    null, null
            );
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser's request with result 4096 and non-null data refreshes the label. Any
        // other combination leaves the old path on screen.
        if (requestCode == 281
                && resultCode == 4096) {
            if (data != null) {
                savePath = AppConfig.getInstance().getSaveDirectory(this);
                pathText.setText(savePath);
            }
        }

        // super is called for every result, so request codes this screen does not handle still
        // reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_set_save_path) {
            openFolderChooser();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_app__save_path_setting);
        // The order matters: initData writes into pathText, which initView looks up.
        initView();
        initData();
        showSavePathHint();
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

}
