/*
 * Shows three HTML-formatted tip lines and a close control, and on close asks the hosting
 * AlbumActivity to hide the bottom tips fragment. The click sets the flag that isDismissed
 * returns. It then commits the change in its own transaction with state loss allowed, so the
 * commit does not throw if the activity's state is already saved.
 */
package com.renvozo.album2.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvozo.framework.R;

public class ZaldeMexTipsFragment extends Fragment implements View.OnClickListener {
    private boolean dismissed = false;
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.rl_close) {
            return;
        }
        // Without a live AlbumActivity host the click is ignored and dismissed stays false.
        AlbumActivity activity = getAlbumActivity();
        if (activity == null) {
            return;
        }
        dismissed = true;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        activity.showBottomTipsFragment(false,fragmentTransaction);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.album_cloud_evvelor_tips_fragment, container, false);
        TextView tv1 = view.findViewById(R.id.tv_1);
        TextView tv2 = view.findViewById(R.id.tv_2);
        TextView tv3 = view.findViewById(R.id.tv_3);
        tv1.setText(Html.fromHtml(getResources().getString(R.string.album_cf_tips_1)));
        tv2.setText(Html.fromHtml(getResources().getString(R.string.album_cf_tips_2)));
        tv3.setText(Html.fromHtml(getResources().getString(R.string.album_cf_tips_3)));
        view.findViewById(R.id.rl_close).setOnClickListener(this);
        // A clickable root consumes taps, so they do not reach the views under the tips panel.
        view.findViewById(R.id.root_layout).setClickable(true);
        return view;
    }

    /**
     * Returns null when the fragment is detached, when the activity is finishing or destroyed, or
     * when the host is any other type of activity.
     */
    protected AlbumActivity getAlbumActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        if (activity.isFinishing()) {
            return null;
        }
        if (activity.isDestroyed()) {
            return null;
        }
        if (activity instanceof AlbumActivity) {
            return (AlbumActivity)activity;
        }
        return null;
    }

    protected boolean isDismissed() {
        return dismissed;
    }
}
