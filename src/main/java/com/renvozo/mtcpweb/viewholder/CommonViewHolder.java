/*
 * Inflates the plain page layout, keeps its web view, title and progress bar, and wires both bar
 * buttons to one listener; the fragment's later title and progress updates go to the kept views,
 * which stay null until onCreateView runs.
 */
package com.renvozo.mtcpweb.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.mtcpweb.R;
import com.renvozo.webview.core.CommonWebView;

/** The plain web page: top bar (back, title, close) over a progress bar and the web view. */
public class CommonViewHolder implements IViewHolder {

    private CommonWebView mWebView;
    private TextView mTitle;
    private ProgressBar mProgress;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @NonNull LaunchWebParams params,
                             @NonNull View.OnClickListener barListener) {
        View root = inflater.inflate(R.layout.web_fragment_online, container, false);
        mWebView = root.findViewById(R.id.web_view);
        mTitle = root.findViewById(R.id.web_title);
        mProgress = root.findViewById(R.id.web_progress);
        // With the top bar off it is GONE, yet its buttons still get the listener.
        root.findViewById(R.id.web_top_bar).setVisibility(params.enableTopBar ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.web_back).setOnClickListener(barListener);
        root.findViewById(R.id.web_close).setOnClickListener(barListener);
        // An empty title leaves the layout's own text in place.
        if (!TextUtils.isEmpty(params.title)) {
            mTitle.setText(params.title);
        }
        return root;
    }

    @Override
    public CommonWebView getWebView() {
        return mWebView;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Ignores calls made before the view exists, and empty titles, which would otherwise blank
        // a title already set.
        if (mTitle != null && !TextUtils.isEmpty(title)) {
            mTitle.setText(title);
        }
    }

    @Override
    public void setProgress(int percent) {
        if (mProgress != null) {
            mProgress.setProgress(percent);
            // E.g. 60 shows the bar at 60; 100 or more hides it until a later value below 100
            // shows it again.
            mProgress.setVisibility(percent >= 100 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getBackButtonId() {
        return R.id.web_back;
    }
}
