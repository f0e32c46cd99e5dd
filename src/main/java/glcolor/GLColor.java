package glcolor;

/**
 * The clear colour of the GL photo views, as GL's 0..1 channels.
 */
public class GLColor {
    public static float r = 240 / 255f;
    public static float g = 240 / 255f;
    public static float b = 240 / 255f;

    public static void setBackground(int red, int green, int blue) {
        r = red / 255f;
        g = green / 255f;
        b = blue / 255f;
    }
}
