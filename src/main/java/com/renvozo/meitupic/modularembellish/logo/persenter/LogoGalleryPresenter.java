/*
 * Loads logo entities inside an MtprogressDialog task and passes them to the view on the UI
 * thread, together with the id of the entry to show as selected. The constructor registers the
 * presenter with EventBus and onDetached unregisters it; between the two, account events refresh
 * the view and any posted LogoEntity reloads the list. The static isActive flag and the first-time
 * flag are shared by every instance. loadLogos may also open the logo editor once, when the list
 * holds no more than one entry.
 */
package com.renvozo.meitupic.modularembellish.logo.persenter;

import android.app.Activity;
import android.app.Application;

import com.renvozo.account.AccountEvent;
import com.renvozo.album2.logo.LogoEntity;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.MtprogressDialog;
import com.renvozo.meitupic.modularembellish.logo.LogoEditActivity;
import com.renvozo.meitupic.modularembellish.logo.LogoGalleryActivity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import alvoto.ActivityProvider;
import alvoto.DetachWatcher;
import alvoto.WeakProxy;

import logging.Logger2;
import logo2.LogoHelper;
import logo.LogoSelectRequest;
import app.material.observer.PrefOption;
import app.prefs.PreferenceUtils;
import app.camera.settings.CameraSettings;

public class LogoGalleryPresenter extends DetachWatcher {


    public interface LogoGalleryView extends ActivityProvider {
        void displayLogos(List<LogoEntity> list, long selectId);

        void refreshLogos();
    }

    /**
     * loadLogos compares galleryMode with this value: when they are equal it asks LogoHelper for
     * the list with the default entry using flag true, and otherwise it builds a default-only list
     * or uses flag false.
     */
    public static int defaultMode = 1;

    public static int mode;

    /**
     * Static: set to true by every constructor and to false by onDetached, so it reflects the most
     * recent instance only.
     */
    public static boolean isActive;

    public static final PrefOption<Boolean> requestFromNetworkKey = new PrefOption<>(
            "logo_request_from_network", Boolean.TRUE
    );

    /**
     * Static, and re-read from the "first_set_logo" preference (default true) on each
     * construction; openEditorIfEmpty clears it both in memory and in preferences.
     */
    private static boolean firstSetLogo;

    private int galleryMode = defaultMode;
    private LogoGalleryView view;
    private boolean loggedIn = AccountLoginHelper.isAccountEnabled();

    /**
     * Non-null while a load is running, and loadLogos ignores calls until runTask clears it;
     * volatile because loadLogos is also reached from onLogEntityChanged on an EventBus async
     * thread.
     */
    private volatile MtprogressDialog progressDialog;

    public LogoGalleryPresenter(LogoGalleryView view) {
        super(view);
        this.view = WeakProxy.createWeakProxy(LogoGalleryView.class, view);
        EventBus.getDefault().register(this);
        isActive = true;
        Application app = BaseApplication.getApplication();
        firstSetLogo = PreferenceUtils.getBoolean4(app, "first_set_logo", true);
    }


    private void refreshAfterLogin() {
        if (view != null) {
            view.refreshLogos();
        }
    }

    private void displayLogos(List logos, long selectedId) {
        view.displayLogos(logos, selectedId);
    }

    private void postDisplayLogos(final List<LogoEntity> logos) {
        // The id handed to the view is 0 when the AR watermark setting is off, or when nothing is
        // selected and the "no logo" flag is set; it is 1 when nothing is selected but that flag
        // is clear; otherwise it is the selected entity's id.
        long selectId = 0;
        if (CameraSettings.arWatermarkEnabled.getBoolean()) {
            LogoEntity selectedEntity = LogoHelper.getSelectedLogo();
            if (selectedEntity == null) {
                if (!LogoHelper.isNoLogoSelected()) {
                    selectId = 1;
                }
            } else {
                selectId = selectedEntity.getId();
            }
        }

        final long finalSelectId = selectId;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                displayLogos(logos, finalSelectId);
            }
        });
    }

    /**
     * The flag is cleared before the list check, so the automatic jump from loadLogos is made at
     * most once even when the editor does not end up being opened.
     */
    private void openEditorIfEmpty() {
        if (firstSetLogo) {
            firstSetLogo = false;
            Application app = BaseApplication.getApplication();
            PreferenceUtils.putBoolean3(app, "first_set_logo", false);
        }
        Activity activity = getActivity();
        if (activity != null) {
            List<LogoEntity> logos = LogoHelper.getLogoList();
            if (logos == null || logos.size() == 0) {
                LogoEditActivity.startActivity(activity);
                EventReporter.onEvent("enter_logomake", new HashMap<String, String>());
            }
        }
    }

    /**
     * If the view no longer has an activity, the task is dropped without running.
     */
    private void runOnUi(Runnable task) {
        Activity activity = view.getActivity();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    @Override
    public void onDetached() {
        EventBus.getDefault().unregister(this);
        isActive = false;
    }

    public void saveLogo(LogoEntity entity) {
        LogoHelper.removeLogo(entity);
    }


    public boolean isLoggedIn() {
        return loggedIn;
    }


    /**
     * Runs on an EventBus async thread, so the login state is refreshed there and the view refresh
     * is sent to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onAccountLogin(AccountEvent event) {
        loggedIn = AccountLoginHelper.isAccountEnabled();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshAfterLogin();
            }
        });
    }

    /**
     * Reloads with useNetwork false, so a reload triggered this way never opens the editor
     * automatically.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLogEntityChanged(LogoEntity logo) {
        loadLogos(false);
    }

    public void loadLogos(final boolean useNetwork) {
        Activity activity = getActivity();
        if (activity != null && progressDialog == null) {
            progressDialog = new MtprogressDialog(activity, true) {

                @Override
                public void runTask() {
                    Application app = BaseApplication.getApplication();
                    final List<LogoEntity> logos;
                    if (galleryMode == defaultMode) {
                        logos = LogoHelper.getLogoListWithDefault(app, true);
                    } else {
                        LogoEntity selectEntity = LogoHelper.getSelectedLogo();
                        // A selected entity with id 1 gets a one-item list that holds only a
                        // freshly created default logo.
                        if (selectEntity != null && selectEntity.getId() == 1) {
                            logos = new LinkedList<>();
                            logos.add(LogoHelper.createDefaultLogo(app));
                        } else {
                            logos = LogoHelper.getLogoListWithDefault(app, false);
                        }
                    }

                    // An empty (null) or one-entry list while hosted in LogoGalleryActivity can
                    // open the editor, but only for a logged-in user on the first set-up with
                    // useNetwork true.
                    if ((logos == null || logos.size() == 1) && view.getActivity() instanceof LogoGalleryActivity) {

                        if (loggedIn && firstSetLogo && useNetwork) {
                            openEditorIfEmpty();
                        }
                    }
                    // The dialog is cleared before the result is posted, so the next loadLogos
                    // call can start a new load.
                    progressDialog.dismissDialog();
                    progressDialog = null;
                    postDisplayLogos(logos);
                }
            };
            this.progressDialog.show();
        }
    }

    /**
     * Stores the selection locally and, for a non-null entity, turns the watermark on, then
     * reports it to the server; either result of the request is only logged.
     */
    public void selectLogo(LogoEntity entity) {
        LogoHelper.saveSelectedLogo(entity);
        if (entity != null) {
            CameraSettings.arWatermarkEnabled.set(true);
        }
        LogoSelectRequest req = new LogoSelectRequest();
        req.send(entity, new BaseResponseCallback() {
            @Override
            public void handleResponseFailure(ResponseBean responseBean) {
                super.handleResponseFailure(responseBean);
                Logger2.log("Selecte logo failed! " + responseBean.getError());
            }

            @Override
            public void handleResponseSuccess(ResponseBean responseBean, Object o, boolean isFromCache) {
                super.handleResponseSuccess(responseBean, o, isFromCache);
                Logger2.log("Select logo success! " + responseBean.getError());
            }
        });

    }

    public void setGalleryMode(int mode) {
        // Read by the next loadLogos call and does not trigger a reload.
        this.galleryMode = mode;
    }
}
