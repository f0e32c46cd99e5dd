/*
 * Activity base that records each instance in a static SparseArray of weak references keyed by
 * hashCode, when isAutoCloseActivity allows it. An instance is added in onCreate and removed in
 * onDestroy. Each activity carries an integer open type, read from the launching intent or saved
 * state with 3 as default, and passes it on to the activities it starts unless it is 3. The close
 * methods finish registered activities whose type matches or differs from a given type, skipping
 * the caller when asked.
 */
package com.renvozo.library.util.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import app.viewutil.ViewUtils;

public abstract class TypeOpenAppCompatActivity extends BaseAppCompatActivity {
    public static final String PARAM_OPEN_TYPE = "default_open_type";
    //key :hashCode
    private static final SparseArray<WeakReference<TypeOpenAppCompatActivity>> taskActivities = new SparseArray<>();
    /**
     * 3 serves both as the default when reading the type and as the value that is not passed on to
     * started activities.
     */
    private int mOpenType = 3;

    private static void closeAllActivities(TypeOpenAppCompatActivity excludeActivity, int type) {
        synchronized (taskActivities) {
            // Walking from the end keeps the lower indices valid after an entry is removed inside
            // the loop.
            for (int i = taskActivities.size() - 1; i >= 0; i--) {
                WeakReference<TypeOpenAppCompatActivity> reference = taskActivities.valueAt(i);
                TypeOpenAppCompatActivity activity = null;
                if (reference != null) {
                    activity = reference.get();
                }
                // A negative type matches every registered activity; a weak reference that was
                // cleared or an activity already finishing is skipped.
                if (activity != null && !activity.isFinishing() && (type < 0 || type == activity.getOpenType())) {
                    // The caller is excluded by comparing hashCode, the same value used as the
                    // registry key.
                    if (excludeActivity == null || activity.hashCode() != excludeActivity.hashCode()) {
                        activity.finish();
                        taskActivities.remove(activity.hashCode());
                    }
                }
            }
        }
    }

    private static void closeAllActivitiesExceptOpenType(TypeOpenAppCompatActivity excludeActivity, int type) {
        synchronized (taskActivities) {
            for (int i = taskActivities.size() - 1; i >= 0; i--) {
                WeakReference<TypeOpenAppCompatActivity> reference = taskActivities.valueAt(i);
                TypeOpenAppCompatActivity activity = null;
                if (reference != null) {
                    activity = reference.get();
                }
                // Inverse of the matching close: activities whose type differs from the argument
                // are finished, and a negative type still finishes all of them.
                if (activity != null && !activity.isFinishing() && (type < 0 || type != activity.getOpenType())) {
                    if (excludeActivity == null || activity.hashCode() != excludeActivity.hashCode()) {
                        activity.finish();
                        taskActivities.remove(activity.hashCode());
                    }
                }
            }
        }
    }

    public static void finishAllActivities() {
        // Static entry point that finishes every registered activity, with none excluded.
        closeAllActivities(null, -1);
    }

    /**
     * Decides whether an instance is registered at all; unregistered instances are never finished
     * by the close methods.
     */
    public abstract boolean isAutoCloseActivity();

    public void autoCloseActivityExceptOpenType(int openType) {
        closeAllActivitiesExceptOpenType(this, openType);
    }

    public void autoCloseActivityOpenType(int openType) {
        // Finishes the activities whose type equals openType but keeps this one open.
        closeAllActivities(openType, false);
    }

    public int getOpenType() {
        return mOpenType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // On a fresh start the type comes from the intent; after recreation it comes from the
            // state saved in onSaveInstanceState.
            mOpenType = getIntent().getIntExtra(PARAM_OPEN_TYPE, 3);
        } else {
            mOpenType = savedInstanceState.getInt(PARAM_OPEN_TYPE, 3);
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
        // Stored boxed as an Integer, which getInt in onCreate reads back.
        outState.putSerializable(PARAM_OPEN_TYPE, mOpenType);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!firstStart) {
            firstStart = true;
            ViewUtils.setTouchSplittingRecursive(((ViewGroup) findViewById(android.R.id.content)), false);
        }
    }

    public void setOpenType(int openType) {
        mOpenType = openType;
    }

    @Override
    public void startActivity(Intent intent) {
        // A type of 3 is not added because the started activity would read 3 as its default
        // anyway.
        if (mOpenType != 3) {
            intent.putExtra(PARAM_OPEN_TYPE, mOpenType);
        }
        // Any exception from the launch is swallowed, so a failed start gives the caller no
        // signal.
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            //启动失败时静默忽略
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (mOpenType != 3) {
            intent.putExtra(PARAM_OPEN_TYPE, mOpenType);
        }
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            //启动失败时静默忽略
        }
    }

    public void closeAllActivities() {
        // Finishes every registered activity, this one included.
        closeAllActivities(-1, true);
    }

    public void closeAllActivities(boolean isIncludeMe) {
        closeAllActivities(-1, isIncludeMe);
    }

    public void closeAllActivities(int type, boolean isIncludeMe) {
        // isIncludeMe true passes no exclusion; false passes this activity so it stays open.
        closeAllActivities(isIncludeMe ? null : this, type);
    }
}
