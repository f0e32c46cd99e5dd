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
        int[] values = new int[4];
        if (position != null && !position.trim().isEmpty()) {
            String[] parts = position.split(",");
            float density = Resources.getSystem().getDisplayMetrics().density;
            for (int i = 0; i < values.length && i < parts.length; i++) {
                try {
                    values[i] = Math.round(Float.parseFloat(parts[i].trim()) * density);
                } catch (NumberFormatException ignored) {
                    values[i] = 0;
                }
            }
        }
        return new AdLayoutParams(values[0], values[1], values[2], values[3]);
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
