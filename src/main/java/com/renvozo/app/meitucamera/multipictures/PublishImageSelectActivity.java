/*
 * Hosts the community-publish image picker: an album controller shows and selects photos, and a
 * switch bar flips between the album and a text design fragment that starts hidden. Next sends the
 * selection straight to community publishing or, when "need_edit" is true, to the multi-picture
 * post-process screen. The activity is also a UI controller manager that forwards add, remove and
 * find calls to a DefaultUIControllerManager built in setupPicker. It keeps the window immersive
 * by re-hiding the system bars on focus and visibility changes.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.album2.util.SoftKeyboardWatcher;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess;
import com.renvozo.app.meitucamera.BasePicturePostProcessActivity;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.TitleEvent;
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra;
import com.renvozo.app.text.TextDesignFragment;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.CentralController;
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.UIControllerUtils;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.view.SwitchBar.SwitchBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.LinkedList;

import app.camera.ui.PublishAlbumController;
import app.camera.ui.PublishAlbumController.AlbumToggleListener;
import app.picture.preview.PicturePreProcessController;
import app.async.BackgroundExecutor;
import app.bridge.CommunityLauncher;
import display.DensityUtils;
import app.material.feedback.TipBar;
import notch.NotchUtil;
import app.prefs.PreferenceUtils;
import toast.ToastUtil;
import app.window.WindowInsetsUtils;

/**
 * 社区发布多图选择
 */
public class PublishImageSelectActivity extends BasePicturePostProcessActivity
        implements UIControllerManager, CentralController {

    public static final int INITIAL_INDEX = 0;

    /**
     * Null until setupPicker runs; the forwarding methods check it, so earlier calls are dropped
     * and lookups return null.
     */
    private UIControllerManager delegate;
    private PublishAlbumController picker;
    private TextView pickPhotoTab, textureImageTab;
    private View bottomLine, nextButton, menuView;
    /**
     * Created lazily on the first showStatePrompt call and reused afterwards.
     */
    private TipBar statePrompt;
    private FrameLayout menuContainer;
    private TextDesignFragment textDesignFragment;
    private SwitchBar modelSwitchBar;
    /**
     * Built in onCreate before EventBus registration, so TitleEvent handling never sees it null.
     */
    private PicturePreProcessController photoSourceManager;

    /**
     * Closing the album finishes this screen with the slide-out animation; open does nothing here.
     */
    private AlbumToggleListener pickerListener = new AlbumToggleListener() {
        @Override
        public void open() {

        }

        @Override
        public void close() {
            exitWithAnimation();
        }
    };

    /**
     * maxImageCount travels under the "KEY_PIC_INDEX" key, which setupPicker reads as the picker's
     * maximum; need_edit and music steer goToNextStep, and only_photo steers initView.
     */
    @ExportedMethod
    public static void startPublishImageSelectActivity(Activity activity, int maxImageCount, int trigger, boolean needEdit, boolean onlyPhoto, MusicItemEntity music, int requestCode) {
        Intent intent = new Intent(activity, PublishImageSelectActivity.class);
        intent.putExtra("KEY_PIC_INDEX", maxImageCount);
        intent.putExtra("need_edit", needEdit);
        intent.putExtra("only_photo", onlyPhoto);
        intent.putExtra("music", music);
        intent.putExtra("trigger", trigger);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void addController(@NonNull AbsUIController controller) {
        if (delegate != null) {
            delegate.addController(controller);
        }
    }

    @Override
    public void removeController(AbsUIController controller) {
        if (delegate != null) {
            delegate.removeController(controller);
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    /**
     * Returns the shared main-thread handler from BackgroundExecutor, so posted work runs on the
     * UI thread.
     */
    @Override
    public Handler getUiHandler() {
        return BackgroundExecutor.getInstance().getMainHandler();
    }

    @Override
    public void setUiDelay(long duration) {

    }

    @Override
    public void setUiEnabled(boolean enabled) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.meitu_camera__activity_publish_image_select);
        enableImmersiveMode();
        // setupPicker runs before initView and builds the delegate before the picker, so a manager
        // exists whenever the picker is constructed with this activity.
        setupPicker(savedInstanceState);
        initView();
        nextButton = findViewById(R.id.tv_multi_picture_select_next);
        // The translucent status bar lets content draw under it, so on notched screens the button
        // is pushed down by the status bar height to stay below it.
        if (NotchUtil.hasNotch()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nextButton.getLayoutParams();
            params.topMargin += WindowInsetsUtils.getStatusBarHeight();
            nextButton.setLayoutParams(params);
        }
        nextButton.setOnClickListener(v -> onNextClick(v));
        EventReporter.onEvent("album_enterfunction", "\u5206\u7c7b", "\u793e\u533a\u53d1\u5e03");
        photoSourceManager = new PicturePreProcessController(this);
        // Registered last, after photoSourceManager exists; paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // goToNextStep disables the button to stop repeated taps; returning to this screen turns
        // it back on.
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
    }

    /** The picker takes a tapped photo to the post-process page: it is loaded and pre-processed for that page. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TitleEvent event) {
        photoSourceManager.prepareImage(event.getText());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved picker state comes back to openAlbum in setupPicker, and the non-null bundle
        // also skips clearSelection, so the selection survives recreation.
        if (picker != null) {
            picker.saveState(outState);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Other windows such as dialogs can bring the system bars back, so they are hidden again
        // whenever focus returns.
        if (hasFocus) {
            hideSystemUi(getWindow().getDecorView());
        }
    }

    @Override
    public void enableImmersiveMode() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        final View decor = getWindow().getDecorView();
        hideSystemUi(decor);
        // Any visibility change, such as a swipe that reveals the bars, runs hideSystemUi again
        // and keeps the window fullscreen.
        decor.setOnSystemUiVisibilityChangeListener(flags -> onSystemUiChanged(decor, flags));
    }

    /**
     * The pick tab gets the accent colour on itself and on the underline, with the other tab dark;
     * any other view gets the white scheme.
     */
    private void updateTabColors(View view) {
        if (view.getId() == pickPhotoTab.getId()) {
            pickPhotoTab.setTextColor(getResources().getColor(R.color.color_fd4965));
            bottomLine.setBackgroundColor(getResources().getColor(R.color.color_fd4965));
            textureImageTab.setTextColor(getResources().getColor(R.color.black_80));
        } else {
            pickPhotoTab.setTextColor(getResources().getColor(R.color.white80));
            textureImageTab.setTextColor(getResources().getColor(R.color.white));
            bottomLine.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    private void setupPicker(Bundle savedInstanceState) {
        delegate = new DefaultUIControllerManager(this);
        picker = new PublishAlbumController(this);
        picker.setToggleListener(pickerListener);
        // Receives the bundle that onSaveInstanceState filled through picker.saveState.
        picker.openAlbum(true, 1, 1, savedInstanceState);
        if (getIntent() != null) {
            // Without the extra the limit falls back to 9.
            int index = getIntent().getIntExtra("KEY_PIC_INDEX", 9);
            picker.setMaxCount(index);
        }
        // The selection is cleared after openAlbum on a fresh create, so it starts with nothing
        // selected; a selection restored from saved state is kept.
        if (savedInstanceState == null) {
            picker.clearSelection();
        }
        picker.setAlbumVisible(true, true, false);
    }

    private void showRedPoint(TextView textView) {
        Drawable drawable = getResources().getDrawable(R.drawable.meitu_red_point);//获取Sdrawable中的图片
        // The height comes from the laid-out view, which is why initView posts this call.
        drawable.setBounds(0, 5, DensityUtils.dp2px(10.0F), textView.getHeight());//设置图片的高度和宽度
        textView.setCompoundDrawables(null, null, drawable, null);//设置图片的位置
    }

    private void onNextClick(View view) {
        goToNextStep();
    }

    private void onSystemUiChanged(View view, int flags) {
        hideSystemUi(view);
    }

    private void hideSystemUi(View view) {
        if (view != null) {
            // IMMERSIVE_STICKY with FULLSCREEN and HIDE_NAVIGATION hides both bars and lets a
            // swipe show them only briefly.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    private void exitWithAnimation() {
        finish();
        // Called right after finish, so the exit uses the slide-right-out animation and the next
        // screen enters without one.
        overridePendingTransition(0, R.anim.meitu_camera__slide_right_out);
    }

    public void goToNextStep() {
        // Relies on getSelectedImages returning a LinkedList or null; the list is later copied
        // into an ArrayList for the intent extra.
        LinkedList selectedList = (LinkedList) picker.getSelectedImages();
        if (selectedList == null || selectedList.size() == 0) {
            ToastUtil.showResToast(R.string.meitu_velnedor_multi_picture_must_select);
            return;
        }
        // From here on further taps are blocked, on both branches below.
        nextButton.setEnabled(false);
        // Without need_edit the images go straight to community publishing and this activity stays
        // open.
        if (!getIntent().getBooleanExtra("need_edit", false)) {
            CommunityLauncher.openPublishForImages(this, MultiPictureSaveController.toPhotoInfoList(selectedList), new ArrayList<>(), null, null, true);
            return;
        }
        // The edit path hands the selection, the music extra from the launch intent and fixed
        // source values to the multi-picture post-process screen, then closes this one with no
        // transition.
        Intent intent = new Intent(this, ActivityMultiPicturesPostProcess.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PostProcessIntentExtra extra = new PostProcessIntentExtra();
        extra.imageSource = 1;
        extra.hueEffectLocked = false;
        intent.putExtra("PostProcessIntentExtra", extra);
        intent.putExtra("EXTRA_USER_SELECTED_MUSIC", getIntent().getSerializableExtra("music"));
        intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 6);
        intent.putParcelableArrayListExtra("extra_user_selected_image_info_list", new ArrayList<>(selectedList));
        startActivityForResult(intent, 104);
        finish();
        overridePendingTransition(0, 0);
    }

    public void showStatePrompt(String prompt) {
        if (statePrompt == null) {
            statePrompt = new TipBar<>(this, R.id.meitu_publish_image_select_state_prompt, false);
        }
        statePrompt.showText(prompt);
    }

    @Override
    @Nullable
    public AbsUIController findControllerByTag(@NonNull String tag) {
        return delegate != null ? delegate.findControllerByTag(tag) : null;
    }

    @Override
    public boolean isAutoCloseActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Back goes to the first visible layer: gallery, then thumbnails, then the bucket list, which
     * also closes the screen; when the album is hidden, as when the text tab is selected, the text
     * fragment may consume it first. With no picker, or the album visible but none of those layers
     * shown, back does nothing.
     */
    public void handleBackPress() {
        if (picker != null && picker.isGalleryVisible()) {
            picker.onBackPressed2();
        } else if (picker != null && picker.isThumbVisible()) {
            picker.onBack(false);
        } else if (picker != null && picker.isBucketVisible()) {
            picker.onBackClick();
            exitWithAnimation();
        } else if (picker != null && !picker.isAlbumVisible()) {
            if (textDesignFragment.onBackPressed()) {
                return;
            }
            exitWithAnimation();
        }
    }

    private void initView() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Reuses the fragment the FragmentManager restored after recreation, so no second copy is
        // added; a new one is added hidden and told to show pictures only.
        textDesignFragment = (TextDesignFragment) fm.findFragmentByTag("TextDesignFragment");
        if (textDesignFragment == null) {
            textDesignFragment = new TextDesignFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EXTRA_ONLY_SHOW_PICTURE", true);
            textDesignFragment.setArguments(bundle);
            transaction.add(R.id.fl_texture_image, textDesignFragment, "TextDesignFragment").hide(textDesignFragment);
        }
        // commitAllowingStateLoss lets the commit go through even after state was saved, at the
        // cost of losing it on restore.
        transaction.commitAllowingStateLoss();

        menuContainer = (FrameLayout) findViewById(R.id.menu_container);
        menuView = getLayoutInflater().inflate(R.layout.meitu_text_design_tab_layout, null);
        menuContainer.addView(menuView);

        // With only_photo the tab menu is hidden, so the text tab cannot be reached.
        if (getIntent().getBooleanExtra("only_photo", false)) {
            menuContainer.setVisibility(View.GONE);
        }

        modelSwitchBar = (SwitchBar) findViewById(R.id.sb_model_selector);
        // The shared switch bar layout also holds take-photo and take-video items; removing them
        // keeps either from appearing here.
        modelSwitchBar.removeView(findViewById(R.id.tv_take_photo));
        modelSwitchBar.removeView(findViewById(R.id.tv_take_video));
        pickPhotoTab = (TextView) findViewById(R.id.tv_pick_photo);
        textureImageTab = (TextView) findViewById(R.id.tv_texture_image);
        bottomLine = findViewById(R.id.view_bottom_line);
        // The red point marks the text tab until the user first opens it, which stores the
        // preference as true.
        if (!PreferenceUtils.getBoolean(BaseApplication.getApplication(), "textual_red_point_show", false)) {
            TextView textView = (TextView) findViewById(R.id.tv_texture_image);
            // Posted because the drawable's bounds use the view's height, which is zero before
            // layout.
            textView.post(() -> showRedPoint(textView));
        }
        updateTabColors(pickPhotoTab);
        modelSwitchBar.setOnItemSelectedListener(new SwitchBar.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int position) {

            }

            @Override
            public void onItemChanged(View v, boolean fromUser) {
                updateTabColors(v);
                // The pick tab shows the album and hides the text fragment.
                if (v.getId() == R.id.tv_pick_photo) {
                    picker.setAlbumVisible(true, true, false);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Falls back to a tag lookup if the field is still null.
                    if (textDesignFragment == null) {
                        textDesignFragment = (TextDesignFragment) fm.findFragmentByTag("TextDesignFragment");
                    }
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    transaction.hide(textDesignFragment);
                    transaction.commitAllowingStateLoss();
                } else if (v.getId() == R.id.tv_texture_image) {
                    // The first visit to the text tab records the preference and removes the red
                    // point at once.
                    if (!PreferenceUtils.getBoolean(BaseApplication.getApplication(), "textual_red_point_show", false)) {
                        PreferenceUtils.putBoolean(BaseApplication.getApplication(), "textual_red_point_show", true);
                        TextView textView = (TextView) v;
                        textView.setCompoundDrawables(null, null, null, null);
                    }
                    // The text tab hides the album and slides the fragment in from the right.
                    picker.setAlbumVisible(false, true, false);
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (textDesignFragment == null) {
                        textDesignFragment = (TextDesignFragment) fm.findFragmentByTag("TextDesignFragment");
                    }
                    transaction.setCustomAnimations(R.anim.meitu_camera__slide_right_in, R.anim.meitu_camera__slide_left_out);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.show(textDesignFragment);
                    transaction.commitAllowingStateLoss();
                }
            }

            @Override
            public void onSelectionStarted() {

            }

            @Override
            public void onSelectionFinished() {
            }
        });

        // The tab menu is hidden while the soft keyboard is shown and restored when it hides.
        new SoftKeyboardWatcher(getWindow().getDecorView(), this).addListener(new SoftKeyboardWatcher.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                menuView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onKeyboardShown(int keyboardSize) {
                menuView.setVisibility(View.GONE);
            }
        });
    }
}
