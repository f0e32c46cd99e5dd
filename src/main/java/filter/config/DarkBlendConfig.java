package filter.config;

/**
 * The dark (vignette) blend of a filter: its image under the base path, style, alpha, and the
 * switch states for real-time (video) and after-shot (photo) use.
 */
public class DarkBlendConfig {

    private String basePath;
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

    public void setBlendStyle(String blendStyle) {
        this.blendStyle = blendStyle;
    }

    public void setBlendAlpha(float blendAlpha) {
        this.blendAlpha = blendAlpha;
    }

    public void setRealTimeBlendState(int realTimeBlendState) {
        this.realTimeBlendState = realTimeBlendState;
    }

    public void setAfterBlendState(int afterBlendState) {
        this.afterBlendState = afterBlendState;
    }

    public void setBlendState(int blendState) {
        this.blendState = blendState;
    }

    public void setAfter(int after) {
        this.after = after;
    }

    /** The blend image: the base path and the material's file name; null without a material. */
    public String getImagePath() {
        return blendMaterials == null ? null : (basePath == null ? "" : basePath) + blendMaterials;
    }

    public float getAlpha() {
        return blendAlpha;
    }

    /** 1 when the blend is applied after the other effects. */
    public int getDoAfter() {
        return after;
    }

    /** The switch state for a photo. */
    public int getSwitchType() {
        return afterBlendState;
    }

    /** The switch state for video (real time). */
    public int getVideoSwitchType() {
        return realTimeBlendState;
    }
}
