/*
 * Base for UI controllers tied to an Activity that also implements CentralController, holding it
 * weakly so the controller does not keep the page alive. Each constructor either wraps the
 * window's decor view as a main root under id 0 or copies another WrappedUi's view indexes, and
 * the variants that take a UIControllerManager register the controller with it. Threads coordinate
 * through one lock per instance: named conditions are made with newCondition and awaited with
 * waitCondition, while observed PrefOptions are tracked so that destroy can detach this controller
 * from them.
 */
package com.renvozo.library.uxkit.util.divideUX;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.material.observer.PrefOption;

import com.renvozo.util.ActivityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 说明：UI控制器基类，持有中控Activity的弱引用，并提供UI引用包装、条件等待和选项监听等功能，
 * 通过{@link CentralController}进行协调。
 * <p>
 */
@SuppressWarnings({"WeakerAccess", "unchecked", "unused", "AnonymousInnerClassMayBeStatic"})
public abstract class AbsUIController<ActivityAsCentralController extends Activity & CentralController>
        extends WrappedUi {

    private static final String TAG = "AbsUIController";

    private WeakReference<ActivityAsCentralController> mCentralControllerRef;

    private Lock mConditionCoordinateLock = new ReentrantLock();

    private HashMap<String, Condition> mConditions = new HashMap<>();

    // Shared by every controller in the process; the first allocation returns 8193.
    private static final AtomicInteger sUniqueMessageWhatSource = new AtomicInteger(8192);

    private UIControllerManager mUIControllerManager;

    public AbsUIController(@NonNull ActivityAsCentralController activity) {
        super(activity.getClass().getSimpleName());
        this.mCentralControllerRef = new WeakReference<>(activity);
        // Id 0 as a main root makes the decor view searchable by findViewById and returns it
        // directly for id 0.
        wrapUi(0, activity.getWindow().getDecorView(), true);
    }

    public AbsUIController(@NonNull ActivityAsCentralController activity, @NonNull UIControllerManager central) {
        super(activity.getClass().getSimpleName());
        this.mCentralControllerRef = new WeakReference<>(activity);
        this.mUIControllerManager = central;
        central.addController(this);
        wrapUi(0, activity.getWindow().getDecorView(), true);
    }

    public AbsUIController(@NonNull ActivityAsCentralController activity, WrappedUi wrappedUi) {
        super(activity.getClass().getSimpleName());
        this.mCentralControllerRef = new WeakReference<>(activity);
        // Takes copies of the other wrapper's index arrays, which hold the same View objects,
        // instead of wrapping the decor view.
        setUi(wrappedUi);
    }

    public AbsUIController(@NonNull ActivityAsCentralController activity, @NonNull UIControllerManager central, WrappedUi wrappedUi) {
        super(activity.getClass().getSimpleName());
        this.mCentralControllerRef = new WeakReference<>(activity);
        this.mUIControllerManager = central;
        central.addController(this);
        setUi(wrappedUi);
    }

    public static int allocateUniqueMessageWhat() {
        return sUniqueMessageWhatSource.incrementAndGet();
    }

    public void destroy() {
        // Unregisters from each option added through observeOption, then empties both view caches.
        if (this instanceof PrefOption.OptionListener && mObservedOptions.size() > 0) {
            for (PrefOption opt : mObservedOptions) {
                opt.removeListener((PrefOption.OptionListener) this);
            }
        }
        this.clearViewRef();
    }

    protected Activity getActivity() {
        return mCentralControllerRef.get();
    }

    public CentralController getCentralController() {
        return mCentralControllerRef.get();
    }

    public Lock getConditionCoordinateLock() {
        return mConditionCoordinateLock;
    }

    /**
     * 获取UI安全的实时上下文
     */
    protected Activity getSecureContextForUI() {
        Activity activity = getActivity();
        // Null when the Activity was collected or ActivityUtils reports it invalid, so callers
        // must check before touching the UI.
        return ActivityUtils.isActivityInvalid(activity) ? null : activity;
    }

    @Nullable
    public UIControllerManager getUIControllerManager() {
        return mUIControllerManager;
    }

    public Handler getUiHandler() {
        CentralController controller = getCentralController();
        // Once the Activity is gone, each call builds a new Handler on the main looper.
        return controller != null ? controller.getUiHandler() : new Handler(Looper.getMainLooper());
    }

    public String getUniqueTag() {
        // The class name, so two controllers of the same class share a tag.
        return getClass().getName();
    }

    public Condition newCondition(String conditionName) {
        Condition condition = mConditionCoordinateLock.newCondition();
        // A repeated name replaces the earlier Condition in the map.
        mConditions.put(conditionName, condition);
        return condition;
    }

    protected Set<PrefOption> mObservedOptions = new HashSet<>();

    public interface ImageCallback {
        void loadImage(String imgUrl, ImageView imgView);
    }

    public AbsUIController<ActivityAsCentralController> observeOption(PrefOption prefOption) {
        // Null options are ignored, as is any option when this controller is not an
        // OptionListener; returns this so calls can be chained.
        if (prefOption != null && this instanceof PrefOption.OptionListener) {
            prefOption.addListener((PrefOption.OptionListener) this);
            mObservedOptions.add(prefOption);
        }
        return this;
    }

    /**
     * 安全UI线程运行，内部调用了{@link #getSecureContextForUI()}
     */
    protected void securelyRunOnUiThread(Runnable runnable) {
        Activity activity = getSecureContextForUI();
        if (activity != null) {
            // The runnable is dropped silently when no valid Activity is available.
            activity.runOnUiThread(runnable);
        }
    }

    public void setUIControllerManager(@NonNull UIControllerManager central) {
        mUIControllerManager = central;
        // Adds this controller to the new manager without removing it from one set earlier.
        central.addController(this);
    }

    public interface ConditionCheck {
        boolean check();
    }

    public void waitCondition(ConditionCheck conditionCheck,
                              String conditionName,
                              long timeOut,
                              TimeUnit timeUnit) {
        // An unknown name returns at once; it must first be registered with newCondition.
        Condition condition = mConditions.get(conditionName);
        if (condition == null) {
            return;
        }

        try {
            mConditionCoordinateLock.lock();
            // Loops until the check passes. Each await is bounded by timeOut, so the check runs
            // again at least that often even without a signal, and the total wait has no limit. A
            // signaller should take getConditionCoordinateLock and signal the Condition that
            // newCondition returned.
            while (!conditionCheck.check()) {
                condition.await(timeOut, timeUnit);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and stops waiting, so the check may still be false on
            // return.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } finally {
            mConditionCoordinateLock.unlock();
        }
    }
}
