/*
 * Pairs an enabled flag, fixed at construction, with an effect response that can be attached
 * later.
 */
package app.metadata;

import com.renvozo.library.cloudbeautify.bean.ErrorResponse;

public class EffectHolder {

    private boolean enabled;
    private ErrorResponse effect;

    public EffectHolder(boolean enable) {
        this.enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEffect(ErrorResponse effect) {
        this.effect = effect;
    }

}
