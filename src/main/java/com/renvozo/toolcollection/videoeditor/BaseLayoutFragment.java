/*
 * Inflates a layout from getLayoutId() and hands it to initViews on the first onCreateView, then
 * returns that same contentView on later calls instead of inflating again. loadData is triggered
 * from whichever comes first: onViewCreated while the user-visible hint is set, or
 * setUserVisibleHint(true) once the view exists. The two private flags are the shared state that
 * stop these paths from repeating work. Every lifecycle override logs its name when
 * DebugFlags.enabled is set, and onDestroyView sets the host activity's result to RESULT_OK.
 */
package com.renvozo.toolcollection.videoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base for fragments that inflate their layout once and load their data once. Loading happens the
 * first time the fragment is visible while its view exists.
 */
public abstract class BaseLayoutFragment extends PermissionFragment {

    /**
     * 是否已经获取过布局的View及绑定监听的过了
     */
    private boolean layoutInflated;

    /**
     * 是否已经加载过数据
     */
    private boolean dataLoaded;

    /**
     * 布局对应的ROOT VIEW
     */
    protected View contentView;


    /**
     * 由根布局去初始化其下面的各个控件并绑定监听，后续不再执行该方法
     *
     * @param contentView 根布局
     */
    protected abstract void initViews(View contentView);


    /**
     * 加载数据,没有获取过才需要去加载数据，然后执行对应的业务逻辑
     */
    protected abstract void loadData();

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On a repeat call, for example after onDestroyView, the earlier contentView is returned
        // as is, so initViews runs once per instance.
        if (!layoutInflated) {
            // A layout id of 0 skips inflation, so contentView stays null, initViews is still
            // called with null, and null is returned as the fragment's view.
            if (getLayoutId() != 0) {
                contentView = inflater.inflate(getLayoutId(), container, false);
            }
            // 绑定控件，并设置特殊View
            initViews(contentView);
            layoutInflated = true;
        }
        return contentView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onDestroy()-> " + getClass().getSimpleName());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onDestroyView()-> " + getClass().getSimpleName());
        }
        // getActivity() is null once the fragment is detached, so the result is set only while a
        // host exists, and it is RESULT_OK each time the view is torn down.
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onPause()-> " + getClass().getSimpleName());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onResume()-> " + getClass().getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onStart()-> " + getClass().getSimpleName());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DebugFlags.enabled) {
            Log.d(BaseLayoutFragment.class.getSimpleName(), "onStop()-> " + getClass().getSimpleName());
        }
    }

    /**
     * 布局创建后，如果当前可见且尚未加载过数据，则加载数据
     *
     * @param view               布局
     * @param savedInstanceState bundle data
     */
    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers a hint that was already true before the view existed: setUserVisibleHint skipped
        // loading then because getView() was null.
        if (getUserVisibleHint() && !dataLoaded) {
            // 如果已经显示并且没有过加载数据
            loadData();
            dataLoaded = true;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Requiring getView() keeps loadData from running before initViews has bound the controls;
        // if the hint comes first, onViewCreated does the load instead.
        if (isVisibleToUser && !dataLoaded && getView() != null) {
            loadData();
            dataLoaded = true;
        }
    }

    /**
     * 给fragment提供的布局ID
     *
     * @return id
     */
    protected abstract int getLayoutId();
}
