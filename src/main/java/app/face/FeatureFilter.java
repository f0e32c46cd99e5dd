/*
 * Decides, per frame, whether a new face is recorded and recognized.
 */
package app.face;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;

public interface FeatureFilter {
    boolean accept(MTImage image, MTFaceFeature feature);
}
