package app.display;

import android.graphics.RectF;

/**
 * What the camera preview needs to be drawn on screen: the sensor orientation, the facing
 * ("FRONT_FACING" or "BACK_FACING"), the canvas rotation and the display rect. Changes are
 * collected here and taken into the display params by update().
 */
public class DisplayHelper {
    private final DisplayParams displayParams = new DisplayParams();
    private final RectF displayRect = new RectF();
    private int orientation;
    private String facing;
    private int canvasRotation;

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setFacing(String facing) {
        this.facing = facing;
    }

    public String getFacing() {
        return facing;
    }

    public void setCanvasRotation(int canvasRotation) {
        this.canvasRotation = canvasRotation;
    }

    public void setDisplayRect(RectF rect) {
        displayRect.set(rect);
    }

    /** Takes the current values into the display params. */
    public void update() {
        displayParams.orientation = orientation;
        displayParams.facing = facing;
        displayParams.canvasRotation = canvasRotation;
        displayParams.displayRect.set(displayRect);
    }

    public DisplayParams getDisplayParams() {
        return displayParams;
    }

    public static class DisplayParams {
        public final RectF displayRect = new RectF();
        public int orientation;
        public String facing;
        public int canvasRotation;
    }
}
