package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * A background material of the text video screen.
 */
public class TextVideoBackground extends MaterialEntity {

    /** The background picture, bg.png in the material's folder. */
    public String getBackgroundFilePath() {
        return getContentDir() + "bg.png";
    }
}
