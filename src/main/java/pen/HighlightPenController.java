/*
 * init stores the listener and hands the views to the base's initView; init must run before
 * enterEraserMode or enterPenMode, which call that listener. getGroup casts glController to
 * HighlightPenGroup, the type createController builds, and most setters forward to that group. The
 * highlight itself is computed in applyEffectWithIntensity as a colour scale by the group's
 * brightness.
 */
package pen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.tune.BaseTuneGroup;
import com.renvozo.library.opengl.widget.MagnifierFrameView;
import com.renvozo.library.opengl.widget.UpShowView;
import com.renvozo.meitupic.modularbeautify.ColorMaterial;
import com.renvozo.meitupic.modularbeautify.OperateMode;

import app.edit.AbsHandController;
import gl.scrawl.ScrawlGLView;
import scrawl.ScrawlListener;

/**
 * The highlight pen of HighlightPenActivity: strokes paint the highlight effect (the picked
 * colour material, lifted by the group's brightness) over the picture; an eraser takes strokes
 * back; a lock keeps painted areas from further strokes.
 */
public class HighlightPenController extends AbsHandController {
    private ScrawlListener listener;
    private ColorMaterial material;

    public void init(Activity activity, MTGLSurfaceView glSurfaceView, UpShowView upShowView,
                     MagnifierFrameView magnifierView, ScrawlListener listener) {
        this.listener = listener;
        initView(activity, glSurfaceView, upShowView, magnifierView, listener);
    }

    @Override
    protected ScrawlGLView createController(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView) {
        // The group is given settings, the object that setSmoothLevel writes smoothLevel into.
        return new HighlightPenGroup(context, glSurfaceView, upShowView, settings);
    }

    public HighlightPenGroup getGroup() {
        return (HighlightPenGroup) glController;
    }

    public void setImage(NativeBitmap bitmap) {
        // The bitmap is kept in the base's originalBitmap as well as uploaded as the texture;
        // requestRender then has the surface draw it.
        originalBitmap = bitmap;
        glController.setBitmapTexture(bitmap);
        glController.requestRender();
    }

    public void setOperateMode(OperateMode mode, float intensity) {
        startMode(mode, intensity);
    }

    public void setSmoothLevel(int level) {
        settings.smoothLevel = level;
    }

    /** A material of a hair type needs the hair mask; without it the material is refused. */
    public boolean applyMaterial(ColorMaterial material, Bitmap hairMask) {
        // A hair type of -1 means the material needs no mask. Any other value, e.g. 2, with a null
        // mask returns false and leaves the current material and effect as they were.
        if (material.getHairType() != -1 && hairMask == null) {
            return false;
        }
        this.material = material;
        glController.setEffect(material.getMaterialPath());
        return true;
    }

    public String getMaterialKey() {
        // An empty string until a material has been accepted.
        return material == null ? "" : material.getName();
    }

    public void setPenAlpha(float alpha) {
        glController.setBrushAlpha(alpha);
    }

    public void setPenSize(float size) {
        glController.setPenSize(size);
    }

    public void setLocked(boolean locked) {
        // true locks with LOCK_ING, false releases with UNLOCK.
        glController.setLockState(locked ? BaseTuneGroup.EffectLockState.LOCK_ING
                : BaseTuneGroup.EffectLockState.UNLOCK);
    }

    public void enterEraserMode() {
        glController.useEraser();
        // The listener is told only after the group has switched to the eraser.
        listener.onModeChanged();
    }

    public void enterPenMode() {
        glController.useScrawl();
        listener.onModeChanged();
    }

    public boolean isModified() {
        // False while no undo stack exists; isEdited is only asked once stack is set.
        return stack != null && isEdited();
    }

    public NativeBitmap getResult() {
        return getRenderedBitmap();
    }

    public void showOriginal() {
        getGroup().showOriginal();
    }

    public void showProcessed() {
        getGroup().showRedraw();
    }

    /** The highlight: every channel lifted by the group's brightness, in percent. */
    @Override
    protected void applyEffect(NativeBitmap bitmap) {
        // Full strength: intensity 1 applies the whole brightness.
        applyEffectWithIntensity(bitmap, 1f);
    }

    @Override
    protected void applyEffectWithIntensity(NativeBitmap bitmap, float intensity) {
        Bitmap image = bitmap.getImage();
        // A NativeBitmap without an image is left untouched.
        if (image == null) {
            return;
        }
        // Brightness 20 at intensity 0.5 gives lift 1.1, so a channel of 200 becomes 220; at 1.0
        // it would become 240. ColorMatrix clamps results to 255, the scale leaves alpha at 1, and
        // intensity 0 or brightness 0 gives lift 1, a plain copy.
        float lift = 1f + getGroup().getBrightness() / 100f * intensity;
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(lift, lift, lift, 1f);
        // The filtered image is drawn into a new ARGB_8888 bitmap of the same size, and setImage
        // puts that bitmap in place of the source image.
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(image, 0, 0, paint);
        bitmap.setImage(result);
    }
}
