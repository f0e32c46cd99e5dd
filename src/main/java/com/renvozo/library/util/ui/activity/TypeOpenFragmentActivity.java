/*
 * FragmentActivity base with the same registry as the AppCompat variant: a static SparseArray of
 * weak references keyed by hashCode, filled in onCreate and emptied in onDestroy when
 * isAutoCloseActivity is true. Each instance reads its open type from the "default_open_type"
 * intent extra or saved state, with 3 as default, and adds it to intents it starts unless it is 3.
 * closeActivitiesByType finishes registered activities of a given type, or of any type, skipping
 * one activity when asked.
 */
package com.renvozo.library.util.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import app.viewutil.ViewUtils;

public abstract class TypeOpenFragmentActivity extends BaseFragmentActivity {
    //key :hashCode
    private static final SparseArray<WeakReference<TypeOpenFragmentActivity>> taskActivities = new SparseArray<>();
    /**
     * 3 is both the default read back from the intent or saved state and the value not passed on
     * to started activities.
     */
    private int openType = 3;

    public static void finishAllActivities() {
        // Finishes every registered activity with none excluded, since a negative type matches
        // all.
        closeActivitiesByType(null, -1);
    }

    public abstract boolean isAutoCloseActivity();

    private static void closeActivitiesByType(TypeOpenFragmentActivity excludeActivity, int type) {
        synchronized (taskActivities) {
            // Reverse iteration keeps the remaining indices valid when an entry is removed during
            // the loop.
            for (int i = taskActivities.size() - 1; i >= 0; i--) {
                WeakReference<TypeOpenFragmentActivity> reference = taskActivities.valueAt(i);
                TypeOpenFragmentActivity activity = null;
                if (reference != null) {
                    activity = reference.get();
                }
                // A negative type matches any open type; cleared references and activities already
                // finishing are skipped, and the excluded activity is matched by hashCode, the
                // registry key.
                if (activity != null && !activity.isFinishing() && (type < 0 || type == activity.getOpenType())
                        && (excludeActivity == null || activity.hashCode() != excludeActivity.hashCode())) {
                    activity.finish();
                    taskActivities.remove(activity.hashCode());
                }
            }
        }
    }

    public void closeAllActivities() {
        closeAllActivities(-1, true);
    }

    public void closeAllActivities(int type, boolean isIncludeMe) {
        // isIncludeMe false passes this activity as the one to skip.
        closeActivitiesByType(isIncludeMe ? null : this, type);
    }

    public int getOpenType() {
        return openType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // The key is the same literal written in onSaveInstanceState and put on outgoing
            // intents, so all three must stay in step.
            openType = getIntent().getIntExtra("default_open_type", 3);
        } else {
            openType = savedInstanceState.getInt("default_open_type", 3);
        }
        if (isAutoCloseActivity()) {
            synchronized (taskActivities) {
                taskActivities.append(hashCode(), new WeakReference<>(this));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isAutoCloseActivity()) {
            synchronized (taskActivities) {
                taskActivities.remove(hashCode());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ignoreClickLock.reset();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved boxed as an Integer, which getInt in onCreate reads back after recreation.
        outState.putSerializable("default_open_type", openType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            ViewUtils.setTouchSplittingRecursive(((ViewGroup) findViewById(android.R.id.content)), false);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The started activity falls back to 3 on its own, so only other types are added.
        if (openType != 3) {
            intent.putExtra("default_open_type", openType);
        }
        // Launch exceptions are swallowed, so a failed start is silent to the caller.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            //启动失败时静默忽略
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (openType != 3) {
            intent.putExtra("default_open_type", openType);
        }
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            //启动失败时静默忽略
        }
    }
}
