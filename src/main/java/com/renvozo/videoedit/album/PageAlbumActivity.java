/*
 * Hosts a two-page album picker: a bucket list and a paged thumbnail view, swapped by tag inside
 * one content frame. onCreate reads the launch extras, builds or recovers both fragments, hands
 * them one activity-scoped AlbumViewModel, and opens on the thumbnail page. Choosing a bucket
 * selects it in the view model and returns to the thumbnails. Back steps from the thumbnails to
 * the bucket list, or finishes. The static launch methods write the extras that onCreate reads,
 * and the launch route decides which thumbnail factory is used.
 */
package com.renvozo.videoedit.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.bridge.ModuleBridge;
import app.album.AlbumViewModel;

import album.AlbumBucketFragment;
import com.renvozo.album2.ui.BucketFragment;

import clickutil.RapidActionGuard;

import com.renvozo.album2.provider.BucketInfo;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.util.ActivityUtils;
import com.renvozo.util.DrawableUtils;
import com.renvozo.videoedit.R;
import com.renvozo.videoedit.album.fragment.AlbumPageFragment;

import notch.ActivityCallbacks;

import java.util.Objects;

public class PageAlbumActivity extends PermissionCompatActivity implements View.OnClickListener, ActivityCallbacks {

    private ImageView backIcon;
    private TextView cancelView;
    private TextView titleView;

    private AlbumBucketFragment albumFragment; //相册列表页面
    private AlbumPageFragment thumbnailFragment; //相册网格按页切换页面
    /**
     * Null until the first switchFragment call. It is compared by value, so a repeated switch to
     * the same tag does nothing.
     */
    private String currentFragmentTag;  //记录当前fragment的标签
    private AlbumViewModel viewModel;

    private boolean showDraft = false; //是否展示草稿箱
    private boolean fromHome = false;   //是否从首页进入
    private long retainDuration = 0; //时间长度

    // 功能使用
    private boolean hasFunctionType = false; // 是否有功能类型
    /**
     * Stays -1 unless launchForFunction supplied a type id; -1 is what marks a launch as not
     * function-based.
     */
    private int functionTypeId = -1;
    private long functionModuleId = 0L;
    /**
     * Null unless the activity was launched through launchForFunction.
     */
    private long[] materialIds;
    /**
     * Null for launchForFunction, which writes no route. handleBack compares this value with the
     * marker that launchFromSavedDraft writes.
     */
    private String activityFrom;

    /**
     * After a recreate, the fragment manager still holds the fragments added under these tags, so
     * they are looked up and reused. Only the missing ones are created.
     */
    private void setupFragments(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (savedInstanceState != null && fragmentManager != null) {
            //获取之前的fragment
            Fragment fragment = fragmentManager.findFragmentByTag("PageAlbumFragment");
            if (fragment instanceof AlbumBucketFragment) {
                albumFragment = (AlbumBucketFragment) fragment;
            }

            Fragment pageFragment = fragmentManager.findFragmentByTag("PageThumbnailFragment");
            if (pageFragment instanceof AlbumPageFragment) {
                thumbnailFragment = (AlbumPageFragment) pageFragment;
            }
        }
        if (albumFragment == null) {
            albumFragment = AlbumBucketFragment.newInstance(4);
        }

        if (thumbnailFragment == null) {
            // A function launch builds the thumbnail page from the function ids and materialIds.
            // Any other launch uses the draft, home, route and retainDuration extras.
            if(hasFunctionType){
                thumbnailFragment = AlbumPageFragment.newFunctionInstance(showDraft,functionTypeId,functionModuleId,materialIds);
            }else {
                thumbnailFragment = AlbumPageFragment.newInstance(showDraft,fromHome,activityFrom,retainDuration);
            }
        }
        // Reattached on every create, since a restored fragment has lost the listener and view
        // model set by the previous instance.
        // AlbumBucketFragment reports only selections.
        albumFragment.setListener(new BucketFragment.BucketListener() {
            @Override
            public void onBucketSelected(BucketInfo bucket) {
                PageAlbumActivity.this.onBucketSelected(bucket);
            }

            @Override
            public void onBackClick() {
            }

            @Override
            public void onRightNaviClick() {
            }

            @Override
            public void onCancelClick() {
            }
        });
        // Both fragments receive the same activity-scoped view model that onBucketSelected
        // updates.
        albumFragment.setViewModel(viewModel);
        thumbnailFragment.setViewModel(viewModel);
    }

    private boolean isThumbnailShowing() {
        // Objects.equals tolerates currentFragmentTag being null before the first switch.
        return Objects.equals(currentFragmentTag, "PageThumbnailFragment");
    }

    // 选择相册文件夹后的回调
    private void onBucketSelected(BucketInfo info) {
        // switchFragment reads getSelectedBucket for the title, so the selection is made before
        // the switch. If the thumbnail page is already current, the switch returns early and the
        // title comes only from the bucketNameData observer.
        viewModel.selectBucket(this, info, true, true);
        switchFragment("PageThumbnailFragment");
    }

    private void setTitle(String bucketName) {
        titleView.setText(bucketName);
    }

    private void observeTitle() {
        // The observer is bound to this activity's lifecycle, so the title follows bucketNameData
        // only while the activity is active.
        viewModel.bucketNameData.observe(this, this::setTitle);
    }

    private void handleBack() {
        // A launch from launchFromSavedDraft goes back to the save page through ModuleBridge
        // instead of stepping through fragments. The null check covers launchForFunction, which
        // sets no route.
        if (activityFrom != null && activityFrom.equals("\u4fdd\u5b58\u9875\u7ee7\u7eed\u7f16\u8f91")) {
            ModuleBridge.returnToSavePage(this);
        } else if (isThumbnailShowing()) {
            // The thumbnail fragment first gets a chance to close its own gallery. Only when it
            // returns false does back show the bucket list; from the bucket list, back finishes
            // the activity.
            if (!thumbnailFragment.hideGalleryIfShown()) {
                switchFragment("PageAlbumFragment");
            }
        } else {
            finish();
        }
    }

    private void bindClickListeners() {
        backIcon.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void switchFragment(String fragmentTag) {
        // Skips re-adding or re-committing when the target is already showing.
        if (Objects.equals(currentFragmentTag, fragmentTag)) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if ("PageAlbumFragment".equals(fragmentTag)) {
            // A fragment restored by the fragment manager is already added, so it is only shown,
            // never added twice under the same tag.
            if (!albumFragment.isAdded()) {
                transaction.add(R.id.fl_content, albumFragment, "PageAlbumFragment");
            }
            transaction.show(albumFragment).hide(thumbnailFragment);
            // The fixed album title replaces the bucket name while the list is visible.
            titleView.setText(R.string.album_name);
        } else if ("PageThumbnailFragment".equals(fragmentTag)) {
            if (!thumbnailFragment.isAdded()) {
                transaction.add(R.id.fl_content, thumbnailFragment, "PageThumbnailFragment");
            }
            transaction.show(thumbnailFragment).hide(albumFragment);
            // When no bucket has been selected yet, the title is left unchanged.
            BucketInfo bucket = viewModel.getSelectedBucket().getValue();
            if (bucket != null) {
                titleView.setText(bucket.getBucketName());
            }
        }
        // commitAllowingStateLoss lets a switch made after onSaveInstanceState go through instead
        // of throwing, though that change may not be saved.
        transaction.commitAllowingStateLoss();
        // The tag is recorded straight away, even though the commit runs later, so
        // isThumbnailShowing reflects the request at once.
        currentFragmentTag = fragmentTag;
    }


    /**
     * 启动图片视频混选Activity
     */
    public static void launch(Activity activity, boolean showDraft, boolean fromHome) {
        // Delegates with a retainDuration of 0.
        launchWithRetainDuration(activity, showDraft, fromHome, 0L);
    }

    /**
     * 启动图片视频混选Activity
     *
     * @param retainDuration 留出的时间
     */
    public static void launchWithRetainDuration(Activity activity, boolean showDraft, final boolean fromHome, long retainDuration) {
        // Nothing is started or reported from a caller that is finishing or destroyed.
        if (ActivityUtils.isFinishingOrDestroyed(activity)) {
            return;
        }
        Intent intent = new Intent(activity, PageAlbumActivity.class);
        intent.putExtra("SHOW_DRAFT", showDraft);
        intent.putExtra("RETAIN_DURATION", retainDuration);
        intent.putExtra("KEY_FROM_HOME", fromHome);
        // The route string depends on fromHome. Neither value equals the marker that handleBack
        // checks, so back from these launches steps through fragments as normal.
        intent.putExtra("KEY_ACTIVITY_FROM", fromHome? "\u9996\u9875\u70b9\u51fb":"\u5176\u4ed6");
        activity.startActivity(intent);
        EventReporter.onEvent("album_enterfunction", "\u5206\u7c7b", "\u89c6\u9891\u7f8e\u5316");
    }


    /**
     * 从保存页继续编辑时跳转到图片视频混选页
     */
    public static void launchFromSavedDraft(Activity activity, boolean showDraft, final boolean fromHome) {
        if (ActivityUtils.isFinishingOrDestroyed(activity)) {
            return;
        }
        Intent intent = new Intent(activity, PageAlbumActivity.class);
        intent.putExtra("SHOW_DRAFT", showDraft);
        intent.putExtra("RETAIN_DURATION",0L);
        intent.putExtra("KEY_FROM_HOME", fromHome);
        // This marker makes handleBack return to the save page instead of switching fragments.
        intent.putExtra("KEY_ACTIVITY_FROM", "\u4fdd\u5b58\u9875\u7ee7\u7eed\u7f16\u8f91");
        activity.startActivity(intent);
        EventReporter.onEvent("album_enterfunction", "\u5206\u7c7b", "\u89c6\u9891\u7f8e\u5316");
    }


    /**
     * 打开相册帮助类
     *
     * @param activity 界面
     * @param showDraft 是否展示草稿
     * @param functionTypeId 功能id
     * @param functionModuleId 二级功能id
     */
    public static void launchForFunction(Activity activity, boolean showDraft, int functionTypeId, long functionModuleId, long[] materialIds) {
        if (ActivityUtils.isFinishingOrDestroyed(activity)) {
            return;
        }
        Intent intent = new Intent(activity, PageAlbumActivity.class);
        intent.putExtra("SHOW_DRAFT", showDraft);
        // Any type id other than -1 makes onCreate treat this as a function launch. No route
        // string and no analytics event are written on this path.
        intent.putExtra("extra_function_on_type_id", functionTypeId);
        intent.putExtra("extra_function_material_ids",materialIds);
        intent.putExtra("extra_function_on_module_id", functionModuleId);
        activity.startActivity(intent);
    }


    private void initView() {
        backIcon = findViewById(R.id.iv_back);
        cancelView = findViewById(R.id.tv_cancel);
        titleView = findViewById(R.id.tv_title);

        backIcon.setImageDrawable(DrawableUtils.getTintedDrawable(this, R.drawable.uxkit_widget__toolbar_back_black_released, R.color.white));
        // The cancel button is hidden when drafts are shown.
        cancelView.setVisibility(showDraft ? View.GONE : View.VISIBLE);
    }

    private void requestStoragePermission() {
        // This runs on every onResume. The result callback has no body, so the outcome does not
        // change this screen.
        checkPermissionSync(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, null, true, (strings, ints, hasPermissions, isMustDeny) -> {

        });
    }

    @Override
    public void onClick(View v) {

        // Taps that RapidActionGuard reports as rapid are dropped before any navigation.
        if (RapidActionGuard.isRapidTap()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.iv_back) {
            handleBack();
        } else if (id == R.id.tv_cancel) {
            // Cancel finishes directly, skipping the fragment and save-page routing in handleBack.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_album);
        // Every extra is read before setupFragments, which picks and builds the thumbnail fragment
        // from these values.
        showDraft = getIntent().getBooleanExtra("SHOW_DRAFT", false);
        retainDuration = getIntent().getLongExtra("RETAIN_DURATION", 0);
        functionTypeId = getIntent().getIntExtra("extra_function_on_type_id",-1);
        functionModuleId = getIntent().getLongExtra("extra_function_on_module_id",0);
        materialIds = getIntent().getLongArrayExtra("extra_function_material_ids");
        fromHome = getIntent().getBooleanExtra("KEY_FROM_HOME", false);
        activityFrom = getIntent().getStringExtra("KEY_ACTIVITY_FROM");
        // For example, launch() never sets the type id, so getIntExtra returns the default -1 and
        // this is false. launchForFunction with a type id of 3 makes it true.
        hasFunctionType = functionTypeId!=-1;
        // The view model is scoped to this activity, so the same instance survives configuration
        // changes and is handed to both fragments.
        viewModel = ViewModelProviders.of(this).get(AlbumViewModel.class);
        setupFragments(savedInstanceState);
        initView();
        bindClickListeners();
        observeTitle();
        // The activity always opens on the thumbnail page, and initView has already bound
        // titleView, which switchFragment writes to. After a recreate, currentFragmentTag starts
        // null again, so this still commits a show/hide for the restored fragments.
        switchFragment("PageThumbnailFragment");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the key stops the default back handling, so handleBack alone decides
            // whether to close a gallery, show the bucket list, return to the save page or finish.
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        requestStoragePermission();

    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

}
