/*
 * Hands a jump's url and uri to the callback in MtbAdSetting's config; when no config is set the
 * call does nothing and the caller gets no signal.
 */
package mtb.widget;

import android.content.Context;
import android.net.Uri;

import com.renvozo.business.ads.meitu.MtbAdSetting;

import callback.AppJumpCallback;

/**
 * 将跳转交给应用注册的回调处理，未注册时不做任何事
 */
public final class InternalJumpDispatcher {
    public static void dispatch(Context context, String url, Uri uri) {
        AppJumpCallback config = MtbAdSetting.getInstance().getConfig();
        if (config != null) {
            config.onJump(context, url, uri);
        }
    }
}
