package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

/**
 * A template material of the text video screen.
 */
public class TextVideoTemplate extends MaterialEntity {

    /** The template's folder (bg.png and its configuration); ends with a separator. */
    public String getTemplateFilePath() {
        return getContentDir();
    }
}
