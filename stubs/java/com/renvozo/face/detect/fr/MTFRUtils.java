package com.renvozo.face.detect.fr;

import com.renvozo.face.detect.fr.bean.MTFaceRecognition;

import java.util.List;

/**
 * Stand-in for the face SDK's recognition helpers (the SDK is a native engine, not rebuilt here):
 * compares feature vectors by cosine similarity (0 where a vector is missing or differs in size).
 */
public class MTFRUtils {
    public static float[] batchCompare(List<MTFaceRecognition> faces, MTFaceRecognition reference) {
        float[] scores = new float[faces == null ? 0 : faces.size()];
        for (int i = 0; i < scores.length; i++) {
            scores[i] = cosine(faces.get(i), reference);
        }
        return scores;
    }

    private static float cosine(MTFaceRecognition a, MTFaceRecognition b) {
        if (a == null || b == null || a.feature == null || b.feature == null || a.feature.length != b.feature.length) {
            return 0f;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.feature.length; i++) {
            dot += a.feature[i] * b.feature[i];
            na += a.feature[i] * a.feature[i];
            nb += b.feature[i] * b.feature[i];
        }
        return na == 0 || nb == 0 ? 0f : (float) (dot / Math.sqrt(na * nb));
    }
}
