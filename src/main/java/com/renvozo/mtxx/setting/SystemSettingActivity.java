/*
 * Settings screen that hosts one settings fragment. Static launchers start it with boolean extras.
 * onCreate picks a status-bar style, sets the layout and attaches the fragment under a tag,
 * reusing one that was already restored. Activity results are passed on to that fragment through
 * the field set in onCreate.
 */
package com.renvozo.mtxx.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import base.BaseFragment;
import app.launch.HomeStyleHelper;
import notch.NotchUtil;
import app.window.WindowInsetsUtils;

import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.toolcollection.videoeditor.R;
import com.renvozo.toolcollection.videoeditor.SystemSettingFragment;

public class SystemSettingActivity extends PermissionCompatActivity {

    public static final int DEFAULT_VALUE = 0 ;

    /**
     * Exported launcher; a null activity is ignored, and only the tool-setting extra is set, so
     * the from-tool-home extra is absent from the intent.
     */
    @ExportedMethod
   public static void startSettingActivity(Activity activity, boolean isToolSetting){
        if(activity == null){
            return;
        }
        Intent intent = new Intent(activity, SystemSettingActivity.class);
        intent.putExtra("KEY_IS_TOOL_SETTING", isToolSetting);
        activity.startActivity(intent);
    }
    /**
     * Same as the two-argument launcher, plus the from-tool-home extra.
     */
    @ExportedMethod
    public static void startSettingActivity(Activity activity, boolean isToolSetting, boolean isFromtoolhome){
        if(activity == null){
            return;
        }
        Intent intent = new Intent(activity, SystemSettingActivity.class);
        intent.putExtra("KEY_IS_TOOL_SETTING", isToolSetting);
        intent.putExtra("KEY_IS_FROM_TOOL_HOME", isFromtoolhome);
        activity.startActivity(intent);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * Fragment attached or restored in onCreate; onActivityResult forwards results to it after the
     * base handling.
     */
    private BaseFragment currentFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With testing enabled, the status bar turns light only when the new home page is off;
        // otherwise notched devices get a light status bar and all others get the full-screen
        // flag.
        if (AppConfig.isTestingEnabled()){
            if (!HomeStyleHelper.shouldUseNewHomePage()){
                WindowInsetsUtils.setLightStatusBar(getWindow());
            }
        } else if(NotchUtil.hasNotch()) {
            WindowInsetsUtils.setLightStatusBar(getWindow());
        }else {
            WindowInsetsUtils.setFullScreenFlag(getWindow());
        }
        // The layout must be set before the add below, since the transaction places the fragment
        // in a container from this layout.
        setContentView(R.layout.meitu_app__activity_main_layout);

        // A new fragment is created only when none was restored. commitAllowingStateLoss does not throw if
        // state was already saved, but the transaction can then be lost.
        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("SettingFragment");
        if (currentFragment == null) {
            currentFragment = new SystemSettingFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.detailFragmentContainer, currentFragment, "SettingFragment");
            transaction.commitAllowingStateLoss();
        }
    }

}
