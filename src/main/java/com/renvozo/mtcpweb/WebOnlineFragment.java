/*
 * Fragment for online web pages that keeps its LaunchWebParams in the fragment arguments under
 * Online.ARG_PARAM, uses CommonViewHolder for its views and refreshes through the base class.
 * newInstance is the way to create it with parameters.
 */
package com.renvozo.mtcpweb;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.WebConfig.Online;
import com.renvozo.mtcpweb.viewholder.CommonViewHolder;
import com.renvozo.mtcpweb.viewholder.IViewHolder;

/**
 * WebOnlineFragment - 在线WebFragment
 */
public class WebOnlineFragment extends AbsWebViewFragment implements Refreshable {
    /**
     * 初始化自身
     *
     * @param params {@link LaunchWebParams}
     * @return {@link WebOnlineFragment}
     */
    public static WebOnlineFragment newInstance(@NonNull LaunchWebParams params) {
        // Params go into arguments rather than fields so the framework restores them when it
        // recreates the fragment.
        WebOnlineFragment fragment = new WebOnlineFragment();
        Bundle args = new Bundle();
        args.putSerializable(Online.ARG_PARAM, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public IViewHolder onCreateViewHolder() {
        // Returns a new CommonViewHolder on each call.
        return new CommonViewHolder();
    }

    @Override
    public void refresh() {
        // Refreshable entry point; the reload itself is done by handleRefreshContent.
        handleRefreshContent();
    }
}
