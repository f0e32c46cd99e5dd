package filter.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One effect item of a filter: its shader and file paths under the base path, masks and scale
 * types, its alpha (the filter strength, 0 to 1), a fixed alpha, and the blur switches for
 * real-time (video) and after-shot (photo) use.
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

    /** The item's effect file under the base path. */
    public String getConfigPath() {
        return basePath == null ? filePath : basePath + filePath;
    }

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

    public void setMaleBlendAlpha(float maleBlendAlpha) {
        this.maleBlendAlpha = maleBlendAlpha;
    }

    public void setBlendStyle(int blendStyle) {
        this.blendStyle = blendStyle;
    }

    public void setForceAlpha(int forceAlpha) {
        this.forceAlpha = forceAlpha;
    }

    public void setRealTimeForceOpenBlur(int realTimeForceOpenBlur) {
        this.realTimeForceOpenBlur = realTimeForceOpenBlur;
    }

    public void setAfterForceOpenBlur(int afterForceOpenBlur) {
        this.afterForceOpenBlur = afterForceOpenBlur;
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

    /** The filter strength, 0 to 1: the item's blend alpha. */
    public float getFilterAlpha() {
        return blendAlpha;
    }

    public void setFilterAlpha(float alpha) {
        this.blendAlpha = alpha;
    }

    /** Above 0 when the item's strength is fixed. */
    public int getFixedAlpha() {
        return forceAlpha;
    }

    /** The blur switch for a photo. */
    public int getBlurSwitchType() {
        return afterForceOpenBlur;
    }

    /** The blur switch for video (real time). */
    public int getVideoBlurSwitchType() {
        return realTimeForceOpenBlur;
    }
}
