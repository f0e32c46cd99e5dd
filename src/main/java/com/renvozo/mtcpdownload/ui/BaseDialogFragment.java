package com.renvozo.mtcpdownload.ui;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

/** Dialog base of the download component's dialogs. */
public class BaseDialogFragment extends DialogFragment {

    /** The fragment's context, or null once it is detached. */
    protected Context getSafeContext() {
        return isAdded() ? getContext() : null;
    }
}
