/*
 * Holds beauty settings: a tint colour shared by all instances and stored as 0–1 floats, plus
 * per-instance switches, a smoothing level and done/active flags.
 */
package app.settings2;

public class BeautyConfig {
    public static float colorR = 0.941f, colorG = 0.941f, colorB = 0.941f;
    private boolean active = false;
    private boolean finished = false;
    public int smoothLevel = 5;//默认为5
    public boolean enableSkin = true;
    public boolean enableEyes = true;
    public boolean enableTeeth = true;
    public boolean enableFilter = true;
    public boolean debugMode = false;

    /**
     * Applies only when all three values lie in 0–255; otherwise the old colour stays. For
     * example, 240 becomes 240 / 255 ≈ 0.941.
     */
    public static void setColor(int r, int g, int b) {
        if (r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255) {
            colorR = r / 255f;
            colorG = g / 255f;
            colorB = b / 255f;
        }
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isActive() {
        return active;
    }
}
