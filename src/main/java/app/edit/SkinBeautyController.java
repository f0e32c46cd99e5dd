/*
 * Supplies the skin-beauty effect and a TuneScrawlView to the brush controller. Both effect hooks
 * run the same processor on the given bitmap with the shared face data and interpolation points.
 * applyEffect fixes the smoothing alpha at 1.0, and applyEffectWithIntensity passes the caller's
 * value.
 */
package app.edit;

import android.content.Context;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.processor.BeautyProcessor;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.opengl.MTGLSurfaceView;
import com.renvozo.library.opengl.widget.UpShowView;
import com.renvozo.util.FaceDataManager;

import gl.scrawl.ScrawlGLView;
import gl.scrawl.TuneScrawlView;

public class SkinBeautyController extends AbsHandController {

    private void applySkinBeauty(NativeBitmap bitmap, float smoothAlpha) {
        MTFaceData faceData = FaceDataManager.getInstance().getFaceData();
        InterPoint interPoint = FaceDataManager.getInstance().getInterPoint();
        // Face data and points are read from the FaceDataManager singleton on each call. Only the
        // last argument differs between the two hooks.
        BeautyProcessor.skinBeautyInternational(bitmap, FaceUtil.toEffectFaceData(faceData), interPoint, 0, smoothAlpha);
    }

    @Override
    protected ScrawlGLView createController(Context context, MTGLSurfaceView glSurfaceView, UpShowView upShowView) {
        return new TuneScrawlView(context, glSurfaceView, upShowView, settings);
    }

    @Override
    public void applyEffect(NativeBitmap bitmap) {
        applySkinBeauty(bitmap, 1.0f);
    }

    @Override
    protected void applyEffectWithIntensity(NativeBitmap bitmap, float intensity) {
        applySkinBeauty(bitmap, intensity);
    }
}
