/*
 * Hosts the reward-video fragment in an Activity with a transparent status bar and consumes the
 * back key.
 */
package com.renvozo.business.ads.rewardvideoad.rewardvideo.view;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.business.ads.core.R;
import app.window.StatusBarUtils2;

import util.StateBundleCache;

/**
 * 显示获取激励视频的Activity
 *
 */

public class MeituRewardVideoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils2.setTransparentStatusBar(this);
        setContentView(R.layout.mtb_activity_common);

        // The fragment is added only when none with this tag exists, so after recreation the
        // restored fragment is kept instead of a second one being created.
        if (getSupportFragmentManager().findFragmentByTag("OpenScreenAdvertiseFragment") == null) {
            Bundle bundle = (Bundle) StateBundleCache.getInstance().getBundle();
            // The cached bundle is cleared right after it is read, so it reaches only this
            // fragment.
            StateBundleCache.getInstance().clear();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_root, MeituRewardVideoFragment.newInstance(bundle), "OpenScreenAdvertiseFragment")
                    .commit();
        }
    }

    /**
     * 屏蔽返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes BACK, so the default handler, which would finish the
            // Activity, never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
