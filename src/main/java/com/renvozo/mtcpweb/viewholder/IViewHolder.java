package com.renvozo.mtcpweb.viewholder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.LaunchWebParams;
import com.renvozo.webview.core.CommonWebView;

/** The views of a web fragment: its web view, and a top bar with title, back and close. */
public interface IViewHolder {

    /** Builds the page's views; back and close clicks go to the listener. */
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @NonNull LaunchWebParams params,
                      @NonNull View.OnClickListener barListener);

    CommonWebView getWebView();

    void setTitle(CharSequence title);

    /** Shows the load progress in percent; 100 hides it. */
    void setProgress(int percent);

    /** The id of the bar's back button, to tell it from the close button in the listener. */
    int getBackButtonId();
}
