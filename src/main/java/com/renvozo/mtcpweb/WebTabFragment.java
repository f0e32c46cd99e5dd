/*
 * Tab page fragment whose arguments carry LaunchWebParams with the top bar turned off, shown
 * through a CommonViewHolder.
 */
package com.renvozo.mtcpweb;

import android.os.Bundle;

import com.renvozo.mtcpweb.WebConfig.Online;
import com.renvozo.mtcpweb.viewholder.CommonViewHolder;
import com.renvozo.mtcpweb.viewholder.IViewHolder;

/** One tab page of MultiWebActivity: a web page without its own top bar. */
public class WebTabFragment extends AbsWebViewFragment {

    public static WebTabFragment newInstance(String title, String url) {
        WebTabFragment fragment = new WebTabFragment();
        Bundle args = new Bundle();
        // A null url or title becomes an empty string. AbsWebViewFragment then requests nothing
        // for a null url and takes the page's own title for a null title.
        args.putSerializable(Online.ARG_PARAM, new LaunchWebParams.Builder(url == null ? "" : url,
                title == null ? "" : title).setTopBar(false).create());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public IViewHolder onCreateViewHolder() {
        return new CommonViewHolder();
    }
}
