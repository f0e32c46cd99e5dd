package com.renvozo.face.detect.feature;

import android.content.Context;

import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.bean.MTImage;
import com.renvozo.face.bean.MTModels;

import java.util.ArrayList;

/**
 * Stand-in for the face SDK's attribute detector (a native engine, not rebuilt here): it estimates
 * nothing, so the faces keep the attributes they had.
 */
public class MTAttributeDetector {
    public enum MTAttributeType { GENDER, AGE }

    private final MTAttributeType type;

    public MTAttributeDetector(Context context, MTAttributeType type) {
        this.type = type;
    }

    public void loadModels(MTModels models) {
    }

    public ArrayList<MTFaceFeature> detect(MTImage image, ArrayList<MTFaceFeature> features) {
        return features;
    }
}
