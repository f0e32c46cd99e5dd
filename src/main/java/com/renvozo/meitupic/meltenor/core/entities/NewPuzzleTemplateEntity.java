package com.renvozo.meitupic.meltenor.core.entities;

/**
 * A template puzzle material: a poster with a fixed grid of photo pieces.
 */
public class NewPuzzleTemplateEntity extends PosterEntity {

    /** The thumbnail shown while the template is selected, beside the plain one in its folder. */
    public String getSelectedThumbNailPath() {
        return getContentDir() + "thumbnail_selected";
    }
}
