/*
 * Gives each of the four CPM callbacks an empty or false body, so a subclass overrides only the
 * ones it needs and leaves the rest doing nothing.
 */
package callback;

import com.renvozo.business.ads.core.cpm.callback.ICpmCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;

/** A CPM callback that hears nothing and never intercepts. */
public class DspCallbackAdapter implements ICpmCallback {
    @Override
    public boolean onIntercept(ConfigInfo.Config config) {
        return false;
    }

    @Override
    public void onSuccess(ConfigInfo.Config config) {
    }

    @Override
    public void onAdDataSuccess(ConfigInfo.Config config) {
    }

    @Override
    public void onFailure(ConfigInfo.Config config, int errorCode) {
    }
}
