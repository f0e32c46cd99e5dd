/*
 * Plain mutable holder for a config path with a start position and a duration, exposed both as
 * public fields and through getters and setters; it makes no native calls itself.
 */
package com.renvozo.core.MvVideoBeauty;

import com.renvozo.core.mvtexteffect.NativeBaseClass;

public class VbExEffectInfo extends NativeBaseClass {
    public String configPath;
    public long duration;
    public long startPos;

    public String getConfigPath() {
        return this.configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartPos() {
        return this.startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }
}
