package matrix;

import android.view.View;

/**
 * The display matrix of a preview surface at one moment (the values its gestures set), kept with
 * the surface it belongs to.
 */
public class SurfaceMatrixState {
    private final View surface;
    private float[] matrix;

    public SurfaceMatrixState(View surface) {
        this.surface = surface;
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix == null ? null : matrix.clone();
    }

    public float[] getMatrix() {
        return matrix;
    }

    public View getSurface() {
        return surface;
    }
}
