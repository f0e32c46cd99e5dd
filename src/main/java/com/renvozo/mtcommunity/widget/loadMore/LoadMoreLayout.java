/*
 * A footer row with a progress bar and a state text. setState stores a state code and updates both
 * views: 0 and 2 hide both, 1 shows the loading text with the progress bar, and 3 shows the
 * completion text alone. Any other code is stored but leaves the views as they were. refreshState
 * and setLoadCompleteTextResId reapply the stored state so the views follow it.
 */
package com.renvozo.mtcommunity.widget.loadMore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.renvozo.framework.R;

public class LoadMoreLayout extends LinearLayout {
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_RESET = 2;
    public static final int TYPE_ALL_LOAD = 3;
    private ProgressBar progressBar;
    private TextView stateText;
    private int state;
    /**
     * Text shown for TYPE_ALL_LOAD, which can be replaced through setLoadCompleteTextResId.
     */
    private int loadCompleteTextResId = R.string.data_load_complete;

    public LoadMoreLayout(Context context) {
        super(context);
        initView(context);
    }

    public LoadMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Full width, content height, children centered; the inflated layout must contain tvState
        // and progressBar, because setState uses both.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.load_more_layout, this, true);
        stateText = ((TextView) findViewById(R.id.tvState));
        progressBar = ((ProgressBar) findViewById(R.id.progressBar));
    }

    public void refreshState() {
        setState(state);
    }

    public int getState() {
        return state;
    }

    public void setLoadCompleteTextResId(@StringRes int resid) {
        // Only a different id triggers a redraw, and the new text appears at once only if the
        // current state is TYPE_ALL_LOAD.
        if (loadCompleteTextResId != resid) {
            loadCompleteTextResId = resid;
            setState(state);
        }
    }

    public void setState(int state) {
        this.state = state;
        if (state == TYPE_NONE) {
            stateText.setText(null);
            progressBar.setVisibility(GONE);
        } else if (state == TYPE_LOADING) {
            stateText.setText(R.string.community_loading);
            progressBar.setVisibility(VISIBLE);
        } else if (state == TYPE_RESET) {
            stateText.setText(null);
            progressBar.setVisibility(GONE);
        } else if (state == TYPE_ALL_LOAD) {
            stateText.setText(loadCompleteTextResId);
            progressBar.setVisibility(GONE);
        }
    }

}
