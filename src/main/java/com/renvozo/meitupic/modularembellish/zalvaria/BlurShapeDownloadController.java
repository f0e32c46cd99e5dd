/*
 * Downloads five blur shape modules on demand; each shape has a button, a circular progress ring
 * and a download badge, and taps on these go to handleClick. handleClick checks for a network and,
 * when not on Wi-Fi, for a saved opt-in, asking through a two-button dialog if it is missing, then
 * starts the module download through ModuleDownloadManager with that shape's ValueListener. Each
 * listener updates the ring, and on the result either hands the button to the activity or restores
 * the download UI. selectedViewId and pendingClick are shared by all five listeners, and destroy
 * must run to unregister them.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;
import com.renvozo.library.uxkit.widget.CircleProgressBar;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;
import com.renvozo.meitupic.meltenor.module.ModuleDownloadManager;
import com.renvozo.meitupic.modularembellish.R;
import app.prefs.PreferenceUtils;
import logging.Logger2;
import utils.NetworkUtils;
import am.StickerEditListener;
import app.material.feedback.TipBar;
import app.callback5.ValueListener;
import app.callback5.EmptyValueListener;
import app.util3.AppTools;

/**
 * Acts as the click listener for every ring and badge, and for each shape button whose module is
 * not downloaded yet; once a download succeeds, that button's listener is replaced by the
 * activity.
 */
public class BlurShapeDownloadController extends AbsUIController implements View.OnClickListener {
    private CircleProgressBar spotLightProgress, pulseProgress, spinProgress, heartProgress, starProgress;
    private View spotLightDownloadAvailable, pulseDownloadAvailable, spinDownloadAvailable, heartDownloadAvailable, starDownloadAvailable;
    private ImageView spotLightButton, pulseButton, spinButton, heartButton, starButton;
    /**
     * Per-shape busy flags, set to true right after startDownload and set back to false in the
     * matching callback's handleResult; while one is true, a tap on that shape only records it in
     * selectedViewId.
     */
    private volatile boolean spotLightDownloading, pulseDownloading, spinDownloading, heartDownloading, starDownloading;
    /**
     * True while the latest handleClick came from code (byUser false); the next download result
     * from any shape consumes it and resets it to false.
     */
    private volatile boolean pendingClick = false;

    /**
     * Mirrors the stored non-Wi-Fi opt-in preference; it is re-read on every click and set to true
     * when the dialog's continue button is pressed.
     */
    private boolean downloadOnNonWifi = false;

    /**
     * Button id of the shape whose download should be applied as soon as it finishes, or -1 for
     * none; a successful callback compares its own button id against this before forwarding a
     * click to the activity.
     */
    private int selectedViewId = -1;
    /**
     * May stay null when there is no manager or no TipBar is registered, so every use checks it
     * first.
     */
    private TipBar tipsController;

    /**
     * The activity is cast to UIControllerManager, so passing an activity that does not implement
     * it throws ClassCastException here.
     */
    public BlurShapeDownloadController(@NonNull Activity context, WrappedUi host) {
        super(context, (UIControllerManager) context, host);
        // Views are bound before anything else, because the download callbacks and handleClick
        // dereference these fields without null checks.
        initViews();
        UIControllerManager root = getUIControllerManager();

        if (root != null) {
            tipsController = (TipBar) root.findControllerByTag(TipBar.class.getName());
        }
    }

    /**
     * Binds the views, routes clicks to this controller and sets each shape's starting state: ring
     * and badge shown only for modules that are not downloaded, and any download already in
     * progress is picked up again.
     */
    private void initViews() {
        spotLightProgress = (CircleProgressBar) findViewById(R.id.spot_light_download_progress_view);
        pulseProgress = (CircleProgressBar) findViewById(R.id.pulse_download_progress_view);
        spinProgress = (CircleProgressBar) findViewById(R.id.spin_download_progress_view);
        heartProgress = (CircleProgressBar) findViewById(R.id.heart_download_progress_view);
        starProgress = (CircleProgressBar) findViewById(R.id.star_download_progress_view);

        // The five rings get the same color string and path type, so a change to the look has to
        // be repeated for each of them.
        spotLightProgress.setSurroundingPathColor(Color.parseColor("#FD4965"));
        spotLightProgress.setSurroundingPathType(2);

        pulseProgress.setSurroundingPathColor(Color.parseColor("#FD4965"));
        pulseProgress.setSurroundingPathType(2);

        spinProgress.setSurroundingPathColor(Color.parseColor("#FD4965"));
        spinProgress.setSurroundingPathType(2);

        heartProgress.setSurroundingPathColor(Color.parseColor("#FD4965"));
        heartProgress.setSurroundingPathType(2);

        starProgress.setSurroundingPathColor(Color.parseColor("#FD4965"));
        starProgress.setSurroundingPathType(2);

        spotLightDownloadAvailable = findViewById(R.id.iv_spot_light_download_available);
        pulseDownloadAvailable = findViewById(R.id.iv_pulse_download_available);
        spinDownloadAvailable = findViewById(R.id.iv_spin_download_available);
        heartDownloadAvailable = findViewById(R.id.iv_heart_light_download_available);
        starDownloadAvailable = findViewById(R.id.iv_star_download_available);

        spotLightButton = (ImageView) findViewById(R.id.btn_spot_light);
        pulseButton = (ImageView) findViewById(R.id.btn_pulse);
        spinButton = (ImageView) findViewById(R.id.btn_spin);
        heartButton = (ImageView) findViewById(R.id.btn_heart);
        starButton = (ImageView) findViewById(R.id.btn_star);

        // Rings and badges are always routed here; the shape buttons are routed here only in the
        // not-downloaded branches below.
        spotLightProgress.setOnClickListener(this);
        pulseProgress.setOnClickListener(this);
        spinProgress.setOnClickListener(this);
        heartProgress.setOnClickListener(this);
        starProgress.setOnClickListener(this);

        spotLightDownloadAvailable.setOnClickListener(this);
        pulseDownloadAvailable.setOnClickListener(this);
        spinDownloadAvailable.setOnClickListener(this);
        heartDownloadAvailable.setOnClickListener(this);
        starDownloadAvailable.setOnClickListener(this);

        // For a downloaded module the ring and badge are hidden and the button's listener is not
        // set here, so clicks on it do not reach this controller through this method.
        if (!ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_DISK})) {
            spotLightProgress.setVisibility(View.VISIBLE);
            spotLightDownloadAvailable.setVisibility(View.VISIBLE);
            spotLightButton.setOnClickListener(this);
        } else {
            spotLightProgress.setVisibility(View.GONE);
            spotLightDownloadAvailable.setVisibility(View.GONE);
        }
        if (!ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEXAGONAL})) {
            pulseProgress.setVisibility(View.VISIBLE);
            pulseDownloadAvailable.setVisibility(View.VISIBLE);
            pulseButton.setOnClickListener(this);
        } else {
            pulseProgress.setVisibility(View.GONE);
            pulseDownloadAvailable.setVisibility(View.GONE);
        }
        if (!ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE})) {
            spinProgress.setVisibility(View.VISIBLE);
            spinDownloadAvailable.setVisibility(View.VISIBLE);
            spinButton.setOnClickListener(this);
        } else {
            spinProgress.setVisibility(View.GONE);
            spinDownloadAvailable.setVisibility(View.GONE);
        }
        if (!ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEART})) {
            heartProgress.setVisibility(View.VISIBLE);
            heartDownloadAvailable.setVisibility(View.VISIBLE);
            heartButton.setOnClickListener(this);
        } else {
            heartProgress.setVisibility(View.GONE);
            heartDownloadAvailable.setVisibility(View.GONE);
        }
        if (!ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_STAR})) {
            starProgress.setVisibility(View.VISIBLE);
            starDownloadAvailable.setVisibility(View.VISIBLE);
            starButton.setOnClickListener(this);
        } else {
            starProgress.setVisibility(View.GONE);
            starDownloadAvailable.setVisibility(View.GONE);
        }


        // When the manager reports a download in progress, the badge is hidden, the ring shows the
        // manager's current progress, and startDownload is called with this controller's callback
        // so later progress and the result reach this instance.
        boolean isSpinDownloading = ModuleDownloadManager.getInstance().isDownloading(ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE);
        Logger2.log("BlurShapeDownloadController", "isSpinDownloading: " + isSpinDownloading);
        if (isSpinDownloading) {
            findViewById(R.id.iv_spin_download_available).setVisibility(View.GONE);
            spinProgress.setProgress(ModuleDownloadManager.getInstance().getDownloadProgress(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE}));
            ModuleDownloadManager.getInstance().startDownload(spinCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE});
        }

        // Same resume steps for the spot light shape, using spotLightCallback.
        boolean isSpotLightDownloading = ModuleDownloadManager.getInstance().isDownloading(ModuleEnum.MODULE_DEFOCUS_DISK);
        Logger2.log("BlurShapeDownloadController", "isSpotLightDownloading: " + isSpotLightDownloading);
        if (isSpotLightDownloading) {
            findViewById(R.id.iv_spot_light_download_available).setVisibility(View.GONE);
            spotLightProgress.setProgress(ModuleDownloadManager.getInstance().getDownloadProgress(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_DISK}));
            ModuleDownloadManager.getInstance().startDownload(spotLightCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_DISK});
        }

        // Same resume steps for the heart shape, using heartCallback.
        boolean isHeartDownloading = ModuleDownloadManager.getInstance().isDownloading(ModuleEnum.MODULE_DEFOCUS_HEART);
        Logger2.log("BlurShapeDownloadController", "isHeartDownloading: " + isHeartDownloading);
        if (isHeartDownloading) {
            findViewById(R.id.iv_heart_light_download_available).setVisibility(View.GONE);
            heartProgress.setProgress(ModuleDownloadManager.getInstance().getDownloadProgress(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEART}));
            ModuleDownloadManager.getInstance().startDownload(heartCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEART});
        }

        // This branch also shows the current progress first and routes further updates to
        // pulseCallback.
        boolean isHexagonalDownloading = ModuleDownloadManager.getInstance().isDownloading(ModuleEnum.MODULE_DEFOCUS_HEXAGONAL);
        Logger2.log("BlurShapeDownloadController", "isHexagonalDownloading:" + isHexagonalDownloading);
        if (isHexagonalDownloading) {
            findViewById(R.id.iv_pulse_download_available).setVisibility(View.GONE);
            pulseProgress.setProgress(ModuleDownloadManager.getInstance().getDownloadProgress(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEXAGONAL}));
            ModuleDownloadManager.getInstance().startDownload(pulseCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEXAGONAL});
        }

        // Same resume steps for the star shape, using starCallback.
        boolean isStarDownloading = ModuleDownloadManager.getInstance().isDownloading(ModuleEnum.MODULE_DEFOCUS_STAR);
        Logger2.log("BlurShapeDownloadController", "isStarDownloading:" + isStarDownloading);
        if (isStarDownloading) {
            findViewById(R.id.iv_star_download_available).setVisibility(View.GONE);
            starProgress.setProgress(ModuleDownloadManager.getInstance().getDownloadProgress(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_STAR}));
            ModuleDownloadManager.getInstance().startDownload(starCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_STAR});
        }
    }

    /**
     * Positive action of the non-Wi-Fi dialog: it stores the opt-in both in the field and in
     * preferences so later clicks skip the dialog, runs the pending start action if one was given,
     * then dismisses the dialog.
     */
    private void onNonWifiContinue(Runnable action, DialogInterface d, int w) {
        downloadOnNonWifi = true;
        PreferenceUtils.putBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", true);
        if (action != null) action.run();
        d.dismiss();
    }

    /**
     * Only dismisses the dialog; no download starts, and selectedViewId stays at the -1 that
     * handleClick set.
     */
    private static void onNonWifiCancel(DialogInterface d, int w) {
        d.dismiss();
    }

    /**
     * Receives progress and the final result for the spot light module; the spin, heart, pulse and
     * star callbacks below follow the same steps for their own views and flag.
     */
    private final ValueListener spotLightCallback = new EmptyValueListener() {
        // Called only on the path given to securelyRunOnUiThread, since it changes a view.
        private void updateProgress(int progress) {
            spotLightProgress.setProgress(progress);
        }

        // Clears the busy flag first so a new tap can start a retry, then shows the success or
        // failure state, and finally serves any pending programmatic request.
        private void handleResult(boolean succeed) {
            spotLightDownloading = false;
            if (succeed) {
                spotLightProgress.setVisibility(View.GONE);
                // The shape is ready now, so the activity handles clicks on its button
                final Activity ui = getSecureContextForUI();
                // If the activity is not a View.OnClickListener, the button keeps its current
                // listener and no automatic apply happens.
                if (ui instanceof View.OnClickListener) {
                    View.OnClickListener listener = (View.OnClickListener) ui;
                    spotLightButton.setOnClickListener(listener);

                    // Example: the user taps the spot light badge, startSpotLightDownload stores
                    // btn_spot_light's id, and when the download succeeds the selection is cleared
                    // and the activity gets the click, so the shape is applied without a second
                    // tap; if another shape was tapped in the meantime, the ids differ and nothing
                    // is applied.
                    if (selectedViewId == spotLightButton.getId()) {
                        clearSelection();
                        listener.onClick(spotLightButton);
                    }
                }
            } else {
                // On failure the ring is reset to 0 and shown with the badge, and the button is
                // routed back to this controller, so the next tap goes through handleClick and
                // retries.
                spotLightProgress.setProgress(0);
                spotLightProgress.setVisibility(View.VISIBLE);
                spotLightDownloadAvailable.setVisibility(View.VISIBLE);
                spotLightButton.setOnClickListener(BlurShapeDownloadController.this);
            }

            // A request from code (byUser false) is completed whether or not the download
            // succeeded: the activity gets the click and onRedirectCategory with its typeId. For
            // these casts the activity must also be a View.OnClickListener and an
            // AbsRedirectModuleActivity.
            if (pendingClick) {
                final Activity ui = getSecureContextForUI();
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(spotLightButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                // Cleared even when the activity is not a StickerEditListener, so a pending
                // request is served at most once.
                pendingClick = false;
            }
        }

        @Override
        public void onIndexChanged(int progress) {
            // Progress can arrive off the UI thread, so the view update goes through
            // securelyRunOnUiThread.
            securelyRunOnUiThread(() -> updateProgress(progress));
        }

        @Override
        public void onToggled(boolean succeed) {
            // The result is handled on the same path as progress, so the flag and views are
            // changed in the same order the updates are posted.
            securelyRunOnUiThread(() -> handleResult(succeed));
        }
    };

    /**
     * Spin shape counterpart of spotLightCallback, driving spinProgress, spinDownloadAvailable,
     * spinButton and spinDownloading.
     */
    private final ValueListener spinCallback = new EmptyValueListener() {
        private void updateProgress(int progress) {
            spinProgress.setProgress(progress);
        }

        private void handleResult(boolean succeed) {
            spinDownloading = false;
            if (succeed) {
                spinProgress.setVisibility(View.GONE);
                // The shape is ready now, so the activity handles clicks on its button
                final Activity ui = getSecureContextForUI();
                if (ui instanceof View.OnClickListener) {
                    View.OnClickListener listener = (View.OnClickListener) ui;
                    spinButton.setOnClickListener(listener);
                    // Auto-applies only when the spin button is still the last shape the user
                    // asked for.
                    if (selectedViewId == spinButton.getId()) {
                        clearSelection();
                        listener.onClick(spinButton);
                    }
                }
            } else {
                // Failure restores the retry UI for spin: ring at 0, badge visible, button back on
                // this controller.
                spinProgress.setProgress(0);
                spinProgress.setVisibility(View.VISIBLE);
                spinDownloadAvailable.setVisibility(View.VISIBLE);
                spinButton.setOnClickListener(BlurShapeDownloadController.this);
            }

            // Serves a programmatic request with the spin button, then clears the flag.
            if (pendingClick) {
                final Activity ui = getSecureContextForUI();
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(spinButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                pendingClick = false;
            }
        }

        @Override
        public void onIndexChanged(int progress) {
            securelyRunOnUiThread(() -> updateProgress(progress));
        }

        @Override
        public void onToggled(boolean succeed) {
            securelyRunOnUiThread(() -> handleResult(succeed));
        }
    };

    /**
     * Heart shape counterpart of spotLightCallback, using the heart ring, badge, button and flag.
     */
    private final ValueListener heartCallback = new EmptyValueListener() {
        private void updateProgress(int progress) {
            heartProgress.setProgress(progress);
        }

        private void handleResult(boolean succeed) {
            heartDownloading = false;
            if (succeed) {
                heartProgress.setVisibility(View.GONE);
                // The shape is ready now, so the activity handles clicks on its button
                final Activity ui = getSecureContextForUI();
                if (ui instanceof View.OnClickListener) {
                    View.OnClickListener listener = (View.OnClickListener) ui;
                    heartButton.setOnClickListener(listener);
                    // Forwards the click only if the heart button is the current selection.
                    if (selectedViewId == heartButton.getId()) {
                        clearSelection();
                        listener.onClick(heartButton);
                    }
                }
            } else {
                heartProgress.setProgress(0);
                heartProgress.setVisibility(View.VISIBLE);
                heartDownloadAvailable.setVisibility(View.VISIBLE);
                heartButton.setOnClickListener(BlurShapeDownloadController.this);
            }

            // Completes a pending programmatic request with the heart button.
            if (pendingClick) {
                final Activity ui = getSecureContextForUI();
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(heartButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                pendingClick = false;
            }
        }

        @Override
        public void onIndexChanged(int progress) {
            securelyRunOnUiThread(() -> updateProgress(progress));
        }

        @Override
        public void onToggled(boolean succeed) {
            securelyRunOnUiThread(() -> handleResult(succeed));
        }
    };

    /**
     * Pulse shape counterpart, tied to the MODULE_DEFOCUS_HEXAGONAL download started in
     * startPulseDownload and in initViews.
     */
    private final ValueListener pulseCallback = new EmptyValueListener() {
        private void updateProgress(int progress) {
            pulseProgress.setProgress(progress);
        }

        private void handleResult(boolean succeed) {
            pulseDownloading = false;
            if (succeed) {
                pulseProgress.setVisibility(View.GONE);
                // The shape is ready now, so the activity handles clicks on its button
                final Activity ui = getSecureContextForUI();
                if (ui instanceof View.OnClickListener) {
                    View.OnClickListener listener = (View.OnClickListener) ui;
                    pulseButton.setOnClickListener(listener);
                    // Forwards the click only if the pulse button is the current selection.
                    if (selectedViewId == pulseButton.getId()) {
                        clearSelection();
                        listener.onClick(pulseButton);
                    }
                }
            } else {
                pulseProgress.setProgress(0);
                pulseProgress.setVisibility(View.VISIBLE);
                pulseDownloadAvailable.setVisibility(View.VISIBLE);
                pulseButton.setOnClickListener(BlurShapeDownloadController.this);
            }

            // Completes a pending programmatic request with the pulse button.
            if (pendingClick) {
                final Activity ui = getSecureContextForUI();
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(pulseButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                pendingClick = false;
            }
        }

        @Override
        public void onIndexChanged(int progress) {
            securelyRunOnUiThread(() -> updateProgress(progress));
        }

        @Override
        public void onToggled(boolean succeed) {
            securelyRunOnUiThread(() -> handleResult(succeed));
        }
    };

    /**
     * Star shape counterpart, declared on ValueListener itself and overriding the same two methods
     * as the others.
     */
    private final ValueListener starCallback = new ValueListener() {
        private void updateProgress(int progress) {
            starProgress.setProgress(progress);
        }

        private void handleResult(boolean succeed) {
            starDownloading = false;
            if (succeed) {
                starProgress.setVisibility(View.GONE);
                // The shape is ready now, so the activity handles clicks on its button
                final Activity ui = getSecureContextForUI();
                if (ui instanceof View.OnClickListener) {
                    View.OnClickListener listener = (View.OnClickListener) ui;
                    starButton.setOnClickListener(listener);
                    // Forwards the click only if the star button is the current selection.
                    if (selectedViewId == starButton.getId()) {
                        clearSelection();
                        listener.onClick(starButton);
                    }
                }
            } else {
                starProgress.setProgress(0);
                starProgress.setVisibility(View.VISIBLE);
                starDownloadAvailable.setVisibility(View.VISIBLE);
                starButton.setOnClickListener(BlurShapeDownloadController.this);
            }

            // Completes a pending programmatic request with the star button.
            if (pendingClick) {
                final Activity ui = getSecureContextForUI();
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(starButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                pendingClick = false;
            }
        }

        @Override
        public void onIndexChanged(int progress) {
            securelyRunOnUiThread(() -> updateProgress(progress));
        }

        @Override
        public void onToggled(boolean succeed) {
            securelyRunOnUiThread(() -> handleResult(succeed));
        }
    };

    /**
     * Clears the selection so no later result auto-applies a shape, then unregisters all five
     * callbacks so the manager stops calling into this controller's views.
     */
    @Override
    public void destroy() {
        super.destroy();
        clearSelection();
        ModuleDownloadManager.getInstance().removeListener(spotLightCallback);
        ModuleDownloadManager.getInstance().removeListener(spinCallback);
        ModuleDownloadManager.getInstance().removeListener(pulseCallback);
        ModuleDownloadManager.getInstance().removeListener(heartCallback);
        ModuleDownloadManager.getInstance().removeListener(starCallback);
    }

    /**
     * Every tap that reaches this listener counts as a user action, so pendingClick becomes false.
     */
    @Override
    public void onClick(View v) {
        handleClick(v.getId(), true);
    }

    /**
     * -1 is the "nothing selected" value that no button id is expected to match.
     */
    public void clearSelection() {
        selectedViewId = -1;
    }

    /**
     * Maps any of a shape's three view ids (ring, badge, button) to one branch, checking in order:
     * still downloading, no activity, already downloaded for a call from code, no network,
     * non-Wi-Fi without opt-in, and only then starting the download. An id outside these fifteen
     * only clears the selection and sets pendingClick.
     */
    public void handleClick(int viewId, boolean byUser) {
        // Clearing first means only the most recent tap can be auto-applied when its download
        // finishes.
        clearSelection();

        // Example: handleClick(R.id.btn_heart, false) sets pendingClick to true, so the next
        // download result runs the activity's click and redirect.
        pendingClick = !byUser;

        if (viewId == R.id.spot_light_download_progress_view
                || viewId == R.id.iv_spot_light_download_available
                || viewId == R.id.btn_spot_light) {
            // A tap during the download only marks the spot light as wanted, so its success
            // callback applies it.
            if (spotLightDownloading) {
                selectedViewId = spotLightButton.getId();
                return;
            }

            final Activity ui = getSecureContextForUI();
            // Without an activity there is nothing to show a dialog on or forward clicks to, so
            // the request is dropped.
            if (ui == null) {
                return;
            }
            // A call from code for a module already on disk skips downloading and goes straight to
            // the activity's click and category redirect.
            if (!byUser && ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_DISK})) {
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(spotLightButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                return;
            }

            // With no network at all only a tip is shown, when a TipBar exists, and no download
            // starts.
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                if (tipsController != null) {
                    tipsController.show(com.renvozo.framework.R.string.material_center_feedback_error_network);
                }
                return;
            }

            // Re-read on every tap so an opt-in saved elsewhere takes effect without recreating
            // this controller.
            downloadOnNonWifi = PreferenceUtils.getBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", false);
            if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication()) && !downloadOnNonWifi) {
                // The start is wrapped in a Runnable so it runs only if the user presses continue
                // in the dialog.
                showNonWifiDialog(ui, () -> startSpotLightDownload(viewId));
                return;
            }

            startSpotLightDownload(viewId);
        } else if (viewId == R.id.pulse_download_progress_view
                || viewId == R.id.iv_pulse_download_available
                || viewId == R.id.btn_pulse) {
            if (pulseDownloading) {
                selectedViewId = pulseButton.getId();
                return;
            }

            // Same guard order as the spot light branch, for the pulse shape.
            final Activity ui = getSecureContextForUI();
            if (ui == null) {
                return;
            }

            // Already-downloaded module requested from code: apply it directly instead of
            // downloading.
            if (!byUser && ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEXAGONAL})) {
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(pulseButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                if (tipsController != null) {
                    tipsController.show(com.renvozo.framework.R.string.material_center_feedback_error_network);
                }
                return;
            }
            downloadOnNonWifi = PreferenceUtils.getBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", false);
            // This branch decides Wi-Fi by the network type string; any other value, null
            // included, counts as not Wi-Fi and needs the opt-in.
            if (!"wifi".equals(NetworkUtils.getNetworkType(BaseApplication.getApplication()))
                    && !downloadOnNonWifi) {
                showNonWifiDialog(ui, () -> startPulseDownload(viewId));
                return;
            }

            startPulseDownload(viewId);
        } else if (viewId == R.id.spin_download_progress_view
                || viewId == R.id.iv_spin_download_available
                || viewId == R.id.btn_spin) {
            if (spinDownloading) {
                selectedViewId = spinButton.getId();
                return;
            }

            // Same guard order again, for the spin shape.
            final Activity ui = getSecureContextForUI();
            if (ui == null) {
                return;
            }

            if (!byUser && ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE})) {
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(spinButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                if (tipsController != null) {
                    tipsController.show(com.renvozo.framework.R.string.material_center_feedback_error_network);
                }
                return;
            }

            downloadOnNonWifi = PreferenceUtils.getBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", false);
            // Spin uses isWifiConnected for the Wi-Fi test, like the spot light and star branches.
            if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication()) && !downloadOnNonWifi) {
                showNonWifiDialog(ui, () -> startSpinDownload(viewId));
                return;
            }

            startSpinDownload(viewId);
        } else if (viewId == R.id.heart_download_progress_view
                || viewId == R.id.iv_heart_light_download_available
                || viewId == R.id.btn_heart) {
            if (heartDownloading) {
                selectedViewId = heartButton.getId();
                return;
            }

            // Same guard order again, for the heart shape.
            final Activity ui = getSecureContextForUI();
            if (ui == null) {
                return;
            }

            if (!byUser && ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEART})) {
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(heartButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                if (tipsController != null) {
                    tipsController.show(com.renvozo.framework.R.string.material_center_feedback_error_network);
                }
                return;
            }

            downloadOnNonWifi = PreferenceUtils.getBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", false);
            // Heart uses the network type string check, like the pulse branch.
            if (!"wifi".equals(NetworkUtils.getNetworkType(BaseApplication.getApplication()))
                    && !downloadOnNonWifi) {
                showNonWifiDialog(ui, () -> startHeartDownload(viewId));
                return;
            }

            startHeartDownload(viewId);
        } else if (viewId == R.id.star_download_progress_view
                || viewId == R.id.iv_star_download_available
                || viewId == R.id.btn_star) {
            if (starDownloading) {
                selectedViewId = starButton.getId();
                return;
            }

            // Same guard order again, for the star shape.
            final Activity ui = getSecureContextForUI();
            if (ui == null) {
                return;
            }

            if (!byUser && ModuleDownloadManager.getInstance().isDownloaded(new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_STAR})) {
                if (ui instanceof StickerEditListener) {
                    ((View.OnClickListener) getSecureContextForUI()).onClick(starButton);
                    ((StickerEditListener) ui).onRedirectCategory(((AbsRedirectModuleActivity) ui).typeId);
                }
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                if (tipsController != null) {
                    tipsController.show(com.renvozo.framework.R.string.material_center_feedback_error_network);
                }
                return;
            }

            downloadOnNonWifi = PreferenceUtils.getBoolean(BaseApplication.getApplication(), "sp_key_download_on_non_wifi_network", false);

            // Without Wi-Fi and without the opt-in, the star download waits for the dialog.
            if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication()) && !downloadOnNonWifi) {
                showNonWifiDialog(ui, () -> startStarDownload(viewId));
                return;
            }

            startStarDownload(viewId);
        }
    }

    /**
     * Hides the badge only when the tap came from the badge or the button; a tap on the ring
     * leaves the badge as it is.
     */
    private void startSpotLightDownload(int viewId) {
        if (viewId == R.id.iv_spot_light_download_available
                || viewId == R.id.btn_spot_light) {
            findViewById(R.id.iv_spot_light_download_available).setVisibility(View.GONE);
        }
        // Selected before the download starts, so a fast success still sees this shape as selected
        // and applies it.
        selectedViewId = spotLightButton.getId();
        ModuleDownloadManager.getInstance().startDownload(spotLightCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_DISK});
        // Set after startDownload is called, so taps from here on only update selectedViewId until
        // handleResult clears it.
        spotLightDownloading = true;
    }

    /**
     * Pulse version of startSpotLightDownload, downloading MODULE_DEFOCUS_HEXAGONAL with
     * pulseCallback.
     */
    private void startPulseDownload(int viewId) {
        if (viewId == R.id.iv_pulse_download_available
                || viewId == R.id.btn_pulse) {
            findViewById(R.id.iv_pulse_download_available).setVisibility(View.GONE);
        }
        selectedViewId = pulseButton.getId();
        ModuleDownloadManager.getInstance().startDownload(pulseCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEXAGONAL});
        pulseDownloading = true;
    }

    /**
     * Spin version, downloading MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE with spinCallback.
     */
    private void startSpinDownload(int viewId) {
        if (viewId == R.id.iv_spin_download_available
                || viewId == R.id.btn_spin) {
            findViewById(R.id.iv_spin_download_available).setVisibility(View.GONE);
        }
        selectedViewId = spinButton.getId();
        ModuleDownloadManager.getInstance().startDownload(spinCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_ROTATION_SOFT_SPINDLE});
        spinDownloading = true;
    }

    /**
     * Heart version, downloading MODULE_DEFOCUS_HEART with heartCallback.
     */
    private void startHeartDownload(int viewId) {
        if (viewId == R.id.iv_heart_light_download_available
                || viewId == R.id.btn_heart) {

            findViewById(R.id.iv_heart_light_download_available).setVisibility(View.GONE);
        }
        selectedViewId = heartButton.getId();
        ModuleDownloadManager.getInstance().startDownload(heartCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_HEART});
        heartDownloading = true;
    }

    /**
     * Star version, downloading MODULE_DEFOCUS_STAR with starCallback.
     */
    private void startStarDownload(int viewId) {
        if (viewId == R.id.iv_star_download_available
                || viewId == R.id.btn_star) {

            findViewById(R.id.iv_star_download_available).setVisibility(View.GONE);
        }
        selectedViewId = starButton.getId();
        ModuleDownloadManager.getInstance().startDownload(starCallback, new ModuleEnum[]{ModuleEnum.MODULE_DEFOCUS_STAR});
        starDownloading = true;
    }

    /**
     * Builds the dialog from string resources: continue saves the opt-in and runs action, while
     * cancel only closes; with a null action, continue only saves the preference.
     */
    private void showNonWifiDialog(@NonNull Activity act, @Nullable Runnable action) {
        AppTools.showTwoButtonDialog(act, act.getString(com.renvozo.framework.R.string.network_alert),
                act.getString(com.renvozo.framework.R.string.non_wifi_alert),
                act.getString(com.renvozo.framework.R.string.continue_download), (d, w) -> onNonWifiContinue(action, d, w),
                act.getString(com.renvozo.framework.R.string.meitu_cancel), (d, w) -> onNonWifiCancel(d, w)).show();
    }
}
