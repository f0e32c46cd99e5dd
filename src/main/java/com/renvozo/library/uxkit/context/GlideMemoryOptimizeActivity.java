/*
 * Pauses and frees Glide image memory when the heap runs high. Each time an activity built on this
 * class is created, tryTrimMemory compares the heap with two limits that are computed once and
 * kept in static fields shared by every instance. When either limit is crossed, it clears Glide's
 * memory cache, posts a TrimMemoryEvent on the default EventBus and requests a garbage collection.
 * Every registered instance gets that event through its MemoryEventHolder. An instance that is
 * currently stopped then pauses Glide requests for itself and for its fragments.
 */
package com.renvozo.library.uxkit.context;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.SupportRequestManagerFragment;
import com.renvozo.library.util.ui.activity.TypeOpenAppCompatActivity;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import logging.Logger2;

import frame.GlideRequestsFactory;

/**
 * 降低 Glide 内存占用
 */

public abstract class GlideMemoryOptimizeActivity extends TypeOpenAppCompatActivity {

    /**
     * Fraction of the runtime's maximum heap that used memory may reach before trimming starts.
     */
    private static final float TRIM_MEMORY_RATE = 0.75f;

    private static final long FIVE_HUNDRED_MEMORY = 1024 * 1024 * 500;

    /**
     * Zero means not yet computed. The first tryTrimMemory call fills this field and LIMIT_MEMORY,
     * and every later instance reuses the values.
     */
    private static int sMemoryLimit;

    private static long LIMIT_MEMORY;

    private static boolean sPostMemoryTrimEvent = false;
    private MemoryEventHolder mEventHolder = new MemoryEventHolder();

    private boolean mIsStarted;

    /**
     * Trimming is due when used heap passes the upper bound or when the headroom left below the
     * maximum drops under the floor; either condition is enough.
     */
    private boolean isMemoryAboveLimit(long usedMemory, long availableMemory) {
        return usedMemory > sMemoryLimit || availableMemory < LIMIT_MEMORY;
    }

    private void releaseMemory() {
        // Activities between onStart and onStop keep loading images. Only stopped ones, which are
        // not visible, pause their requests.
        if (mIsStarted) {
            return;
        }

        Logger2.logTagged("jdoe", "GlideMemoryOptimizeActivity releaseMemory: " + toString());

        GlideRequestsFactory.with(this).pauseAllRequests();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            for (Fragment fragment : fragments) {
                // Glide's own request-manager fragments are skipped, so only the app's fragments
                // have their requests paused.
                if (!(fragment instanceof SupportRequestManagerFragment)) {
                    GlideRequestsFactory.with(fragment).pauseAllRequests();
                }
            }
        }
    }

    private void tryTrimMemory() {

        Runtime runtime = Runtime.getRuntime();

        long dalvikMax = runtime.maxMemory();
        if (sMemoryLimit == 0) {
            sMemoryLimit = (int) (dalvikMax * TRIM_MEMORY_RATE);
        }

        // Example: a 512 MiB maximum (536,870,912 bytes, above 524,288,000) gives a 135 MiB floor
        // and a 384 MiB sMemoryLimit. A 256 MiB maximum gives a 100 MiB floor and a 192 MiB limit.
        if (LIMIT_MEMORY == 0) {
            if (dalvikMax > FIVE_HUNDRED_MEMORY) {
                LIMIT_MEMORY = (long) (135 * 1024 * 1024);
            } else {
                LIMIT_MEMORY = (long) (100 * 1024 * 1024);
            }
        }

        // Used memory is the allocated heap minus its free part. Headroom is measured against
        // maxMemory, not against the current heap size.
        long dalvikUsed = runtime.totalMemory() - runtime.freeMemory();
        long availableMemory = dalvikMax - dalvikUsed;

        // Example with a 256 MiB maximum: 160 MiB used leaves 96 MiB, which is below the 100 MiB
        // floor, so trimming runs even though 160 MiB is under the 192 MiB limit.
        if (isMemoryAboveLimit(dalvikUsed, availableMemory)) {
            try {
                // A failure while clearing Glide's cache is printed and does not stop the event
                // post or the GC request.
                Glide.get(this).clearMemory();
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventBus.getDefault().post(new TrimMemoryEvent());
            System.gc();
            Logger2.logTagged("onCreate", "GlideMemoryOptimizeActivity TrimMemoryEvent: ");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The check runs before register, so the event this activity posts, delivered at once on
        // the main thread, reaches only the other registered activities and not this one.
        tryTrimMemory();
        EventBus.getDefault().register(mEventHolder);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops a destroyed activity from reacting to later
        // trim events.
        EventBus.getDefault().unregister(mEventHolder);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStarted = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsStarted = false;
    }

    class TrimMemoryEvent {
    }

    public class MemoryEventHolder {
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onEventTrimMemory(TrimMemoryEvent event) {
            releaseMemory();
        }
    }
}
