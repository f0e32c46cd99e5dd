/*
 * Title bar that inflates its own layout into itself, stacks its children vertically, and exposes
 * the back button and title text to subclasses through protected fields. Both constructors run the
 * same setup.
 */
package com.renvozo.downloadui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvozo.downloadui.R;

public class BaseTitleBar extends LinearLayout {
    protected ImageView backButton;
    protected TextView titleView;

    public BaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // The layout's root children become this bar's children. The context must be an Activity,
        // because the back click casts it and calls finish.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dlui_base_title_bar, this, true);
        backButton = contentView.findViewById(R.id.ivTopBack);
        titleView = contentView.findViewById(R.id.tvTopTitle);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

}
