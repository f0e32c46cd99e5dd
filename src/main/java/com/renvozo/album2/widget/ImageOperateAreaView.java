/*
 * Builds a horizontal bar of three equal-width text entrances in code, each with a fixed id so a
 * single click listener can tell them apart. The super camera entrance starts hidden until
 * showSuperCamera; hideEntrance and updateEntrance switch only the pure colour entrance.
 */
package com.renvozo.album2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.framework.R;

/**
 * The album's bottom bar of entrances: take a photo (R.id.camera_bg), a pure colour picture
 * (R.id.view_pure_color) and, when promoted, the beauty camera (R.id.super_camera_bg). Clicks go to
 * the listener set with setItemOnClickListener.
 */
public class ImageOperateAreaView extends LinearLayout {
    private final TextView cameraEntrance;
    private final TextView pureColorEntrance;
    private final TextView superCameraEntrance;

    public ImageOperateAreaView(Context context) {
        this(context, null);
    }

    public ImageOperateAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The order of these calls is the left-to-right order of the entrances.
        cameraEntrance = addEntrance(R.id.camera_bg, R.string.album_operate_camera);
        pureColorEntrance = addEntrance(R.id.view_pure_color, R.string.album_operate_pure_color);
        superCameraEntrance = addEntrance(R.id.super_camera_bg, R.string.album_operate_super_camera);
        superCameraEntrance.setVisibility(GONE);
    }

    private TextView addEntrance(int id, int text) {
        TextView entrance = new TextView(getContext());
        entrance.setId(id);
        entrance.setGravity(Gravity.CENTER);
        entrance.setText(text);
        // Width 0 with weight 1 makes the visible entrances share the width equally; a GONE
        // entrance takes no share, so the others widen.
        addView(entrance, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        return entrance;
    }

    /**
     * The same listener serves all three; it tells them apart by the view's id.
     */
    public void setItemOnClickListener(View.OnClickListener listener) {
        cameraEntrance.setOnClickListener(listener);
        pureColorEntrance.setOnClickListener(listener);
        superCameraEntrance.setOnClickListener(listener);
    }

    /** Only the camera entrance stays. */
    public void hideEntrance() {
        pureColorEntrance.setVisibility(GONE);
    }

    public void updateEntrance() {
        pureColorEntrance.setVisibility(VISIBLE);
    }

    public void showSuperCamera() {
        superCameraEntrance.setVisibility(VISIBLE);
    }
}
