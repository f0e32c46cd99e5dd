package layout;

import android.content.res.Resources;

/**
 * Where an ad element sits in its ad: its position written "x,y,width,height" in dp, read in
 * pixels. Parts that are missing or unreadable are 0.
 */
public final class AdLayoutParams {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    private AdLayoutParams(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static AdLayoutParams parse(String position) {
        int[] values = readDpList(position, 4);
        return new AdLayoutParams(values[0], values[1], values[2], values[3]);
    }

    /** The first count values of a text written "a,b,..." in dp, in pixels; missing or unreadable ones are 0. */
    public static int[] readDpList(String text, int count) {
        int[] values = new int[count];
        if (text != null && !text.trim().isEmpty()) {
            String[] parts = text.split(",");
            float density = Resources.getSystem().getDisplayMetrics().density;
            for (int i = 0; i < values.length && i < parts.length; i++) {
                try {
                    values[i] = Math.round(Float.parseFloat(parts[i].trim()) * density);
                } catch (NumberFormatException ignored) {
                    values[i] = 0;
                }
            }
        }
        return values;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
