/*
 * Builds the home screen: it inflates the layout, slides and fades the feature cards in with
 * staggered animators, loads rounded remote background images, and observes subscription state to
 * set the VIP text and button. Taps on the feature cards pass through onClick, which throttles
 * repeats, dismisses tips, checks free storage and then requests storage permission with a
 * Runnable that opens an album or screen. Lifecycle callbacks drive an ad layout through start,
 * pause, refresh, stop and destroy, and bind the download service between onStart and onStop.
 * Download callbacks fan out through a forwarder to a listener list, and an event-bus subscriber
 * re-shows the setting button on certain account actions.
 */
package com.renvozo.toolcollection.videoeditor;

import media.selection.SelectedImageStore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.account.AccountEvent;
import com.renvozo.business.ads.core.MtbDataManager;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.common.AppConfigDialog;
import com.renvozo.common.UnusedMarker;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.net.download.DownloadService;
import com.renvozo.pug.core.PugLog;
import com.renvozo.tips.entity.MTTipsTable;
import com.renvozo.tips.widget.MTTipsLottieView;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;
import com.renvozo.util.ActivityUtils;
import com.renvozo.videoedit.album.PageAlbumActivity;

import camera.CameraEffectEvent;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

import app.download.DownloadCallback;
import app.download.DownloadClient;
import app.download.DownloadInfo;

import app.bridge.CommunityLauncher;
import app.bridge.MelteNorLauncher;
import app.bridge.ModuleBridge;

import app.async.CameraLauncher;
import app.material.MaterialDataControl;
import app.weather.LocationHelper;
import app.window.StatusBarUtils2;
import app.config2.IconResources;
import app.prefs.PreferenceUtils;

import clickutil.RapidActionGuard;
import frame.GlideRequestsFactory;
import toast.ToastUtil;
import tips.ModularTips;
import events.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;
import share.ShareTextProvider;
import display.DensityUtils;
import utils.NetworkUtils;
import storage.StorageUtil;
import com.renvozo.album2.util.ClickThrottle;

/**
 * Main page
 */
public class MainHomeFragment extends PermissionFragment implements View.OnClickListener {
    // Modular prompt helper class
    private ModularTips tipsHelper;
    /**
     * Assigned by initAdLayout during onViewCreated; onStart, onStop, onPause and releaseAdLayout
     * check it for null before use.
     */
    private MtbBaseLayout adLayout;
    public static final String logTag = MainHomeFragment.class.getName();

    /**
     * Set only from the return value of DownloadService.bind. It keeps onStart from binding a
     * second time, and it turns unbindDownloadService into a no-op when nothing was bound.
     */
    private boolean serviceBound = false;

    /**
     * Created in onServiceConnected and cleared in onServiceDisconnected; unbindDownloadService
     * sends a stop through it only while it is non-null.
     */
    private DownloadClient serviceHelper;
    /**
     * Handed to each new DownloadClient, so every service callback reaches the listeners list
     * through ListenerForwarder.
     */
    private DownloadCallback serviceListener = new ListenerForwarder();
    /**
     * Targets of ListenerForwarder, walked in insertion order on each forwarded callback.
     */
    private ArrayList<DownloadCallback> listeners = new ArrayList<DownloadCallback>();



    // Subscriber
    private EventSubscriber eventSubscriber = new EventSubscriber();

    // Button animation
    private ValueAnimator buttonAnimator;

    // Entrance animations of the home buttons
    private final ArrayList<ValueAnimator> entranceAnimators = new ArrayList<ValueAnimator>();

    // Animation of transparency change
    private ValueAnimator fadeAnimator;
    private ImageView settingButton;
    /**
     * When true, the next scheduleAdRefresh consumes it and returns early; onStop also clears it,
     * so it never carries over into a later start.
     */
    private boolean skipNextStart = false;

    private long lastTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventDispatcher.getDefault().isRegistered(eventSubscriber)) {
            EventDispatcher.getDefault().register(eventSubscriber);
        }
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.meitu_app__fragment_main_home, container, false);
    }

    private TextView vipStatusText;
    private Button vipActionButton;

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        final ImageView logoIcon = (ImageView) root.findViewById(R.id.iv_logo);
        Button vipbtn = (Button) root.findViewById(R.id.bt_buy_vip);
        vipbtn.setOnClickListener(this);
        // applyStatusBarMargin adds to the existing top margin, so each view must pass through it
        // once; a second call would shift it down by the status bar height again.
        applyStatusBarMargin(logoIcon);
        logoIcon.setOnLongClickListener(v -> onLogoLongClick(v));

        settingButton = (ImageView) root.findViewById(R.id.img_home_right_setting);
        applyStatusBarMargin(settingButton);
        ViewGroup rootLayout = (ViewGroup) root.findViewById(R.id.root_layout);
        // Pairs card ids with numeric keys. It must be built before setupHomeButtons, because the
        // tips card's animator calls resetAndShow on it when it ends, and onResume and onDestroy
        // also use it.
        tipsHelper = new ModularTips(rootLayout,
                new MTTipsTable[] {
                        new MTTipsTable(R.id.btn_velnedor, 11),
                        new MTTipsTable(R.id.iv_material_center_icon, 1001),
                        new MTTipsTable(R.id.btn_puzzle, 13),
                        new MTTipsTable(R.id.btn_beautify, 12),
                        new MTTipsTable(R.id.btn_camera, 15),
                        new MTTipsTable(R.id.btn_video_edit, 19)
                });
        setupHomeButtons(root);
        initAdLayout(root);
        // Relies on settingButton being found above; the account event handler calls the same
        // method later.
        showSettingButton();
        loadCornerImages(root);

        ImageView imgMain = (ImageView) root.findViewById(R.id.iv_main_bg);
        applyStatusBarMargin(root.findViewById(R.id.rl_right_content_panel));
        vipStatusText = root.findViewById(R.id.tv_access);
        // This is the same view as vipbtn, whose click listener was set above. Both fields must be
        // assigned before the observer below can call updateVipStatus.
        vipActionButton = root.findViewById(R.id.bt_buy_vip);
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(getHostActivity().getApplication());
        // Observing with the view lifecycle owner ties delivery to this view, so a destroyed view
        // stops getting updates and a recreated one registers afresh.
        subscriptionManager.appContainer.repository.buildVipState().observe(getViewLifecycleOwner(), subscriptionStatus -> {
            updateVipStatus(subscriptionStatus);
        });

    }

    private void initAdLayout(View root) {
        adLayout = root.findViewById(R.id.mtb_4_ad);
        // Callback of ad information layer
        setupAdVisibilityListener(adLayout, false);
    }

    private boolean shouldSkipCorners(View view) {
        return false;
    }

    /**
     * A true isSuccess returns without installing anything; the only caller passes false, so the
     * default callback is always set.
     */
    private void setupAdVisibilityListener(MtbBaseLayout adLayout, boolean isSuccess) {
        if (isSuccess) {
            return;
        }
        // The lambda passes along all six callback values, but updateAdVisibility reads only the
        // layout and isShow.
        adLayout.setDefaultCallback((adPositionId, isShow, errorCode, reportInfo, localErrorCode, cacheTag) -> updateAdVisibility(adLayout, adPositionId, isShow, errorCode, reportInfo, localErrorCode, cacheTag));
    }
    /**
     * Finds the cards and the camera view, wires the camera and avatar clicks directly, and hands
     * the six cards to initButtonAnimation, which sets their listener and starts their entrance
     * animator.
     */
    private void setupHomeButtons(View root) {
        CardView btnVelnedor =root.findViewById(R.id.btn_velnedor);
        CardView btnBeautify = root.findViewById(R.id.btn_beautify);
        CardView btnPuzzle = root.findViewById(R.id.btn_puzzle);
        CardView btnVideoEdit = root.findViewById(R.id.btn_video_edit);
        CardView btnMelteNor = root.findViewById(R.id.iv_material_center_icon);
        MTTipsLottieView btnCamera = root.findViewById(R.id.btn_camera);
        CardView btnHowToUse = root.findViewById(R.id.btn_tips);
        // The camera view and the avatar are not passed to initButtonAnimation, which sets the
        // listener for the other buttons, so they are wired here and have no entrance animation.
        btnCamera.setOnClickListener(MainHomeFragment.this);
        root.findViewById(R.id.iv_avatar).setOnClickListener(MainHomeFragment.this);

        // 左右按钮移入动画

        initButtonAnimation(btnVelnedor, 0);
        // The stagger runs Velnedor 0, Puzzle 80, Beautify 160, VideoEdit 240 and MelteNor
        // 320 in 80 ms steps, then a 160 ms gap to HowToUse at 480.
        initButtonAnimation(btnBeautify, 160);
        initButtonAnimation(btnPuzzle, 80);
        initButtonAnimation(btnVideoEdit, 240);
        initButtonAnimation(btnMelteNor, 320);
        // Each delay gets another 1000 ms added in startButtonAnimation, so this last card starts
        // at 1480 ms and ends at 2480 ms.
        initButtonAnimation(btnHowToUse, 480);
    }

    @Override
    public void onStart() {
        // Logs before super.onStart, so the log entry comes before any superclass work.
        PugLog.recordLevel1(logTag, "onStart");
        super.onStart();
        // Tried on every start. bindDownloadService binds only if the service is already running
        // and this fragment is not bound yet.
        bindDownloadService();

        scheduleAdRefresh(true);

        if (adLayout != null) {
            // The ad layout starts after the download binding and the refresh check.
            adLayout.start(getHostActivity());
        }
    }

    /**
     * If skipNextStart is set, this call clears it and returns. Otherwise an immediate call
     * queries RapidActionGuard with a 1000 ms window.
     */
    public void scheduleAdRefresh(boolean immediately) {
        if (skipNextStart) {
            skipNextStart = false;
            return;
        }

        if (immediately) {
            RapidActionGuard.isRapidActionWithin(1000);
        }
    }

    @Override
    public void onStop() {
        // The ad presenter is stopped unless a hot start for the host activity caused the stop
        // (a one-shot check).
        if (!MtbDataManager.HotStartupState.isHotStartupCausedStop(getHostActivity().getClass().getSimpleName())) {
            if (adLayout != null) {
                adLayout.stopPresenter();
            }
        }

        PugLog.recordLevel1(logTag, "onStop");

        // Unbinding comes after super.onStop. skipNextStart is reset last, so a skip requested
        // before this stop does not suppress the next start.
        super.onStop();
        unbindDownloadService();
        skipNextStart = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs before the host null check, so tipsHelper must already exist from onViewCreated.
        tipsHelper.showOrNotify();

        if (getHostActivity() == null) {
            return;
        }

        PugLog.recordLevel1(logTag, "onResume");

        MaterialDataControl.asyncFetch(null, 1, 0, null);

        showAdIfAllowed();

        // Writes -1 under "function_module" in the application preferences on every resume that
        // has a host activity.
        PreferenceUtils.putInt2(BaseApplication.getApplication(), "function_module", -1);

        needRefresh = true;
    }

    private boolean needRefresh = true;

    @Override
    public void onPause() {
        super.onPause();
        if (adLayout != null) {
            // Pauses the ad layout on each pause; onResume resumes ad work only through
            // showAdIfAllowed.
            adLayout.pause();
        }
    }

    @Override
    public void onDestroy() {
        PugLog.recordLevel1(logTag, "onDestroy");
        // Tips are unregistered before super.onDestroy; the ad layout is released and the
        // animators cancelled after it.
        tipsHelper.unregister();
        super.onDestroy();
        releaseAdLayout();
        cancelAnimators();

        // Mirrors the guarded registration in onCreate, so the subscriber gets no more events
        // after this fragment is destroyed.
        if (EventDispatcher.getDefault().isRegistered(eventSubscriber)) {
            EventDispatcher.getDefault().unregister(eventSubscriber);
        }

        LocationHelper.reset();

    }




    /**
     * Release AD layout
     */
    private void releaseAdLayout() {
        if (adLayout != null) {
            adLayout.destroy();
        }
    }

    /**
     * Stops every entrance animator and empties the list so onDestroy holds no references to them;
     * the button and fade animators are handled separately below.
     */
    private void cancelAnimators() {
        // The entrance animators lose their listeners first, so cancelling them does not reach the
        // tips helper.
        for (ValueAnimator animator : entranceAnimators) {
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        entranceAnimators.clear();
        // The other two are cancelled and cleared only while running; a finished one keeps its
        // reference.
        if (buttonAnimator != null && buttonAnimator.isRunning()) {
            buttonAnimator.cancel();
            buttonAnimator = null;
        }
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
            fadeAnimator = null;
        }
    }

    /**
     * Inner class so its handlers can reach fragment state such as getHostActivity and
     * showSettingButton. It is registered on the bus as its own object, not as the fragment.
     */
    public class EventSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEvent(AccountEvent event) {
            if (getHostActivity() == null) {
                return;
            }

            if (event == null) {
                return;
            }

            // Actions 0 and 3 both re-show the setting button and reset its click listener; every
            // other action value is ignored.
            int action = event.getAction();
            switch (action) {
                case 0:
                case 3:
                    showSettingButton();
                    break;
            }
        }

        // Camera effect related events
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventMainThread(CameraEffectEvent event) {
            throw null;
        }
    }

    /**
     * Returns false at once without a host. It binds only when the service is running and
     * serviceBound is false. A Throwable from the check or the bind is logged and leaves
     * serviceBound unchanged. The result is the flag after the attempt, so a second call while
     * bound returns true without binding again.
     */
    private boolean bindDownloadService() {
        final Activity activity = getHostActivity();
        if (null == activity) {
            return false;
        }

        try {
            if (DownloadService.isServiceRunning(activity) && !serviceBound) {
                if (null != serviceConnection) {
                    serviceBound = DownloadService.bind(activity, serviceConnection);
                }
            }

        } catch (Throwable e) {
            PugLog.recordLevel1(logTag, e);
        }
        return serviceBound;
    }

    /**
     * Sends a stop through the client while it exists, then unbinds. serviceBound is cleared even
     * when either step throws, so the next onStart can bind afresh.
     */
    private void unbindDownloadService() {
        final Activity activity = getHostActivity();
        if (null == activity) {
            return;
        }

        if (serviceBound) {
            try {
                if (null != this.serviceHelper) {
                    this.serviceHelper.sendStop();
                }

                if (null != this.serviceConnection) {
                    DownloadService.unbind(activity, this.serviceConnection);
                }

            } catch (Throwable e) {
                PugLog.recordThrowable(logTag, e);
            }

            this.serviceBound = false;
        }
    }

    /**
     * On connect it wraps the binder in a new DownloadClient that reports to serviceListener and
     * sends start. On disconnect it drops the client, so a later unbind skips sendStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceHelper = new DownloadClient(service, serviceListener);
            serviceHelper.sendStart();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceHelper = null;
        }
    };

    /**
     * Clears the home page prompt SP values
     */
    @ExportedMethod
    public static void clearSpValue() {
        // Static and exported, so it can run without a fragment instance. It removes only these
        // three preference keys from the application context.
        PreferenceUtils.removePreference(BaseApplication.getApplication(), "is_show");
        PreferenceUtils.removePreference(BaseApplication.getApplication(), "end_show_time");
        PreferenceUtils.removePreference(BaseApplication.getApplication(), "show_tip");
    }


    private void openMainActivity() {
        // getValidActivity can yield null for an unusable host, in which case nothing opens.
        Activity activity = ActivityUtils.getValidActivity(getHostActivity());
        if (activity == null) {
            return;
        }

        ModuleBridge.startSettingActivity(activity, true, true);
        // Disable animation
        activity.overridePendingTransition(0, 0);
    }

    // Open beautify once storage permission is granted
    public void requestBeautifyPermission() {

        // Hands the shared cancelRunnable to the inherited permission request together with the
        // beautify action.
        requestStoragePermission(beautifyActionRunnable, cancelRunnable);
    }

    /**
     * getHostActivity is read when the Runnable runs, not when it is created, so it uses whatever
     * host is attached at that moment.
     */
    private Runnable beautifyActionRunnable = new Runnable() {
        @Override
        public void run() {
            CameraLauncher.openAlbumWithCallback(getHostActivity(), 0, 2, false, 12, null);

        }
    };
    // Permission not granted

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            // The toast uses getContext at run time, and this one Runnable serves every storage
            // request in this class.
            Toast.makeText(getContext(), R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
        }
    };

    public void requestVelnedorPermission() {
        requestStoragePermission(velnedorActionRunnable, cancelRunnable);
    }

    private void openPuzzleWithPermission() {

        requestStoragePermission(puzzleActionRunnable, cancelRunnable);
    }

    private Runnable puzzleActionRunnable = new Runnable() {
        @Override
        public void run() {
            // Same launcher as the beautify and velnedor actions, but with different numeric
            // arguments.
            CameraLauncher.openAlbumWithCallback(getHostActivity(), 1, 3, false, 13, null);
        }
    };

    // Open velnedor once storage permission is granted
    private Runnable velnedorActionRunnable = new Runnable() {
        @Override
        public void run() {
            CameraLauncher.openAlbumWithCallback(getHostActivity(), 0, 2, false, 10, null);
        }
    };




    @Override
    public synchronized void onClick(View v) {
        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        if (isFastClick()) {
            return;
        }

        // Hide prompt
        tipsHelper.postDismissEvent();
        // Every accepted tap resets these three static SelectedImageStore fields, whichever view
        // was tapped.
        SelectedImageStore.listStateParcelable = null;
        SelectedImageStore.scrollStateParcelable = null;
        SelectedImageStore.pendingSelectionTag = null;
        // Only the six listed card ids go to handleButtonClick; any other CardView id does
        // nothing. The camera view is not a CardView, so it takes the else branch.
        if (v instanceof CardView) {
            switch (((CardView) v).getId()) {
                case R.id.btn_beautify:
                    handleButtonClick(v);
                    break;
                case R.id.btn_velnedor:
                    handleButtonClick(v);
                    break;
                case R.id.btn_puzzle:
                    handleButtonClick(v);
                    break;
                case R.id.btn_video_edit:
                    handleButtonClick(v);
                    break;
                case R.id.iv_material_center_icon:
                    handleButtonClick(v);
                    break;
                case R.id.btn_tips:
                    handleButtonClick(v);
                    break;
            }
        } else {
            switch (v.getId()) {
                case R.id.btn_camera:
                    // The shared text is cleared before the camera opens from the home icon.
                    ShareTextProvider.setText(null);
                    CameraLauncher.openCameraForCommunity(activity, "fromCameraIcon", true);
                    break;
                // My avatar
                case R.id.iv_avatar:
                    // Both conditions must hold to open the user's main page with the current uid;
                    // otherwise the avatar opens the setting screen, as the setting button does.
                    if (AccountLoginHelper.isSkipAllowed() && AppConfig.isTestingEnabled()) {
                        CommunityLauncher.openUserMain(getHostActivity(), AccountLoginHelper.getCurrentUid());
                    } else {
                        openMainActivity();
                    }
                    break;

                // Open the member center
                case R.id.bt_buy_vip:
                    ModuleBridge.startMemberCenterActivity(getContext());
                    break;
            }
        }

    }

    /**
     * Detect whether it is a quick click
     */
    private static synchronized boolean isFastClick() {
        // Static, so the 1000 ms window is shared across all instances of this fragment.
        return ClickThrottle.isWithinInterval(1000);
    }

    private static void updateAdVisibility(MtbBaseLayout adLayout, String adPositionId, boolean isShow, String errorCode, String reportInfo, int localErrorCode, int cacheTag) {
        if (isShow) {
            adLayout.setVisibility(View.GONE);
        } else if (adLayout.getVisibility() != View.VISIBLE) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    // Posts the config dialog event when the config override is enabled
    private static boolean onLogoLongClick(View v) {
        if (AppConfigDialog.configOverrideEnabled) {
            EventDispatcher.getDefault().post(new UnusedMarker());
        }
        return false;
    }

    // Moves the view down by the status bar height

    private void applyStatusBarMargin(View view) {
        // Only acts when the status bar is supported and the view is non-null. For example, a 16
        // px top margin with a 24 px status bar becomes 40 px. The params object is changed in
        // place without calling setLayoutParams.
        if (StatusBarUtils2.isStatusBarSupported()) {
            if (view != null) {
                // The cast needs the parent layout to supply margin layout params.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.topMargin += StatusBarUtils2.getStatusBarHeight();
            }
        }
    }

    // Open the video album once storage permission is granted
    public void openAlbum() {
        requestStoragePermission(openAlbumAction, cancelRunnable);
    }

    private Runnable openAlbumAction = new Runnable() {
        @Override
        public void run() {
            // Opened with getHostActivity read at run time, like the other permission Runnables.
            PageAlbumActivity.launch(getHostActivity(), true, true);
        }
    };

    private void handleButtonClick(View v) {
        // Check the free storage space first
        if (!StorageUtil.hasEnoughSpace()) {
            ToastUtil.showResToast(R.string.storage_no_enough);
            return;
        }

        Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_beautify: // Beautify
                requestBeautifyPermission();
                break;

            case R.id.btn_velnedor: // embellishment
                requestVelnedorPermission();
                break;
            case R.id.btn_puzzle: // Puzzle
                openPuzzleWithPermission();
                break;
            case R.id.btn_video_edit: // Open Album
                openAlbum();
                break;
            case R.id.iv_material_center_icon:
                // The event is reported and totalNewMaterialCount is set to 0 before the launch,
                // so the count is reset even if the launch then fails. A false return shows a
                // short toast, and a true one sets the publish source.
                EventReporter.onEvent("home_goodies");
                Intent intent = new Intent();
                PreferenceUtils.putIntNamed(activity, "material", "totalNewMaterialCount", 0);
                if (!MelteNorLauncher.startMaterialCategory(activity, intent, null)) {
                    ToastUtil.showShortToast("素材中心模块不存在");
                } else {
                    PublishStore.INSTANCE.setSource("其他");
                }
                break;
            case R.id.btn_tips:
                TipsActivity.startActivity(getContext());

        }
    }

    /**
     * Animates 0 to 1 over 1000 ms with deceleration, starting after delay plus 1000 ms; a delay
     * of 80 starts at 1080 ms and ends at 2080 ms. The animator goes into entranceAnimators so
     * cancelAnimators can stop it. Only the tips card's end callback calls resetAndShow, and that
     * card's animator ends last, at 2480 ms.
     */
    private void startButtonAnimation(View view, long delay) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);

        animator.setDuration(1000);
        animator.addUpdateListener(animation -> applyFadeFrame(view, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (view.getId() == R.id.btn_tips) {
                    tipsHelper.resetAndShow();
                }
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setStartDelay(delay + 1000);
        entranceAnimators.add(animator);
        animator.start();
    }

    /**
     * @param delay Delay of button movement animation
     */
    private void initButtonAnimation(View v, int delay) {
        // The view is made transparent and pushed 50 px right before its delayed animator starts,
        // so it never shows in its final place before the entrance.
        v.setOnClickListener(this);
        v.setAlpha(0f);
        v.setTranslationX(50f);

        startButtonAnimation(v, delay);
    }

    /**
     * Fades the button in while sliding it into place
     *
     * @param view
     * @param animation
     */
    private static void applyFadeFrame(View view, ValueAnimator animation) {
        // The animated value already has the interpolator applied and is used directly as alpha.
        // The offset shrinks as 50 minus 50 times alpha, so at 0.5 the view is 25 px right and at
        // 1 it sits in place.
        float alpha = (float) animation.getAnimatedValue();
        view.setAlpha(alpha);
        view.setTranslationX(50f - alpha * 50f);
    }

    private void onSettingClick(View v) {
        openMainActivity();
    }

    /**
     * Loads the rounded background images of the home buttons
     *
     * @param root
     */
    private void loadCornerImages(final View root) {
        // Runs only with a network available; otherwise no requests are made and the gradient
        // views keep their layout state.
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            // A 3 dp radius is converted to pixels once, and the same transform is shared by all
            // five requests.
            RoundedCorners mask = new RoundedCorners(DensityUtils.dp2px(3f));
            loadBackgroundImage(mask, root, 14, R.id.cloud_evvelor_bg, R.id.iv5);
            loadBackgroundImage(mask, root, 15, R.id.beautify_bg, R.id.iv1);
            loadBackgroundImage(mask, root, 18, R.id.retouch_bg, R.id.iv2);
            loadBackgroundImage(mask, root, 17, R.id.puzzle_bg, R.id.iv7);
            loadBackgroundImage(mask, root, 31, R.id.video_edit_bg, R.id.iv3);
            shouldSkipCorners(root);
        }
    }

    // To load the corner background
    private void loadBackgroundImage(RoundedCorners mask, final View root, int resId, int drawableResId, final int gradientResId) {
        // Tying the request to this fragment bounds it to the fragment's lifecycle. The icon path
        // comes from the numeric key, and the listener hides the gradient view on success or shows
        // it on failure. Returning false in both callbacks lets Glide go on to set the result on
        // the target.
        GlideRequestsFactory.with(this)
                .load(IconResources.getIconPath(resId))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        View gradient = root.findViewById(gradientResId);
                        if (null != gradient) {
                            gradient.setVisibility(View.GONE);
                        }
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        View gradient = root.findViewById(gradientResId);
                        if (null != gradient) {
                            gradient.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                })

                .transform(mask)
                .into((ImageView) root.findViewById(drawableResId));
    }


    private void updateVipStatus(Integer subscriptionStatus) {
        // Status 1 shows the member text with a visible Change Plan button, status 2 shows the
        // same text with the button gone, and any other value, such as 0, shows the trial text and
        // button.
        if (subscriptionStatus == 1) {
            vipStatusText.setText("Welcome, VIP member!");
            vipActionButton.setText("Change Plan"); // The text on the button is changed to "Change Plan"
            vipActionButton.setVisibility(View.VISIBLE);
        } else if (subscriptionStatus == 2) {
            vipStatusText.setText("Welcome, VIP member!");
            vipActionButton.setText("Change Plan");
            vipActionButton.setVisibility(View.GONE); // Hide button
        } else {
            vipStatusText.setText("Access all features & No Ads");
            vipActionButton.setText("Start Free Trial");
            vipActionButton.setVisibility(View.VISIBLE); // Displays the button
        }
    }

    // Forwards download callbacks to the registered listeners
    private class ListenerForwarder extends DownloadCallback {

        @Override
        public void onDownloadCompleted(int downloadId, DownloadInfo info) {
            for (DownloadCallback receiver : listeners) {
                receiver.onDownloadCompleted(downloadId, info);
            }
        }

        @Override
        public void onDownloadCancelled(int downloadId, DownloadInfo info) {
            for (DownloadCallback receiver : listeners) {
                receiver.onDownloadCancelled(downloadId, info);
            }
        }

        @Override
        public void onDownloadPaused(int downloadId, DownloadInfo info) {
        }

        @Override
        public void onDownloadUpdated(int downloadId, DownloadInfo info) {
            for (DownloadCallback receiver : listeners) {
                receiver.onDownloadUpdated(downloadId, info);
            }
        }

        @Override
        public void onDownloadAdded(int downloadId, DownloadInfo info) {
            for (DownloadCallback receiver : listeners) {
                receiver.onDownloadAdded(downloadId, info);
            }
        }

        @Override
        public void onDownloadFailed(int downloadId, DownloadInfo info) {
            for (DownloadCallback receiver : listeners) {
                receiver.onDownloadFailed(downloadId, info);
            }
        }
    }

    /**
     * Needs settingButton from onViewCreated. Calling it again only re-shows the button and
     * replaces its click listener, so repeated account events are harmless.
     */
    private void showSettingButton() {
        settingButton.setVisibility(View.VISIBLE);
        settingButton.setOnClickListener(v -> onSettingClick(v));
    }

    private void showAdIfAllowed() {
        // The hot-start resume check is made against MainActivity's name, not the host activity's.
        if (!MtbDataManager.HotStartupState.isHotStartupCausedResume(MainActivity.class.getSimpleName())) {
            adLayout.refresh();
        }
    }
}
