package com.renvozo.library.camera;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * The container (an activity or a fragment) that hosts a camera session, as the camera's
 * components see it in their lifecycle callbacks: its context and its views.
 */
public class CameraSettings {

    @Nullable
    private final Activity activity;
    @Nullable
    private final Fragment fragment;

    public CameraSettings(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public CameraSettings(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public Context getContext() {
        return activity != null ? activity : fragment.getContext();
    }

    @Nullable
    public Activity getActivity() {
        return activity != null ? activity : fragment.getActivity();
    }

    /**
     * True for an activity, whose views exist when the camera is created; a fragment's views come
     * later, in onViewCreated.
     */
    public boolean isLayoutNeeded() {
        return fragment == null;
    }

    /**
     * The view with the given id in the container, or null when there is none (a fragment whose
     * view is not created yet has none).
     */
    @Nullable
    public View findViewById(int id) {
        if (activity != null) {
            return activity.findViewById(id);
        }
        View root = fragment.getView();
        return root == null ? null : root.findViewById(id);
    }
}
