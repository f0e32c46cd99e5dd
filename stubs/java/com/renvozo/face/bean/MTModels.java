package com.renvozo.face.bean;

import android.content.res.AssetManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the face SDK's model list (the SDK is a native engine, not rebuilt here): it records
 * which models a detector was asked to load, and from which assets.
 */
public class MTModels {
    public enum MTFaceModelType {
        TYPE_MTFACE_MODEL_FACE_DETECTOR, TYPE_MTFACE_MODEL_GENDER, TYPE_MTFACE_MODEL_AGE, TYPE_MTFACE_MODEL_FR
    }

    private final Map<MTFaceModelType, AssetManager> models = new EnumMap<>(MTFaceModelType.class);

    public void addModel(AssetManager assets, MTFaceModelType type) {
        models.put(type, assets);
    }

    public boolean hasModel(MTFaceModelType type) {
        return models.containsKey(type);
    }
}
