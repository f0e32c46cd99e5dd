package pen;

import android.content.Context;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.widget.UpShowView;

import app.settings2.BeautyConfig;
import gl.scrawl.DefaultScrawlView;

/**
 * The highlight pen's scrawl view: a masked scrawl whose effect is the highlight (effect type,
 * brightness) and whose brush has a hardness. The original is kept for the compare button.
 */
public class HighlightPenGroup extends DefaultScrawlView {

    /** The pen's brush: hardness 0..100, a soft edge (feather) of 100 - hardness. */
    public class Brush {
        private static final float DEFAULT_HARDNESS = 100f;

        public void init() {
            setHardness(DEFAULT_HARDNESS);
        }

        public void setHardness(float hardness) {
            setFeatherSize(100f - hardness);
        }
    }

    private final Brush brush = new Brush();
    private NativeBitmap originalBitmap;
    private int effectType;
    private int brightness;

    public HighlightPenGroup(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView, BeautyConfig config) {
        super(context, glSurfaceView, upShowView, config);
    }

    public Brush getBrush() {
        return brush;
    }

    public void setOriginalBitmap(NativeBitmap bitmap) {
        originalBitmap = bitmap;
    }

    public NativeBitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public void setAlpha(float alpha) {
        setOpacity(alpha);
    }

    public void setScrawlAlpha(float alpha) {
        setLevelAlpha(alpha);
    }

    public void setEffectType(int type) {
        effectType = type;
    }

    public int getEffectType() {
        return effectType;
    }

    /** Brightness of the highlight in percent; with redraw set the view draws the effect again. */
    public void setBrightness(int brightness, boolean redraw) {
        this.brightness = brightness;
        if (redraw) {
            showRedraw();
        }
    }

    public int getBrightness() {
        return brightness;
    }

    /** While locked, only the locked area is drawn again. */
    public void refreshLocked() {
        showLock();
    }

    /** Takes the view's zoom and pan again after they changed. */
    public void syncSource() {
        updateProjection();
    }
}
