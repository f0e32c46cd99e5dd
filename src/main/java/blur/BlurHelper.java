/*
 * Blurs bitmaps for BlurView with RenderScript's intrinsic Gaussian blur, creating the
 * RenderScript context and the blur script lazily and keeping them until destroy. An instance
 * built with a context uses the application context when it blurs. The shared getInstance object
 * has no context of its own, so callers pass one to getBlurScript or getRenderScript. Both lazy
 * getters and destroy synchronize on the instance, so they cannot interleave.
 */
package blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import eightbitlab.com.blurview.BlurAlgorithm;

public class BlurHelper implements BlurAlgorithm {
    private static volatile BlurHelper instance;
    // Script 是 RenderScript 的一部分
    private volatile ScriptIntrinsicBlur blurScript;
    private volatile RenderScript renderScript;
    private Context context;

    public BlurHelper() {
    }

    /**
     * A helper of its own (not the shared instance), handed to a BlurView as its blur algorithm and
     * destroyed by its owner.
     */
    public BlurHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BlurHelper getInstance() {
        if (instance == null) {
            synchronized (BlurHelper.class) {
                if (instance == null) {
                    instance = new BlurHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the script on the context returned by getRenderScript, using a U8_4 element (one
     * unsigned byte per RGBA channel), and caches it until destroy.
     */
    public synchronized ScriptIntrinsicBlur getBlurScript(Context context) {
        if (blurScript == null) {
            android.renderscript.RenderScript bsRenderScript = getRenderScript(context);
            if (bsRenderScript == null) {
                bsRenderScript = android.renderscript.RenderScript.create(context);
                renderScript = bsRenderScript;
            }
            return blurScript = ScriptIntrinsicBlur.create(bsRenderScript, Element.U8_4(bsRenderScript));
        }
        return blurScript;
    }

    // 获得RenderScript对象
    public synchronized RenderScript getRenderScript(Context context) {
        if (renderScript == null) {
            renderScript = android.renderscript.RenderScript.create(context);
        }
        return renderScript;
    }

    /** Blurs the bitmap in place with this helper's script and returns it. */
    @Override
    public Bitmap blur(Bitmap bitmap, float blurRadius) {
        // This must come first, because it creates renderScript if needed, and the allocations
        // below are made on that context.
        ScriptIntrinsicBlur script = getBlurScript(context);
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        // A second allocation of the same type holds the result, since the script reads its input
        // and writes its output separately; copyTo then overwrites the caller's bitmap.
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        script.setRadius(blurRadius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
        return bitmap;
    }

    /** Frees the script and the RenderScript context; a later blur creates them again. */
    @Override
    public synchronized void destroy() {
        if (blurScript != null) {
            blurScript.destroy();
            blurScript = null;
        }
        if (renderScript != null) {
            renderScript.destroy();
            renderScript = null;
        }
    }
}
