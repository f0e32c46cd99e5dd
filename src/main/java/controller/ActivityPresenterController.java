package controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import com.renvozo.business.ads.core.feature.openscreen.ui.OpenScreenWithWebpAnimView;
import util.StartupBundleHelper;

/** Puts the open-screen (webp animation) ad view over an activity and keeps its state: shown, still allowed to show, blocking back, waiting for a jump. */
public final class ActivityPresenterController {
    private static final ActivityPresenterController INSTANCE = new ActivityPresenterController();

    private OpenScreenWithWebpAnimView view;
    private boolean enabled;
    private boolean canShowStartup;
    private boolean waitingForJump;

    private ActivityPresenterController() {
    }

    public static ActivityPresenterController getInstance() {
        return INSTANCE;
    }

    /**
     * Shows the open-screen ad over the activity. A given bundle replaces the one the start left;
     * with none, the view reads the start's bundle.
     */
    public void attach(Activity activity, Bundle bundle) {
        if (activity == null) {
            return;
        }
        if (bundle != null) {
            StartupBundleHelper.getInstance().setBundle(bundle);
        }
        enabled = true;
        canShowStartup = true;
        waitingForJump = false;
        OpenScreenWithWebpAnimView created = OpenScreenWithWebpAnimView.create(activity);
        if (!canShowStartup) {
            // The view closed itself while reading its data (nothing to show).
            return;
        }
        view = created;
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isShowing() {
        return view != null;
    }

    /** The splash is on screen and has not been told to stop. */
    public boolean isSplashShowing() {
        return view != null && canShowStartup;
    }

    public void setCanShowStartup(boolean canShowStartup) {
        this.canShowStartup = canShowStartup;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Back is swallowed while the open-screen ad is showing and enabled. */
    public boolean isBackBlocked() {
        return view != null && enabled;
    }

    /** The ad may be closed at once when it is no longer the enabled splash. */
    public boolean isSkippable() {
        return view != null && !enabled;
    }

    public boolean isWaitingForJump() {
        return waitingForJump;
    }

    public void setWaitingForJump(boolean waitingForJump) {
        this.waitingForJump = waitingForJump;
    }

    /** Closes the open-screen ad. */
    public void finish() {
        OpenScreenWithWebpAnimView current = view;
        if (current != null) {
            current.onStop();
        }
    }

    /** Forgets the view once it closed. */
    public void release() {
        view = null;
        enabled = false;
    }
}
