/*
 * Lets an AbsBasicRender be used where a BaseRenderer is expected. Every overridden method
 * forwards its arguments and result unchanged to the wrapped renderer, and the adapter keeps no
 * state besides that reference.
 */
package obvavik.adapter;

import com.renvozo.core.obvavik.AbsBasicRender;

import render.BaseRenderer;

public class ObvaVikRenderAdapter extends BaseRenderer {
    private AbsBasicRender render;

    /**
     * render must be non-null, since each forwarded call dereferences it without a check.
     */
    public ObvaVikRenderAdapter(AbsBasicRender render) {
        this.render = render;
    }

    @Override public float[] getAdjustCube() {
        return render.getAdjustCube();
    }

    @Override public int getImageHeight() {
        return render.getImageHeight();
    }

    @Override public int getImageWidth() {
        return render.getImageWidth();
    }

    @Override public int getOutputHeight() {
        return render.getOutputHeight();
    }

    @Override public int getOutputWidth() {
        return render.getOutputWidth();
    }

    @Override public float getScale() {
        return render.getScale();
    }

    @Override public float getScaleHeight() {
        return render.getScaleHeight();
    }

    @Override public float getScaleWidth() {
        return render.getScaleWidth();
    }

    /**
     * The same array is passed on, not a copy.
     */
    @Override public void handleChangeMatrix(float[] matrix) {
        render.handleChangeMatrix(matrix);
    }

    @Override public void hideMagnifier() {
        render.hideMagnifier();
    }

    @Override public void showMagnifier(float[] point) {
        render.showMagnifier(point);
    }

}
