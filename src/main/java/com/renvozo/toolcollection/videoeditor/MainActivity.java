/*
 * Runs the home screen: a bottom menu whose areas swap fragments into R.id.fragment_content, a
 * community page that MomentFragment can put over the home for a home intent, a storage permission
 * request that starts an upgrade check once granted, and a double-press back exit. Every tab
 * change goes through changeFragment, which checks the index, updates the menu's selected state,
 * loads the fragment, and then records the tab in mSelected. The starting tab comes from saved
 * state or the launch intent, and later intents arriving in onNewIntent can switch it again.
 */
package com.renvozo.toolcollection.videoeditor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.update.UpgradeCheckTask;
import com.renvozo.community.album.util.StatusBarUtils;
import app.window.WindowInsetsUtils;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo;
import com.renvozo.mtcommunity.homepager.fragment.MomentFragment;
import toast.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends PermissionCompatActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Request code shared by requestRuntimePermission and onRequestPermissionsResult; results
     * under any other code are ignored here.
     */
    public static final int REQUEST_CODE = 1;

    private Toast mDoubleExitToast;

    /**
     * One icon and label pair per tab, indexed by tab position. initView adds only the home pair,
     * so this list bounds which indexes changeFragment accepts.
     */
    private List<Pair<ImageView, TextView>> mBottomTextViews = new ArrayList<>(1);
    /**
     * One key serves both the launch intent extra and the saved instance state.
     */
    private static final String KEY_INDEX = "key.index";

    private final boolean DEBUG = DebugFlags.enabled;

    /**
     * -1 means no tab has been shown yet, which tells loadFragment and setSelected there is
     * nothing to hide or unselect.
     */
    private int mSelected = -1;

    private boolean canBack = true;

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show the toast.
     */
    private long exitTime = 0;

    /**
     * 切换当前选中的bottom menu
     *
     * @param index index
     */
    private void changeFragment(int index) {

        // Precondition: index must be below the number of menu pairs; anything at or past it is
        // rejected with IllegalArgumentException.
        if (index >= mBottomTextViews.size()) {

            throw new IllegalArgumentException();
        }

        // Choosing the tab already shown does nothing, so no second transaction is built for it.
        if (index == mSelected) {

            return;
        }

        // setSelected and loadFragment both read mSelected as the old tab, so it may only be
        // updated after both have run.
        setSelected(index);

        loadFragment(index);

        mSelected = index;
    }

    private void loadFragment(int index) {

        FragmentManager manager = getSupportFragmentManager();

        // Tags are looked up by tab index, so this array needs an entry for every index that
        // reaches here.
        String[] tagArray = new String[]{
                getString(R.string.activity_main_bottom_menu_home)
        };

        String tag = tagArray[index];
        Fragment hideFragment = null;

        if (mSelected >= 0) {

            hideFragment = manager.findFragmentByTag(tagArray[mSelected]);
        }

        // Finding an existing fragment by tag reuses it across tab switches, including one the
        // fragment manager restored after recreation.
        Fragment showFragment = manager.findFragmentByTag(tag);

        FragmentTransaction transaction = manager.beginTransaction();
        if (showFragment == null) {

            if (DEBUG) {
                Log.d(TAG, "loadFragment()-> fragment is null new a fragment");
            }

            if (index == 0) {

                showFragment = new MainHomeFragment();
            } else if (index == 1) {

                showFragment = new SettingFragment();
            } else {

                throw new IllegalArgumentException();
            }

            // New fragments are added under their tag, so the next switch finds them instead of
            // creating a second copy.
            transaction.add(R.id.fragment_content, showFragment, tag);
            transaction.attach(showFragment);
        } else {

            if (DEBUG) {

                Log.d(TAG, "loadFragment()-> find fragment by tag");
            }
        }

        // The old fragment is hidden, not removed, so its views and state survive until its tab is
        // shown again.
        if (hideFragment != null) {

            transaction.hide(hideFragment);
            hideFragment.setMenuVisibility(false);
            hideFragment.setUserVisibleHint(false);
        }

        transaction.show(showFragment);
        showFragment.setMenuVisibility(true);
        showFragment.setUserVisibleHint(true);

        // commitAllowingStateLoss does not throw if the state was already saved, but the change
        // can then be lost when the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * 设置bottom menu选中状态
     *
     * @param pair     图标和文字
     * @param selected true 选中
     */
    private void setPair(Pair<ImageView, TextView> pair, boolean selected) {

        pair.first.setSelected(selected);
        pair.second.setSelected(selected);
    }

    /**
     * Marks the new tab's icon and label selected, and unselects the old tab's pair when there was
     * one.
     */
    private void setSelected(int index) {

        if (index != mSelected) {

            Pair<ImageView, TextView> showPair = mBottomTextViews.get(index);
            setPair(showPair, true);

            if (mSelected >= 0) {

                Pair<ImageView, TextView> hidePair = mBottomTextViews.get(mSelected);
                setPair(hidePair, false);
            }

            if (DEBUG) {

                Log.d(TAG, "setSelected()-> select position: " + index);
            }
        }
    }

    private int handleSelectedFragmentIntent(Intent intent) {

        // A missing extra selects tab 0.
        int index = intent.getIntExtra(KEY_INDEX, 0);

        if (DEBUG) {

            Log.d(TAG, "handleSelectedFragmentIntent()-> index: " + index);
        }

        return index;
    }

    private void initView() {
        TextView tvBottomMenuHome = findViewById(R.id.tv_home);
        ImageView ivBottomMenuHome = findViewById(R.id.iv_home);
        findViewById(R.id.area_home).setOnClickListener(this);

        TextView tvBottomMenuSetting = findViewById(R.id.tv_setting);
        ImageView ivBottomMenuSetting = findViewById(R.id.iv_setting);
        findViewById(R.id.area_setting).setOnClickListener(this);

        Pair<ImageView, TextView> homeBottomMenu = new Pair<>(ivBottomMenuHome, tvBottomMenuHome);
        mBottomTextViews.add(homeBottomMenu);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP finishes activities above a running instance and passes the intent
     * to its onNewIntent instead of creating another instance.
     */
    public static void startActivity(Activity activity) {

        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same launch as startActivity, with the tab index in KEY_INDEX; the caller gets the result
     * under requestCode.
     */
    public static void startActivityAppointIndex(Activity activity, int index, int requestCode) {

        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra(KEY_INDEX, index);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {

        // A page the home intent put over the home (the community feed) goes first.
        if (getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }
        // canBack is reset to true in onResume. While it is false, back presses that have no
        // fragment to pop do nothing.
        if (canBack) {

            // Double-press exit: a press at time t shows the toast and stores t. A second press at
            // t+1500 ms is within 2000 ms and exits, while one at t+2500 ms shows the toast again.
            if (System.currentTimeMillis() - exitTime > 2000L) {

                ToastUtil.showResToast(R.string.main_repeat_exit);
                exitTime = System.currentTimeMillis();
            } else {

                // System.exit ends the whole process rather than finishing only this activity.
                System.exit(0);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Each menu area maps to a fixed index: home is 0 and settings is 1.
        switch (v.getId()) {

            case R.id.area_home: {

                changeFragment(0);
                break;
            }
            case R.id.area_setting: {

                changeFragment(1);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置全屏
        ScreenInfo.init();
        if (!ScreenInfo.isLongScreen) {
            StatusBarUtils.setFullScreenFlag(getWindow());
        } else {
            WindowInsetsUtils.setTransparentLayout(this);
        }
        setContentView(R.layout.activity_main);

        // Saved state takes priority over the intent, so after recreation, such as a rotation, the
        // last shown tab comes back.
        int index = 0;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INDEX)) {

            index = savedInstanceState.getInt(KEY_INDEX);
        } else {

            index = handleSelectedFragmentIntent(getIntent());
        }

        // initView must fill mBottomTextViews before changeFragment, whose bounds check and
        // setSelected read it.
        initView();

        changeFragment(index);
        // Only on a fresh start; on recreation the launch intent is not replayed here.
        if (savedInstanceState == null) {
            MomentFragment.showForHomeIntent(this, getIntent(), R.id.fragment_content);
        }

        // Both storage permissions are requested together. The upgrade check starts only when none
        // is denied, either at once if all are held or later from onRequestPermissionsResult.
        requestRuntimePermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, new PermissionResultListener() {
            @Override
            public void onPermissionsGranted() {

                UpgradeCheckTask upgradeCheckTask = new UpgradeCheckTask(MainActivity.this, false);
                upgradeCheckTask.run();
            }

            @Override
            public void onPermissionsDenied(List<String> deniedList) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (DEBUG) {

            Log.d(TAG, "onDestroy()-> ");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (DEBUG) {

            Log.d(TAG, "onNewIntent()-> ");
        }

        int index = handleSelectedFragmentIntent(intent);
        changeFragment(index);
        // The new intent picks the tab and may put the community page over it, as onCreate does
        // for the first intent.
        MomentFragment.showForHomeIntent(this, intent, R.id.fragment_content);
    }

    @Override
    @SuppressLint("MissingBraces")
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        switch (requestCode) {
            case REQUEST_CODE:
                // grantResult[i] answers permissions[i]; every entry that is not granted goes into
                // the denied list.
                List<String> deniedList = new ArrayList<String>();
                // An empty grantResult, which Android delivers when the request is interrupted,
                // calls neither listener method.
                if (grantResult.length > 0) {
                    for (int i = 0; i < grantResult.length; i++) {
                        int grantResultItem = grantResult[i];
                        if (grantResultItem != PackageManager.PERMISSION_GRANTED) {
                            String permission = permissions[i];
                            deniedList.add(permission);
                        }
                    }
                    // 通知权限申请结果
                    if (deniedList.isEmpty()) {
                        mListener.onPermissionsGranted();
                    } else {
                        mListener.onPermissionsDenied(deniedList);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set by requestRuntimePermission and read when the result arrives, so only the listener of
     * the latest request is told.
     */
    public  PermissionResultListener mListener;

    /**
     * 运行时权限申请
     */
    @SuppressLint("MissingBraces")
    public void requestRuntimePermission(String[] permissions, PermissionResultListener listener) {
        mListener = listener;
        List<String> permissionsList = new ArrayList<>();
        for (String permission : permissions) {
            // Permissions already held are dropped, so the system dialog asks only for the rest.
            if (ContextCompat.checkSelfPermission(this, permission) != (PackageManager.PERMISSION_GRANTED)) {
                permissionsList.add(permission);
            }
        }

        if (permissionsList.isEmpty()) {
            // Runs synchronously, before requestRuntimePermission returns.
            listener.onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE);
        }
    }

    public interface PermissionResultListener {
        void onPermissionsGranted();

        void onPermissionsDenied(List<String> deniedList);
    }

    @Override
    protected void onResume() {
        super.onResume();
        canBack = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存选中的menu索引.
        outState.putInt(KEY_INDEX, mSelected);
    }
}
