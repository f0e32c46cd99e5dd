package filter.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One effect item of a filter: its shaders and files under the base path, its alpha (and the one
 * for male faces), blend style, a fixed alpha, the blur switches for the live preview and for the
 * result, masks and scale types, and an optional makeup config.
 */
public class FilterItemConfig {
    private String basePath;
    private String vsPath;
    private String fsPath;
    private String filePath;
    private String makeupConfigPath;
    private float blendAlpha;
    private float maleBlendAlpha;
    private int blendStyle;
    private int forceAlpha;
    private int realTimeForceOpenBlur;
    private int afterForceOpenBlur;
    private final List<String> maskPaths = new ArrayList<>();
    private final List<String> maskPaths169 = new ArrayList<>();
    private final List<String> scaleTypes = new ArrayList<>();

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setVsPath(String vsPath) {
        this.vsPath = vsPath;
    }

    public void setFsPath(String fsPath) {
        this.fsPath = fsPath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setMakeupConfigPath(String makeupConfigPath) {
        this.makeupConfigPath = makeupConfigPath;
    }

    public void setBlendAlpha(float blendAlpha) {
        this.blendAlpha = blendAlpha;
    }

    public void setFilterAlpha(float alpha) {
        setBlendAlpha(alpha);
    }

    public float getFilterAlpha() {
        return blendAlpha;
    }

    public void setMaleBlendAlpha(float maleBlendAlpha) {
        this.maleBlendAlpha = maleBlendAlpha;
    }

    public void setBlendStyle(int blendStyle) {
        this.blendStyle = blendStyle;
    }

    public void setForceAlpha(int forceAlpha) {
        this.forceAlpha = forceAlpha;
    }

    /** Above 0 when the item's alpha is fixed and the user may not change it. */
    public int getFixedAlpha() {
        return forceAlpha;
    }

    public void setRealTimeForceOpenBlur(int realTimeForceOpenBlur) {
        this.realTimeForceOpenBlur = realTimeForceOpenBlur;
    }

    public int getBlurSwitchType() {
        return realTimeForceOpenBlur;
    }

    public void setAfterForceOpenBlur(int afterForceOpenBlur) {
        this.afterForceOpenBlur = afterForceOpenBlur;
    }

    public int getVideoBlurSwitchType() {
        return afterForceOpenBlur;
    }

    public void addMaskPath(String path) {
        maskPaths.add(path);
    }

    public void addMaskPath169(String path) {
        maskPaths169.add(path);
    }

    public void addScaleType(String scaleType) {
        scaleTypes.add(scaleType);
    }
}
