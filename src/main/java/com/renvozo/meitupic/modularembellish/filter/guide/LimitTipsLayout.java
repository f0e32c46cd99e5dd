/*
 * Shows a clickable tips overlay, inflated from a layout with a message view and an acknowledge
 * button. Tapping the button notifies the registered listener and then clears the shared showing
 * flag. A static map, shared by all instances, keeps one preference option per material id
 * recording that its tip was shown.
 */
package com.renvozo.meitupic.modularembellish.filter.guide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.meitupic.modularembellish.R;

import java.util.HashMap;
import java.util.Map;

import logging.Logger2;
import app.material.observer.PrefOption;

/**
 * 限制提示的tips layout
 */

public class LimitTipsLayout extends RelativeLayout {

    private TextView tipsTextView;

    private OnTipsInteractionListener interactionListener;

    /**
     * Static and public, so every instance and caller sees the same entries, keyed by material id.
     */
    public static Map<Long, PrefOption> tipsByMaterialId = new HashMap<>();
    private static boolean isShowing;

    public LimitTipsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LimitTipsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // A clickable view consumes the touches it receives, so taps on the overlay are not
        // handled by whatever lies beneath it.
        setClickable(true);
        View viewGroup = View.inflate(getContext(), R.layout.meitu_filters__limit_tips_layout, null);
        addView(viewGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        tipsTextView = viewGroup.findViewById(R.id.tv_tips);
        TextView btnIKnow = viewGroup.findViewById(R.id.tv_i_know);
        btnIKnow.setOnClickListener(this::onTipsOkClicked);
    }

    private void onTipsOkClicked(View view) {
        onDismissClicked();
    }

    public static void setIsShowing(boolean isShow) {
        isShowing = isShow;
    }

    /**
     * An existing option is reused only when it already reads true. Otherwise a new option named
     * after the id, for example "42" for material 42, is created with default false, set to true,
     * and replaces any stored entry.
     */
    public static void setTipsShown(long materialId) {
        PrefOption option = tipsByMaterialId.get(materialId);
        if (option != null && option.getBoolean()) {
            option.set(true);
        } else {
            PrefOption newOption = new PrefOption<>(materialId + "", false);
            newOption.set(true);
            tipsByMaterialId.put(materialId, newOption);
        }
    }

    public void onDismissClicked() {
        Logger2.log("LimitTipsLayout","onClick");
        if (interactionListener != null) { interactionListener.onDismiss(); }
        // The flag is cleared after the listener runs, so during onDismiss it still reads as
        // showing.
        setIsShowing(false);
    }

    public void setInteractionListener(OnTipsInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    public interface OnTipsInteractionListener {
        void onDismiss();
    }
}
