package com.renvozo.face.detect.fr;

import android.content.Context;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.bean.MTModels;
import com.renvozo.face.detect.fr.bean.MTFaceRecognition;

import java.util.ArrayList;

/**
 * Stand-in for the face SDK's recognition extractor (a native engine, not rebuilt here): it
 * extracts no feature vectors, so it recognises no face (an empty list).
 */
public class MTFRExtractor {
    public MTFRExtractor(Context context) {
    }

    public void loadModels(MTModels models) {
    }

    public ArrayList<MTFaceRecognition> detect(MTImage image, ArrayList<MTFaceFeature> features) {
        return new ArrayList<>();
    }
}
