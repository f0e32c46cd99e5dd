/*
 * Pairs a detected face feature with the recognition the extractor returned for it; filled by
 * FaceFeatureTracker.detectFaces and passed to its callback.
 */
package app.face;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;

public class FaceResult {
    private MTFaceFeature feature;
    private MTFaceRecognition recognition;

    public MTFaceFeature getFeature() {
        return feature;
    }

    public MTFaceRecognition getRecognition() {
        return recognition;
    }


    public void setFeature(MTFaceFeature feature) {
        this.feature = feature;
    }

    public void setRecognition(MTFaceRecognition recognition) {
        this.recognition = recognition;
    }
}
