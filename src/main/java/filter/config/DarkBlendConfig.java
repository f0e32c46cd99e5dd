package filter.config;

/**
 * The dark blend (vignette) of a filter: the image blended in (under the base path), its style
 * and alpha, whether it is on in real time and after the shot, and whether it is drawn last.
 */
public class DarkBlendConfig {
    private String basePath = "";
    private String blendMaterials;
    private String blendStyle;
    private float blendAlpha;
    private int realTimeBlendState;
    private int afterBlendState;
    private int blendState;
    private int after;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setBlendMaterials(String blendMaterials) {
        this.blendMaterials = blendMaterials;
    }

    /** The blended image's path, e.g. "assets/style/dark13.jpg"; null when the filter names none. */
    public String getImagePath() {
        return blendMaterials == null ? null : basePath + blendMaterials;
    }

    public void setBlendStyle(String blendStyle) {
        this.blendStyle = blendStyle;
    }

    public void setBlendAlpha(float blendAlpha) {
        this.blendAlpha = blendAlpha;
    }

    public float getAlpha() {
        return blendAlpha;
    }

    public void setRealTimeBlendState(int realTimeBlendState) {
        this.realTimeBlendState = realTimeBlendState;
    }

    /** Whether the vignette is on in the live preview. */
    public int getSwitchType() {
        return realTimeBlendState;
    }

    public void setAfterBlendState(int afterBlendState) {
        this.afterBlendState = afterBlendState;
    }

    /** Whether the vignette is on when the recorded result is rendered. */
    public int getVideoSwitchType() {
        return afterBlendState;
    }

    public void setBlendState(int blendState) {
        this.blendState = blendState;
    }

    public void setAfter(int after) {
        this.after = after;
    }

    /** 1 when the vignette is drawn after the filter. */
    public int getDoAfter() {
        return after;
    }
}
